/*
 * Drives the screen that links this phone to a PC through a web service and then through a direct
 * network handshake. onCreate binds the views, restores the saved PC connection code and starts a
 * RemoteWorker. onResume starts another worker if none is alive, queues a RemoteTask on the
 * application executor and applies the saved show/hide state of the code. onPause removes the
 * pending task, sets paused, interrupts the worker and stops the PC connection. The static helpers
 * post this phone's code and IP addresses to the server, ask it for matching PCs, probe each PC's
 * addresses over TCP and send a UDP JSON packet to the first one that answers.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.b_2;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.d_2;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.UrlBuilder;

import network.NetworkInfo2;

import remote.ClickListener;
import remote.RemoteTask;
import remote.RemoteWorker;
import remote.PcConnection;
import remote.ViewClickListener;

import wifi.NetworkManager;
import config.AppConfig;
import network.ApiClient;

public class ActivityRemote extends BaseActivity
{
    public EditText inputEdit;
    public LinearLayout connectButton;
    public ImageView refreshButton;
    public Animation refreshAnimation;
    public TextView connectCodeView;
    public ImageView showCodeButton;
    public ImageView copyButton;
    /**
     * Worker that onPause tears down and onResume replaces; it is null after a pause, which tells
     * onResume to start a fresh one.
     */
    public RemoteWorker worker;
    /**
     * Within this class only onPause writes this flag, and it sets it to true.
     */
    public boolean paused;
    public String serverAddress, backupServerAddress;
    /**
     * Default for the SHOW_CONNECT_CODE preference; 0 leads to the branch that shows the code in
     * plain text.
     */
    public static final int INITIAL_STATE = 0;
    public final d_2 uiHandler = new d_2(this, Looper.getMainLooper(), 11);
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Posts work to the UI thread; onPause removes pendingTask from this handler so a queued run
     * does not fire after the screen is paused.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RemoteTask pendingTask = new RemoteTask(this, 2);
    /**
     * onPause calls stop on this without a null check, so it must be assigned before a pause that
     * finds a live worker.
     */
    public PcConnection pcConnection;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_remote);
        inputEdit = findViewById(R.id.input);
        connectButton = findViewById(R.id.btn_connect);
        refreshButton = findViewById(R.id.btn_refresh);
        connectCodeView = findViewById(R.id.mobile_connect_code);
        showCodeButton = findViewById(R.id.btn_show_code);
        copyButton = findViewById(R.id.btn_copy);
        serverAddress = "remote.service.example:3000";
        backupServerAddress = "remote.service.example:3001";
        refreshButton.setOnClickListener(new ClickListener(this, 0));
        // An empty default means no code was saved yet, and the input stays blank.
        String savedCode = preferences.getString("PC_CONNECT_CODE", "");
        if (!TextUtils.isEmpty(savedCode))
            inputEdit.setText(savedCode);
        // The integer argument picks the action inside the shared listener class: refresh uses 0
        // and connect uses 1 of ClickListener, while show-code and copy use 0 and 1 of
        // ViewClickListener.
        connectButton.setOnClickListener(new ClickListener(this, 1));
        showCodeButton.setOnClickListener(new ViewClickListener(this, 0));
        copyButton.setOnClickListener(new ViewClickListener(this, 1));

        // This worker is not stored in the worker field, so onPause cannot interrupt it, and the
        // first onResume still finds worker null and starts a second, type-2 worker.
        new RemoteWorker(this, 1).start();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        RemoteWorker r = worker;
        if (r != null)
        {
            // The activity is read back from the worker rather than taken as this, and all
            // teardown goes through that reference.
            final ActivityRemote a = r.activity;
            a.mainHandler.removeCallbacks(a.pendingTask);
            a.paused = true;
            r.interrupt();
            a.pcConnection.stop();
            // Clearing the field lets onResume's null check create a new worker.
            worker = null;
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // restart worker thread if it is not running.
        if (worker == null || !worker.isAlive())
        {
            worker = new RemoteWorker(this, 2);
            worker.start();
        }
        // Runs RemoteTask type 3 on the application executor, off the UI thread.
        MaApplication.execute(new RemoteTask(this, 3));

        // Only a stored value of 1 masks the code, as a password input with the pwd_show icon; any
        // other value, including the default 0, shows it with the pwd_hide icon.
        if (preferences.getInt("SHOW_CONNECT_CODE", INITIAL_STATE) == 1)
        {
            showCodeButton.setImageResource(R.drawable.pwd_show);
            connectCodeView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else
        {
            showCodeButton.setImageResource(R.drawable.pwd_hide);
            connectCodeView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

    /**
     * Posts message what=4, with the code in its data bundle, to uiHandler before calling the
     * network, so the UI receives the code even if the later POST fails; then reports udid, status
     * "0" and from "1" to the update endpoint, and IO or JSON errors go to the caller.
     */
    public final void updateConnectCode(String code) throws IOException, JSONException
    {
        Message msg = new Message();
        msg.what = 4;
        msg.getData().putString("code", code);
        if (uiHandler != null)
            uiHandler.sendMessage(msg);
        JSONObject p = new JSONObject();
        p.put("udid", ApiClient.getUdid());
        p.put("status", "0");
        p.put("from", "1");
        final String updateUrl = UrlBuilder.build(new StringBuilder("https://"), serverAddress, "/api/code/tc/s/update");
        String json = ApiClient.post(updateUrl, p.toString());
        if (AppConfig.debug)
            Log.i(TAG, "update PC connection code: " + json);
    }

    /**
     * Uploads this phone's code, the PC code, the device name and every interface IP to
     * /api/data/mobile/up. It returns after logging when no interfaces are found, and logs any
     * exception instead of throwing it.
     */
    public static void postMobileCode2(ActivityRemote activity, String mobileCode, String pcCode)
    {
        final String uri = UrlBuilder.build(new StringBuilder("https://"), activity.serverAddress, "/api/data/mobile/up");
        List<Map<String, String>> devices = NetworkInfo2.getInterfaces();
        if (devices == null || devices.size() <= 0)
        {
            Log.e(activity.TAG, "postMobileCode(): not get mobile MAC and IP.");
        }
        else
        {
            try
            {
                if (AppConfig.debug)
                    Log.i(activity.TAG, "postMobileCode: mobileCode " + mobileCode + ", pcCode " + pcCode);
                JSONObject params = new JSONObject();
                params.put("udid", ApiClient.getUdid());
                params.put("account", "xxxx");
                params.put("name", ApiClient.getDeviceName());
                params.put("code", mobileCode);
                params.put("connectCode", pcCode);
                JSONObject p = new JSONObject();
                List<String> ips = new ArrayList<>();
                for (Map<String, String> d : devices)
                {
                    String ip = d.get("ip_address");
                    ips.add(ip);
                }
                p.put("ips", TextUtils.join("|", ips));
                // content is stored as a JSON string nested inside the outer object, which is why
                // broadcastConnect parses it a second time.
                params.put("content", p.toString());
                String json = ApiClient.post(uri, params.toString());
                if (AppConfig.debug)
                    Log.i(activity.TAG, "postMobileCode: " + json);
            }
            catch (Exception e)
            {
                Log.e(activity.TAG, "postMobileCode():", e);
            }
        }
    }

    /**
     * Type 1 queries the /al/ path and any other type the /als/ path. Each returned entry
     * describes a PC, and the first of its addresses that accepts a TCP connection receives the
     * UDP handshake.
     */
    public static void broadcastConnect(ActivityRemote a, int type, String targetCode)
    {
        String p = type == 1 ? b_2.m(new StringBuilder("https://"), a.serverAddress, "/api/data/mobile/al/", targetCode)

                :
                b_2.m(new StringBuilder("https://"), a.serverAddress, "/api/data/mobile/als/", targetCode);

        try
        {
            // Waits at most 10000 ms for the list.
            String json = ApiClient.get(10000, p);
            if (AppConfig.debug)
                Log.i(a.TAG, p + ": " + json);
            JSONObject obj = new JSONObject(json);
            // Responses whose code is not 200 are dropped without a log.
            if (obj.getInt("code") == 200)
            {
                JSONArray seats = obj.getJSONArray("data");
                int num = seats.length();
                if (num > 0)
                {
                    for (int i = 0; i < num; i++)
                    {
                        JSONObject seat = seats.getJSONObject(i);
                        String udid;
                        seat.getString("code");
                        seat.getString("connectCode");
                        udid = seat.getString("udid");
                        seat.getString("name");
                        // Reusing obj is harmless here because the seats array was already taken
                        // from the outer response.
                        obj = new JSONObject(seat.getString("content"));
                        String remoteAddress = null;
                        // The bar is escaped because split takes a regex and a bare "|" means
                        // alternation of empty patterns, which would split between every
                        // character.
                        String[] labels = obj.getString("ips").split("\\|");
                        if (labels.length > 0)
                        {
                            for (String remoteAddress2 : labels)
                            {
                                Socket socket = null;
                                try
                                {
                                    socket = new Socket();
                                    // Port 11013 with a 2000 ms timeout serves only as a
                                    // reachability probe; on success the loop breaks and the
                                    // socket is closed in finally either way, so each unreachable
                                    // address can cost up to two seconds.
                                    socket.connect(new InetSocketAddress(remoteAddress2, 11013), 2000);
                                    remoteAddress = remoteAddress2;
                                    break;
                                }
                                catch (IOException e)
                                {
                                    if (AppConfig.debug)
                                        Log.e(a.TAG, "connect remote PC address " + remoteAddress2 + ":", e);
                                }
                                finally
                                {
                                    try
                                    {
                                        if (socket != null)
                                            socket.close();
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            }
                            // A PC with no reachable address gets no broadcast.
                            if (remoteAddress != null)
                            {
                                // Braces are rewritten before sending: "{ab}" becomes "\ab/".
                                udid = udid.replace("{", "\\").replace("}", "/");
                                String connectPwd = "";
                                if (seat.has("connectPwd"))
                                    connectPwd = seat.getString("connectPwd");
                                // The projection flag is sent only when both mirrorState and
                                // controlState values are 0; otherwise the PC gets tdc_connect.
                                if (MaApplication.mirrorState.value == 0 && MaApplication.controlState.value == 0)
                                    sendBroadcastToPC(a.getApplicationContext(), udid, remoteAddress, true, connectPwd);
                                else
                                    sendBroadcastToPC(a.getApplicationContext(), udid, remoteAddress, false, connectPwd);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The catch sits outside the loop, so a bad entry, such as one missing "udid", stops
            // processing of all later entries.
            Log.e(a.TAG, "broadcastConnect:", ex);
        }
    }

    /**
     * Works out a local address and an interface marker, then sends one JSON datagram on
     * AppConfig.udpPort to remoteIP, or to the limited broadcast address when remoteIP is null.
     */
    public static void sendBroadcastToPC(Context a, String serial, String remoteIP, boolean projection, String connectPassword)
    {
        // mac starts as the non-null text "NULL" and is set to null only on the failure paths
        // below, so the later null check acts as the error flag.
        String mac = "NULL";
        NetworkManager wifi = NetworkManager.getInstance(a);
        NetworkManager conn = wifi;
        String multiCastIP;
        if (wifi.isWifiEnabled())
        {
            wifi.refresh();
            if (((WifiManager) wifi.wifiManager).getConnectionInfo() != null)
            {
                multiCastIP = NetworkManager.intToIp(conn.getIpAddress());
                if (multiCastIP.equals("0.0.0.0"))
                {
                    conn.reconnect();
                    multiCastIP = NetworkManager.intToIp(conn.getIpAddress());
                }
            }
            else
            {
                Log.e("===", "get wifi connect info failure when attempt to connect PC.");
                multiCastIP = null;
                mac = null;
            }
        }
        else
        {
            int apState = conn.getApState();
            multiCastIP = NetworkManager.getApIpAddress();
            if (apState != 13) // hotspot not enabled
            {
                Log.e("===", "WiFi unable when attempt to connect PC.");
                multiCastIP = null;
                mac = null;
            }
        }

        // Fallback: the first interface's ip_address and name are used, so mac then holds an
        // interface name rather than a hardware address.
        if (multiCastIP == null)
        {
            List<Map<String, String>> devices = NetworkInfo2.getInterfaces();
            if (devices != null && devices.size() > 0)
            {
                multiCastIP = (String) devices.get(0).get("ip_address");
                mac = (String) devices.get(0).get("name");
            }
        }
        if (mac == null)
        {
            Log.e("sendBroadcastToPC", "not get mobile's MAC address when send broadcast.");
        }
        else
        {
            // The interface list is read again here; every interface IP goes into the packet,
            // joined with "|".
            List<Map<String, String>> devices = NetworkInfo2.getInterfaces();
            if (devices == null || devices.size() == 0)
            {
                Log.e("sendBroadcastToPC", "not get mobile's ip address when send broadcast.");
                return;
            }

            List<String> ips = new ArrayList<>();
            for (Map<String, String> d : devices)
            {
                String ip = d.get("ip_address");
                ips.add(ip);
            }
            String imei = ApiClient.getUdid();
            DatagramSocket socket = null;
            String json;
            try
            {
                JSONObject params = new JSONObject();
                params.put("imei", imei);
                params.put("ap_mac", mac);
                params.put("ip_address", TextUtils.join("|", ips));
                params.put("sdk_int", Build.VERSION.SDK_INT);
                params.put("pc_serial_number", serial);
                params.put("connect_password", connectPassword);
                params.put("device_name", ApiClient.getDeviceName());
                // Exactly one of the two flags is added, set to true.
                if (projection)
                    params.put("projection", true);
                else
                    params.put("tdc_connect", true);

                final String mAddress;
                // broadcastConnect only calls this with an address that answered its probe, so the
                // broadcast branch is reached only by other callers passing null.
                if (remoteIP == null)
                    mAddress = "255.255.255.255";
                else
                    mAddress = remoteIP;
                InetAddress address = InetAddress.getByName(mAddress);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                json = params.toString();
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                baos.write(json.getBytes());
                DatagramPacket packet = new DatagramPacket(baos.toByteArray(), baos.size(), address, AppConfig.udpPort);
                // A new unbound socket is made for each call and closed in finally; send errors
                // are logged at info level and not rethrown.
                socket = new DatagramSocket();
                socket.send(packet);
                Log.i("sendBroadcastToPC", "send UDP to " + address.getHostAddress());
            }
            catch (Exception e)
            {
                Log.i("sendBroadcastToPC", "send broadcast:", e);
            }
            finally
            {
                try
                {
                    if (socket != null)
                        socket.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Fetches this phone's code with a 5000 ms timeout and returns the "message" field when "code"
     * is 200. It returns null on IO failure, on a non-200 code or on a parse error, and logs each
     * case.
     */
    public static String getMobileCode2(ActivityRemote a)
    {
        final String uri = UrlBuilder.build(new StringBuilder("https://"), a.serverAddress, "/api/code/mobile");
        String json = null;
        try
        {
            json = ApiClient.get(5000, uri);
        }
        catch (IOException ex)
        {
            Log.e(a.TAG, "getMobileCode():", ex);
        }
        String mobileCode = null;
        if (json != null)
        {
            try
            {
                JSONObject obj = new JSONObject(json);
                if (obj.getInt("code") == 200)
                    mobileCode = obj.getString("message");
                else
                    Log.e(a.TAG, "### getMobileCode(): " + json);
            }
            catch (Exception ex)
            {
                Log.e(a.TAG, "getMobileCode(" + json + "):", ex);
            }
        }
        else
            Log.e(a.TAG, "### getMobileCode(" + uri + ") return " + json);
        return mobileCode;
    }
}
