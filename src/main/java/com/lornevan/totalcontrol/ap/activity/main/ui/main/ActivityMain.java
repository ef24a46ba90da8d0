/*
 * The main screen of the app: a tab bar whose clicks pick one of five content fragments, plus a
 * scan tab that opens a code scanner after a camera permission check. Tab clicks go through
 * onClick to switchContent, which maps a numeric id to a fragment (1 USB, 2 TCP, 3 viewer, 4 busy,
 * 5 remote) and calls highlightTab and switchFragment; the USB and TCP ids are diverted to the
 * busy fragment while isConnectionBusy holds. onCreate may finish early, then builds the views,
 * the fragments and a broadcast receiver; onResume starts background services if they are not
 * running and handles a one-shot permission request passed as an intent extra. currentContentId
 * and currentFragment record what is shown, and the static isForeground is true only while the
 * activity is resumed.
 */
package com.lornevan.totalcontrol.ap.activity.main.ui.main;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.a0_2;
import androidx.appcompat.app.AppClickListener;
import androidx.appcompat.app.d_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.DialogSwitchMode;
import com.lornevan.totalcontrol.ap.activity.FunctionIntroduceActivity;
import com.lornevan.totalcontrol.ap.activity.SettingActivity;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.thirdpart.TDC.CaptureActivity;

import permission.PermissionHelper;

import floatwindow.FloatWindowHelper;

import colors.ColorHelper;

import insets.InsetsListener;

import app.util.ServiceHelper;
import helpers.LanguageHelper;

import tabs.BusyFragment;
import tabs.RemoteFragment;
import tabs.TcpFragment;
import tabs.UsbFragment;
import tabs.ViewerFragment;
import tabs.ModeViewModel;

import viewmodel.ModelProvider;

import connection.ConnectionChecker;

import socket.SocketClient;

import java.util.List;

public class ActivityMain extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = "ActivityMain";

    /**
     * Defaults to 2 and is overwritten in onResume from the "permission_float_request_object"
     * extra when the permission request code is 300.
     */
    public int floatRequestObject = 2;

    /**
     * Static, so it is shared by every instance: set true in onResume and false in onPause and
     * onDestroy.
     */
    public static boolean isForeground;
    public MaApplication app;
    /**
     * Created on the main looper in onCreate and set to null in onDestroy; this class posts
     * delayed messages 4, 5 and 6 to it.
     */
    public d_2 uiHandler;
    /**
     * Registered in onCreate for the interface-change action and several others, and unregistered
     * in onDestroy.
     */
    public a0_2 interfaceReceiver;
    /**
     * Assigned again in onCreate before any fragment transaction is made.
     */
    public FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Fragment shown now; it stays null until the first switchFragment call, which then adds the
     * fragment without hiding anything.
     */
    public Fragment currentFragment;
    public UsbFragment usbFragment;
    public TcpFragment tcpFragment;
    public RemoteFragment remoteFragment;
    public ViewerFragment viewerFragment;
    public BusyFragment busyFragment;

    public ImageView modeButton;

    public LinearLayout usbTab;
    public LinearLayout tcpTab;
    public LinearLayout remoteTab;
    public LinearLayout viewerTab;
    public LinearLayout scanTab;

    public ImageView usbIcon;
    public ImageView tcpIcon;
    public ImageView remoteIcon;
    public ImageView viewerIcon;

    public TextView usbLabel;
    public TextView tcpLabel;
    public TextView remoteLabel;
    public TextView viewerLabel;

    /**
     * The broadcast is limited to this app's own package and carries the int under "key"; its
     * action is one of those the receiver registered in onCreate listens for.
     */
    public static void sendInterfaceChange(Context context, int key) {
        Intent intent = new Intent("broadcast.change.interface");
        intent.putExtra("key", key);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * 请求浮窗权限
     */
    public final void requestFloatPermission() {
        // Two app-wide flags gate the request, and each early return only logs; the projection
        // check makes the two permission flows run one at a time.
        if (!app.floatPermissionRequestAllowed) {
            Log.w(TAG, "not all request Floating Window Permission!");
            return;
        }

        if (app.requestingProjectionPermission) {
            Log.w(TAG, "application is requesting Projection Permission, pause request Floating Window Permission!");
            return;
        }

        // If the permission is missing, a toast is shown, the allowed flag is cleared so later
        // calls stop at the first check, and message 4 is posted after 3 seconds. If the
        // permission is already held, nothing happens.
        if (!FloatWindowHelper.hasPermission(this)) {
            Toast.makeText(getApplicationContext(),R.string.open_float_permission_toast,Toast.LENGTH_LONG).show();

            app.floatPermissionRequestAllowed = false;

            uiHandler.sendEmptyMessageDelayed(4, 3000L);
        }
    }

    /**
     * Both callers reach this only when the camera permission is granted: directly from onClick,
     * or from onRequestPermissionsResult after request 301. The scanner settings travel as one
     * nested bundle under "SETTING_BUNDLE".
     */
    public final void openScanner() {
        Intent intent = new Intent(this, CaptureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("NEED_BEEP", true);
        bundle.putBoolean("NEED_VIBRATION", true);
        bundle.putBoolean("NEED_EXPOSURE", false);
        bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
        bundle.putByte("ORIENTATION_MODE", (byte) 0);
        intent.putExtra("SETTING_BUNDLE", bundle);
        startActivity(intent);
    }

    /**
     * -1 means nothing is shown yet; otherwise it holds the last id accepted by switchContent,
     * from 1 to 5.
     */
    public int currentContentId = -1;

    /**
     * Synchronized so two callers cannot interleave the check of currentContentId with its update.
     * Asking again for the id already shown returns at once, without highlighting or a
     * transaction. Any id outside 1 to 5 reaches the default case and changes nothing.
     */
    public final synchronized void switchContent(int id)
    {
        Log.i(TAG, "switch content id " + id + " and current content id " + currentContentId);

        // The socket state is read only for the log line below.
        SocketClient client = MaApplication.javaSocket;
        boolean isJavaSocketConnected = (client != null && client.isConnected());

        Log.i(TAG, "connect model " + app.getConnectModel() + ", isJavaSocketConnected " + isJavaSocketConnected
                + ", Mobile Agent state " + MaApplication.mobileAgentInfo.state + ", Mobile Server state " + MaApplication.mobileServerInfo.state);
        switch (id) {
            case 1:
                // While busy, the USB tab is diverted to the busy fragment. Example: the agent
                // state is 3 and id 1 is asked for; the call becomes switchContent(4), where
                // isConnectionBusy is still true, so the busy fragment is shown and the recursion
                // stops after one step.
                if (isConnectionBusy()) {
                    //switch to busy fragment
                    switchContent(4);
                    return;
                }

                if (currentContentId == 1) {
                    return;
                }
                highlightTab(R.id.lin_usb);
                currentContentId = 1;
                switchFragment(usbFragment);
                return;

            case 2:
                if (isConnectionBusy()) {
                    //switch to busy fragment
                    switchContent(4);
                    return;
                }

                if (currentContentId == 2) {
                    return;
                }
                highlightTab(R.id.lin_tcp);
                currentContentId = 2;
                switchFragment(tcpFragment);
                return;

            // Ids 3 and 5 skip the busy check here. onClick still diverts them to 4 when the agent
            // or server state is 3.
            case 3:
                //viewer功能不判定usb或者tcp连接状态
                if (currentContentId == 3) {
                    return;
                }
                highlightTab(R.id.lin_viewer);
                currentContentId = 3;
                switchFragment(viewerFragment);
                return;

            case 4:
                // Id 4 is refused unless the connection is busy. This is also what stops the
                // recursion from cases 1 and 2 when the busy state has changed in the meantime.
                if (!isConnectionBusy()) {
                    Log.w(TAG, "current connection model is unknown, so not to change interface.");
                    return;
                }

                if (currentContentId == 4) {
                    return;
                }
                // 0 matches no tab id, so highlightTab falls to its last branch and every tab is
                // drawn unfocused.
                highlightTab(0);
                currentContentId = 4;
                switchFragment(busyFragment);
                return;

            case 5:
                if (currentContentId == 5) {
                    return;
                }
                highlightTab(R.id.lin_remote);
                currentContentId = 5;
                switchFragment(remoteFragment);
                return;
            default:
                break;
        }
    }

    /**
     * The transaction is begun before the identity check, so when the fragment is already current
     * it is dropped without a commit. Otherwise the old fragment is hidden rather than removed, so
     * the state of each tab fragment is kept between switches. A fragment is added only the first
     * time and shown on later visits.
     */
    public final void switchFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (currentFragment == fragment) {
            return;
        }

        //判断当前的frgment是否为空，不为空则隐藏
        if (currentFragment == null) {
            currentFragment = fragment;
            if (!fragment.isAdded()) {
                ft.add(R.id.fragment_container, fragment);
            } else {
                ft.show(fragment);
            }
            ft.commit();
            return;
        }

        if (!fragment.isAdded()) {
            //隐藏当前的fragment
            ft.hide(currentFragment);
            //添加下一个到Activity当中
            ft.add(R.id.fragment_container, fragment);
        } else {
            ft.hide(currentFragment);
            //显示下一个
            ft.show(fragment);
        }

        ft.commit();
        // Updated only after the commit, so the next call hides this fragment.
        currentFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mode) {
            Intent intent;
            // The tag is set to 0 in onCreate. Only the values 1 and 2 open DialogSwitchMode,
            // passed on as "mode"; any other value does nothing. The tag must hold an Integer for
            // this cast to succeed.
            int mode = (int) modeButton.getTag();
            switch (mode) {
                case 1:
                    intent = new Intent(getApplicationContext(), DialogSwitchMode.class);
                    intent.putExtra("mode", 1);
                    startActivity(intent);
                    break;

                case 2:
                    intent = new Intent(getApplicationContext(), DialogSwitchMode.class);
                    intent.putExtra("mode", 2);
                    startActivity(intent);
                    break;
            }
        } else if (v.getId() == R.id.setting) {
            startActivity(new Intent(ActivityMain.this, SettingActivity.class));
        } else if (v.getId() == R.id.lin_usb) {
            // Only agent or server state 3 is tested here. The connect-model check in
            // isConnectionBusy is applied later, inside switchContent, for ids 1 and 2 only.
            if (MaApplication.mobileAgentInfo.state == 3 || MaApplication.mobileServerInfo.state == 3) {
                switchContent(4);
            } else {
                switchContent(1);
            }
        } else if (v.getId() == R.id.lin_tcp) {
            if (MaApplication.mobileAgentInfo.state == 3 || MaApplication.mobileServerInfo.state == 3) {
                switchContent(4);
            } else {
                switchContent(2);
            }
        } else if (v.getId() == R.id.lin_remote) {
            if (MaApplication.mobileAgentInfo.state == 3 || MaApplication.mobileServerInfo.state == 3) {
                switchContent(4);
            } else {
                switchContent(5);
            }
        } else if (v.getId() == R.id.lin_viewer) {
            if (MaApplication.mobileAgentInfo.state == 3 || MaApplication.mobileServerInfo.state == 3) {
                switchContent(4);
            } else {
                switchContent(3);
            }
        } else if (v.getId() == R.id.lin_scan) {
            /* 检查运行时权限是否获得 */
            int permissionResult = PermissionHelper.checkPermission(this, Manifest.permission.CAMERA);

            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 301);
                return;
            }

            openScanner();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        app = (MaApplication) getApplication();
        // Cleared before the early exits below, so it is false even when this instance finishes at
        // once.
        app.mainActivityFlag = false;

        // A launch carrying the "hide" extra finishes before uiHandler, the views or the receiver
        // exist.
        if (getIntent().getBooleanExtra("hide", false)) {
            Log.i(TAG, "activity start by command line and hide the activity. invoke finish()");
            finish();
            return;
        }

        // The introduction is shown only on a normal launch, with no permission_request extra.
        // showIntroduction is cleared first so the next onCreate does not redirect again, and this
        // activity finishes in favour of the introduction screen.
        if (getIntent().getIntExtra("permission_request", -1) == -1) {
            if (!ServiceHelper.skipIntroduction() && app.showIntroduction) {
                app.showIntroduction = false;
                Intent intent = new Intent(getApplicationContext(), FunctionIntroduceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            }
        }

        // The handler must exist before the calls below that may post to it, and before onResume
        // posts message 6.
        uiHandler = new d_2(this, Looper.getMainLooper(), 13);

        // Window features must be requested before setContentView; Android throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        TextView titleName = ((TextView) findViewById(R.id.title_name));
        if (MaApplication.isInternational) {
            titleName.setText(getString(R.string.app_name_international));
        } else {
            titleName.setText(getString(R.string.app_name_ap));
        }

        ImageView settingButton = ((ImageView) findViewById(R.id.setting));
        settingButton.setOnClickListener(this);

        modeButton = ((ImageView) findViewById(R.id.mode));
        // Starts at 0, a value onClick ignores, so the mode button does nothing until the tag is
        // set to 1 or 2.
        modeButton.setTag(0);
        modeButton.setOnClickListener(this);

        usbTab = (LinearLayout) findViewById(R.id.lin_usb);
        tcpTab = (LinearLayout) findViewById(R.id.lin_tcp);
        viewerTab = (LinearLayout) findViewById(R.id.lin_viewer);
        scanTab = (LinearLayout) findViewById(R.id.lin_scan);
        remoteTab = (LinearLayout) findViewById(R.id.lin_remote);
        usbTab.setOnClickListener(this);
        tcpTab.setOnClickListener(this);
        viewerTab.setOnClickListener(this);
        scanTab.setOnClickListener(this);
        remoteTab.setOnClickListener(this);

        usbIcon = (ImageView)findViewById(R.id.iv_usb);
        tcpIcon = (ImageView)findViewById(R.id.iv_tcp);
        viewerIcon = (ImageView)findViewById(R.id.iv_viewer);
        ImageView scanIcon = (ImageView)findViewById(R.id.iv_scan);
        remoteIcon = (ImageView)findViewById(R.id.iv_remote);

        usbLabel = (TextView)findViewById(R.id.tv_usb);
        tcpLabel = (TextView)findViewById(R.id.tv_tcp);
        viewerLabel = (TextView)findViewById(R.id.tv_viewer);
        TextView scanLabel = (TextView)findViewById(R.id.tv_scan);
        remoteLabel = (TextView)findViewById(R.id.tv_remote);

        ModelProvider provider = new ModelProvider(this);
        ModeViewModel m = (ModeViewModel) provider.get(ModeViewModel.class);

        fragmentManager = getSupportFragmentManager();
        // All five fragments are made here, but switchFragment adds each one only when first
        // shown.
        usbFragment = new UsbFragment();
        tcpFragment = new TcpFragment();
        remoteFragment = new RemoteFragment();
        viewerFragment = new ViewerFragment();
        busyFragment = new BusyFragment();

        // The USB tab is the default. switchContent turns it into the busy fragment if the
        // connection is already busy.
        switchContent(1);

        // Registered after the views and fragments exist, since broadcasts can arrive as soon as
        // registration completes.
        interfaceReceiver = new a0_2(this, 14);
        IntentFilter intentFilter = new IntentFilter("broadcast.change.interface");
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction("broadcast.change.gamecenter");
        intentFilter.addAction("broadcast.finish");
        intentFilter.addAction("broadcast.action.backpress");
        intentFilter.addAction("broadcast.action.float.permission");

        MaApplication.registerReceiverCompat(this, interfaceReceiver, intentFilter);

        // Scans the installed packages for either of two package names. Only the first match shows
        // the uninstall dialog, because of the break. On newer Android versions the list is
        // subject to package visibility rules.
        PackageManager pm = this.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("com.mobileagent.service")
                    || packageInfo.packageName.equals("com.mobileagent.tc")) {
                AlertDialog uninstallDialog = new AlertDialog.Builder(this).create();
                String language = LanguageHelper.getLanguage();

                // A "zh" language prefix picks the Chinese dialog layout; any other language gets
                // the default one.
                View uninstallView = LayoutInflater.from(this).inflate((language.startsWith("zh") ? R.layout.uninstall_dialog_cn_layout : R.layout.uninstall_dialog_layout), null);
                Button confirmButton = (Button) uninstallView.findViewById(R.id.btn_ok);
                confirmButton.setOnClickListener(new AppClickListener(uninstallDialog, 15));

                uninstallDialog.setView(uninstallView, 0, 0, 0, 0);
                // Below Android O the dialog window is typed as a system alert. From O on, the
                // default window type of the activity-bound dialog is kept.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    uninstallDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                uninstallDialog.show();
                break;
            }
        }

        // Only on API levels above 34 is an insets listener attached to the decor view. On those
        // levels edge-to-edge display is enforced for apps that target them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Window window = getWindow();

            if (window != null) {
                window.getDecorView().setOnApplyWindowInsetsListener(new InsetsListener(this, 1));
            } else {
                Log.e(TAG, "### getWindow() is null!");
            }
        }
    }

    @Override
    public final void onDestroy()
    {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        // Clearing uiHandler means any code that runs after destruction must not post to it.
        isForeground = false;
        uiHandler = null;
        app.requestingProjectionPermission = false;

        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        // Catching Throwable keeps the teardown from failing.
        if (interfaceReceiver != null)
        {
            try
            {
                unregisterReceiver(interfaceReceiver);
            }
            catch (Throwable throwable)
            {
                Log.e(TAG, " unregisterReceiver(broadcastService)", throwable);
            }
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume()");

        isForeground = true;

        // Each service is started only when ServiceHelper reports that it is not already running
        // under that class name.
        if (!ServiceHelper.isServiceRunning(this.getApplicationContext(), "com.lornevan.totalcontrol.ap.service.DaemonService"))
        {
            ServiceHelper.startDaemonService(this.getApplicationContext());
        }

        if (!ServiceHelper.isServiceRunning(this.getApplicationContext(), "com.lornevan.totalcontrol.USBService"))
        {
            ServiceHelper.startUsbService(this.getApplicationContext());
        }

        app.onActivityResumed(this);

        {
            Intent intent = getIntent();
            // The request code travels in the intent, and onNewIntent stores newer intents through
            // setIntent. Resetting the extra to -1 and storing the intent again makes each request
            // run once, not on every resume.
            int request = intent.getIntExtra("permission_request", -1);
            if (request != -1) {
                // Code 300 is the floating-window request. It also reads which object the request
                // is for before calling requestFloatPermission. Any other code is only logged and
                // cleared.
                if (request == 300) {
                    Log.i(TAG, "request \"FLOAT\" permission.");
                    floatRequestObject = intent.getIntExtra("permission_float_request_object", 2);
                    intent.putExtra("permission_request", -1);

                    setIntent(intent);
                    requestFloatPermission();

                } else {
                    Log.i(TAG, "request permission value " + request + ".");
                    intent.putExtra("permission_request", -1);

                    setIntent(intent);
                }
            }
        }

        // Only international builds check for stored failed orders. The preference is read under
        // the app's lock so it is not read while another thread rewrites it. A stored value of two
        // characters or fewer counts as no orders, so a 2-character record is skipped and a
        // 3-character one triggers retryFailureOrders.
        if (MaApplication.isInternational) {
            boolean hasFailureOrders;
            synchronized (app.failureOrdersLock) {
                String failureRecord = app.preferences.getString("KEY_FAILURE_ORDERS", "");
                hasFailureOrders = !failureRecord.equals("") && failureRecord.length() > 2;
            }
            if (hasFailureOrders) {
                app.retryFailureOrders();
            }
        }

        // Message 6 is posted after one second; onPause removes it if it is still pending.
        uiHandler.sendEmptyMessageDelayed(6, 1000L);
    }

    /**
     * && binds tighter than ||, so the result is true when either state is 3, or when the connect
     * model is 7 and the checker is active. Example: both states 1, model 7, checker active gives
     * true; the same with model 5 gives false.
     */
    public final boolean isConnectionBusy() {
        boolean busy = (MaApplication.mobileAgentInfo.state == 3
                || MaApplication.mobileServerInfo.state == 3
                || app.getConnectModel() == 7 && ConnectionChecker.getInstance(app).isActive());

        return (busy);
    }

    /**
     * Each branch focuses one tab and clears the USB, TCP and viewer tabs. The remote branch
     * returns early so the remote reset at the end does not undo its focus drawable. Every other
     * id, 0 included, ends with the remote tab unfocused.
     */
    public final void highlightTab(int id) {
        if (id == R.id.lin_usb) {
            usbIcon.setImageResource(R.drawable.svg_tab_usb_focus);
            ColorHelper.setTextColor(this, R.color.blue3, null, usbLabel);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp);
            ColorHelper.setTextColor(this, R.color.black, null, tcpLabel);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer);
            ColorHelper.setTextColor(this, R.color.black, null, viewerLabel);
        } else if (id == R.id.lin_tcp) {
            usbIcon.setImageResource(R.drawable.svg_tab_usb);
            ColorHelper.setTextColor(this, R.color.black, null, usbLabel);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp_focus);
            ColorHelper.setTextColor(this, R.color.blue3, null, tcpLabel);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer);
            ColorHelper.setTextColor(this, R.color.black, null, viewerLabel);
        } else if (id == R.id.lin_remote) {
            usbIcon.setImageResource(R.drawable.svg_tab_usb);
            ColorHelper.setTextColor(this, R.color.black, null, usbLabel);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp);
            ColorHelper.setTextColor(this, R.color.black, null, tcpLabel);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer);
            ColorHelper.setTextColor(this, R.color.black, null, viewerLabel);

            remoteIcon.setImageResource(R.drawable.svg_tcp_remote);
            ColorHelper.setTextColor(this, R.color.blue3, null, remoteLabel);

            return;
        } else if (id == R.id.lin_viewer) {
            usbIcon.setImageResource(R.drawable.svg_tab_usb);
            ColorHelper.setTextColor(this, R.color.black, null, usbLabel);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp);
            ColorHelper.setTextColor(this, R.color.black, null, tcpLabel);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer_focus);
            ColorHelper.setTextColor(this, R.color.blue3, null, viewerLabel);
        } else {
            usbIcon.setImageResource(R.drawable.svg_tab_usb);
            ColorHelper.setTextColor(this, R.color.black, null, usbLabel);

            tcpIcon.setImageResource(R.drawable.svg_tab_tcp);
            ColorHelper.setTextColor(this, R.color.black, null, tcpLabel);

            viewerIcon.setImageResource(R.drawable.svg_tab_viewer);
            ColorHelper.setTextColor(this, R.color.black, null, viewerLabel);
        }

        remoteIcon.setImageResource(R.drawable.svg_remote);
        ColorHelper.setTextColor(this, R.color.black, null, remoteLabel);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode);

        // Only request code 101 is acted on, by posting message 5 after 500 ms; the result code
        // and data are not checked.
        if (requestCode == 101) {
            uiHandler.sendEmptyMessageDelayed(5, 500L);
        }
    }

    /**
     * Volume down, volume up and DEL go straight to the default handling. Any other key, back
     * included, first finishes the activity and then still reaches super.
     */
    @Override
    public final boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
    {
        if (paramInt == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(paramInt, paramKeyEvent);
        }

        if (paramInt == KeyEvent.KEYCODE_VOLUME_UP) {
            return super.onKeyDown(paramInt, paramKeyEvent);
        }

        if (paramInt == KeyEvent.KEYCODE_DEL) {
            return super.onKeyDown(paramInt, paramKeyEvent);
        }

        finish();

        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    @Override
    public final void onNewIntent(Intent paramIntent)
    {
        super.onNewIntent(paramIntent);
        // Storing the new intent lets the onResume that follows read its permission_request extra.
        setIntent(paramIntent);
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        Log.i(TAG, "onPause()");

        isForeground = false;
        // Removes pending message 6 so the delayed work posted in onResume does not run while
        // paused.
        uiHandler.removeMessages(6);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 301) {
            // An empty result array, as when the request is cancelled, is treated the same as a
            // denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScanner();
            } else {
                Toast.makeText(this, "You must agree the camera permission request before you use the code scan function", Toast.LENGTH_LONG).show();
            }
        }
    }

}
