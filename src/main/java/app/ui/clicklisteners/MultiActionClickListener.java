/*
 * Serves clicks for several unrelated screens. The action code picks the behaviour, and target and
 * extra are cast to the types that action expects, so a mismatched pair fails with a
 * ClassCastException on click. Action 0 saves a toast preference from a radio button, and 1 closes
 * a dialog and render activity and brings the container activity forward. Action 2 starts a Wi-Fi
 * connect task with a delayed timeout message, 3 validates a typed viewer address and connects to
 * it, and any other code runs a float-menu entry chosen by slot position.
 */
package app.ui.clicklisteners;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.WifiUtil;

import com.android.billingclient.api.p_2;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.ConnectRequest;
import com.lornevan.totalcontrol.ap.activity.APAboutActivity;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;
import com.lornevan.totalcontrol.viewer.activity.SelectedDeviceActivity;
import com.lornevan.totalcontrol.viewer.activity.SelectedGroupActivity;
import com.lornevan.totalcontrol.viewer.dialog.ConfirmDialog;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.config.RuntimeConfig;
import app.connect.ViewerConnectFragment;
import app.connect.WifiConnectFragment;
import app.device.DeviceUtil;
import app.viewer.input.DrawableSlot;
import floatmenu.ActionHost;
import viewer.socket.ConnectionManager;

public final class MultiActionClickListener implements View.OnClickListener {
    private final int action;

    /**
     * The object the action works on; its concrete type depends on the action code.
     */
    private final Object target;

    /**
     * The second object for the action: a RadioButton, AlertDialog, WifiUtil, ArrayAdapter or
     * DrawableSlot in that order of cases.
     */
    private final Object extra;


    public MultiActionClickListener(final Object target, final int action, final Object extra) {
        this.action = action;

        this.target = target;

        this.extra = extra;
    }

    @Override
    public void onClick(final View v) {
        final int action = this.action;
        final Object target = this.target;
        final Object extra = this.extra;

        switch (action) {
            case 0:
                ConnectRequest thiz = (ConnectRequest) target;
                // A checked button stores CONNECT_TOAST as false and an unchecked one stores it as
                // true.
                if (((RadioButton) extra).isChecked()) {
                    thiz.app.prefs.edit().putBoolean("CONNECT_TOAST", false).commit();
                } else {
                    thiz.app.prefs.edit().putBoolean("CONNECT_TOAST", true).commit();
                }
                break;
            case 1:
                ((AlertDialog)extra).dismiss();
                RenderSurfaceActivity t = (RenderSurfaceActivity)target;
                t.finish();
                // finish() only schedules the close, so the same activity can still start the
                // container. REORDER_TO_FRONT brings a running container instance forward instead
                // of stacking a new one.
                t.startActivity(new Intent(t.getApplicationContext(), ContainerActivityGroup.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case 2:
                WifiConnectFragment this_ = (WifiConnectFragment)target;
                // The button stays unclickable so a second attempt cannot start while this one
                // runs.
                this_.connectNowButton.setClickable(false);
                this_.connectNowDesc.setText(R.string.wifi_connect_now_prompt_3);
                this_.requireContext();
                String serial = DeviceUtil.loadSerialNumber();
                String ssid = WifiUtil.formatIp(((WifiUtil) extra).getIpAddress());
                MaApplication.runTask(new p_2(this_, serial, ssid, 4));
                // Message 4 reaches the fragment's handler after 10,000 ms whether or not the task
                // has finished by then.
                this_.handler.sendEmptyMessageDelayed(4, 10000);
                break;
            case 3:
                ViewerConnectFragment fragment = (ViewerConnectFragment)target;
                String ip = fragment.ipInput.getText().toString().trim();
                // The trimmed password goes into a static field, so it outlives this fragment
                // instance.
                ViewerConnectFragment.defaultText = fragment.passwordInput.getText().toString().trim();

                Pattern pattern = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");    // [1-255].[0-255].[0-255].[0-255]
                // Invalid input sets warning state 1 and returns before anything is stored or
                // sent.
                if (ip.equals("") || !pattern.matcher(ip).matches()) {
                    ViewerConnectFragment.setWarningState(fragment, 1);
                    return;
                }
                //国内版本检查是否可以直连
                if (!MaApplication.international) {
                    String TAG = fragment.tag;
                    // Entries are maps in a set, so two interfaces reporting the same ip and mask
                    // collapse into one.
                    HashSet<Map<String, String>> ipAndMaskList = new HashSet<>();
                    try {
                        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                        while (e.hasMoreElements()) {
                            NetworkInterface item = e.nextElement();
                            // Interfaces that are down, or that have no display name, never
                            // contribute addresses.
                            if (!item.isUp()) {
                                continue;
                            }
                            String name = item.getDisplayName();
                            if (name == null) {
                                continue;
                            }
                            if(RuntimeConfig.debugEnabled)
                                Log.i(TAG, "getDisplayName: " + item.getDisplayName());
                            //过滤移动网络和usb共享
                            if (name.contains("rmnet_") || name.contains("usbnet") || name.contains("dummy") || name.contains("lo")) {
                                continue;
                            }
                            List<InterfaceAddress> addresses = item.getInterfaceAddresses();
                            for (InterfaceAddress interfaceAddress : addresses) {
                                if (interfaceAddress.getAddress() instanceof Inet4Address) {   //只需要IPv4地址
                                    //计算子网掩码
                                    int prefix = interfaceAddress.getNetworkPrefixLength();
                                    // Shifts an all-ones word left by the host bits, so prefix 24
                                    // gives 0xFFFFFF00.
                                    int mask = 0xffffffff << (32 - prefix);
                                    int[] tmp = new int[4];
                                    for (int i = 0; i < 4; i++) {
                                        // Fills octets from the low byte into tmp[3] upward, so
                                        // tmp[0] holds the high byte; prefix 24 gives {255, 255,
                                        // 255, 0}. The & 0xff removes the sign bits that >> copies
                                        // in.
                                        tmp[3 - i] = (mask >> (i * 8)) & 0xff;
                                    }
                                    String subnetMask = "" + tmp[0];
                                    for (int i = 1; i < 4; i++) {
                                        subnetMask += "." + tmp[i];
                                    }

                                    Map<String, String> map = new HashMap<>();
                                    // Stores the dotted text form, which is what the comparison
                                    // below reads back along with the mask.
                                    map.put("ip", interfaceAddress.getAddress().getHostAddress());
                                    map.put("mask", subnetMask);
                                    ipAndMaskList.add(map);
                                    if(RuntimeConfig.debugEnabled)
                                        Log.i(TAG, "map: " + map.values());
                                }
                            }
                        }
                    } catch (SocketException e) {
                        // On failure the addresses already gathered stay in the set and are still
                        // checked below.
                        Log.e(TAG, "get ip and subnet mask error:", e);
                    }
                    // If no IPv4 address was found, the subnet check is skipped and the connection
                    // goes ahead.
                    if (!ipAndMaskList.isEmpty()) {
                        //遍历手机所有网络(ip&mask)检查远程ip是否可连接
                        boolean isOk = false;
                        for (Map<String, String> item : ipAndMaskList) {
                            String localIp = item.get("ip");
                            String mask = item.get("mask");
                            isOk = (ViewerConnectFragment.ipToInt(ip) & ViewerConnectFragment.ipToInt(mask)) == (ViewerConnectFragment.ipToInt(mask) & ViewerConnectFragment.ipToInt(localIp));
                            if (isOk) break;
                        }
                        if (!isOk) {
                            // A target outside every local subnet gets a toast and a return, so
                            // the address is neither added to the list nor connected to.
                            Toast.makeText(fragment.requireContext(), R.string.not_allow_cross_network_connection, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    //检查结束
                }
                ((ArrayAdapter) extra).add(fragment.ipInput.getText().toString());
                // State 0 clears any earlier warning once the address has been accepted and added
                // to the adapter.
                ViewerConnectFragment.setWarningState(fragment, 0);
                // The connect runs on a new thread so the click returns at once, and the toast
                // below appears before any result.
                new Thread(new p_2(fragment.requireContext(), ip, fragment.tag, 5)).start();
                Toast.makeText(fragment.requireContext(), R.string.connecting, Toast.LENGTH_LONG).show();
                break;
            default:
                // Float-menu clicks do nothing while the owner's clicksBlocked flag is set.
                if (((ActionHost) target).owner.clicksBlocked) {
                    return;
                }
                DrawableSlot slot = (DrawableSlot)extra;
                // Slot position selects the entry: 0 device list, 1 confirm dialog, 2 record
                // toggle, 3 about screen, and any other value the group list.
                switch (slot.position) {
                    case 0:
                        // 启动选择设备窗口
                        Intent g = new Intent();
                        RenderSurfaceActivity y = slot.activity;
                        g.setClass(y, SelectedDeviceActivity.class);
                        y.startActivity(g);
                        // The float controller is hidden after the device screen is started.
                        y.floatController.hide();
                        break;
                    case 1:
                        y = slot.activity;
                        // Here the controller is hidden first, and the dialog's answer returns to
                        // the activity's onActivityResult with request code 10.
                        y.floatController.hide();

                        g = new Intent();
                        g.putExtra("connected.device.name", y.pendingText);
                        g.setClass(y.getApplicationContext(), ConfirmDialog.class);
                        y.startActivityForResult(g, 10);
                        break;
                    case 2:
                        y = slot.activity;
                        try {
                            // The current recordJs flag decides the new state. The activity and
                            // the connection manager are told before the flag is updated, so the
                            // flag changes only when both calls succeed.
                            if (!ConnectionManager.getInstance(y.getApplicationContext()).controlServer.recordJs) {
                                y.sendRecordState(true);
                                ConnectionManager.getInstance(y.getApplicationContext()).sendRecordJs(true);
                                ConnectionManager.getInstance(y.getApplicationContext()).controlServer.recordJs = true;
                            } else {
                                y.sendRecordState(false);
                                ConnectionManager.getInstance(y.getApplicationContext()).sendRecordJs(false);
                                ConnectionManager.getInstance(y.getApplicationContext()).controlServer.recordJs = false;
                            }
                        } catch (Exception e) {
                            // Any exception before the assignment leaves recordJs unchanged, so
                            // the next click tries the same state again.
                            Log.e(y.logTag, "Request record js:", e);
                        }
                        break;
                    case 3:
                        // 启动关于界面
                        g = new Intent();
                        y = slot.activity;
                        g.setClass(y, APAboutActivity.class);
                        y.startActivity(g);
                        y.floatController.hide();
                        break;
                    default:
                        // 启动分组界面
                        g = new Intent();
                        y = slot.activity;
                        g.setClass(y, SelectedGroupActivity.class);
                        y.startActivity(g);
                        y.floatController.hide();
                        break;
                }
        }
    }
}
