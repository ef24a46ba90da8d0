package projection;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Worker with two roles picked by type. Type 0 drains the owner's send queue to the output; any
 * other type pulls encoder output into that queue. Both stop when stopped is set and the thread is
 * interrupted.
 */
public final class MirrorSendThread extends Thread {
    public boolean stopped;

    public final ScreenMirrorEncoder owner;

    public final int type;

    public MirrorSendThread(ScreenMirrorEncoder ownerHv, int type) {
        this.type = type;
        this.owner = ownerHv;
        stopped = false;
        final String name;
        // Only type 1 gets the screen-data name; every other value is named as the message sender.
        // Both are daemon threads, so neither keeps the process alive.
        switch (type) {
            case 1: {
                name = "threadSendScreenData";
                setName(name);
                setDaemon(true);
                return;
            }
            default:
                name = "SendMsgThread";
                setName(name);
                setDaemon(true);
        }
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                Log.i("ProjectionH264", "thread of send message run.");
                // take() blocks until a packet arrives, so stopping depends on interrupt().
                // InterruptedException is only logged and the loop re-checks stopped.
                while (!stopped) {
                    ArrayBlockingQueue<byte[]> sendQueue = owner.sendQueue;
                    if (sendQueue == null) {
                        break;
                    }
                    try {
                        byte[] data = sendQueue.take();
                        ScreenMirrorEncoder.writeData(owner, data, data.length);
                    } catch (IOException e) {
                        Log.e("ProjectionH264", "writeSocketData:", e);
                        owner.release(false);
                        break;
                    } catch (NullPointerException e) {
                        Log.e("ProjectionH264", "writeSocketData:", e);
                    } catch (InterruptedException e) {
                        Log.e("ProjectionH264", "writeSocketData:", e);
                    }
                }
                Log.w("ProjectionH264", "thread of send message exit. (exitSendMsgThread " + stopped + ")");
                break;
            default:
                Log.i("ProjectionH264", "thread of send screen data run.");
                // Ends when stopped, when stopCoding has nulled mediaCodec, or on any exception
                // from draining.
                while (!stopped && owner.mediaCodec != null) {
                    try {
                        owner.drainEncoderOutput();
                    } catch (Exception e) {
                        Log.i("ProjectionH264", "offer encoder:", e);
                        break;
                    }
                }
                Log.w("ProjectionH264", "thread of send screen data exit. (exitSendScreenData " + stopped + ", mediaCodec " + owner.mediaCodec + ")");
        }

    }
}
