/*
 * Shows Wi-Fi state, lists this device's IP addresses and offers controls for restoring
 * auto-connect or connecting now. onResume first checks whether a connection is already active; if
 * so, it broadcasts the interface-change intent with key 4 and returns without setting anything
 * up. Otherwise it creates a main-looper handler, registers the Wi-Fi receiver, refreshes the
 * screen and posts message 1 after 3 seconds. refreshWifiState compares the fresh address list
 * with the one kept in ipAddresses to decide whether to rebuild the list. updateIpToast shows the
 * first address plus a toggle for the rest. onPause undoes the handler and receiver set up by
 * onResume.
 */
package app.connect;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.WifiUtil;
import androidx.appcompat.app.AppReceiver;

import app.device.PhoneUtils;
import app.ui.clicklisteners.MultiActionClickListener;
import projection.ProjectionServerConnection;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import java.util.ArrayList;
import java.util.Map;

public class WifiConnectFragment extends BaseFragment {
    public TextView wifiText;
    public ImageView wifiIcon;
    public TextView wifiUnableText;
    public LinearLayout wifiStateEnable;
    public LinearLayout wifiStateUnable;
    public LinearLayout ipAddressPart;
    public LinearLayout ipAddressContainer;
    public LinearLayout ipAddressToastPart;
    public TextView ipAddressToastText;
    public ImageView ipAddressToastImg;
    public RelativeLayout lockPart;
    /**
     * Non-null only from a resume that got past the early return until the next pause.
     */
    public androidx.appcompat.app.d_2 handler;
    /**
     * Address list from the previous refresh; it is compared with the next one and set to null
     * when no addresses are found.
     */
    public ArrayList<Map<String, String>> ipAddresses;

    public LinearLayout wifiAutoConnect;
    public LinearLayout restoreAutoConnectGroup;
    public LinearLayout restoreAutoConnectLine;
    public com.bumptech.glide.RequestManager requestManager;
    public Button restoreAutoConnectButton;
    public LinearLayout restoringAutoConnectLine;
    public ImageView restoringAutoConnectImg;
    public TextView restoringAutoConnectDesc;
    public LinearLayout connectNowGroup;
    public Button connectNowButton;
    public TextView connectNowDesc;
    /**
     * Recycled in onDestroy if still live.
     */
    public Bitmap cachedBitmap;

    /**
     * Created together with the fragment; it is registered in onResume and unregistered in
     * onPause.
     */
    public final AppReceiver wifiStateReceiver = new AppReceiver(
        this,
        15
    );

    @Override
    public final void onPause() {
        super.onPause();
        // Clearing the tag makes the next refresh repopulate the auto-connect block, because that
        // refresh only skips the block when the tag is 1.
        wifiAutoConnect.setTag(null);
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(4);
            handler.removeMessages(3);
            // The handler is dropped after its pending messages 1, 3 and 4 are removed; the next
            // resume creates a new one.
            handler = null;
        }
        try {
            requireContext().unregisterReceiver(wifiStateReceiver);
        } catch (Throwable t) {
            Log.e(tag, "unregisterReceiver():", t);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        final int connectModel = app.getConnectedMode();
        final boolean javaSocketConnected = MaApplication.controlSocket != null && MaApplication.controlSocket.isConnected();
        Log.i(tag, "connectModel " + connectModel + ", javaSocketConnected " + javaSocketConnected);
        // Unlike the USB prompt, the mode-7 projection check here does not need the control socket
        // to be connected; javaSocketConnected is only logged.
        if (MaApplication.socketModeLock.state == 3 || MaApplication.listenerModeLock.state == 3 || (connectModel == 7 && ProjectionServerConnection.getInstance(app).isProjectionConnected2())) {
            final Intent intent = new Intent("broadcast.change.interface");
            intent.setPackage(app.getPackageName());
            intent.putExtra("key", 4);
            app.sendBroadcast(intent);
            // Returning here skips handler creation and receiver registration. The next onPause
            // finds handler null, and the catch absorbs the failed unregister.
            return;
        }
        handler = new androidx.appcompat.app.d_2(this, Looper.getMainLooper(), 18);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        MaApplication.registerReceiverCompat(requireContext(), wifiStateReceiver, intentFilter);
        refreshWifiState();
        // The first delayed message 1 arrives 3000 ms after resume unless onPause removes it
        // first.
        handler.sendEmptyMessageDelayed(1, 3000L);
    }

    public final void refreshWifiState() {
        final WifiUtil wifiHelper = WifiUtil.getInstance(app);
        boolean isConnectViaWifi = false;
        boolean wifiConnected = wifiHelper.isWifiEnabled();
        final String autoConnectInfo = app.prefs.getString("client_info", null);
        // "Connecting" means either lock is in state 1, and the auto-connect banner is only
        // considered then.
        boolean tcConnectinged = MaApplication.socketModeLock.state == 1 || MaApplication.listenerModeLock.state == 1;

        if (!tcConnectinged || !wifiConnected || autoConnectInfo == null) {
            isConnectViaWifi = false;
        } else {
            // client_info holds records separated by "=" with fields separated by "&". A record
            // matches when field 1 is "NULL" and field 2 is "true". For example, in
            // "a&NULL&true=b&x&false" the first record matches and the loop stops. Each record
            // needs at least three fields.
            final String[] clientInfoArray = autoConnectInfo.split("=");
            for (final String clientInfo : clientInfoArray) {
                final String[] info = clientInfo.split("&");
                isConnectViaWifi = info[1].equals("NULL") && info[2].equals("true");
                if (isConnectViaWifi) {
                    break;
                }
            }
        }

        ArrayList<Map<String, String>> listIps = PhoneUtils.getAllIpAddresses();
        // flag stays true unless every new address was already in the old list
        boolean flag = true;
        {
            // The address comparison only runs when old and new lists have the same non-zero size;
            // otherwise flag stays true. Inside, flag ends false only if every new address appears
            // in the old list, and the first missing one stops the loop with flag true. For
            // example, old [A,B] with new [B,A] gives false, while new [A,C] gives true.
            ArrayList old = ipAddresses;
            if (old != null && listIps != null && old.size() == listIps.size() && !old.isEmpty()) {
                for (int i = 0; i < listIps.size(); i++) {
                    flag = true;
                    String ip_address = listIps.get(i).get("ip_address");
                    int j = 0, k = old.size();
                    while (true) {
                        if (j >= k) {
                            break;
                        }
                        if (((Map<String, String>) old.get(j)).get("ip_address").equals(ip_address)) {
                            flag = false;
                            break;
                        }
                        j++;
                    }
                    if (flag) {
                        break;
                    }
                }
            }
        }
        // Stored before the views update, because updateIpToast reads this field rather than the
        // local list.
        ipAddresses = listIps;

        if (listIps != null && !listIps.isEmpty()) {
            wifiIcon.setImageResource(R.drawable.icon_wifi);
            wifiText.setText(R.string.text_connect_model_wifi);
            wifiText.setTextColor(getResources().getColor(R.color.black));
            if (isConnectViaWifi) {
                wifiStateEnable.setVisibility(View.GONE);
            } else {
                wifiStateEnable.setVisibility(View.VISIBLE);
            }
            wifiStateUnable.setVisibility(View.GONE);
            if (ipAddressPart.getVisibility() != View.VISIBLE) {
                ipAddressPart.setVisibility(View.VISIBLE);
            }
            // An empty container is always rebuilt in collapsed form. A non-empty container with
            // unchanged addresses (flag false) is left alone. Changed addresses take the else
            // branches below.
            if (ipAddressContainer.getChildCount() <= 0 || !flag) {
                if (ipAddressContainer.getChildCount() == 0) {
                    updateIpToast();
                }
            } else if (ipAddressToastPart.getVisibility() != View.GONE && listIps.size() != 1) {
                // A toggle reading the hide label means the full list is expanded, so every
                // address is re-added. Otherwise the list is collapsed again, as it is when only
                // one address remains or the toggle is hidden.
                if (ipAddressToastText.getText().equals(getString(R.string.ip_address_toast_text_hide))) {
                    ipAddressContainer.removeAllViews();
                    for (Map<String, String> map : listIps) {
                        ipAddressContainer.addView(createIpView(map.get("ip_address")));
                    }
                    ipAddressContainer.invalidate();
                } else {
                    updateIpToast();
                }
            } else {
                updateIpToast();
            }
        } else {
            // With no addresses the list is cleared and ipAddresses becomes null, so the next
            // non-empty refresh skips the comparison and starts from an empty container.
            wifiIcon.setImageResource(R.drawable.icon_wifi_dis);
            wifiText.setText(R.string.text_connect_model_wifi);
            wifiText.setTextColor(getResources().getColor(R.color.gray2));
            wifiStateEnable.setVisibility(View.GONE);
            wifiStateUnable.setVisibility(View.VISIBLE);
            ipAddressPart.setVisibility(View.GONE);
            ipAddressContainer.removeAllViews();
            ipAddressToastPart.setOnClickListener(null);
            ipAddresses = null;
            wifiUnableText.setText(R.string.text_wifi_close);
        }

        // The lock section is hidden and loses its click listener on every refresh.
        lockPart.setVisibility(View.GONE);
        lockPart.setOnClickListener(null);

        final WifiUtil helper = WifiUtil.getInstance(requireContext());

        if (!isConnectViaWifi) {
            // The block is hidden and tagged 0 only if it was visible; an already hidden block
            // keeps its tag.
            if (wifiAutoConnect.getVisibility() == View.VISIBLE) {
                wifiAutoConnect.setVisibility(View.GONE);
                wifiAutoConnect.setTag(0);
            }
        } else {
            // Tag 1 marks the block as already populated, so repeated refreshes do not reset its
            // texts and listeners. A tag of null (after onPause) or 0 causes a repopulate.
            if (wifiAutoConnect.getTag() == null || (int) wifiAutoConnect.getTag() != 1) {
                wifiAutoConnect.setVisibility(View.VISIBLE);
                wifiAutoConnect.setTag(1);
                // The stored flag chooses between the restore button with prompt 1, and no restore
                // option with prompt 2 and a cleared restore listener.
                if (app.prefs.getBoolean("wifi_autoconnect_flag", false)) {
                    restoreAutoConnectGroup.setVisibility(View.VISIBLE);
                    restoreAutoConnectLine.setVisibility(View.VISIBLE);
                    restoringAutoConnectLine.setVisibility(View.GONE);
                    connectNowGroup.setVisibility(View.VISIBLE);
                    connectNowDesc.setText(R.string.wifi_connect_now_prompt_1);
                    restoreAutoConnectButton.setOnClickListener(new IpListClickListener(this, 1));
                } else {
                    restoreAutoConnectGroup.setVisibility(View.GONE);
                    connectNowGroup.setVisibility(View.VISIBLE);
                    connectNowDesc.setText(R.string.wifi_connect_now_prompt_2);
                    restoreAutoConnectButton.setOnClickListener(null);
                }
                // The connect-now listener gets the WifiUtil instance fetched above.
                connectNowButton.setOnClickListener(new MultiActionClickListener(this, 2, helper));
            }
        }
    }

    /**
     * Inflating with a null parent means the item's root layout attributes are not applied;
     * addView later gives it the container's default layout params.
     */
    public final View createIpView(String ipAddress) {
        View view = LayoutInflater.from(requireContext()).inflate(
            R.layout.layout_ip_address_item,
            null
        );
        ((TextView) view.findViewById(R.id.ip_address)).setText(ipAddress);
        return view;
    }

    /**
     * Requires ipAddresses to be non-null and non-empty, since index 0 is read unconditionally.
     * With 3 addresses the first is shown and the toggle gets show_2 with "2". With 2 addresses it
     * gets show with "1". With 1 address the toggle is hidden and its listener removed.
     */
    public final void updateIpToast() {
        ipAddressContainer.removeAllViews();
        ipAddressContainer.addView(createIpView((String) ((Map) ipAddresses.get(0)).get("ip_address")));
        if (ipAddresses.size() > 1) {
            ipAddressToastPart.setVisibility(View.VISIBLE);
            if (ipAddresses.size() > 2) {
                // The remaining count is passed as a String, so the format resources receive text
                // rather than a number.
                ipAddressToastText.setText(this.getString(R.string.ip_address_toast_text_show_2, ipAddresses.size() - 1 + ""));
            } else {
                ipAddressToastText.setText(this.getString(R.string.ip_address_toast_text_show, ipAddresses.size() - 1 + ""));
            }
            // The down arrow and listener mode 0 set the toggle up in its collapsed state.
            ipAddressToastImg.setImageResource(R.drawable.arrow_down);
            ipAddressToastPart.setOnClickListener(new IpListClickListener(this, 0));
        } else {
            ipAddressToastPart.setVisibility(View.GONE);
            ipAddressToastPart.setOnClickListener(null);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds and stores views; the first content fill happens in onResume, after these
        // references are set.
        final View rootView = inflater.inflate(R.layout.ap_wifi_connect_layout, container, false);
        wifiIcon = rootView.findViewById(R.id.wifi_icon);
        wifiText = rootView.findViewById(R.id.wifi_text);
        wifiUnableText = rootView.findViewById(R.id.wifi_state_unable_text);
        wifiStateEnable = rootView.findViewById(R.id.wifi_state_enable);
        wifiStateUnable = rootView.findViewById(R.id.wifi_state_unable);
        ipAddressPart = rootView.findViewById(R.id.ip_address_part);
        ipAddressContainer = rootView.findViewById(R.id.ip_address_container);
        ipAddressToastPart = rootView.findViewById(R.id.ip_address_toast_part);
        ipAddressToastText = rootView.findViewById(R.id.ip_address_toast_text);
        ipAddressToastImg = rootView.findViewById(R.id.ip_address_toast_img);
        lockPart = rootView.findViewById(R.id.part_lock_ma);
        wifiAutoConnect = rootView.findViewById(R.id.wifi_auto_connect);
        restoreAutoConnectGroup = rootView.findViewById(R.id.wifi_restore_auto_connect_group);
        restoreAutoConnectLine = rootView.findViewById(R.id.line_restore_auto_connect);
        restoreAutoConnectButton = rootView.findViewById(R.id.btn_wifi_restore_auto_connect);
        restoringAutoConnectLine = rootView.findViewById(R.id.line_restoring_auto_connect);
        restoringAutoConnectImg = rootView.findViewById(R.id.img_restoring_auto_connect);
        restoringAutoConnectDesc = rootView.findViewById(R.id.wifi_restoring_auto_connect_desc);
        connectNowGroup = rootView.findViewById(R.id.part_wifi_connect_now_group);
        connectNowButton = rootView.findViewById(R.id.btn_wifi_connect_now);
        connectNowDesc = rootView.findViewById(R.id.wifi_connect_now_des);
        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled only if it exists and is not already recycled.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
    }
}
