package androidx.activity;

import android.util.Log;

import projection.ScreenProjector;

/**
 * Sends the JPEG projector's 52-byte status header (suspend flag, length 0) from its own thread;
 * a failed write releases the projector.
 */
public final class ProjectorHeaderSender implements Runnable {
    public final int suspend;
    public final int kind;
    public final ScreenProjector projector;
    public final String type;

    public ProjectorHeaderSender(int suspend, int kind, ScreenProjector projector, String type) {
        this.suspend = suspend;
        this.kind = kind;
        this.projector = projector;
        this.type = type;
    }

    @Override
    public final void run() {
        try {
            projector.sendData(52, projector.headerBuf);
        } catch (Exception e) {
            Log.e("ProjectionJPG", "send " + type + " header (suspend " + suspend + "):", e);
            projector.releaseAll();
        }
    }
}
