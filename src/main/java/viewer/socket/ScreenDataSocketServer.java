package viewer.socket;

import app.accessibility2.ScreenDataReader;
import app.config.RuntimeConfig;
import app.model.ScreenFrame;
import app.net.DispatchTask;
import app.viewer.listener.MessageCallback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Screen data socket services.
 */
public final class ScreenDataSocketServer extends Thread {

	public final Context context;
	public final int port = 11020;

	public ServerSocketChannel serverChannel;
	public SocketChannel clientChannel;

	public boolean clientAccepted = false;
	public final byte[] closeLock = {0};
	public MessageCallback screenListener;

	public final ArrayBlockingQueue<ScreenFrame> frameQueue;
	public final ByteBuffer headerBuffer;
	public ByteBuffer frameBuffer;
	public int frameCount;
	public final androidx.appcompat.app.d_2 handler;

	public ScreenDataSocketServer(Context serverContext) {
		frameQueue = new ArrayBlockingQueue<ScreenFrame>(50);
		headerBuffer = ByteBuffer.allocate(28);  // head length
		frameBuffer = ByteBuffer.allocate(2097152);

		context = serverContext;
		setDaemon(true);
		setName("ScreenDataSocketServer");
		handler = new androidx.appcompat.app.d_2(this, Looper.getMainLooper(), 24);
	}

	public final void closeClient() {
		synchronized(closeLock)
		{
		    try {
		    	if(clientChannel!=null)
		    		clientChannel.close();
		    } catch(Exception e) {
		    	//do nothing
		    } finally {
		    	clientChannel = null;
		    }
		}
	}

	/**
	 * read a frame pack
	 * @param sc SocketChannel for read data
	 * @return a frame pack
	 * @throws IOException Notify the caller that the connection is broken
	 */
	public final ScreenFrame readFrame(SocketChannel sc)
			throws IOException {
		int readCount;
		ByteBuffer headerBuf = headerBuffer;
		headerBuf.clear();
		frameBuffer.clear();

		readCount = 0;
		while (readCount < 28) {
			readCount += sc.read(headerBuf);
			// client disconnected or read error
			if (readCount < 0) throw new EOFException("Header length less than zero.");
		}
		headerBuf.flip();

		// header: seven ints
		int deviceWidth;//device width
		int deviceHeight;//device height
		int picWidth;
		int picHeight;
		int rotateAngle;
		int frameType;
		int frameDataLength;

		try {
			deviceWidth = headerBuf.getInt();
			deviceHeight = headerBuf.getInt();
			picWidth = headerBuf.getInt();
			picHeight = headerBuf.getInt();
			rotateAngle = headerBuf.getInt();
			frameType = headerBuf.getInt();
			frameDataLength = headerBuf.getInt();
			if (frameType == 1) {
				Log.i("ScreenDataSocketServer", "FRAME_KEY: deviceWidth " + deviceWidth + " deviceHeight "
						+ deviceHeight + " picWidth " + picWidth + " picHeight " + picHeight
						+ " angle " + rotateAngle + " frameType " + frameType + " dataLen " + frameDataLength);
			} else if (frameType == 10) {
				Log.i("ScreenDataSocketServer", "FRAME_CONFIG: deviceWidth " + deviceWidth + " deviceHeight "
						+ deviceHeight + " picWidth " + picWidth + " picHeight " + picHeight
						+ " angle " + rotateAngle + " frameType " + frameType + " dataLen " + frameDataLength);
			} else if (frameCount > 360) {
				frameCount = 0;
				Log.i("ScreenDataSocketServer", "DATA: deviceWidth " + deviceWidth + " deviceHeight "
						+ deviceHeight + " picWidth " + picWidth + " picHeight " + picHeight
						+ " angle " + rotateAngle + " frameType " + frameType + " dataLen " + frameDataLength);
			} else {
				frameCount++;
			}
		} catch (Exception e) {
			throw new EOFException("protocol confusion!");
		}

		// read data
		if (frameDataLength > 0) {

			if (frameDataLength <= frameBuffer.capacity()) {
				frameBuffer.limit(frameDataLength);
			} else {
				if (RuntimeConfig.debugEnabled) {
					Log.i("ScreenDataSocketServer", "new byteBufferData size: " + frameDataLength);
				}

				// exceed max packet size. disconnect client
				if (frameDataLength > 3145728) {
					throw new EOFException("read data length " + frameDataLength + " is too huge!");
				}

				// need reallocate
				frameBuffer = ByteBuffer.allocate(frameDataLength);
			}

			readCount = 0;
			while (readCount < frameDataLength) {
				readCount += sc.read(frameBuffer);
				// client disconnected or read error
				if (readCount < 0) throw new EOFException("Read data length of less than zero.");
			}
			frameBuffer.flip();

			byte[] bytes = new byte[frameBuffer.remaining()];
			frameBuffer.get(bytes);
			ScreenFrame frame = new ScreenFrame(deviceWidth, deviceHeight,//device width、device height
					picWidth, picHeight, rotateAngle, frameType, bytes);
			if (frameType == 1) {
				ConnectionManager.getInstance(context).keyFrame = frame;
			} else if (frameType == 10) {
				ConnectionManager.getInstance(context).configFrame = frame;
			}
			return frame;
		}

		return new ScreenFrame(deviceWidth, deviceHeight,//device width、device height
				picWidth, picHeight, rotateAngle, frameType, null);
	}

	@Override
	public final void run() {
		final String TAG = "ScreenDataSocketServer";
		Context appContext = context;

		Log.i(TAG, "start Viewer screen socket(" + port + ").");
		while (true) {
			try {
				serverChannel = ServerSocketChannel.open();
				ServerSocket ss = serverChannel.socket();
				ss.bind(new InetSocketAddress(port));
			} catch (Exception e) {
				Log.e(TAG, "socket[" + port + "] :", e);

				if (e.getLocalizedMessage() != null
						&& e.getLocalizedMessage().contains("(Permission denied)")) {
					Handler mainThreadHandler = new Handler(Looper.getMainLooper());
					mainThreadHandler.post(new DispatchTask(this, 29));
				}

				// prevent busy looping
				try {
					Thread.sleep(10000L);
				} catch (InterruptedException e1) {
					// do nothing
				}
				continue;
			}

			while (true) {
				if(serverChannel == null)
					break;
				try {
					clientChannel = serverChannel.accept();
					Log.i(TAG, "new socket: " + clientChannel + ".");
				} catch (IOException e) {
					Log.e(TAG, "accept():", e);
					try {
						serverChannel.close();
					} catch (IOException e1) {
						// do nothing
					}
					break;
				}

				try {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 1000);

					clientAccepted = false;
					ScreenFrame frame = readFrame(clientChannel);

					if (frame.deviceWidth != 0x07) {
						Log.e(TAG, "### illegal connection request!");
						closeClient();
						continue;
					}
					clientAccepted = true;
				} catch (Exception e) {
					Log.e(TAG, "handle connection request:", e);
					closeClient();
					continue;
				}

				appContext.sendBroadcast(new Intent("broadcast.action.finish.capture.activity"));

				Intent intent = new Intent(appContext, RenderSurfaceActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				appContext.startActivity(intent);

				ScreenDataReader reader = new ScreenDataReader(this, clientChannel);
				(new Thread(reader)).start();
			}
		}
	}
}
