/*
 * Hosts the main screen: a tab bar with USB, Wi‑Fi, remote, viewer and QR-scan entries, and one
 * fragment per connection tab shown inside fragment_container. Tab clicks go from onClick to
 * switchContent, which picks a content id, highlights the tab through updateTabHighlight and swaps
 * fragments through showFragment. Ids 1 and 2 redirect to the connected fragment (id 4) whenever
 * isServerConnected is true. onCreate builds the fragments, the handler and the broadcast receiver
 * that the later callbacks use, or finishes early when launched hidden or when the introduction
 * screen must come first. onResume restarts the background services, consumes a one-shot
 * permission request carried in the launching intent and posts a delayed handler message, which
 * onPause cancels.
 */
package com.lornevan.totalcontrol.ap.activity;

import app.util.LogHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.d_2;
import androidx.appcompat.app.AppReceiver;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.DialogSwitchMode;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.thirdpart.TDC.CaptureActivity;

import java.util.List;

import app.accessibility.AccessibilityUtils;
import app.comm.ControlSocket;
import app.connect.ConnectModelFragment;
import app.connect.RemoteFragment;
import app.connect.UsbConnectFragment;
import app.connect.UsbViewModel;
import app.connect.ViewerConnectFragment;
import app.connect.WifiConnectFragment;
import app.device.DeviceUtil;
import app.device.PhoneUtils;
import projection.ProjectionServerConnection;
import app.ui.WindowInsetsNavBarListener;

/**
 * /ma界面容器
 *
 */
public class ContainerActivityGroup  extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ContainerActivityGroup";

    /**
     * Static, so other components can read whether this activity is in the foreground; set true in
     * onResume and false in onPause and onDestroy.
     */
    public static boolean isActivityResumed;
    public MaApplication maApp;

    public d_2 uiHandler;

    public AppReceiver changeReceiver;

    /**
     * Assigned when the activity is constructed and again in onCreate; showFragment begins every
     * transaction from it.
     */
    public FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * The fragment showFragment last made visible; it stays null until the first switchContent
     * call in onCreate, which sends showFragment down its add-without-hide path.
     */
    public Fragment currentFragment;
    public UsbConnectFragment usbFragment;
    public WifiConnectFragment tcpFragment;
    public RemoteFragment remoteFragment;
    public ViewerConnectFragment viewerFragment;
    public ConnectModelFragment connectedFragment;

    /**
     * Id last applied by switchContent: 1 shows usbFragment, 2 tcpFragment, 3 viewerFragment, 4
     * connectedFragment, 5 remoteFragment. It starts at -1 so the first switchContent(1) is never
     * skipped as a repeat.
     */
    public int currentContentId = -1;

    /**
     * Overwritten in onResume from the permission_float_request_object extra (default 2) when a
     * permission_request of 300 arrives.
     */
    public int floatPermissionMode = 2;

    public TextView usbText;
    public TextView tcpText;
    public TextView remoteText;
    public TextView viewerText;
    public ImageView usbIcon;
    public ImageView tcpIcon;
    public ImageView viewerIcon;
    public ImageView remoteIcon;

    public LinearLayout usbLayout;
    public LinearLayout tcpLayout;
    public LinearLayout scanLayout;
    public LinearLayout viewerLayout;
    public LinearLayout remoteLayout;

    /**
     * Its tag holds an Integer that onClick unboxes; onCreate sets 0, and only tags 1 and 2 open
     * the mode dialog.
     */
    public ImageView modeButton;

    /**
     * True when either lock reports state 3, or when the connected mode is 7 and the projection
     * connection reports it is connected; because of the short-circuit &&, the projection check
     * runs only in mode 7.
     */
    public static boolean isServerConnected(MaApplication app) {
        if (MaApplication.socketModeLock.state == 3
                || MaApplication.listenerModeLock.state == 3
                    || (app.getConnectedMode() == 7
                        && ProjectionServerConnection.getInstance(app).isProjectionConnected2())) {
                return true;
        }

        return false;
    }

    /**
     * Sends broadcast.change.interface with the int under "key"; setPackage limits delivery to
     * receivers in this app, such as the one onCreate registers for that action.
     */
    public static void sendInterfaceChangeBroadcast(Context _context, int iView) {
        Intent it = new Intent("broadcast.change.interface");
        it.putExtra("key", iView);
        it.setPackage(_context.getPackageName());
        _context.sendBroadcast(it);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode);

        // Only request code 101 is handled, by posting handler message 5 after 500 ms; other
        // results are just logged.
        if(requestCode == 101){
            uiHandler.sendEmptyMessageDelayed(5, 500);
        }
    }

    @Override
    public void onClick(View v) {

        Intent it;
        // The mode button passes its own tag value to DialogSwitchMode as "mode"; with the tag of
        // 0 that onCreate sets, a click does nothing.
        if (v.getId() == R.id.mode) {
            int curMode = (int) modeButton.getTag();
            if (curMode == 1) {
                it = new Intent(getApplicationContext(), DialogSwitchMode.class);
                it.putExtra("mode", 1);
                startActivity(it);
            } else if(curMode == 2){
                it = new Intent(getApplicationContext(), DialogSwitchMode.class);
                it.putExtra("mode", 2);
                startActivity(it);
            }
        } else if (v.getId() == R.id.setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }else if(v.getId() == R.id.lin_usb) {
            // Each connection tab goes to the connected screen (4) while either lock is in state
            // 3. This check covers only the two locks; for USB and Wi‑Fi, switchContent repeats
            // the wider isServerConnected check, while viewer and remote open without it.
            if ((MaApplication.socketModeLock.state == 3) || (MaApplication.listenerModeLock.state == 3)) {
                switchContent(4);
            } else {
                switchContent(1);
            }
        } else if (v.getId() == R.id.lin_tcp) {
            if ((MaApplication.socketModeLock.state == 3) || (MaApplication.listenerModeLock.state == 3)) {
                switchContent(4);
            } else {
                switchContent(2);
            }
        } else if (v.getId() == R.id.lin_remote) {
            if ((MaApplication.socketModeLock.state == 3) || (MaApplication.listenerModeLock.state == 3)) {
                switchContent(4);
            } else {
                switchContent(5);
            }
        } else if (v.getId() == R.id.lin_viewer) {
            if ((MaApplication.socketModeLock.state == 3) || (MaApplication.listenerModeLock.state == 3)){
                switchContent(4);
            } else {
                switchContent(3);
            }
        } else if (v.getId() == R.id.lin_scan) {
            // Check for camera permission and open the QR code scanning activity if permission is granted
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request the camera
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        301);
            } else {
                // Camera permission is already available. Can open the scanning directly
                startCodeScan();
            }
        }
    }

    // Called when the activity is first created.
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        maApp = (MaApplication)getApplication();

        // A hide extra finishes the activity before any view, handler or receiver exists, so
        // changeReceiver is still null when onDestroy runs; maApp is assigned first so onDestroy
        // can still reach it.
        Intent intent = getIntent();
        //hide
        if (intent.getBooleanExtra("hide", false)) {
            Log.i(TAG, "activity start by command line and hide the activity. invoke finish()");
            finish();
            return;
        }

        // The introduction screen takes over only when the launch carries no permission_request
        // extra, DeviceUtil.isModeFive() is false and enabledFlag is still set. Clearing the flag
        // first stops later launches from redirecting again, and this activity finishes without
        // building its UI.
        if (intent.getIntExtra("permission_request", -1) == -1
                && !DeviceUtil.isModeFive()
                && maApp.enabledFlag) {
            maApp.enabledFlag = false;
            Intent it = new Intent(getApplicationContext(), FunctionIntroduceActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
            return;
        }

        // Bound to the main looper; onActivityResult, onPause, onResume and
        // requestFloatingPermission post or remove its numbered messages 4, 5 and 6 on it, so it
        // must exist before any of them runs.
        uiHandler = new d_2(this, Looper.getMainLooper(), 11);
        // Window features must be requested before setContentView, so this call must stay ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        TextView tilteText = findViewById(R.id.title_name);

        String tilte = MaApplication.international
                ? getString(R.string.app_name_international) : getString(R.string.app_name_ap);
        tilteText.setText(tilte);

        ImageView settingImage = findViewById(R.id.setting);
        settingImage.setOnClickListener(this);

        modeButton = findViewById(R.id.mode);
        modeButton.setTag(0);
        modeButton.setOnClickListener(this);

        usbLayout = findViewById(R.id.lin_usb);
        tcpLayout = findViewById(R.id.lin_tcp);
        viewerLayout = findViewById(R.id.lin_viewer);
        scanLayout = findViewById(R.id.lin_scan);
        remoteLayout = findViewById(R.id.lin_remote);

        usbLayout.setOnClickListener(this);
        tcpLayout.setOnClickListener(this);
        viewerLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        remoteLayout.setOnClickListener(this);

        usbIcon = findViewById(R.id.iv_usb);
        tcpIcon = findViewById(R.id.iv_tcp);
        viewerIcon = findViewById(R.id.iv_viewer);
        ImageView scanIcon = findViewById(R.id.iv_scan);
        remoteIcon = findViewById(R.id.iv_remote);

        usbText = findViewById(R.id.tv_usb);
        tcpText = findViewById(R.id.tv_tcp);
        viewerText = findViewById(R.id.tv_viewer);
        TextView scanText = findViewById(R.id.tv_scan);
        remoteText = findViewById(R.id.tv_remote);

        UsbViewModel usbViewModel = new ViewModelProvider(this).get(UsbViewModel.class);

        fragmentManager = getSupportFragmentManager();

        // Each fragment is created once per activity instance and reused; showFragment hides and
        // shows them instead of replacing them, so their state lasts across tab switches.
        usbFragment = new UsbConnectFragment();
        tcpFragment = new WifiConnectFragment();
        remoteFragment = new RemoteFragment();
        viewerFragment = new ViewerConnectFragment();
        connectedFragment = new ConnectModelFragment();

        // With currentContentId at -1 and currentFragment null, this adds the USB fragment, or the
        // connected fragment if isServerConnected is already true.
        switchContent(1);

        // Receives interface-change broadcasts such as those from sendInterfaceChangeBroadcast,
        // system-dialog closing and four other app actions; onDestroy unregisters it.
        changeReceiver = new AppReceiver(this, 8);
        IntentFilter it = new IntentFilter("broadcast.change.interface");
        it.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        it.addAction("broadcast.change.gamecenter");
        it.addAction("broadcast.finish");
        it.addAction("broadcast.action.backpress");
        it.addAction("broadcast.action.float.permission");
        MaApplication.registerReceiverCompat(this, changeReceiver, it);

        // Scans the installed packages for either of two listed package names. On the first match
        // it shows a one-button dialog, using the Chinese layout when the locale tag starts with
        // zh and the default layout otherwise, then stops scanning.
        PackageManager pm = this.getPackageManager();
        List<PackageInfo> listPacInfo = pm.getInstalledPackages(0);
        for (PackageInfo pi : listPacInfo) {
            String packageName = pi.packageName;
            if (packageName.equals("com.mobileagent.service") || packageName.equals("com.mobileagent.tc")) {
                AlertDialog messageDialog = new AlertDialog.Builder(this).create();
                LayoutInflater inflater = LayoutInflater.from(this);
                String localeTag = PhoneUtils.getLocaleTag();
                if (localeTag.startsWith("zh")){
                    final View dialogView = inflater.inflate(R.layout.uninstall_dialog_cn_layout, null);
                    Button dialogButton = dialogView.findViewById(R.id.btn_ok);
                    dialogButton.setOnClickListener(v -> messageDialog.dismiss());
                    messageDialog.setView(dialogView, 0, 0, 0, 0);
                    // TYPE_SYSTEM_ALERT is applied only below Android O, where that window type is
                    // still accepted, and only when overlay drawing is already permitted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AccessibilityUtils.canDrawOverlays(this)) {
                        messageDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    messageDialog.show();
                } else {
                    final View dialogView2 = inflater.inflate(R.layout.uninstall_dialog_layout, null);
                    Button dialogButton2 = dialogView2.findViewById(R.id.btn_ok);
                    dialogButton2.setOnClickListener(v -> messageDialog.dismiss());
                    messageDialog.setView(dialogView2, 0, 0, 0, 0);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AccessibilityUtils.canDrawOverlays(this)) {
                        messageDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    messageDialog.show();
                }
                break;
            }
        }

        // Only above UPSIDE_DOWN_CAKE (API 34) does the decor view get WindowInsetsNavBarListener
        // for its window insets; a null window is logged and skipped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Window w = this.getWindow();
            if (w != null) {
                View decorView = w.getDecorView();
                decorView.setOnApplyWindowInsetsListener(new WindowInsetsNavBarListener(this, 0));
            } else {
                Log.e(TAG, "### getWindow() is null!");
            }
        }
    }

    /**
     * Clears updateChecked, which requestFloatingPermission tests, and drops the handler
     * reference. A failure to unregister the receiver is logged, not thrown.
     */
    @Override
    public final void onDestroy() {
        Log.i(TAG, "onDestroy()");

        super.onDestroy();

        isActivityResumed = false;

        uiHandler = null;
        maApp.updateChecked = false;

        if (changeReceiver != null) {
            try {
                unregisterReceiver(changeReceiver);
            } catch (Throwable e) {
                Log.e(TAG, " unregisterReceiver(broadcastService)", e);
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down, volume up and delete get the default handling. Any other key finishes the
        // activity and still returns the default result.
        boolean enB;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {//声音－
            enB = super.onKeyDown(keyCode, event);
            return enB;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {//声音＋
            enB = super.onKeyDown(keyCode, event);
            return enB;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {//退格
            enB = super.onKeyDown(keyCode, event);
            return enB;
        } else {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        isActivityResumed = false;
        // Drops a message 6 that onResume posted less than a second earlier and that has not run
        // yet.
        uiHandler.removeMessages(6);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 301 is the camera request made from the scan tab in onClick. On grant the
        // scanner opens at once; otherwise a toast explains the requirement.
        switch (requestCode) {
            case 301 -> {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, start code scanning
                    startCodeScan();
                } else {
                    // permission denied
                    Toast.makeText(this, "You must agree the camera permission request before you use the code scan function", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        isActivityResumed = true;

        // Services are matched by class-name strings, and each one found not running is started
        // again on every resume.
        if (!DeviceUtil.isServiceRunning(getApplicationContext(), "com.lornevan.totalcontrol.ap.service.DaemonService")) {
            DeviceUtil.startDaemonService(getApplicationContext());
        }
        if (!DeviceUtil.isServiceRunning(getApplicationContext(), "com.lornevan.totalcontrol.USBService")) {
            DeviceUtil.startUsbService(getApplicationContext());
        }

        maApp.saveDisplayMetrics(this);

        Intent intent = getIntent();
        // permission_request works as a one-shot command: the extra is reset to -1 and stored back
        // with setIntent, so a later resume with the same intent does not repeat it. Example: 300
        // with permission_float_request_object 1 sets floatPermissionMode to 1 and calls
        // requestFloatingPermission; any other value is only logged.
        int value = intent.getIntExtra("permission_request", -1);

        if (value != -1) {
            if (value == 300) {
                Log.i(TAG, "request \"FLOAT\" permission.");
                floatPermissionMode = intent.getIntExtra("permission_float_request_object", 2);
                intent.putExtra("permission_request", -1);
                setIntent(intent);
                requestFloatingPermission();
            } else {
                Log.i(TAG, "request permission value " + value + ".");
                intent.putExtra("permission_request", -1);
                setIntent(intent);
            }
        }

        // When MaApplication.international is set, keep-alive starts if the stored
        // KEY_FAILURE_ORDERS string is longer than two characters; a value of length 2 or less
        // does not start it. The read is synchronized on failureOrderLock.
        if(MaApplication.international){
            boolean hasFailureOrders;
            byte[] lock = maApp.failureOrderLock;
            synchronized (lock) {
                String failureOrders = maApp.prefs.getString("KEY_FAILURE_ORDERS", "");
                hasFailureOrders = !failureOrders.equals("") && failureOrders.length() > 2;
            }
            if (hasFailureOrders) {
                maApp.startKeepAlive();
            }
        }

        // Posted one second after every resume and removed again in onPause.
        uiHandler.sendEmptyMessageDelayed(6, 1000);
    }

    /**
     * Sets every tab icon and label explicitly: the matching tab gets its focus drawable and blue3
     * text, and the other three get the plain drawable and black text. Any other id, such as the 0
     * that switchContent passes for the connected screen, leaves all four plain. The scan tab is
     * never changed.
     */
    public final void updateTabHighlight(int checkedId) {
        if (checkedId == R.id.lin_usb) {
            usbIcon.setImageResource(R.drawable.svg_tab_usb_focus);
            LogHelper.setTextColor(this, R.color.blue3, null, usbText);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp);
            LogHelper.setTextColor(this, R.color.black, null, tcpText);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer);
            LogHelper.setTextColor(this, R.color.black, null, viewerText);

            remoteIcon.setImageResource(R.drawable.svg_remote);
            LogHelper.setTextColor(this, R.color.black, null, remoteText);
        } else if (checkedId == R.id.lin_tcp) {
            usbIcon.setImageResource(R.drawable.svg_tab_usb);
            LogHelper.setTextColor(this, R.color.black, null, usbText);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp_focus);
            LogHelper.setTextColor(this, R.color.blue3, null, tcpText);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer);
            LogHelper.setTextColor(this, R.color.black, null, viewerText);

            remoteIcon.setImageResource(R.drawable.svg_remote);
            LogHelper.setTextColor(this, R.color.black, null, remoteText);
        } else if (checkedId == R.id.lin_remote) {
            usbIcon.setImageResource(R.drawable.svg_tab_usb);
            LogHelper.setTextColor(this, R.color.black, null, usbText);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp);
            LogHelper.setTextColor(this, R.color.black, null, tcpText);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer);
            LogHelper.setTextColor(this, R.color.black, null, viewerText);

            remoteIcon.setImageResource(R.drawable.svg_tcp_remote);
            LogHelper.setTextColor(this, R.color.blue3, null, remoteText);
        } else if (checkedId == R.id.lin_viewer) {
            usbIcon.setImageResource(R.drawable.svg_tab_usb);
            LogHelper.setTextColor(this, R.color.black, null, usbText);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp);
            LogHelper.setTextColor(this, R.color.black, null, tcpText);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer_focus);
            LogHelper.setTextColor(this, R.color.blue3, null, viewerText);

            remoteIcon.setImageResource(R.drawable.svg_remote);
            LogHelper.setTextColor(this, R.color.black, null, remoteText);
        } else {
            usbIcon.setImageResource(R.drawable.svg_tab_usb);
            LogHelper.setTextColor(this, R.color.black, null, usbText);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp);
            LogHelper.setTextColor(this, R.color.black, null, tcpText);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer);
            LogHelper.setTextColor(this, R.color.black, null, viewerText);

            remoteIcon.setImageResource(R.drawable.svg_remote);
            LogHelper.setTextColor(this, R.color.black, null, remoteText);
        }
    }

    /**
     * Gives up unless firstLaunch is set, and also while updateChecked is set. If overlay drawing
     * is not permitted, it shows a toast, clears firstLaunch so this runs once, and posts message
     * 4 after three seconds. If overlays are already allowed, firstLaunch stays set.
     */
    public final void requestFloatingPermission() {
        if (!maApp.firstLaunch) {
            Log.w(TAG, "not all request Floating Window Permission!");
            return;
        }
        if (maApp.updateChecked) {
            Log.w(TAG, "application is requesting Projection Permission, pause request Floating Window Permission!");
            return;
        }
        if (!AccessibilityUtils.canDrawOverlays(this)) {
            Toast.makeText(getApplicationContext(), R.string.open_float_permission_toast, Toast.LENGTH_LONG).show();
            maApp.firstLaunch = false;
            uiHandler.sendEmptyMessageDelayed(4, 3000);
        }
    }

    /**
     * Called from onClick when the camera permission is already granted, and from
     * onRequestPermissionsResult once it is granted.
     */
    public final void startCodeScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        Bundle bundle = new Bundle();
        //1.For sound
        bundle.putBoolean("NEED_BEEP", true);

        //2.For vibration
        bundle.putBoolean("NEED_VIBRATION", true);

        //3.For automatic adjustment of exposure
        bundle.putBoolean("NEED_EXPOSURE", false);

        //4.For flashlight settings
        bundle.putByte("FLASHLIGHT_MODE", (byte) 0);

        //5.For switching to portrait or Landscape mode
        bundle.putByte("ORIENTATION_MODE", (byte) 0);

        //6.Put the setting bundle value to the intent
        intent.putExtra("SETTING_BUNDLE", bundle);

        //7.Start the scanning activity
        startActivity(intent);
    }

    /**
     * Synchronized on the activity and recursive: ids 1 and 2 call switchContent(4) when
     * isServerConnected is true, and 4 does nothing unless it is true, so recursion never goes
     * past one level. Example: with the USB tab current and a lock in state 3, switchContent(2)
     * calls switchContent(4), which shows the connected fragment with every tab plain. Each id
     * returns early when it is already current, and an unknown id changes nothing.
     */
    public final synchronized void switchContent(int contentId) {
        Log.i(TAG, "switch content id " + contentId + " and current content id " + currentContentId);
        // The socket state is only logged; the decisions below rest on isServerConnected.
        boolean isSocketConnected = false;
        ControlSocket socket = MaApplication.controlSocket;
        if(socket != null){
            isSocketConnected = socket.isConnected();
        }
        Log.i(TAG, "connect model " + maApp.getConnectedMode() + ", isJavaSocketConnected " + isSocketConnected + ", Mobile Agent state " + MaApplication.socketModeLock.state + ", Mobile Server state " + MaApplication.listenerModeLock.state);
        switch (contentId) {
            case 1:
                if (isServerConnected(maApp)) {
                    switchContent(4);
                } else {
                    if (currentContentId == 1) {
                        return;
                    }
                    updateTabHighlight(R.id.lin_usb);
                    currentContentId = contentId;
                    showFragment(usbFragment);
                }
                break;
            case 2:
                if (isServerConnected(maApp)) {
                    switchContent(4);
                } else {
                    if (currentContentId == 2) {
                        return;
                    }
                    updateTabHighlight(R.id.lin_tcp);
                    currentContentId = contentId;
                    showFragment(tcpFragment);
                }
                break;
            case 3:
                if (currentContentId == 3) {
                    return;
                }
                updateTabHighlight(R.id.lin_viewer);
                currentContentId = contentId;
                showFragment(viewerFragment);
                break;
            case 4:
                if(isServerConnected(maApp)){
                    if (currentContentId == 4) {
                        return;
                    }
                    updateTabHighlight(0);
                    currentContentId = contentId;
                    showFragment(connectedFragment);
                }else{
                    // With no connection, id 4 keeps the current screen and only logs.
                    Log.w(TAG, "current connection model is unknown, so not to change interface.");
                }
                break;
            case 5:
                if (currentContentId == 5) {
                    return;
                }
                updateTabHighlight(R.id.lin_remote);
                currentContentId = contentId;
                showFragment(remoteFragment);
                break;
        }
    }

    /**
     * Does nothing when the target is already current. In both other branches targetFragment.isAdded()
     * selects which of two transaction sequences runs, only one of which passes
     * fragment_container. currentFragment always ends up as the target.
     */
    public final void showFragment(Fragment targetFragment) {

        FragmentManager fm = fragmentManager;
        FragmentTransaction transaction = fm.beginTransaction();

        // Check whether fragments can be hidden or displayed
        if (currentFragment != null && currentFragment != targetFragment) {
            if (!targetFragment.isAdded()) {
                transaction.hide(currentFragment);
                transaction.add(R.id.fragment_container, targetFragment, null);
                transaction.commit();
            } else {
                transaction.hide(currentFragment);
                transaction.show(targetFragment);
                transaction.commit();
            }
            // Set right after commit, which runs asynchronously, so the target may not be attached
            // yet when this method returns.
            currentFragment = targetFragment;
        } else if (currentFragment == null) {
            currentFragment = targetFragment;
            if (!targetFragment.isAdded()) {
                transaction.add(R.id.fragment_container, targetFragment, null);
                transaction.commit();
            } else {
                transaction.show(targetFragment);
                transaction.commit();
            }
        }
    }
}
