package app.viewer.input;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;

import viewer.socket.ConnectionManager;

/**
 * Handles touch events by mode. Mode 0 streams single-pointer touches over the connection, and
 * modes 1 to 3 each send one fixed value on press and release. Any other mode does nothing.
 */
public final class TouchInputListener implements View.OnTouchListener {

    public final int mode;
    public final Object target;

    public TouchInputListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 0:
                RenderSurfaceActivity rsActivity = (RenderSurfaceActivity) target;

                //only send first pointer
                if (event.getPointerCount() > 1) return true;
                // Reached only with a single pointer down; multi-touch events are dropped whole
                // and still consumed. Only DOWN, MOVE and UP are forwarded. Other actions, such as
                // ACTION_CANCEL, send nothing but are consumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            // Codes are 2 for down, 0 for move and 1 for up. View-local
                            // coordinates go along with surfaceWidth and surfaceHeight.
                            ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                    .sendTouchEvent(
                                            2,
                                            event.getX(),
                                            event.getY(),
                                            rsActivity.surfaceWidth,
                                            rsActivity.surfaceHeight
                                    );
                        } catch (Exception e) {
                            Log.e(rsActivity.logTag, "Send ACTION_DOWN:", e);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        try {
                            ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                    .sendTouchEvent(
                                            0,
                                            event.getX(),
                                            event.getY(),
                                            rsActivity.surfaceWidth,
                                            rsActivity.surfaceHeight
                                    );
                        } catch (Exception e) {
                            Log.e(rsActivity.logTag, "Send ACTION_MOVE:", e);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        try {
                            ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                    .sendTouchEvent(
                                            1,
                                            event.getX(),
                                            event.getY(),
                                            rsActivity.surfaceWidth,
                                            rsActivity.surfaceHeight
                                    );
                        } catch (Exception e) {
                            Log.e(rsActivity.logTag, "Send ACTION_UP:", e);
                        }
                        break;
                }
                return true;
            // Press sends code 2 and release sends code 1, the same down and up codes used for
            // touches.
            case 1:
                rsActivity = (RenderSurfaceActivity) target;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            Log.e(rsActivity.logTag, "back button down");
                            ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                    .sendEvent(2, 65307);
                        } catch (Exception e) {
                            // Failures go to stderr rather than to logTag, and the touch is
                            // consumed either way.
                            e.printStackTrace();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        try {
                            Log.e(rsActivity.logTag, "back button up");
                            ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                    .sendEvent(1, 65307);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return true;
            case 2:
                // Only Context methods are used, but the cast still requires a
                // RenderSurfaceActivity target.
                Context context = (RenderSurfaceActivity) target;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            ConnectionManager.getInstance(context.getApplicationContext())
                                    .sendEvent(2, 65360);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        try {
                            ConnectionManager.getInstance(context.getApplicationContext())
                                    .sendEvent(1, 65360);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return true;
            case 3:
                context = (RenderSurfaceActivity) target;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            ConnectionManager.getInstance(context.getApplicationContext())
                                    .sendEvent(2, 65440);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        try {
                            ConnectionManager.getInstance(context.getApplicationContext())
                                    .sendEvent(1, 65440);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return true;
            default:
                // Other modes have no owner here: appcompat's ListPopupWindow installs its own
                // touch interceptor. Never consumes, so other handlers still receive the event.
                return false;

        }
    }
}
