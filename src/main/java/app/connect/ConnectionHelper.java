package app.connect;

import android.util.Log;

import app.net.MessageTask;

import com.lornevan.totalcontrol.root.MaApplication;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The remote tab's WebSocket to the vendor server. Each text message is handed to MessageTask
 * type 24 with the fragment; an open socket starts the fragment's 10 s keep-alive.
 */
public final class ConnectionHelper extends WebSocketClient {
    public final ConnectThread owner;

    public ConnectionHelper(ConnectThread owner, URI uri) {
        super(uri);
        this.owner = owner;
    }

    @Override
    public final void onOpen(ServerHandshake handshake) {
        RemoteFragment fragment = owner.fragment;
        Log.i(fragment.tag, "WebSocket open: " + getURI());
        fragment.mainHandler.removeCallbacks(fragment.refreshTask);
        fragment.mainHandler.postDelayed(fragment.refreshTask, 10 * 1000L);
    }

    @Override
    public final void onMessage(String message) {
        MaApplication.runTask(new MessageTask(owner.fragment, 24, message));
    }

    @Override
    public final void onClose(int code, String reason, boolean remote) {
        RemoteFragment fragment = owner.fragment;
        Log.i(fragment.tag, "WebSocket closed (" + code + " " + reason + "), stopped " + fragment.stopped);
        // A stopped fragment keeps no keep-alive; otherwise the keep-alive reconnects.
        if (fragment.stopped) {
            fragment.mainHandler.removeCallbacks(fragment.refreshTask);
        }
    }

    @Override
    public final void onError(Exception ex) {
        Log.e(owner.fragment.tag, "WebSocket:", ex);
    }

    public final void stop() {
        close();
    }
}
