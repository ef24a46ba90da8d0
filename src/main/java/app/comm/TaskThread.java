package app.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callbacks.ImeStateHelper;
import app.callbacks.UsbCommandHandler;
import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;
import app.input.InputCompat;
import app.model.Packet;
import app.net.DispatchTask;
import app.net.MessageTask;
import projection.ScreenProjector;
import viewer.socket.ControlSocketServer;
import viewer.socket.IdleTimer;
import viewer.socket.SocketReadRunnable;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.ap.service.DaemonService;
import com.lornevan.totalcontrol.ap.service.SigmaIME;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public final class TaskThread extends Thread
{
    ///
    /// The kind selects the task run by this thread:
    /// 0: TCP server on port 11031, each accepted channel is served by a MessageTask
    /// 1: screen JPG data transmit for projection
    /// 2: control messages read from shared memory
    /// 3: UDP receiver of the USB service
    /// 4: daemon answering UDP discovery requests on port 11032
    /// 5: sending of SigmaIME messages
    /// 6: sending of queued control protocol messages
    ///
    
    public final int kind;
    public Object target;
    public boolean stopped;

    public TaskThread(final int kind)
    {
        super();
        this.kind = kind;
    }

    public TaskThread(final ScreenProjector screenProjector)
    {
        kind = 1;
        target = screenProjector;
        stopped = false;
        setName("send Projection-JPG");
        setDaemon(true);
    }
    
    private final void sendJpgData()
    {
        Log.i("ProjectionJPG", "Begin to send Projection-JPG data to client.");
        while (!this.stopped)
        {
            boolean sendFailed = false;
            synchronized (((ScreenProjector) target).notifyLock) {
                try {
                    if (((ScreenProjector) target).sendStream == null || ((ScreenProjector) target).sendStream.size() == 0)
                        ((ScreenProjector) target).notifyLock.wait();
                    final ByteArrayOutputStream numArray = ((ScreenProjector) target).sendStream;
                    // nothing left to send once the thread is stopped
                    if (numArray == null && this.stopped)
                        continue;
                    byte[] array = numArray.toByteArray();
                    ((ScreenProjector) target).sendStream.reset();
                    if (array.length > 0 && ((ScreenProjector) target).session != null) {
                        System.arraycopy(array, 0, ((ScreenProjector) target).dataBuf, 52, array.length);
                        System.arraycopy(app.accessibility.AccessibilityUtils.intToBytes(array.length), 0, ((ScreenProjector) target).dataBuf, 44, 4);
                        System.arraycopy(PhoneUtils.longToBytes(0), 0, ((ScreenProjector) target).dataBuf, 12, 8);
                        ((ScreenProjector) target).sendData(array.length + 52, ((ScreenProjector) target).dataBuf);
                    }
                } catch (IOException ex) {
                    Log.e("ProjectionJPG", "send Projection-JPG data data error1:", ex);
                    sendFailed = true;
                } catch (NullPointerException ex2) {
                    Log.e("ProjectionJPG", "send Projection-JPG data data error2:", ex2);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ex4) {
                    }
                } catch (InterruptedException ex3) {
                    Log.e("ProjectionJPG", "send Projection-JPG data data error3:", ex3);
                } finally {
                    if (((ScreenProjector) target).sendStream != null && ((ScreenProjector) target).sendStream.size() > 0)
                        ((ScreenProjector) target).sendStream.reset();
                }
            }
            // a failed send ends the projection session and this thread
            if (sendFailed)
            {
                ((ScreenProjector) target).releaseAll();
                break;
            }
        }
        this.stopped = true;
        Log.w("ProjectionJPG", "Thread of Send Projection-JPG data exit!");
    }

    public void closeUdpSocket()
    {
        synchronized (this)
        {
            if (RuntimeConfig.socket != null)
            {
                RuntimeConfig.socket.close();
                RuntimeConfig.socket = null;
            }
        }
    }

    public TaskThread(final USBService usbService)
    {
        kind = 3;
        target = usbService;
        stopped = false;
    }

    public TaskThread(final SigmaIME sigmaIME)
    {
        kind = 5;
        target = sigmaIME;
        stopped = false;
        setName("monitor sigma-input state");
        setDaemon(true);
        ImeStateHelper.setup(sigmaIME.getApplicationContext(), sigmaIME.app);
    }

    public TaskThread(final DaemonService daemonService, final Context context)
    {
        kind = 4;
        target = daemonService;
    }

    @Override
    public void run()
    {
        switch (kind)
        {
            case 0:
            {
                super.run();
                try
                {
                    final ServerSocketChannel serverChannel = ServerSocketChannel.open();
                    target = serverChannel;
                    serverChannel.socket().bind(new InetSocketAddress(11031));
                }
                catch (Exception e)
                {
                    target = null;
                    Log.e("ThreadTCPServer", "bind 11031:", e);
                }
                if (target != null)
                {
                    while (!this.stopped)
                    {
                        try
                        {
                            final SocketChannel channel = ((ServerSocketChannel) target).accept();
                            Log.i("ThreadTCPServer", "new Socket Channel: " + channel);
                            new Thread(new MessageTask(this, channel)).start();
                        }
                        catch (Exception e)
                        {
                            Log.e("ThreadTCPServer", "accept :", e);
                            break;
                        }
                    }
                }
                if (target != null)
                {
                    try
                    {
                        ((ServerSocketChannel) target).close();
                    }
                    catch (IOException e)
                    {
                    }
                    target = null;
                }
                Log.i("ThreadTCPServer", TaskThread.class.getName().concat(" exit."));
                return;
            }
            case 1:
                this.sendJpgData();
                return;
            case 2:
                Log.i("TransmitControlMsg", "run.");
                int loopTimesU = 0;
                while (!this.stopped)
                {
                    try
                    {
                        final SharedMemoryTransmitter instance = SharedMemoryTransmitter.getInstance();
                        byte[] array = null;
                        if (((MappedByteBuffer) instance.control1Buffer).get(0) == 2)
                        {
                            ((MappedByteBuffer) instance.control1Buffer).getInt(1);
                            final int int1 = ((MappedByteBuffer) instance.control1Buffer).getInt(5);
                            ((MappedByteBuffer) instance.control1Buffer).position(9);
                            array = new byte[int1];
                            ((MappedByteBuffer) instance.control1Buffer).get(array);
                            ((MappedByteBuffer) instance.control1Buffer).put(0, (byte)0);
                        }
                        if (array == null)
                        {
                            loopTimesU += 10;
                            if (RuntimeConfig.debugEnabled && loopTimesU > 3000)
                            {
                                Log.i("TransmitControlMsg", "*read Control 1 null. errorTimes " + loopTimesU + ".");
                                loopTimesU = 0;
                            }
                        }
                        else
                        {
                            loopTimesU = 0;
                            Packet readMsg = null;
                            try
                            {
                                readMsg = InputCompat.parsePacket("TransmitControlMsg", array);
                                if (RuntimeConfig.debugEnabled)
                                {
                                    Log.i("TransmitControlMsg", "ready handle command: " + readMsg.command);
                                }

                                ((ControlSocket) target).handleCommand(null,readMsg);
                            }
                            catch (Exception e)
                            {
                                Log.e("TransmitControlMsg", "handleMsg(" + readMsg + ")", e);
                            }
                        }
                        Thread.sleep(10L);
                    }
                    catch (Exception e)
                    {
                        Log.e("TransmitControlMsg", "read control message:", e);
                        break;
                    }
                }
                Log.i("TransmitControlMsg", "exit.");
                return;
            case 3:
                while (!this.stopped)
                {
                    try
                    {
                        this.closeUdpSocket();
                        RuntimeConfig.socket = new DatagramSocket(RuntimeConfig.videoPort);
                        RuntimeConfig.address = InetAddress.getByName("127.0.0.1");
                    }
                    catch (Exception e)
                    {
                        Log.e("USBService", "bind UPD " + RuntimeConfig.videoPort + " port:", e);
                        if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("socket failed: EACCES (Permission denied)"))
                        {
                            new Handler(Looper.getMainLooper()).post(new DispatchTask(this, 21));
                        }
                        try
                        {
                            Thread.sleep(3000L);
                        }
                        catch (InterruptedException e2)
                        {
                            this.stopped = true;
                        }
                        continue;
                    }
                    try
                    {
                        MaApplication.sendBytes(1, 105, 0, null);
                    }
                    catch (Exception e)
                    {
                        Log.e("USBService", "MRCP_CMD_HEARTBEAT:", e);
                    }
                    final byte[] array2 = new byte[1024];
                    final DatagramPacket datagramPacket = new DatagramPacket(array2, 1024);
                    while (!this.stopped)
                    {
                        try
                        {
                            RuntimeConfig.socket.receive(datagramPacket);
                        }
                        catch (Exception e)
                        {
                            Log.e("USBService", "UDP " + RuntimeConfig.videoPort + " receive:", e);
                            break;
                        }
                        final byte[] array3 = new byte[1024];
                        System.arraycopy(array2, 0, array3, 0, 1024);
                        try
                        {
                            MaApplication.runTask(new UsbCommandHandler((USBService) target, array3));
                        }
                        catch (Exception e)
                        {
                            Log.e("USBService", "executorService execute():", e);
                        }
                        datagramPacket.setData(array2);
                    }
                }
                this.closeUdpSocket();
                return;
            case 4:
                final DaemonService daemonService = (DaemonService)this.target;
                super.run();
                DatagramSocket datagramSocket = null;
                try {
                    datagramSocket = new DatagramSocket(11032);
                }
                catch (SocketException ex3) {
                    Log.e("DaemonService", "bind UDP port 11032:", ex3);
                    return;
                }
                final byte[] array4 = new byte[1024];
                final DatagramPacket datagramPacket2 = new DatagramPacket(array4, 0, 1024);
                while (!this.stopped)
                {
                    try
                    {
                        datagramSocket.receive(datagramPacket2);
                        final String string = new String(datagramPacket2.getData(), 0, datagramPacket2.getLength());
                        if (RuntimeConfig.debugEnabled)
                        {
                            Log.i("DaemonService", "received udp message: " + datagramPacket2.getAddress().getHostAddress() + ", " + string);
                        }
                        final JSONObject jsonObject = new JSONObject(string);
                        if (jsonObject.has("product_name") && jsonObject.getString("product_name").equals("total_control"))
                        {
                            jsonObject.put("brand_model", DeviceUtil.getBrandModel());
                            jsonObject.put("imei", DeviceUtil.loadSerialNumber());
                            jsonObject.put("alias", daemonService.application.prefs.getString("device_alias", ""));
                            try
                            {
                                jsonObject.put("password", DeviceUtil.toHex(DeviceUtil.encryptAes(daemonService.application.prefs.getString("original_password", "").getBytes("UTF-8"), DeviceUtil.keyBytes)));
                            }
                            catch (Exception ex)
                            {
                                Log.e("DaemonService", "encrypt:", ex);
                                continue;
                            }
                            final byte[] bytes = jsonObject.toString().getBytes();
                            for (int i = 0; i < 2; ++i)
                            {
                                datagramSocket.send(new DatagramPacket(bytes, bytes.length, datagramPacket2.getAddress(), datagramPacket2.getPort()));
                                Thread.sleep(100L);
                            }
                        }
                    }
                    catch (Exception ex9)
                    {
                        Log.e("DaemonService", "11032 receive:", ex9);
                    }
                }
                Log.w("DaemonService", "thread of UDP server exit.");
                return;
            case 5:
                final SigmaIME sigmaIME = (SigmaIME) this.target;
                Log.i("SigmaIME", "Begin to send msg to client.");
                while (!this.stopped) {
                    try {
                        final JSONObject obtineMsg = sigmaIME.messageQueue.take();
                        if (RuntimeConfig.debugEnabled) {
                            Log.e("SigmaIME", "sendMsg: " + obtineMsg.toString());
                        }
                        try {
                            SigmaIME.sendPacket(sigmaIME.app, obtineMsg);
                        } catch (Exception ex10) {
                            if (RuntimeConfig.debugEnabled) {
                                Log.e("SigmaIME", "sendMsg:", ex10);
                            }
                        }
                        try {
                            MaApplication.sendCommand(2, obtineMsg.toString());
                        } catch (Exception ex11) {
                            if (RuntimeConfig.debugEnabled) {
                                Log.e("SigmaIME", "sendJsonMsgToAAI:", ex11);
                            }
                        }
                    } catch (InterruptedException ex12) {
                        break;
                    }
                }
                sigmaIME.messageQueue.clear();
                sigmaIME.messageQueue = null;
                Log.i("SigmaIME", "Thread of sending msg exits.");
                break;
            default:
                while (!this.stopped)
                {
                    try
                    {
                        final Packet obtineMsg = ((ControlSocketServer) target).commandQueue.take();
                        synchronized (((ControlSocketServer) target).lock)
                        {
                            if (obtineMsg != null && ((ControlSocketServer) target).acceptedChannel != null)
                            {
                                final ControlSocketServer obj = ((ControlSocketServer) target);
                                ByteBuffer encodeToBuffer = null;
                                try
                                {
                                    encodeToBuffer = obtineMsg.encodeToBuffer();
                                    ControlSocketServer.writeFully(obj.acceptedChannel, encodeToBuffer);
                                }
                                finally
                                {
                                    Packet.releaseBuffer(encodeToBuffer);
                                }
                            }
                        }// 线程持有锁，执行同步代码

                        if (((ControlSocketServer) target).readRunnable != null && ((null != obtineMsg) && (2012 != obtineMsg.command))) {
                            final IdleTimer timer = ((ControlSocketServer) target).readRunnable.timer;
                            if (timer != null) {
                                timer.idleSeconds = 0;
                            }
                        }
                    }
                    catch (Exception ex16)
                    {
                        Log.e("ControlProtocolSocketServer", "sendMsg:", ex16);
                        // The connection is dropped; the thread stays for the next viewer connection.
                        ((ControlSocketServer) target).commandQueue.clear();
                        ((ControlSocketServer) target).closeAcceptedChannel();
                        final SocketReadRunnable readRunnable = ((ControlSocketServer) target).readRunnable;
                        if (readRunnable != null)
                        {
                            readRunnable.stopped = true;
                        }
                    }
                }
                Log.w("ControlProtocolSocketServer", "Thread of sending msg has been exited.");
                break;
        }
    }
    public TaskThread(final ControlSocketServer target)
    {
        super();
        kind = 6;
        this.target = target;
        stopped = false;
        setName("sendMsgThread");
        setDaemon(true);
    }

}
