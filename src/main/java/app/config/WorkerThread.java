package app.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.backup.sync.HandleData;
import app.comm.ControlSocket;
import app.device.PhoneUtils;
import app.device.WorkSpaceInit;
import app.model.Packet;
import app.model.ScreenFrame;
import scroll.AccessibilityEventHandler;
import scroll.MainThread;
import com.lornevan.totalcontrol.activity.dialog.ConnectRequest;
import com.lornevan.totalcontrol.activity.dialog.ConnectRequestDialog;
import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;
import com.lornevan.uiautomator.bootstrap.Logger;
import com.lornevan.uiautomator.bootstrap.SocketServer;
import viewer.socket.ScreenDataSocketServer;

import java.io.File;
import java.util.Date;

/**
 * Runs one task selected by taskKind, and target must match it: 0 MaApplication, 1 ConnectRequest,
 * 2 ConnectRequestDialog, 3 PermissionEmptyActivity, 4 ScreenDataSocketServer, any other value
 * AccessibilityEventHandler.
 */
public final class WorkerThread extends Thread {

    public final int taskKind;

    public final Object target;

    public WorkerThread(Object target, int taskKind) {
        this.taskKind = taskKind;
        this.target = target;
    }

    /**
     * Daemon thread, because the kind 4 consumer loop never returns and must not keep the process
     * alive.
     */
    public WorkerThread(ScreenDataSocketServer target) {
        this.taskKind = 4;
        this.target = target;

        setName("ConsumeScreenDataThread");
        setDaemon(true);
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                initWorkSpace();
                break;

            case 1: {
                ConnectRequest activity = (ConnectRequest) target;
                activity.requestTimeout = 20;
                // Post-decrement sends 20 ticks with arg1 running 19 down to 0, about one second
                // apart, then finishes; an interrupt stops the countdown but still finishes.
                while (activity.requestTimeout-- > 0) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = activity.requestTimeout;
                    activity.handler.sendMessage(msg);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                activity.finish();
                break;
            }

            case 2: {
                ConnectRequestDialog dialog = (ConnectRequestDialog) target;
                dialog.requestTimeout = 20;
                while (dialog.requestTimeout-- > 0) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = dialog.requestTimeout;
                    dialog.handler.sendMessage(msg);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                dialog.finish();
                break;
            }

            case 3: {
                Log.i("PermissionEmptyActivity", "start write contact.");
                PermissionEmptyActivity activity = (PermissionEmptyActivity) target;
                junit.framework.e saveMsg = activity.app.listener;
                // Only commands 1003 and 1007 are handled; any other command, or a null listener,
                // does nothing.
                if(saveMsg != null) {
                    Packet packet = (Packet) saveMsg.j;
                    int command = packet.command;
                    switch (command) {
                        case ControlSocket.CMD_BACKUP_DELETE:
                            ((HandleData) saveMsg.i).deleteData(packet);
                            break;
                        case ControlSocket.CMD_BACKUP_RESTORE:
                            ((HandleData) saveMsg.i).restoreObjects(packet);
                            break;
                    }
                }
                // Cleared in every case so the same request is not handled twice.
                activity.app.listener = null;
                break;
            }

            // Endless loop: no break is needed and the default branch is never reached from here.
            case 4: {
                ScreenDataSocketServer socketServer = (ScreenDataSocketServer) target;
                Log.w("ScreenDataSocketServer", "Thread of ConsumeScreenDataThread run.");
                while (true) {
                    try {
                        ScreenFrame sf;
                        sf = socketServer.frameQueue.take();

                        // A frame taken while no listener is set is dropped, not requeued.
                        if (socketServer.screenListener != null) {
                            ((RenderSurfaceActivity) socketServer.screenListener).handleFrame(
                                    sf.rotateAngle, sf.width, sf.height, sf.data);
                        } else
                            Log.w("ScreenDataSocketServer", "screenDataInterface is null.");
                    } catch (Exception e) {
                        // Any failure on one frame is logged and the loop moves on to the next.
                        Log.e("ScreenDataSocketServer", "Consume screen data:", e);
                    }
                }
            }
            // Producers must call notify on the same pendingEvents object after adding an event,
            // or this thread keeps waiting.
            default: {
                AccessibilityEvent event;
                AccessibilityEventHandler handler = (AccessibilityEventHandler) target;
                while (true) {
                    synchronized (handler.pendingEvents) {
                        while (handler.pendingEvents.isEmpty()) {
                            try {
                                handler.pendingEvents.wait();
                            } catch (InterruptedException e) {
                                // Whether or not busy is set, the loop goes back to the emptiness
                                // check, so an interrupt never ends this thread.
                                if (!AccessibilityEventHandler.busy)
                                    continue;

                                Logger.debug("Received InterruptedException- ");
                            } catch (Exception e) {
                                e.printStackTrace();
                                String errMessage = "Event Thread Error: " + e;

                                if (AccessibilityEventHandler.enabled)
                                    Logger.debug(errMessage);
                            }
                        }

                        // Removed under the lock; the event is handled outside it so producers are
                        // not blocked meanwhile.
                        event = (AccessibilityEvent) handler.pendingEvents.remove();
                    }

                    try {
                        // When isATS() is true the event is handed on without recycling here;
                        // otherwise only window-state changes whose source has a package name are
                        // dispatched, and the event is always recycled.
                        if (SocketServer.isATS()) {
                            AccessibilityEventHandler.onAccessibilityEvent(event);
                        } else {
                            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                                AccessibilityNodeInfo source = event
                                        .getSource();
                                if (source != null && source
                                        .getPackageName() != null)
                                    MainThread.dispatchNode(3, source);
                            }
                            event.recycle();
                        }
                    } catch (Exception e) {
                        Logger.error("handle queue event:", e);
                    }
                }
            }
        }
    }

    /**
     * The whole init holds WorkSpaceInit.sentinel, so concurrent runs execute one after another.
     */
    private void initWorkSpace() {
        Context context = (MaApplication) target;
        WorkSpaceInit workSpaceInit = new WorkSpaceInit(0);
        workSpaceInit.app = context;
        synchronized (WorkSpaceInit.sentinel) {
            long t = System.currentTimeMillis();
            Log.i("InitWorkSpace", "init work space-1 start time " + new Date(t));

            WorkSpaceInit.ensureWorkDir();

            String toHost = "";
            String toPort = "";
            String sn = "";
            // Read before copyConfigFile so these values can be written back in step 6; they stay
            // empty if the file is missing.
            if ((new File(RuntimeConfig.path(RuntimeConfig.confPath))).exists()) {
                toHost = PhoneUtils.loadPropertyFromFile("InitWorkSpace", RuntimeConfig.confPath, "CTL_TOHOST");
                toPort = PhoneUtils.loadPropertyFromFile("InitWorkSpace", RuntimeConfig.confPath, "CTL_TOPORT");
                sn = PhoneUtils.loadPropertyFromFile("InitWorkSpace", RuntimeConfig.confPath, "SN");
            }

            // 1. 复制配置文件
            AssetManager assets = context.getAssets();
            workSpaceInit.copyConfigFile(assets);

            // 2. 读取 sn 并保存
            if (sn.isEmpty())  {
                sn = PhoneUtils.loadPropertyFromFile("InitWorkSpace",
                        "/data/local/tmp/mobile_info.properties", "SN");
                if (sn.isEmpty()) {
                    sn = PhoneUtils.loadPropertyFromFile("InitWorkSpace",
                            "/data/local/tmp/tc/ma.conf", "SN");
                }
            }
            WorkSpaceInit.saveMobileId(sn);

            // 3. 创建 armeabi 目录
            try {
                String arm7 = RuntimeConfig.baseDir + File.separator + "armeabi";
                File file = new File(RuntimeConfig.path(arm7));
                // Directories are created only when missing; a failure is logged and init
                // continues.
                if (!file.exists()) {
                    if (file.mkdir()) {
                        WorkSpaceInit.chmodFile(file);
                    } else {
                        Log.e("InitWorkSpace",
                                "create directory[" + file.getAbsolutePath() + "] failed .");
                        Log.i("InitWorkSpace",
                                "create directory[" + file.getAbsolutePath() + "] failed.");
                    }
                }

                String arm8 = RuntimeConfig.baseDir + File.separator + "arm64-v8a";
                file = new File(RuntimeConfig.path(arm8));
                if (!file.exists()) {
                    if (file.mkdir()) {
                        WorkSpaceInit.chmodFile(file);
                    } else {
                        Log.e("InitWorkSpace",
                                "create directory[" + file.getAbsolutePath() + "] failed .");
                        Log.i("InitWorkSpace",
                                "create directory[" + file.getAbsolutePath() + "] failed.");
                    }
                }
            } catch (Exception e) {
                Log.e("InitWorkSpace", "create directory[" +
                        RuntimeConfig.baseDir + File.separator + "armeabi*] failed .", e);
            }

            workSpaceInit.copyFingerprintFile(assets);

            workSpaceInit.chmodWorkDirContents();

            // 6. 保存 toHost、toPort 到配置文件中
            if (!toHost.isEmpty() || !toPort.isEmpty()) {
                PhoneUtils.saveProperty(
                        "InitWorkSpace", RuntimeConfig.confPath, "CTL_TOHOST", toHost);
                PhoneUtils.saveProperty(
                        "InitWorkSpace", RuntimeConfig.confPath, "CTL_TOPORT", toPort);
            }

            // 7. 保存 Tc 版本到配置文件中
            if (!((MaApplication) workSpaceInit.app).getTcVersion().equals("1.0.0.0")
                    && !PhoneUtils.saveProperty(
                            "InitWorkSpace", RuntimeConfig.confPath,
                            "TC_APK_VERSION", ((MaApplication) workSpaceInit.app).getTcVersion())
            ) {
                for (int t1 = 0; t1 < 10; ++t1) {
                    Log.i("InitWorkSpace", " store 'TC_APK_VERSION' into "
                            + RuntimeConfig.confPath + " failed. continue...");
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignore) {
                    }
                    if (PhoneUtils.saveProperty(
                            "InitWorkSpace", RuntimeConfig.confPath,
                            "TC_APK_VERSION", ((MaApplication) workSpaceInit.app).getTcVersion())) {
                        break;
                    }
                }
                String tc_apk_version = PhoneUtils.loadPropertyFromFile(
                        "InitWorkSpace", RuntimeConfig.confPath, "TC_APK_VERSION");
                if (!tc_apk_version.isEmpty()
                        && tc_apk_version.equals(((MaApplication) workSpaceInit.app).getTcVersion())) {
                } else {
                    Log.i("InitWorkSpace", " store TC_APK_VERSION["
                            + ((MaApplication) workSpaceInit.app).getTcVersion() + "] into "
                            + RuntimeConfig.confPath + " failed.");
                }
            }

            // The value is read back to confirm the write; an empty result triggers up to 10 more
            // one-second retries, and giving up is not logged.
            PhoneUtils.saveProperty("InitWorkSpace", RuntimeConfig.confPath,
                    "INIT_OVER", "0");
            String over = PhoneUtils.loadPropertyFromFile("InitWorkSpace",
                    RuntimeConfig.confPath, "INIT_OVER");
            if (!over.isEmpty()) {
                Log.i("InitWorkSpace", "Store 'INIT_OVER' into ma.conf succes");
            } else {
                for (int t1 = 0; t1 < 10; ++t1) {
                    if (!over.isEmpty()) break;

                    Log.i("InitWorkSpace", "Store 'INIT_OVER' into ma.conf failed.continue....");
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    PhoneUtils.saveProperty("InitWorkSpace", RuntimeConfig.confPath,
                            "INIT_OVER", "0");
                    over = PhoneUtils.loadPropertyFromFile("InitWorkSpace",
                            RuntimeConfig.confPath, "INIT_OVER");
                }
                if (!over.isEmpty()) {
                    Log.i("InitWorkSpace", "Store 'INIT_OVER' into ma.conf succes");
                }
            }
            // Written once with no read-back check.
            PhoneUtils.saveProperty("InitWorkSpace", RuntimeConfig.confPath,
                    "SDK_INT", "" + Build.VERSION.SDK_INT);

            long t1 = System.currentTimeMillis();
            Log.i("InitWorkSpace", "init work space-1 end time " + new Date(t1));
        }
    }

}
