package com.lornevan.totalcontrol;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.comm.ControlSocket;
import app.config.RuntimeConfig;
import app.model.Packet;

import com.lornevan.totalcontrol.bootstrap.ATSService;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubs.MobileServer;
import stubs.PayServer;
import stubs.VendorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: mvn test -Dtest=Start -Dstart.seconds=N
 * Does the host's part of a device start: the application comes up from the manifest (with the
 * stand-ins already up: the Mobile Server on 127.0.0.1:11022, the native process on 11005, the
 * pairing server on 3000/3001 and the pay server on 443), the services it starts are created, the
 * manifest's launcher activity is launched, and the screen and this process's open ports are
 * printed; then the main looper keeps turning for start.seconds (default 0) so that a PC-side
 * peer can connect from another process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = HostScreen.Automation.class)
// The stand-ins' TLS comes up in @BeforeClass on the JDK's provider, which Conscrypt would break.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {

    static MobileServer mobileServer;
    static MobileServer.NativeProcess nativeProcess;
    static VendorServer vendorServer;
    static PayServer payServer;

    @BeforeClass
    public static void startMobileServer() {
        try {
            mobileServer = new MobileServer();
        } catch (Exception e) {
            System.out.println("[start] Mobile Server stand-in not started (port 11022 busy?): " + e);
        }
    }

    /** The other stand-ins the program talks to: the native process, the pairing and pay servers. */
    @BeforeClass
    public static void startStandIns() {
        try {
            // the size of the start's display (Robolectric's default), for the frames it dumps
            nativeProcess = new MobileServer.NativeProcess(320, 470);
        } catch (Exception e) {
            System.out.println("[start] native process stand-in not started (port 11005 busy?): " + e);
        }
        try {
            vendorServer = new VendorServer();
            vendorServer.start(3000, 3001);
            // one certificate serves both servers
            vendorServer.trustIt();
            payServer = new PayServer();
            payServer.start(443);
        } catch (Exception e) {
            System.out.println("[start] pairing or pay server stand-in not started (ports 3000, 3001, 443): " + e);
        }
    }

    @AfterClass
    public static void stopMobileServer() throws Exception {
        if (mobileServer != null) {
            mobileServer.close();
        }
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        if (nativeProcess != null) {
            synchronized (nativeProcess.received) {
                System.out.println("[start] native process stand-in received: " + nativeProcess.received);
            }
            nativeProcess.close();
        }
        if (vendorServer != null) {
            System.out.println("[start] pairing server stand-in gave out codes " + vendorServer.mobileCodes
                    + ", served " + vendorServer.requests);
            vendorServer.stop();
        }
        if (payServer != null) {
            System.out.println("[start] pay server stand-in took steps " + payServer.steps + ", orders " + payServer.notifies);
            payServer.stop();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        // The host's part of a phone: the media player knows the app's sounds (the scanner's
        // beep), the public folders lie in external storage, and the contacts, SMS and call log
        // providers are there for the backup, with the user's leave to read and write them and
        // to use the camera (the scanner).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        for (String authority : new String[] {ContactsContract.AUTHORITY, "sms", CallLog.AUTHORITY}) {
            Robolectric.setupContentProvider(PhoneProviders.class, authority);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.CAMERA);

        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            Robolectric.buildService(cls, started).create().startCommand(0, 1);
            System.out.println("[start] service created: " + name);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("[start] the manifest names no launcher activity");
        } else {
            // As on a device, an activity that finishes in onCreate is not resumed; the screen is
            // then the one it started (a first launch shows the introduction).
            Intent next = launch;
            for (int hop = 0; hop < 3 && next != null; hop++) {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).create();
                Activity activity = controller.get();
                if (activity.isFinishing()) {
                    System.out.println("[start] " + cls.getName() + " finished in onCreate");
                    next = shadowOf(app).getNextStartedActivity();
                    continue;
                }
                controller.start().postCreate(null).resume().visible();
                idle(500);
                List<String> texts = new ArrayList<>();
                collectTexts(activity.getWindow().getDecorView(), texts);
                System.out.println("[start] screen " + cls.getName() + ": " + texts);
                // A screen that moves on by itself (the introduction, after 3 s) shows the next one.
                idle(3500);
                next = shadowOf(app).getNextStartedActivity();
            }
        }

        // The rest of a device's day one: the user enables the "Script control" accessibility
        // service, which the system then connects (script engine); the Mobile Server asks for the
        // audio stream (2041); the PC asks for mirroring on the control link (1027).
        // With start.instrument=<class>, the PC's "am instrument -e class <class>" runs instead.
        String instrument = System.getProperty("start.instrument");
        if (instrument != null) {
            HostScreen.instrument(instrument);
        } else {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    app.getPackageName() + "/" + ATSService.class.getName());
            ATSService ats = Robolectric.setupService(ATSService.class);
            HostScreen.serve(ats);
            Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            connected.invoke(ats);
        }
        if (mobileServer != null) {
            mobileServer.push(2041, 0, null);
        }
        byte[] json = URLEncoder.encode("{\"encode_type\":1}", "UTF-8").getBytes();
        byte[] body = ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
        try (Socket pc = new Socket("127.0.0.1", RuntimeConfig.controlPort)) {
            pc.getOutputStream().write(new Packet(body, ControlSocket.CMD_PROJECTION, 0).toBytes());
            idle(1000);
        } catch (Exception e) {
            System.out.println("[start] control link not reached: " + e);
        }

        idle(500);
        System.out.println("[start] open ports: " + openPorts());
        if (mobileServer != null) {
            synchronized (mobileServer.received) {
                System.out.println("[start] Mobile Server stand-in received: " + mobileServer.received);
            }
        }

        long seconds = Long.getLong("start.seconds", 0L);
        System.out.println("[start] up for " + seconds + " s");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            idle(100);
            // As on a device, a screen that the program starts (a permission screen, a dialog) shows.
            Intent shown = shadowOf(app).getNextStartedActivity();
            if (shown != null && shown.getComponent() != null && shown.getComponent().getPackageName().equals(app.getPackageName())) {
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(shown.getComponent().getClassName()), shown).setup();
                System.out.println("[start] screen shown: " + shown.getComponent().getClassName());
            }
        }
    }

    /** Runs the main looper's due tasks for ms of clock time, while background threads run ms of real time. */
    static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The TCP ports this process listens on and the UDP ports it has bound (Linux /proc). */
    static String openPorts() throws Exception {
        Set<String> inodes = new TreeSet<>();
        File[] fds = new File("/proc/self/fd").listFiles();
        if (fds != null) {
            for (File fd : fds) {
                try {
                    String link = Files.readSymbolicLink(fd.toPath()).toString();
                    if (link.startsWith("socket:[")) {
                        inodes.add(link.substring(8, link.length() - 1));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        Set<Integer> tcp = new TreeSet<>();
        Set<Integer> udp = new TreeSet<>();
        for (String table : new String[] {"tcp", "tcp6", "udp", "udp6"}) {
            File file = new File("/proc/net/" + table);
            if (!file.exists()) {
                continue;
            }
            List<String> lines = Files.readAllLines(file.toPath());
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.trim().split("\\s+");
                if (!inodes.contains(f[9])) {
                    continue;
                }
                int port = Integer.parseInt(f[1].substring(f[1].indexOf(':') + 1), 16);
                if (table.startsWith("tcp") && f[3].equals("0A")) {
                    tcp.add(port);
                } else if (table.startsWith("udp")) {
                    udp.add(port);
                }
            }
        }
        return "TCP " + tcp + ", UDP " + udp;
    }
}
