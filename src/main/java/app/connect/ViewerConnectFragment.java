/*
 * Lets the user type a remote IP and password to connect as a viewer, and shows this device's own
 * address. onCreateView binds the views, wires the connect button to MultiActionClickListener with
 * the IP suggestion adapter, builds the Wi-Fi receiver, fills in the local IP and starts a daemon
 * background thread. onResume registers that receiver for Wi-Fi state and scan broadcasts. If the
 * control server already has a connected accepted channel, onResume also opens
 * RenderSurfaceActivity. onPause unregisters the receiver. The three warning TextViews are static,
 * so they point at the most recently inflated layout.
 */
package app.connect;

import app.net.BackgroundTask;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.WifiUtil;
import androidx.appcompat.app.AppReceiver;

import app.device.PhoneUtils;
import app.ui.clicklisteners.MultiActionClickListener;
import viewer.socket.ConnectionManager;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;

public class ViewerConnectFragment extends BaseFragment {
    public AutoCompleteTextView ipInput;
    public EditText passwordInput;
    public LinearLayout connectButton;
    public TextView localIpText;
    public ImageView helpImage;
    public static Context appContext;
    public static String lastIp = "";
    public static String defaultText;
    public AppReceiver wifiReceiver;

    /**
     * State 0 hides all three warnings. States 1, 2 and 3 each show exactly one: the general
     * warning, the password warning or the empty-password notice. Any other value changes nothing.
     * The warnings are reached through the static fields, not through the fragment argument.
     */
    public static void setWarningState(ViewerConnectFragment fragment, int state) {
        switch (state) {
            case 0:
                warningText.setVisibility(View.GONE);
                passwordEmptyText.setVisibility(View.GONE);
                passwordWarningText.setVisibility(View.GONE);
                break;
            case 1:
                passwordEmptyText.setVisibility(View.GONE);
                passwordWarningText.setVisibility(View.GONE);
                warningText.setVisibility(View.VISIBLE);
                break;
            case 2:
                warningText.setVisibility(View.GONE);
                passwordEmptyText.setVisibility(View.GONE);
                passwordWarningText.setVisibility(View.VISIBLE);
                break;
            case 3:
                warningText.setVisibility(View.GONE);
                passwordWarningText.setVisibility(View.GONE);
                passwordEmptyText.setVisibility(View.VISIBLE);
                break;
        }
    }

    public static int ipToInt(String ip) {
        String[] parts = ip.split("\\.");
        int result = 0;

        for (int i = 0; i < 4; i++) {
            // Shifting before the OR moves earlier octets up, so after four rounds the first octet
            // sits in bits 24..31.
            result <<= 8;
            result |= Integer.parseInt(parts[i]);
        }
        return result;
    }

    public static TextView warningText;
    public static TextView passwordWarningText;
    public static TextView passwordEmptyText;

    @Override
    public final void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch logs that and
            // lets the pause go on.
            requireContext().unregisterReceiver(wifiReceiver);
        } catch (Throwable t) {
            Log.e(tag, "unregisterReceiver():", t);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        // Registration happens on every resume and is paired with the unregistration in onPause.
        MaApplication.registerReceiverCompat(
            requireContext(),
            wifiReceiver,
            intentFilter
        );
        final ConnectionManager connectionManager = ConnectionManager.getInstance(app.getApplicationContext());
        // The render screen opens only if the server thread is alive, not stopping, and its
        // accepted channel exists and is connected.
        if (connectionManager.controlServer != null && connectionManager.controlServer.isAlive() && !connectionManager.controlServer.stopping) {
            if (connectionManager.controlServer.acceptedChannel != null && connectionManager.controlServer.acceptedChannel.isConnected()) {
                final Intent intent = new Intent(app.getApplicationContext(), RenderSurfaceActivity.class);
                startActivity(intent);
            }
        }
    }

    public final void refreshLocalIp() {
        final WifiUtil wifiHelper;
        final NetworkInfo.State state;
        try {
            wifiHelper = WifiUtil.getInstance(requireContext());
            // A null NetworkInfo makes getState throw; the catch logs it and returns, leaving the
            // label unchanged.
            final NetworkInfo networkInfo = ((ConnectivityManager) app.getSystemService("connectivity")).getNetworkInfo(1);
            state = networkInfo.getState();
        } catch (Throwable t) {
            Log.e(tag, "get wifi status:", t);
            return;
        }
        final boolean isWifiEnabled = wifiHelper.isWifiEnabled();
        final int ipAddress = wifiHelper.getIpAddress();
        final int netowrkId = wifiHelper.getWifiApState();
        String ip = WifiUtil.getHotspotIp();
        if (isWifiEnabled && ipAddress != 0 && state != null && state.name().equalsIgnoreCase(NetworkInfo.State.CONNECTED.name())) {
            ip = WifiUtil.formatIp(wifiHelper.getIpAddress());
        } else if (netowrkId != 13) {
            ip = "0.0.0.0";
        }

        // Only locales whose tag contains "zh" get the address without a leading space.
        if (!PhoneUtils.getLocaleTag().contains("zh")) {
            localIpText.setText(" " + ip);
        } else {
            localIpText.setText(ip);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_viewer_main, container, false);

        ipInput = rootView.findViewById(R.id.input_ip);
        passwordInput = rootView.findViewById(R.id.input_password);
        warningText = rootView.findViewById(R.id.warning);
        passwordWarningText = rootView.findViewById(R.id.passwordwarning);
        passwordEmptyText = rootView.findViewById(R.id.passwordempty);
        connectButton = rootView.findViewById(R.id.btn_ip_connect);
        localIpText = rootView.findViewById(R.id.local_ip);
        helpImage = rootView.findViewById(R.id.image_help);
        warningText.setVisibility(View.GONE);
        passwordWarningText.setVisibility(View.GONE);
        passwordEmptyText.setVisibility(View.GONE);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_dropdown_item_1line);

        ipInput.setAdapter(adapter);
        // AutoCompleteTextView applies a threshold of 1 for values at or below zero, so
        // suggestions appear after one typed character.
        ipInput.setThreshold(0);

        // The listener receives the same adapter the IP field uses, so it can reach the suggestion
        // list behind that field.
        connectButton.setOnClickListener(new MultiActionClickListener(this, 3, adapter));
        helpImage.setOnClickListener(new androidx.appcompat.app.AppClickListener(this, 19));

        // The receiver is built here, and onResume registers it; onResume runs after onCreateView,
        // so it is non-null by then.
        wifiReceiver = new AppReceiver(
            this,
            16
        );
        refreshLocalIp();
        // A new thread starts on every view creation. Making it a daemon means it does not keep
        // the process's JVM alive, and the name identifies it in thread dumps.
        final Thread thread = new Thread(new BackgroundTask(2));
        thread.setName("startListener");
        thread.setDaemon(true);
        thread.start();
        return rootView;
    }
}
