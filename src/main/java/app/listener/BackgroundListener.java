package app.listener;

import android.content.Context;
import android.util.Log;

import app.callbacks.CallbackHost;

import app.config.RuntimeConfig;
import app.device.PhoneUtils;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台监听服务，监听来自PC端的广播 接到PC端的广播后启动ClientThread与PC端交互
 * 
 * {@code @ClassName} BackgroundListener
 */
public final class BackgroundListener extends Thread {
    public static final byte[] lock = { 0 };
    public static final ArrayList clients = new ArrayList();

    public Context context;
    public static DatagramSocket socket;
    public boolean stopped = false;

    public static void addClient(ClientThread client) {
        synchronized (lock) {
            clients.add(client);
        }
    }

    // 创建新线程，与PC端进行交互
    public final void handlePacket(DatagramPacket sndPkt, byte[] data)
            throws JSONException {
        ByteBuffer buf;
        if (data.length <= 1024) {
            buf = CallbackHost.getInstance().obtainBuffer(); // 1K
        } else {
            buf = ByteBuffer.allocate(data.length);
        }
        buf.put(data);
        ((Buffer) buf).flip();
        // 报文解码
        buf.getInt(); // 标识
        buf.getShort(); // 结果
        buf.getShort(); // 结果集编号
        buf.getInt(); // 顺序号
        int command = buf.getInt(); // 命令字
        buf.getInt(); // 命令扩展
        byte[] payload = null; // 有效负载
        if (buf.remaining() > 0) {
            payload = new byte[buf.remaining()];
            buf.get(payload);
        }

        CallbackHost.getInstance().releaseBuffer(buf);

        switch (command) {
        case 1:
            String jsonString = null;
            JSONObject json = null;

            try {
                jsonString = PhoneUtils.readString(new ByteArrayInputStream(
                        payload));
                jsonString = URLDecoder.decode(jsonString, "utf-8");
                json = new JSONObject(jsonString);
            } catch (Exception e) {
                Log.e("BackgroundListener", "getJsonObject()", e);
            }
            
            int port = json.getInt("port");
            String address = sndPkt.getAddress().getHostAddress();
            synchronized (lock) {
                int size = clients.size();
                for (int i = 0; i < size; i++) {
                    ClientThread client = (ClientThread) clients.get(i);
                    if (client.host.equals(address)) { // 已存在和这个IP相同的连接，过滤该请求
                        return;
                    }
                }
            }
            ClientThread client = new ClientThread(port, context, address);
            client.setDaemon(true);
            client.start();

            addClient(client);

            break;
        default:
            break;
        }
    }
    @Override
    public final void run() {
        try {
            socket = new DatagramSocket(13012,
                    InetAddress.getByName(RuntimeConfig.host("0.0.0.0")));
            int size = 1024;
            byte[] data = new byte[size]; // 接收缓冲区

            // 接收包，超过缓冲区的部分将丢弃
            DatagramPacket sndPkt = new DatagramPacket(data, data.length);

            while (!stopped) {
                socket.receive(sndPkt);

                try {
                    handlePacket(sndPkt, sndPkt.getData());
                } catch (Exception e) {
                    Log.e("BackgroundListener", "handleMsg():", e);
                }
                // 恢复接收缓冲区
                sndPkt.setData(data);
            }
        } catch (Exception e) {
            Log.e("BackgroundListener", "receive()", e);
            if (socket != null) {
                socket.close();
            }
        }

        // 结束所有客户端
        synchronized (lock) {
            int size = clients.size();
            for (int i = 0; i < size; i++) {
                ClientThread client = (ClientThread) clients.get(i);
                Log.i("ThreadClientSocket", client + " -> exit()");
                client.stopped = true;
                client.closeChannel();
                client.interrupt();
            }
        }

        Log.i("BackgroundListener", "method of 'run' call ends.");
    }
}
