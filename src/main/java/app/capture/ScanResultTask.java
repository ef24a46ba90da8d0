/*
 * Acts on scanned QR content and closes the capture screen by broadcast. Mode 0 treats the content
 * as JSON and fetches a device list over HTTPS keyed by this phone's serial number. For each entry
 * it probes the listed addresses on port 11013 and sends a connection broadcast to the first that
 * answers. Any other mode reads comma-separated text whose second field lists addresses, probes
 * them the same way, and hands the first reachable one to p_2. Failures in that mode are shown
 * through FeedbackToastTask posted to the main looper.
 */
package app.capture;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.p_2;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.thirdpart.TDC.CaptureActivity;

import app.config.RuntimeConfig;
import app.connect.RemoteFragment;
import app.device.DeviceUtil;
import app.device.PhoneUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanResultTask implements Runnable {
    public final CaptureActivity activity;
    public final String content;
    public final int mode;

    public ScanResultTask(CaptureActivity activity2, String str, int mode2) {
        this.mode = mode2;
        this.activity = activity2;
        this.content = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CaptureActivity activity2 = this.activity;
                String content2 = this.content;
                String  httpRes;
                scan:
                try {
                    JSONObject qrCodeObject = new JSONObject(content2);
                    // type and code must both be present; otherwise getString throws JSONException
                    // and control skips to the finish broadcast. Their values are not kept.
                    qrCodeObject.getString("type");
                    qrCodeObject.getString("code");
                    // value and context are read but not used
                    String baseDir = RuntimeConfig.baseDir;
                    activity2.getApplicationContext();
                    String deviceId = DeviceUtil.loadSerialNumber();
                    String url = "https://" + RuntimeConfig.host("t.remote.example") + ":3000/api/data/mobile/al/" + deviceId;
                    // A null reply is logged and ends the scan before any entry is read.
                    httpRes = DeviceUtil.httpGet(10000, url);

                    if (httpRes == null){
                        Log.w("CaptureActivity", "getHttp: " + httpRes);
                        // break scan leaves the labelled try block and falls through to the finish
                        // broadcast.
                        break scan;
                    }
                    JSONObject apRes = new JSONObject(httpRes);
                    // The reply is read as an object with code and data; any code other than 200
                    // is logged and ends the scan.
                    if (apRes.getInt("code") != 200){
                        Log.w("CaptureActivity", "getHttp: " + httpRes);
                        break scan;
                    }
                    JSONArray arrayAps = apRes.getJSONArray("data");
                    JSONObject jsonData;
                    int len = arrayAps.length();
                    if (len <= 0) {
                        break scan;
                    }
                    // Entries are handled one by one: an entry with no reachable address is
                    // skipped, and each reachable entry gets its own broadcast. A malformed entry
                    // throws JSONException, which ends the whole loop.
                    for(int i = 0;i < len;i++){

                        jsonData = arrayAps.getJSONObject(i);

                        String udid = jsonData.getString("udid");
                        String str = jsonData.getString("content");
                        JSONObject jsonContent = new JSONObject(str);

                        String ipsOnline = jsonContent.getString("ips");
                        // ips holds addresses separated by '|', so "a|b" yields two candidates,
                        // tried in that order.
                        String[] ipsArr = ipsOnline.split("\\|");

                        int ips_len = ipsArr.length;
                        if (ips_len <= 0){
                            continue;
                        }
                        // first address that accepts a connection
                        String ip = null;
                        for(String item:ipsArr){

                            Socket socket = new Socket();
                            try {
                                // Each candidate gets a two-second connect timeout. The socket
                                // only tests reachability and is closed in finally whether or not
                                // the connect succeeded.
                                socket.connect(new InetSocketAddress(item, 11013), 2 * 1000);
                                ip = item;
                                break;
                            } catch (IOException ex) {
                                if (RuntimeConfig.debugEnabled) {
                                    Log.e("CaptureActivity",
                                            "connect remote PC address " + item + ":", ex);
                                }
                            } finally {
                                try {
                                    socket.close();
                                } catch (Exception exx) {
                                }
                            }
                        }

                        if (ip == null){
                            continue;
                        }

                        // Braces in udid are rewritten before sending, so "{abc}" becomes "\abc/".
                        udid = udid.replace("{","\\");
                        udid = udid.replace("}","/");
                        String connectPwd = "";
                        if (jsonData.has("connectPwd")){
                            connectPwd = jsonData.getString("connectPwd");
                        }
                        // The boolean passed to sendBroadcastToPC is true only when both
                        // socketModeLock and listenerModeLock are in state 0.
                        if (MaApplication.socketModeLock.state == 0 && MaApplication.listenerModeLock.state == 0){
                            RemoteFragment.sendBroadcastToPC(activity2.getApplicationContext(), udid, ip, true,connectPwd);
                        }else{
                            RemoteFragment.sendBroadcastToPC(activity2.getApplicationContext(), udid, ip, false,connectPwd);
                        }
                    }
                }catch (JSONException err){
                    Log.e("CaptureActivity", "scanResult:", err);
                }catch (IOException ioException){
                    Log.e("CaptureActivity", "getHttp:", ioException);
                }
                // Sent after success and after a caught failure alike, so the capture screen
                // closes when this mode finishes.
                activity2.sendBroadcast(new Intent("broadcast.action.finish.capture.activity"));
                return;

            default:
                // With no local IP address, toast 2 is shown and the screen closes before any
                // probing.
                List ipAddresses = PhoneUtils.getAllIpAddresses();
                if (ipAddresses == null || ipAddresses.isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(new FeedbackToastTask(this, 2));
                    this.activity.sendBroadcast(new Intent("broadcast.action.finish.capture.activity"));
                    return;
                }
                // Content without a comma, such as "abc", gives one part and is reported as an
                // invalid QR code.
                String[] parts = this.content.split(",");
                if (parts.length <= 1) {
                    new Handler(Looper.getMainLooper()).post(new FeedbackToastTask(this, 1));
                    this.activity.sendBroadcast(new Intent("broadcast.action.finish.capture.activity"));
                    return;
                }
                String reachableIp = null;
                // The second comma field lists candidates: "x,a|b" tries a, then b, on port 11013
                // with a three-second timeout each, stopping at the first that connects.
                for (String candidateIp : parts[1].split("\\|")) {
                    Socket socket2 = new Socket();
                    try {
                        socket2.connect(new InetSocketAddress(candidateIp, 11013), 3000);
                        reachableIp = candidateIp;
                        break;
                    } catch (IOException ex2) {
                        Log.e("CaptureActivity", "connect remote ip[" + candidateIp + "]",
                                ex2);
                    } finally {
                        try {
                            socket2.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (reachableIp != null) {
                    // p_2 kind 5 announces this phone to the PC and sends the finish broadcast.
                    new Thread(new p_2(this.activity.getApplicationContext(), reachableIp, "CaptureActivity",5)).start();
                    return;
                } else {
                    // No candidate answered, so toast 0 is shown before the screen closes.
                    new Handler(Looper.getMainLooper()).post(new FeedbackToastTask(this, 0));
                    this.activity.sendBroadcast(new Intent("broadcast.action.finish.capture.activity"));
                    return;
                }


        }
    }

}
