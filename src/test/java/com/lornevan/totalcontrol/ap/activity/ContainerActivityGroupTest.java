package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.DialogSwitchMode;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.thirdpart.TDC.CaptureActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.device.PhoneUtils;

@RunWith(RobolectricTestRunner.class)
public class ContainerActivityGroupTest {

    @After
    public void disconnect() {
        MaApplication.socketModeLock.state = 0;
        MaApplication.listenerModeLock.state = 0;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchAndTheScreenOpensItsPages() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.enabledFlag = false;
        ContainerActivityGroup a = Robolectric.buildActivity(ContainerActivityGroup.class).setup().get();
        idle();
        assertSame(a.usbFragment, a.currentFragment);
        List<String> services = new java.util.ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.contains("com.lornevan.totalcontrol.USBService"));
        assertTrue(services.contains("com.lornevan.totalcontrol.ap.service.DaemonService"));
        assertEquals(View.VISIBLE, a.usbFragment.requireView().findViewById(R.id.important_prompt).getVisibility());

        // The Wi-Fi tab lists this phone's addresses, the first one when there are several.
        a.findViewById(R.id.lin_tcp).performClick();
        idle();
        assertSame(a.tcpFragment, a.currentFragment);
        List<Map<String, String>> ips = PhoneUtils.getAllIpAddresses();
        if (ips.isEmpty()) {
            assertEquals(View.VISIBLE, a.tcpFragment.wifiStateUnable.getVisibility());
        } else {
            TextView first = a.tcpFragment.ipAddressContainer.getChildAt(0).findViewById(R.id.ip_address);
            assertEquals(ips.get(0).get("ip_address"), first.getText().toString());
        }
        a.findViewById(R.id.lin_viewer).performClick();
        idle();
        assertSame(a.viewerFragment, a.currentFragment);
        assertTrue(a.viewerFragment.isVisible() && a.tcpFragment.isHidden());

        // A connection and key 4 show the connected view; the mode button then offers the switch.
        MaApplication.socketModeLock.state = 3;
        ContainerActivityGroup.sendInterfaceChangeBroadcast(a, 4);
        idle();
        assertSame(a.connectedFragment, a.currentFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity shadow = shadowOf(a);
        a.findViewById(R.id.mode).performClick();
        Intent mode = shadow.getNextStartedActivity();
        assertEquals(DialogSwitchMode.class.getName(), mode.getComponent().getClassName());
        assertEquals((int) a.modeButton.getTag(), mode.getIntExtra("mode", 0));

        a.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.lin_scan).performClick();
        Intent scan = shadow.getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBundleExtra("SETTING_BUNDLE").getBoolean("NEED_BEEP"));
    }

    @Test
    public void theConnectedViewShowsAnAliasStoredLater() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.enabledFlag = false;
        ActivityController<ContainerActivityGroup> controller = Robolectric.buildActivity(ContainerActivityGroup.class).setup();
        ContainerActivityGroup a = controller.get();
        MaApplication.socketModeLock.state = 3;
        ContainerActivityGroup.sendInterfaceChangeBroadcast(a, 4);
        idle();
        TextView alias = a.connectedFragment.aliasText;
        assertEquals(View.GONE, alias.getVisibility());

        // An alias that is no URL encoding shows as it is.
        app.prefs.edit().putString("device_alias", "50%").commit();
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, alias.getVisibility());
        assertTrue(alias.getText().toString().contains("50%"));
    }

    @Test
    public void aFloatPermissionRequestOpensTheOverlaySettings() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.enabledFlag = false;
        app.firstLaunch = true;
        Intent request = new Intent(app, ContainerActivityGroup.class).putExtra("permission_request", 300);
        ContainerActivityGroup a = Robolectric.buildActivity(ContainerActivityGroup.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals(101, settings.requestCode);
        assertEquals(-1, a.getIntent().getIntExtra("permission_request", 0));
    }

    @Test
    public void theFirstLaunchShowsTheIntroAndHideFinishesAtOnce() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.enabledFlag = true;
        ContainerActivityGroup a = Robolectric.buildActivity(ContainerActivityGroup.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals(FunctionIntroduceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Intent hide = new Intent(app, ContainerActivityGroup.class).putExtra("hide", true);
        assertTrue(Robolectric.buildActivity(ContainerActivityGroup.class, hide).create().get().isFinishing());
    }
}
