package common.control.base.ui.activity;

import android.os.Handler;
import android.util.Log;

import com.lornevan.totalcontrol.ap.activity.DragFaceActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects the drag test to the local native input process (127.0.0.1:11005) and holds the link
 * while the test runs. A failed connect posts 13 to the activity's handler; the native side
 * closing the link before the test is interrupted posts 11 (calibration failed, retry).
 */
public class PortConnectThread extends Thread {
    public final DragFaceActivity activity;

    public PortConnectThread(DragFaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.connecting = true;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", 11005), 3000);
            activity.calibrating = true;
            socket.setSoTimeout(500);
            InputStream in = socket.getInputStream();
            while (!isInterrupted()) {
                try {
                    if (in.read() < 0) {
                        post(11);
                        return;
                    }
                } catch (java.net.SocketTimeoutException e) {
                    // still connected
                }
            }
        } catch (IOException e) {
            Log.e("PortConnectThread", "connect 11005", e);
            post(13);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** On the main thread, so that a result before onResume finds the handler that it makes. */
    private void post(int what) {
        activity.runOnUiThread(() -> {
            Handler handler = activity.handler;
            if (handler != null) {
                handler.sendEmptyMessage(what);
            }
        });
    }
}
