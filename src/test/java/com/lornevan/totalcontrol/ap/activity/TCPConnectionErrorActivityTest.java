package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lornevan.totalcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCPConnectionErrorActivityTest {

    private static TCPConnectionErrorActivity page(int code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCPConnectionErrorActivity.class).putExtra("error_code", code);
        return Robolectric.buildActivity(TCPConnectionErrorActivity.class, intent).setup().get();
    }

    @Test
    public void errorCodesPickTheTextsAndBackReturnsToTheMainScreen() {
        TCPConnectionErrorActivity noNet = page(-1);
        assertEquals(noNet.getString(R.string.no_network_title), ((TextView) noNet.findViewById(R.id.txt_error_title)).getText().toString());
        assertEquals(View.GONE, noNet.findViewById(R.id.part_lock_ma).getVisibility());
        TCPConnectionErrorActivity unreachable = page(-2);
        assertEquals(unreachable.getString(R.string.network_unreachable_title), ((TextView) unreachable.findViewById(R.id.txt_error_title)).getText().toString());

        TCPConnectionErrorActivity invalid = page(-3);
        assertEquals(View.VISIBLE, invalid.findViewById(R.id.part_lock_ma).getVisibility());
        invalid.findViewById(R.id.prompt_lock_ma).performClick();
        Intent view = shadowOf(invalid).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(invalid.getString(R.string.lock_ma_url), view.getDataString());

        invalid.findViewById(R.id.back).performClick();
        Intent main = shadowOf(invalid).getNextStartedActivity();
        assertEquals(ContainerActivityGroup.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertTrue(invalid.isFinishing());
    }
}
