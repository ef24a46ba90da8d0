package app.accessibility2;

import android.util.Log;

import app.model.ScreenFrame;

import java.nio.channels.SocketChannel;

import viewer.socket.ScreenDataSocketServer;

/**
 * Reads frames from an accepted viewer screen-data channel into the server's frameQueue until the
 * peer closes or breaks the protocol.
 */
public final class ScreenDataReader implements Runnable {

	public final ScreenDataSocketServer server;
	public final SocketChannel channel;

	public ScreenDataReader(ScreenDataSocketServer server, SocketChannel channel) {
		this.server = server;
		this.channel = channel;
	}

	@Override
	public final void run() {
		try {
			while (true) {
				ScreenFrame frame = server.readFrame(channel);
				server.frameQueue.put(frame);
			}
		} catch (Exception e) {
			Log.e("ScreenDataSocketServer", "read screen data:", e);
		}
		try {
			channel.close();
		} catch (Exception e) {
			// do nothing
		}
		Log.w("ScreenDataSocketServer", "Screen data reader exit.");
	}
}
