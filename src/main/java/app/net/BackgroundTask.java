package app.net;

import app.comm.TaskThread;
import app.config.WorkerThread;

import viewer.socket.ConnectionManager;
import viewer.socket.ControlSocketServer;
import viewer.socket.ScreenDataSocketServer;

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
                ConnectionManager connectionManager = ConnectionManager.getInstance(null);
                synchronized (ConnectionManager.instanceLock) {
                    Thread controlThread = connectionManager.controlServer;
                    if (controlThread == null || !controlThread.isAlive()) {
                        ControlSocketServer controlServer = new ControlSocketServer(connectionManager.context);
                        connectionManager.controlServer = controlServer;
                        controlServer.start();
                        new TaskThread(controlServer).start();
                    }
                    Thread screenThread = connectionManager.screenServer;
                    if (screenThread == null || !screenThread.isAlive()) {
                        ScreenDataSocketServer screenDataServer = new ScreenDataSocketServer(connectionManager.context);
                        connectionManager.screenServer = screenDataServer;
                        screenDataServer.start();
                        new WorkerThread(screenDataServer).start();
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
