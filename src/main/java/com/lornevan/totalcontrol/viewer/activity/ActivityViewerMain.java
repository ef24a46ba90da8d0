/*
 * Shows the device's Wi-Fi address and takes an IP and password for a connection, switching
 * between three warning labels. onCreate binds the views into fields, storing the three warning
 * labels in static fields that showWarningView then reads. It also hides those labels, attaches
 * the click listeners, fills the local address label and starts a background daemon thread.
 * onResume registers the Wi-Fi receiver and, if the shared listener already holds a live
 * connection, opens RenderSurfaceActivity. onPause unregisters the receiver, so registration
 * follows the screen's visible lifetime.
 */
package com.lornevan.totalcontrol.viewer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.a0_2;
import androidx.emoji2.text.q_2;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

import compat.ReceiverCompat;

import listener.ListenerManager;
import listener.ListenerThread;

import locale.NetworkInfo2;

import ui.ViewerClickListener;

import util.NetworkManager;

public class ActivityViewerMain extends BaseActivity {
    /**
     * Static, so showWarningView can reach it without an instance; it stays null until onCreate
     * runs and is replaced by each new instance.
     */
    public static TextView warningView = null;
    public static TextView passwordWarningView = null;
    public static TextView passwordEmptyView = null;
    public static String statusText = "";
    /**
     * Built in onCreate but only registered in onResume, keeping registration paired with the
     * unregister call in onPause.
     */
    public a0_2 wifiReceiver;
    public static Context appContext;
    public TextView localIpView;
    public ImageView helpImage;
    public LinearLayout connectButton;
    public AutoCompleteTextView ipInput;
    public EditText passwordInput;

    /**
     * Type 0 hides all three labels, while 1, 2 and 3 each show only the general, password or
     * empty-password label. Any other value leaves visibility unchanged.
     */
    public static void showWarningView(ActivityViewerMain viewerMain, int type) {
        // Calling getClass throws NullPointerException when viewerMain is null, before any label
        // changes.
        viewerMain.getClass();
        switch (type) {
            case 0:
                warningView.setVisibility(View.GONE);
                passwordEmptyView.setVisibility(View.GONE);
                passwordWarningView.setVisibility(View.GONE);
                break;
            case 1:
                passwordEmptyView.setVisibility(View.GONE);
                passwordWarningView.setVisibility(View.GONE);
                warningView.setVisibility(View.VISIBLE);
                break;
            case 2:
                warningView.setVisibility(View.GONE);
                passwordEmptyView.setVisibility(View.GONE);
                passwordWarningView.setVisibility(View.VISIBLE);
                break;
            case 3:
                warningView.setVisibility(View.GONE);
                passwordWarningView.setVisibility(View.GONE);
                passwordEmptyView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    // 점으로 구분된 IPv4 주소를 int 값으로 변환
    public static int ipToInt(String ipString) {
        String[] ipArray;
        int result = 0;
        ipArray = ipString.split("\\.");
        for (int i = 0; i < 4; i++) {
            // A non-numeric part throws NumberFormatException, and a value above 255 or below 0
            // overlaps the bits already shifted in.
            int ip = Integer.parseInt(ipArray[i]);
            result = (result << 8) | ip;
        }
        return result;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_viewer_main);
        // Initialize UI components
        ipInput = (AutoCompleteTextView) findViewById(R.id.input_ip);
        passwordInput = (EditText) findViewById(R.id.input_password);
        warningView = (TextView) findViewById(R.id.warning);
        passwordWarningView = (TextView) findViewById(R.id.passwordwarning);
        passwordEmptyView = (TextView) findViewById(R.id.passwordempty);
        connectButton = (LinearLayout) findViewById(R.id.btn_ip_connect);
        localIpView = (TextView) findViewById(R.id.local_ip);
        helpImage = (ImageView) findViewById(R.id.image_help);

        // Hide all warnings initially
        warningView.setVisibility(View.GONE);
        passwordWarningView.setVisibility(View.GONE);
        passwordEmptyView.setVisibility(View.GONE);

        // Autocomplete dropdown setup
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        // The same adapter is handed to the connect button's listener below, so both share one
        // list of dropdown entries.
        ipInput.setAdapter(adapter);
        ipInput.setThreshold(0);
        // Handle connection logic
        connectButton.setOnClickListener(new ViewerClickListener(this, adapter, 2));

        helpImage.setOnClickListener(new androidx.appcompat.app.AppClickListener(this, 16));
        // Registered later in onResume with a filter for Wi-Fi state changes and scan results.
        wifiReceiver = new a0_2(this, 16);
        updateLocalIp();
        Thread listenerThread = new Thread(new q_2(2));
        listenerThread.setName("startListener");
        // Daemon, so this thread does not keep the process's VM from exiting.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * Any failure while reading Wi-Fi network info is logged and returns early, leaving the label
     * as it was. A device with no Wi-Fi network info would make getState throw and take this path.
     */
    public final void updateLocalIp() {
        NetworkManager networkManager;
        NetworkInfo.State wifiState;
        int wifiStatus;
        boolean wifiEnabled;
        int ipAddress;
        String ipString;

        try {
            networkManager = NetworkManager.getInstance(this);
            NetworkInfo networkInfo =
                    ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            wifiState = networkInfo.getState();
        } catch (Throwable throwable) {
            Log.e("ActivityViewerMain", "get wifi status:", throwable);
            return;
        }
        wifiEnabled = networkManager.isWifiEnabled();
        ipAddress = networkManager.getIpAddress();
        wifiStatus = networkManager.getNetworkType();
        ipString = NetworkManager.getLocalIpAddress();

        if (wifiEnabled && ipAddress != 0 && wifiState != null && wifiState.name().equalsIgnoreCase(NetworkInfo.State.CONNECTED.name())) {
            ipString = NetworkManager.intToIpString(networkManager.getIpAddress());
        } else if (wifiStatus != 13) {
            ipString = "0.0.0.0";
        }

        // Languages containing "zh" get the bare address, and all others get a leading space.
        if (NetworkInfo2.getLanguage().contains("zh")) {
            localIpView.setText(ipString);
        } else {
            localIpView.setText(" " + ipString);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // On API 26 and later, registration goes through ReceiverCompat, while older releases call
        // registerReceiver directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReceiverCompat.registerReceiver(this, wifiReceiver, filter);
        } else {
            this.registerReceiver(this.wifiReceiver, filter);
        }

        // 1. 리스너 스레드 상태 확인
        ListenerManager listener = ListenerManager.getInstance(this.getApplicationContext());
        // The null and isAlive checks come first so the thread's fields are read only from a
        // running listener.
        if (listener.listenerThread != null && listener.listenerThread.isAlive()) {
            // 2. 리스너 스레드의 연결 상태 확인
            ListenerThread listenerThread = listener.listenerThread;
            // Returning to this screen while a session is open and its channel is connected jumps
            // straight to the render screen.
            if (!listenerThread.closed && listenerThread.socketChannel != null && listenerThread.socketChannel.isConnected()) {
                this.startActivity(new Intent(this.getApplicationContext(), RenderSurfaceActivity.class));
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregister Wi-Fi receiver
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. Swallowing that here keeps onPause from failing when registration never
            // happened.
            unregisterReceiver(wifiReceiver);
        } catch (Throwable t) {
        }
    }
}
