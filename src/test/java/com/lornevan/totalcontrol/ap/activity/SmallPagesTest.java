package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.DialogSnapshotNotification;

import java.io.File;

import core.internal.app.util.PathHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 7: the small pages that the PC opens with am start. */
@RunWith(RobolectricTestRunner.class)
public class SmallPagesTest {

    @Test
    public void usbConnectedPageSendsAFirstRunToTheIntroduction() {
        USBConnectedAndConfigActivity page = Robolectric.buildActivity(USBConnectedAndConfigActivity.class).setup().get();
        assertTrue(page.isFinishing());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(FunctionIntroduceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void usbConnectedPagePreparesTheConfigFolderAndItsMenuOffersTheDeviceConfig() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ap_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("first_login", false).putBoolean("update_login", false).commit();
        USBConnectedAndConfigActivity page = Robolectric.buildActivity(USBConnectedAndConfigActivity.class).setup().get();
        assertTrue(!page.isFinishing() && new File(PathHelper.basePath).isDirectory());
        page.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent menu = shadowOf(page).getNextStartedActivity();
        assertEquals(APMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(22, menu.getIntExtra("key", 0));
    }

    @Test
    public void seekImageHelperClosesOnResumeAndSnapshotPageOpens() {
        assertTrue(Robolectric.buildActivity(TransparentForSeekImageActivity.class).setup().get().isFinishing());
        assertTrue(!Robolectric.buildActivity(DialogSnapshotNotification.class).setup().get().isFinishing());
    }

    @Test
    public void shakeFaceShakesOnTap() {
        ShakeFaceActivity page = Robolectric.buildActivity(ShakeFaceActivity.class).setup().get();
        page.dragButton.performClick();
        assertNotNull(page.dragButton.getAnimation());
    }

    @Test
    public void respondPageClosesOnItsButton() {
        RespondFinishActivity page = Robolectric.buildActivity(RespondFinishActivity.class).setup().get();
        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());
    }
}
