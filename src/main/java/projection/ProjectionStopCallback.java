package projection;

import android.media.projection.MediaProjection;
import android.util.Log;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    /**
     * Only logs; no ScreenProjector state is cleared here.
     */
    @Override
    public void onStop() {
        Log.i("ProjectionServerConnection", "MediaProjection onStop()");
    }
}
