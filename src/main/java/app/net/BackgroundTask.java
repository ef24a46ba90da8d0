package app.net;

import com.lornevan.totalcontrol.root.MaApplication;

import viewer.socket.ConnectionManager;

/**
 * A background step selected by kind. Kind 2 ("startListener") makes sure the viewer's control and
 * screen-data socket servers run, starting each one that is missing or dead.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                MaApplication.startViewerServers(ConnectionManager.getInstance(null));
                break;
            }
            default:
                break;
        }
    }
}
