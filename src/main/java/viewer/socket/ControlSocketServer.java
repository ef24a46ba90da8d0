package viewer.socket;

import app.input.InputCompat;
import app.net.DispatchTask;
import app.model.Packet;
import app.viewer.input.ActivityCallback;
import app.viewer.listener.ClickCallback;
import app.viewer.listener.DeviceListListener;
import app.viewer.listener.RenderListener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornevan.totalcontrol.viewer.activity.SelectedGroupActivity;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public final class ControlSocketServer extends Thread {

	public final Context context;
	public final int port = 11021;
	public ServerSocketChannel serverChannel;
	public ActivityCallback jsRecordListener;
	public ClickCallback inputListener;
	public RenderListener renderListener;
	public DeviceListListener deviceListener;

	public boolean recordJs;
	public boolean handshakeDone = false;
	public final byte[] connectionLock = {0};
	public SocketChannel connection;
	public final byte[] channelLock = {0};
	public SocketChannel acceptedChannel = null;
	public final ArrayBlockingQueue<Packet> commandQueue = new ArrayBlockingQueue<Packet>(520);
	public final androidx.appcompat.app.d_2 handler;
	public boolean stopping = false;
	public SocketReadRunnable readRunnable;
	public final int[] lock = {0};
	public SelectedGroupActivity groupActivity;

	public ControlSocketServer(Context serverContext) {
		context = serverContext;
		setDaemon(true);
		setName("ControlProtocolSocketServer");
		handler = new androidx.appcompat.app.d_2(this, Looper.getMainLooper(), 23);
	}

	public static JSONObject parseJson(Packet packet) {
		JSONObject json = null;
		try {
			String data = URLDecoder.decode(new String(packet.payload), "utf-8");
			json = new JSONObject(data);
		} catch (Exception e) {
			Log.e("ControlProtocolSocketServer", "get json from msg(" + packet + ")", e);
		}
		return json;
	}

	public static void writeFully(SocketChannel sc, ByteBuffer buffer)
			throws IOException {
		Selector selector = null;
		SelectionKey key = null;
		try {
			int downCount = 0;
			while (buffer.hasRemaining()) {
				int bs = sc.write(buffer);
				if (bs < 0) {
					throw new EOFException();
				}
				// if bytes write nothing, wait write complete
				if (bs == 0) {
					if (selector == null) {
						selector = Selector.open();
					}
					key = sc.register(selector, SelectionKey.OP_WRITE);
					if (selector.select(1000) == 0) {
						downCount++;
						if (downCount > 2) {
							throw new IOException("Client disconnected");
						}
					}
				} else {
					downCount = 0;
				}
			}
		} finally {
			if (key != null) {
				key.cancel();
			}
			if (selector != null) {
				selector.selectNow();
				selector.close();
			}
		}
	}

	public final void closeAcceptedChannel() {
		synchronized(channelLock)
		{
		    try {
		    	if(acceptedChannel!=null)
		    		acceptedChannel.close();
		    } catch (IOException e) {
		    	//do nothing
		    }
		    acceptedChannel = null;
		}
	}

	public final void closeConnection() {
		synchronized(connectionLock)
		{
			try {
				if(connection!=null)
					connection.close();
			} catch(Exception e) {
				//do nothing
			} finally {
				connection = null;
			}
		}
	}

	public final void enqueue(Packet msg) throws InterruptedException {
		commandQueue.put(msg);
	}

    @Override
	public final void run() {
		final String TAG = "ControlProtocolSocketServer";
		Log.i(TAG, "start creating Viewer control socket(" + port + ").");
		while (true) {
			try {
				serverChannel = ServerSocketChannel.open();
				ServerSocket ss = serverChannel.socket();
				ss.bind(new InetSocketAddress(port));

				while (true) {
					if(serverChannel == null)
						break;
					connection = serverChannel.accept();
					Log.i(TAG, "new connection coming socket[" + connection + "].");

					/*接收反向控制连接请求：简单身份验证*/
					try {
						handler.removeMessages(1);
						handler.sendEmptyMessageDelayed(1, 1000);

						handshakeDone = false;
						// read message
						Packet recvMsg = InputCompat.readPacket(TAG, connection);
						JSONObject jo = parseJson(recvMsg);

						if (recvMsg.command != 0x07e2 || jo.getInt("product_id") != 0x07) {
							Log.e(TAG, "illegal connection request! " + recvMsg.command);
							closeConnection();
							continue;
						}
						handshakeDone = true;
					}
					catch(Exception e)
					{
						Log.e(TAG, "handle connection request:", e);
						closeConnection();
						continue;
					}

					stopping = false;
					if (readRunnable != null) {
						readRunnable.stopTimer();
					}
					// start reading commands
					acceptedChannel = connection;
					readRunnable = new SocketReadRunnable(this, acceptedChannel);

					(new Thread(readRunnable)).start();

				}
			} catch (IOException e) {
				Log.e(TAG, "socket[" + port + "] :", e);

				if (e.getLocalizedMessage() != null
						&& e.getLocalizedMessage().contains("(Permission denied)")) {
					Handler mainThreadHandler = new Handler(Looper.getMainLooper());
					mainThreadHandler.post(new DispatchTask(this, 29));
				}
			}	finally {

				closeAcceptedChannel();
				try {
					if (serverChannel != null)
						serverChannel.close();
				} catch (IOException e) {
					// do nothing
				}
			}

			// prevent busy looping
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException e) {
				// fall through
			}
			Log.w(TAG, "recreate Viewer control socket(" + port + ").");
		}
	}
}
