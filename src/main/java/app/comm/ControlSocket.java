package app.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.backup.sync.HandleData;
import file.FileUtils;
import app.input.InputCompat;
import app.listener.BackgroundListener;
import app.model.Packet;
import app.net.MessageTask;

import com.lornevan.totalcontrol.ap.service.DaemonService;
import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.uiautomator.bootstrap.ClientSocketThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

import projection.ProjectionServerConnection;

/**
 * Hub of the PC control link. It owns the control port server (ControlSocketThread mode 0), the
 * send queue (MessageSenderThread), the Mobile Server client (MobileServerConnection), the AAI
 * server (TcpComServer), the serial-number server (11031), the PC broadcast listener (UDP 13012),
 * the forward client to 11024 and the shared-memory reader, and it dispatches the PC's commands
 * that arrive on any of them (handleCommand).
 */
public final class ControlSocket {

	/** A purchase order from the PC; errors about it go back as 1168 (ActivityBill). */
	public static final int CMD_ORDER = 1167;
	/** Backup delete and restore, run by WorkerThread kind 3 once PermissionEmptyActivity has the permissions. */
	public static final int CMD_BACKUP_DELETE = 1003;
	public static final int CMD_BACKUP_RESTORE = 1007;
	/** Screen mirroring: select the encode type and start the projection server (ProjectionServerConnection.startMirroring); results go back as 1028. */
	public static final int CMD_PROJECTION = 1027;

	public final MaApplication application;
	public final Context context;
	public DaemonService daemonService;
	public final Handler handler;
	public final HandleData handleData;
	public final BlockingQueue<Packet> sendQueue = new LinkedBlockingQueue<>();
	public final byte[] writeLock = {0};

	public String foregroundPackage;
	public int screenChannel;
	/** The channel the PC's commands come in on; replies are written to it. */
	public SocketChannel mainSocket;

	public MobileServerConnection mobileServerThread;
	public TcpComServer controlThread;
	public ControlSocketThread serverThread;
	public MessageSenderThread senderThread;
	public ClientSocketThread forwardThread;
	public TaskThread transmitThread;
	/** The serial-number server on 11031 (TaskThread kind 0). */
	public TaskThread serialNumberThread;
	/** The PC broadcast listener on UDP 13012 and its reverse clients. */
	public BackgroundListener broadcastListener;
	public boolean started = false;

	public ControlSocket(MaApplication application, DaemonService daemonService) {
		this.application = application;
		this.context = application;
		this.daemonService = daemonService;
		this.handler = new Handler(Looper.getMainLooper());
		this.handleData = new HandleData(application);
	}

	/**
	 * The one instance, kept in MaApplication.controlSocket. It is made on the first call that
	 * gives the application; the first call that also gives the DaemonService starts its threads.
	 */
	public static synchronized ControlSocket getInstance(MaApplication application, DaemonService daemonService) {
		ControlSocket socket = MaApplication.controlSocket;
		if (socket == null && application != null) {
			socket = new ControlSocket(application, daemonService);
			MaApplication.controlSocket = socket;
		}
		if (socket != null && daemonService != null && !socket.started) {
			// Made earlier by a caller without the service: the service's own call completes it.
			socket.daemonService = daemonService;
			socket.start();
		}
		return socket;
	}

	/** True when nothing listens on the port, i.e. it can be bound. */
	public static boolean isPortAvailable(int port) {
		ServerSocket server = null;
		try {
			server = new ServerSocket();
			server.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (server != null) {
				try {
					server.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public final synchronized void start() {
		if (started)
			return;
		started = true;
		Log.i("ControlSocketOnJava", "start control socket threads.");
		senderThread = new MessageSenderThread(this, 1);
		senderThread.start();
		serverThread = new ControlSocketThread(this, 0);
		serverThread.start();
		controlThread = new TcpComServer(application);
		controlThread.start();
		mobileServerThread = new MobileServerConnection(application, this);
		mobileServerThread.start();
		serialNumberThread = new TaskThread(0);
		serialNumberThread.start();
		broadcastListener = new BackgroundListener();
		broadcastListener.context = application;
		broadcastListener.start();
	}

	/**
	 * Dispatches one command from the PC. channel is null for commands read from shared memory.
	 */
	public final void handleCommand(SocketChannel channel, Packet packet) throws Exception {
		if (channel != null)
			mainSocket = channel;
		switch (packet.command) {
			case CMD_BACKUP_DELETE:
			case CMD_BACKUP_RESTORE: {
				// WorkerThread kind 3 takes the pair from app.listener once the permission screen runs it.
				application.listener = new junit.framework.e(handleData, packet, 0, false);
				PermissionEmptyActivity.requestBackupPermission(application);
				break;
			}
			case CMD_PROJECTION:
				ProjectionServerConnection.getInstance(application).startMirroring(MobileServerConnection.parseJson(packet));
				break;
			case FileUtils.CMD_LIST:
			case FileUtils.CMD_SEARCH:
			case FileUtils.CMD_CREATE:
			case FileUtils.CMD_COPY:
			case FileUtils.CMD_CUT:
			case FileUtils.CMD_MOVE:
			case FileUtils.CMD_RENAME:
			case FileUtils.CMD_DELETE:
			case FileUtils.CMD_MD5:
				FileUtils.handleCommand(packet);
				break;
			case HandleData.CMD_IDS:
			case HandleData.CMD_PAGE:
				handleData.exportData(packet);
				break;
			case CMD_ORDER: {
				JSONObject order = MobileServerConnection.parseJson(packet);
				application.setCachedName(order.toString());
				handler.post(new MessageTask(this, 13, order));
				break;
			}
			case 1210: {
				// The PC asks to connect: ConnectRequest answers with 1210 (0 agree, -1 refuse).
				android.content.Intent intent = new android.content.Intent(application,
						com.lornevan.totalcontrol.activity.dialog.ConnectRequest.class);
				intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
				application.startActivity(intent);
				break;
			}
			default:
				Log.w("ControlSocketOnJava", "unknown command: " + packet);
		}
	}

	public final void queueMessage(Packet packet) {
		sendQueue.offer(packet);
	}

	/** Writes to the PC's channel, or into shared memory while the transmit thread runs. */
	public final void sendCommand(Packet packet) throws IOException {
		SocketChannel channel = mainSocket;
		if (channel != null && channel.isConnected()) {
			synchronized (writeLock) {
				InputCompat.writePacket(channel, packet);
			}
		} else if (transmitThread != null && !transmitThread.stopped) {
			if (!SharedMemoryTransmitter.getInstance().writeToControl2(packet.toBytes()))
				throw new IOException("Control 2 is busy");
		} else {
			throw new IOException("socket is null");
		}
	}

	public final boolean isConnected() {
		SocketChannel channel = mainSocket;
		return channel != null && channel.isConnected();
	}

	public final void closeMainSocket() {
		SocketChannel channel = mainSocket;
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				Log.e("ControlSocketOnJava", "close main socket:", e);
			}
		}
	}

	/** The forward client to the Mobile Server's port 11024 (ClientSocketThread mode 2). */
	public final synchronized void startForwardThread() {
		if (forwardThread == null || !forwardThread.isAlive()) {
			forwardThread = new ClientSocketThread(application);
			forwardThread.start();
		}
	}

	/** Reads the PC's commands from shared memory Control 1 (TaskThread kind 2). */
	public final synchronized void startTransmitThread() {
		if (transmitThread == null || !transmitThread.isAlive()) {
			TaskThread thread = new TaskThread(2);
			thread.target = this;
			thread.stopped = false;
			transmitThread = thread;
			thread.start();
		}
	}

	/**
	 * Called when the Mobile Server connection ends: the forward client and the shared-memory
	 * reader lose their peer with it, and a new connection is tried a second later.
	 */
	public final synchronized void refreshConnections() {
		if (forwardThread != null) {
			forwardThread.stopped = true;
			forwardThread.closeConnection();
			forwardThread = null;
		}
		if (transmitThread != null) {
			transmitThread.stopped = true;
			transmitThread = null;
		}
		if (started) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (ControlSocket.this) {
						if (mobileServerThread == null || !mobileServerThread.isAlive()) {
							mobileServerThread = new MobileServerConnection(application, ControlSocket.this);
							mobileServerThread.start();
						}
					}
				}
			}, 1000L);
		}
	}
}
