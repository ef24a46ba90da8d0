package app.accessibility2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.totalcontrol.HostScreen;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Selector rules: patterns, property masks (on the nodes of real views) and the query grammar. */
@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

    @Test
    public void caseInsensitivePrefixKeepsTheWholeValue() {
        assertEquals("/^(?i)\\QOK\\E/", Selector2.normalizePattern(4, "ci:OK*"));
        assertEquals("/^(?i)\\QOK\\E$/", Selector2.normalizePattern(4, "ci:OK"));
        assertEquals("/(?i)\\Q\\E/", Selector2.normalizePattern(4, "ci:*"));
    }

    @Test
    public void theInteractiveBitRequiresAnInteractiveNode() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(new Button(activity));
        layout.addView(new TextView(activity));
        activity.setContentView(layout);
        AccessibilityNodeInfo screen = HostScreen.node(layout, new StringBuilder());
        AccessibilityNodeInfo button = screen.getChild(0);
        AccessibilityNodeInfo label = screen.getChild(1);
        assertTrue(Selector2.matchFlags(button, 8192, false));
        assertFalse(Selector2.matchFlags(label, 8192, false));
        assertTrue(Selector2.matchFlags(label, 8192, true));
        assertEquals(Integer.valueOf(32 | (2 << 16)), AppFinder.parseProperties("clickable,!checked"));
    }

    @Test
    public void onlyKeyedTermsAreQueries() {
        assertNull(AppFinder.find("up", Boolean.TRUE));
        List groups = (List) AppFinder.find("T:OK&&C:.Button||D:Close", Boolean.TRUE);
        assertEquals(2, groups.size());
        assertEquals(2, ((List) groups.get(0)).size());
        assertEquals(2, AppFinder.parseQuery("+T:OK")[0]);
        SelectorPart part = new SelectorPart();
        assertTrue(part.parse(4, "! *abc"));
        assertTrue(part.isNot);
        assertEquals(3, part.matchType);
    }
}
