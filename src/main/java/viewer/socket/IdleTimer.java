package viewer.socket;

import android.content.Context;
import android.util.Log;

import app.model.Packet;

public final class IdleTimer extends Thread {
    public final int idleLimit;
    public boolean stopped;
    public final Context context;
    public int idleSeconds;

    /**
     * Constructor.
     */
    public IdleTimer(Context c) {
        idleLimit = 600;
        stopped = false;
        idleSeconds = 0;
        context = c;
    }

    @Override
    public final void run() {
        while(!stopped) {
            try {
                sleep(1000);
                if(++idleSeconds > idleLimit ) {
                    //disconnect
                    Log.i("ThreadTimer", "Idle time reach upper limit. Close socket connection.");
                    try {
                        ControlSocketServer controlSocketServer = ConnectionManager.getInstance(context).controlServer;
                        controlSocketServer.stopping = true;
                        controlSocketServer.enqueue(new Packet(null, 0x07DC, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }
        Log.i("ThreadTimer", "Thread of timer exit.");
    }
}
