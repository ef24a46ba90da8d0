package app.comm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.WifiUtil;

import app.device.DeviceUtil;
import app.config.RuntimeConfig;
import app.net.MessageTask;

import com.lornevan.totalcontrol.ap.service.DaemonService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

public final class ControlSocketThread extends Thread {
	public final Object target;
	public Closeable serverChannel;
	public boolean stopped = false;
	public final int mode;
	
	public ControlSocketThread(Object owner, int type) {
		mode = type;
    	target = owner;
	}
	
	public void closeSocket() {
		synchronized (this) {
			DatagramSocket channel = (DatagramSocket) serverChannel;
        	if (channel != null) {
            	channel.close();
            	serverChannel = null;
            }
		}
	}
	
	public void closeChannel() {
		ServerSocketChannel channel = (ServerSocketChannel) serverChannel;
		if (channel != null) {
			try {
				channel.close();
	        } catch (IOException e) {
	        	Log.e("ControlSocketOnJava", "Socket close:", e);
	        } finally {
	            serverChannel = null;
	        }
		}
	}
	
	public static void sendBroadcast(String sourceIp, String model, String deviceID) {
		DatagramSocket serverSocket = null;
        try {
        	String data = "NULL&" + sourceIp + "&" + model + "&" + deviceID;
        	InetAddress destination = InetAddress.getByName(RuntimeConfig.host("192.168.43.255"));
    	    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
    	    byteArray.write(data.getBytes());
    	    DatagramPacket packet = new DatagramPacket(byteArray.toByteArray(), byteArray.size(), destination, 6000);
    	    serverSocket = new DatagramSocket();
        	serverSocket.send(packet);
        	Log.i("DaemonService", "[192.168.43.255] send UDP data:" + data);
        } catch (Exception e) {
        	Log.e("DaemonService", "when send[192.168.43.255] auto connect broadcast with UDP", e);
        } finally {
        	if (serverSocket != null) {
        		serverSocket.close();
        	}
        }
	}
	
	public static void sendBroadcastFallback(String sourceIp, String model, String deviceID) {
        DatagramSocket serverSocket = null;
		try {
			String data = "NULL&" + sourceIp + "&" + model + "&" + deviceID;
			InetAddress destination = InetAddress.getByName(RuntimeConfig.host("255.255.255.255"));
		    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		    byteArray.write(data.getBytes());
		    DatagramPacket packet = new DatagramPacket(byteArray.toByteArray(), byteArray.size(), destination, 6000);
		    serverSocket = new DatagramSocket();
		    serverSocket.send(packet);
		    Log.i("DaemonService", "[0.0.0.0] send UDP data:" + data);
		} catch (Exception e) {
			Log.e("DaemonService", "when send[255.255.255.255] auto connect broadcast with UDP:", e);
			sendBroadcast(sourceIp, model, deviceID);
		} finally {
        	if (serverSocket != null) {
        		serverSocket.close();
        	}
        }
	}
	
	@Override
	public final void run() {
        switch (mode) {
        	case 0 : // accept control connections
        		ControlSocket controlSocket = (ControlSocket) target;
        		Log.i("ControlSocketOnJava", "start creating socket[" + RuntimeConfig.controlPort + "].");
        		AbstractInterruptibleChannel clientSocket = null;
                while (!stopped) {
                    try {
                    	ServerSocketChannel channel = ServerSocketChannel.open();
                    	serverChannel = channel;
                    	channel.socket().bind(new InetSocketAddress(RuntimeConfig.controlPort));
                    	ServerSocketChannel server;
                        while ((server = (ServerSocketChannel) serverChannel) != null && !stopped) {
                        	clientSocket = server.accept();
                            Log.i("ControlSocketOnJava", "new connection coming socket[" + clientSocket + "].");
                            controlSocket.application.setActiveConnection(null);
                            controlSocket.foregroundPackage = null;
                            new Thread(new MessageTask(controlSocket, 15, clientSocket)).start();
                        }
                    } catch (IOException ex) {
                        if (ex.getMessage() != null) {
                        	Log.e("ControlSocketOnJava", "socket[" + RuntimeConfig.controlPort + "] :", ex);
                        } else {
                        	Log.e("ControlSocketOnJava", "DaemonThread return null Exception.");
                        }
                        if (!stopped) {
                        	Log.i("ControlSocketOnJava", "Creat apk server socket[" + RuntimeConfig.controlPort + "]:" + ex);
                            String apkPermission = ex.getLocalizedMessage();
                            if (apkPermission != null && apkPermission.contains("(Permission denied)")) {
                                new Handler(Looper.getMainLooper()).post(new MessageTask(this, 14, ex));
                            }
                        }
                    } finally {
                    	if (clientSocket != null) {
                            try {
                            	clientSocket.close();
                            	clientSocket = null;
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    if (!stopped) {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                        }
                        Log.w("ControlSocketOnJava", "re-creat [" + RuntimeConfig.controlPort + "] socket.");
                    }
                }
                closeChannel();
                Log.w("ControlSocketOnJava", "socket[" + RuntimeConfig.controlPort + "] exit.");
                break;
        	default : // answer viewer discovery requests over UDP
        		DaemonService daemonService = (DaemonService) target;
                while (!stopped) {
                	closeSocket();
                    try {
                    	serverChannel = new DatagramSocket(5559, InetAddress.getByName(RuntimeConfig.host("0.0.0.0")));
        	        } catch (Exception e) {
        	        	Log.e("DaemonService", "bind UDP port " + 5559 + ":", e);
        	            try {
        	                Thread.sleep(5000L);
        	            } catch (InterruptedException e1) {
        	            	stopped = true;
        	            }
        	            continue;
        	        }
                    byte[] message = new byte[128];
                    DatagramPacket packet;
                    packet = new DatagramPacket(message, message.length);
                    while (!stopped) {
                        try {
                        	((DatagramSocket) serverChannel).receive(packet);
                        } catch (Exception e) {
                        	Log.e("DaemonService", "UDP 5559 receive:", e);
                            break;
                        }
                        String data = new String(packet.getData(), 0, packet.getLength());
                        Log.i("DaemonService", "The message is [" + data + "] from [" + packet.getAddress().getHostAddress() + "]");
                        if (data.startsWith("tc-viewer") && data.contains(":")) {
                        	String address = data.split(":")[1];
                            Log.i("DaemonService", "The message is [" + data + "] from [" + address + "]");
                            WifiUtil network = WifiUtil.getInstance(daemonService.getApplicationContext());
                            network.refreshConnectionInfo();
                            String sourceIp;
                            if (network.getWifiApState() == 13) {
                            	sourceIp = WifiUtil.getHotspotIp();
                            } else {
                            	sourceIp = WifiUtil.formatIp(network.getIpAddress());
                            	if (sourceIp.equals("0.0.0.0")) {
                            		network.reconnect();
                            		sourceIp = WifiUtil.formatIp(network.getIpAddress());
                            	}
                            }
                            daemonService.getApplicationContext();
                            String model = DeviceUtil.getBrandModel();
                            daemonService.getApplicationContext();
                            String deviceID = DeviceUtil.loadSerialNumber();
                            DatagramSocket serverSocket = null;
                            try {
                            	String data2 = "NULL&" + sourceIp + "&" + model + "&" + deviceID;
                            	InetAddress destination = InetAddress.getByName(address);
                        	    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                        	    byteArray.write(data2.getBytes());
                        	    DatagramPacket packet2 = new DatagramPacket(byteArray.toByteArray(), byteArray.size(), destination, 6000);
                        	    serverSocket = new DatagramSocket();
                            	serverSocket.send(packet2);
                            	Log.i("DaemonService", "[" + address + "] send UDP data:" + data2);
                            } catch (Exception e) {
                            	Log.i("DaemonService", "ERROR: when send[" + address + "] auto connect broadcast with UDP:" + e);
                    			sendBroadcastFallback(sourceIp, model, deviceID);
                            } finally {
                            	if (serverSocket != null) {
                            		serverSocket.close();
                            	}
                            }
                        } else {
                        	Log.i("DaemonService", "ERROR UDP MESSAGE:[" + data + "]");
                        }
                        packet.setData(message);
                    }
                }
                closeSocket();
		}
    }
}
