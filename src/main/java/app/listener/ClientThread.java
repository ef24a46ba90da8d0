package app.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lornevan.totalcontrol.ap.activity.SettingActivity;

import app.comm.ControlSocket;

import app.device.DeviceUtil;
import app.device.PhoneUtils;

import app.accessibility.AccessibilityUtils;

import app.input.InputCompat;

import file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Map;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Packet;

/**
 * 客户端连接
 * 
 * {@code @ClassName} ClientThread
 */
public final class ClientThread extends Thread {
    public final String host;
    public final int port;
    public SocketChannel channel = null;
    public boolean stopped = false;
    public final Context context;
    public final byte[] channelLock = { 0 };
    public final SharedPreferences prefs;
    
    public RandomAccessFile uploadFile = null;
    public final byte[] writeLock = { 0 };
    public long uploaded;
    public String uploadPath;

    public ClientThread(int port, Context context, String host) {
        this.prefs = context.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
        this.context = context;
        this.host = host;
        this.port = port;
    }
    
    public static JSONObject parseMessage(Packet reqpacket) {
        String jsonString = null;
        JSONObject json = null;
        try {
            jsonString = PhoneUtils.readString(new ByteArrayInputStream(reqpacket.payload));
            jsonString = URLDecoder.decode(jsonString, "utf-8");
            json = new JSONObject(jsonString);
        } catch (Exception e) {
            Log.e("ThreadClientSocket", "getJsonObject()", e);
        }
        return json;
    }
    
    public final void closeChannel() {
        synchronized (channelLock) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                channel = null;
            }
        }
    }

    public final void handleCommand(Packet reqpacket) throws IOException, JSONException {
        Context context = this.context;
        switch (reqpacket.command) {
        case 3:// 获取手机信息
            try {
                JSONObject json = new JSONObject();

                json.put("name", DeviceUtil.getBrandModel());
                json.put("serial", DeviceUtil.loadSerialNumber());

                // 多网卡IP地址
                ArrayList<Map<String, String>> ipList = PhoneUtils.getAllIpAddresses();
                if (ipList != null && ipList.size() > 0) {
                    ArrayList<String> ipArrayList = new ArrayList<>();
                    for (Map<String, String> m : ipList) {
                        ipArrayList.add(m.get("ip_address"));
                    }
                    json.put("ip", TextUtils.join("|", ipArrayList));
                }

                json.put("password", prefs.getString("original_password", ""));
                boolean isAwuInstalled = !ControlSocket.isPortAvailable(11030);
                boolean isAwueInstalled = !ControlSocket.isPortAvailable(11023);
                
                int mode = 1;
                if (isAwueInstalled) { // 存在扩展服务
                    if (!isAwuInstalled) { // 没有基础服务
                        mode = 2;
                    } else {
                        mode = 0;
                    }
                }
                json.put("mode", mode);

                sendReply(4, 0 /* 默认 */, json.toString());
            } catch (Exception e) {
                Log.e("ThreadClientSocket", "PROTOCOL_MOBILE_INFO_REQUEST:", e);
            }
            break;

        case 5:
            JSONObject json = parseMessage(reqpacket);
            Object obj = json.opt("data");
            String data = obj == null ? null : obj.toString();
            boolean b = SettingActivity.savePassword(context, "ThreadClientSocket", data);
            if (b) {
                json.put("data", "success");
                //不要在这里打印data数据
            } else {
                json.put("data", "failed");
            }

            sendReply(6, 0 /* 默认 */, json.toString());
            
            break;

        case 7: {
            json = parseMessage(reqpacket);
            Object _obj = json.opt("fileName");
            final String fileName = _obj == null ? null : _obj.toString();
            final long totalSize = json.optLong("totalSize");
            final long offset = json.optLong("offset");
            _obj = json.opt("fileData");
            byte[] fileData = _obj == null ? null : Base64.decode(_obj.toString(), Base64.DEFAULT);
            json.remove("fileData");
            
            try {
                reqpacket.command = 8;
                
                File externalCacheDir = context.getExternalCacheDir();
                StringBuilder abspath = new StringBuilder()
                        .append(
                externalCacheDir == null ? null : externalCacheDir.getPath()
                )
                .append(File.separator)
                .append(fileName);
                File file = new File(abspath.toString());
                File baseDir = new File(String.valueOf(
                        externalCacheDir == null ? null : externalCacheDir.getPath()));
                if (!isWithinDir(baseDir, file)) {
                    throw new IOException("file name outside of cache directory: " + fileName);
                }

                if (!file.exists()) {
                    File parentDir = file.getParentFile();
                    if (!parentDir.exists()) {
                        int result = FileUtils.createFileOrDir(1, parentDir.getAbsolutePath(), false);
                        if (result != 0) { // 创建目录失败
                            Log.e("ThreadClientSocket", "create directory error code: " + result);
                            sendReply(8, result, json.toString());
                            break;
                        }
                    }
                    
                    // 创建文件失败
                    int result = FileUtils.createFileOrDir(0, abspath.toString(), false);
                    if (result != 0) {
                        Log.e("ThreadClientSocket", "create file error code: " + result);
                        sendReply(8, result, json.toString());
                        break;
                    }
                }
                
                if (uploadPath != null && !uploadPath.equals(abspath.toString())) {
                    closeUploadFile();
                }
                
                if (uploadFile == null) {
                    Log.i("ThreadClientSocket", "start uploading file("+abspath +").");
                    uploadPath = abspath.toString();
                    uploadFile = new RandomAccessFile(file, "rw");
                    uploadFile.setLength(totalSize);
                    uploaded = 0;
                }
                
                uploadFile.seek(offset);
                uploadFile.write(fileData);
                
                if ((uploaded += fileData.length) == totalSize) { //文件传输完毕
                    Log.i("ThreadClientSocket", "file("+abspath+") upload completed.");
                    uploadPath = null;
                    closeUploadFile();
                }
                
                sendReply(8, 0 /* 默认 */, json.toString());
            } catch (Exception e) {
                Log.e("ThreadClientSocket", "MRCP_CMD_FILEUPLOAD_REQUEST:", e);
                sendReply(8, -1, json.toString());
                closeUploadFile();
            }
            break;
        }
        default:
            Log.e("ThreadClientSocket", "# not support command: " + reqpacket);
        }
    }
    
    private static boolean isWithinDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    public final void closeUploadFile() {
        if (uploadFile != null) {
            try {
                uploadFile.close();
            } catch (IOException e) {
                // 关闭失败时忽略
            } finally {
                uploadFile = null;
            }
        }
    }
    
    public final void writeFully(SocketChannel socket, ByteBuffer buf) throws IOException {
        Selector selector = null;
        SelectionKey selectorKey = null;
        int timeout = 1000;
        int tries = 0;

        synchronized(writeLock) {
            try {
                int sent;
                while (buf.hasRemaining()) {
                    sent = socket.write(buf);
                    if (sent < 0) {
                        throw new EOFException();
                    } else if (sent != 0) {
                        tries = 0;
                        continue;
                    }

                    if (selector == null) {
                        selector = Selector.open();
                    }
                    selectorKey = socket.register(selector, SelectionKey.OP_WRITE);
                    sent = selector.select(timeout);
                    if (sent == 0) {
                        // 连续三次等待超时视为断开
                        if (++tries > 2) {
                            throw new IOException("Client disconnected");
                        }
                    }
                }
            } finally {
                if (selectorKey != null) {
                    selectorKey.cancel();
                }
                if (selector != null) {
                    selector.selectNow();
                    selector.close();
                }
            }
        }
    }
    
    public final void sendReply(int command, int result, String reply) throws IOException {
        byte[] b = URLEncoder.encode(reply, "UTF-8").getBytes();
        Packet repacket = null;
        // 编码
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(AccessibilityUtils.intToBytes(b.length)); // 内容byte数组长度
        baos.write(b); // 内容byte数组

        // 编码
        repacket = new Packet(baos.toByteArray() /*数据内容*/,
                command /*命令号*/, result /*命令结果*/);

        if (channel == null) {
            throw new NullPointerException("socket is null");
        }
        ByteBuffer buf = null;
        try {
            buf = repacket.encodeToBuffer();

            writeFully(channel, buf);
        } catch (Exception e) {
            throw e;
        } finally {
            Packet.releaseBuffer(buf);
        }
    }

    @Override
    public final void run() {
        Log.i("ThreadClientSocket", "run()");
        InetSocketAddress dest_addr = new InetSocketAddress(host, port);
        try {
            channel = SocketChannel.open(dest_addr);
        } catch (IOException e) {
            Log.e("ThreadClientSocket", "connect server " + host + ":" + port
                    + ":", e);
            return;
        }

        while (!stopped) {
            Packet reqpacket;
            try {
                reqpacket = InputCompat.readPacket("ThreadClientSocket", channel);
            } catch (Exception e) {
                Log.i("ThreadClientSocket", "read msg:", e);
                break;
            }

            try {
                handleCommand(reqpacket);
            } catch (Exception e) {
                Log.i("ThreadClientSocket", "handle msg(" + reqpacket + "):", e);
            }
        }

        closeChannel();

        // 删除当前线程在列表中的引用
        synchronized (BackgroundListener.lock) {
            BackgroundListener.clients.remove(this);
        }

        Log.i("ThreadClientSocket", "method of 'run' call ends.");
    }
}
