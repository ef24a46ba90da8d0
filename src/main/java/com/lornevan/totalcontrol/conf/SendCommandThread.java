package com.lornevan.totalcontrol.conf;

import android.util.Log;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends one framed command to the native process (127.0.0.1:11005) and waits for its reply
 * header; a valid header means the command was carried out, and the handler moves on (109),
 * anything else reports the failure (108).
 */
public class SendCommandThread extends Thread {
	public final FbConfActivity activity;
	public final String command;

	public SendCommandThread(FbConfActivity activity, String command) {
		this.activity = activity;
		this.command = command;
	}

	@Override
	public void run() {
		boolean ok = false;
		try {
			Socket socket = new Socket("127.0.0.1", 11005);
			try {
				socket.setSoTimeout(10000);
				OutputStream os = socket.getOutputStream();
				os.write(FbConfActivity.buildPacket(command));
				os.flush();
				byte[] header = new byte[6];
				new DataInputStream(socket.getInputStream()).readFully(header);
				ok = FbConfActivity.checkHeader(header);
			} finally {
				socket.close();
			}
		} catch (Exception e) {
			Log.e("===FbConfActivity===", "send " + command, e);
		}
		activity.handler.sendEmptyMessage(ok ? 109 : 108);
	}
}
