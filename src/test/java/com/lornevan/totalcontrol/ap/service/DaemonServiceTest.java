package com.lornevan.totalcontrol.ap.service;

import android.app.Notification;

import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import app.config.RuntimeConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DaemonServiceTest {

    /** Job 3: the daemon goes foreground, starts the PC control socket with itself, and logs its start. */
    @Test
    public void daemonGoesForegroundAndStartsControlSocket() throws Exception {
        // The control socket is one per process; drop one that an earlier test made without a daemon.
        MaApplication.controlSocket = null;
        ServiceController<DaemonService> controller = Robolectric.buildService(DaemonService.class).create();
        DaemonService service = controller.get();

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        assertSame(service, MaApplication.controlSocket.daemonService);
        File log = new File(RuntimeConfig.path(RuntimeConfig.baseDir + "/" + DaemonService.LOG_FILE));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("DaemonService: onCreate()"));
        // Tapping it opens the app.
        foreground.contentIntent.send();
        assertEquals(ContainerActivityGroup.class.getName(),
                shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());

    }
}
