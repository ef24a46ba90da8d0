package com.android.billingclient.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.config.RuntimeConfig;
import app.connect.RemoteFragment;
import app.connect.ViewerConnectFragment;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

/**
 * The app's merged runnable (not the billing library's), selected by kind. Kind 4 is the Wi-Fi
 * tab's "connect now": it announces this phone (serial, "NULL" AP MAC, IP) by UDP to the PC
 * port, as the auto-connect alarm does. Kind 5 connects to the PC at an address.
 */
public final class p_2 implements Runnable {
    public final Object a;
    public final String b;
    public final String c;
    public final int d;

    public p_2(Object owner, String first, String second, int kind) {
        this.a = owner;
        this.b = first;
        this.c = second;
        this.d = kind;
    }

    @Override
    public final void run() {
        switch (d) {
            case 4: {
                DatagramSocket socket = null;
                try {
                    JSONObject message = new JSONObject();
                    message.put("imei", b);
                    message.put("ap_mac", "NULL");
                    message.put("ip_address", c);
                    byte[] data = message.toString().getBytes();
                    InetAddress address = InetAddress.getByName(RuntimeConfig.host("255.255.255.255"));
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    socket.send(new DatagramPacket(data, data.length, address, RuntimeConfig.dataPort));
                    Log.i("WifiConnectFragment", "connect now, send UDP data: " + message);
                } catch (Exception e) {
                    Log.e("WifiConnectFragment", "connect now:", e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                break;
            }
            // The viewer tab's Connect and a scanned "x,ip" code (c names the caller): announce this
            // phone to the PC at b as the remote tab and a scanned JSON code do, with the viewer
            // tab's password; then the scanner closes, as after a scanned JSON code.
            case 5:
                Log.i(c, "connect PC " + b);
                RemoteFragment.sendBroadcastToPC((Context) a, null, b, MaApplication.socketModeLock.state == 0
                        && MaApplication.listenerModeLock.state == 0, ViewerConnectFragment.defaultText);
                ((Context) a).sendBroadcast(new Intent("broadcast.action.finish.capture.activity"));
                break;
            default:
                break;
        }
    }
}
