/*
 * Lets the user drag a button inside a parent panel and reports completion once a drag has rested
 * for five seconds. Touch moves shift the button, clamped to the panel, and lifting after a move
 * schedules message 12 on handler. Message 12 centres the button, shows the success text, raises
 * the calibration event on the application and, when return_result was set, posts the result
 * through ProtocolHandler. Messages 11 and 13 restore the saved start position and then either
 * restart PortConnectThread or close the screen. The worker thread starts in onStart and is
 * interrupted in onPause, where handler and the finish receiver are also dropped.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.ProtocolHandler;
import common.control.base.ui.activity.PortConnectThread;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DragFaceActivity extends BaseActivity {
    /**
     * Any broadcast with this action received while the screen is resumed finishes it.
     */
    public static String FINISH_ACTION = "broadcast.action.finish.activity";

    private final static String TAG = "DragFaceActivity";
    public LinearLayout dragParent;
    public ImageButton dragButton;
    public TextView promptText,completeText;
    public Thread workerThread;
    /**
     * Raw screen position of the previous DOWN or MOVE event; each move shifts the button by the
     * difference from this point.
     */
    public int lastRawX = 0;
    public int lastRawY = 0;
    public Handler handler;
    public boolean connecting,calibrating;
    /**
     * Button bounds captured once by message 14 and used to put the button back after a failure.
     */
    public int dragTop;
    public int dragLeft;
    public int dragBottom;
    public int dragRight;
    /**
     * Read from the return_result extra; when true, every outcome of messages 11, 12 and 13 is
     * also sent back through sendDragResult.
     */
    public boolean returnResult;
    /**
     * Makes sure the start bounds are captured only by the first message 14, not after a later
     * resume when the button may already have moved.
     */
    public boolean firstLayout = true;
    /**
     * Set by any MOVE, so only a lift after real movement starts the completion timer; a tap alone
     * does not.
     */
    public boolean moved;
    public FinishReceiver finishReceiver;



    public static void sendDragResult(DragFaceActivity activity, boolean result) {
        Log.i(TAG, "send drag result:" + result);
        try {
            ProtocolHandler sender = ProtocolHandler.getInstance(activity.getApplicationContext(), (MaApplication) activity.getApplication());

            // The payload is one JSON object with a single boolean key. It is sent as a one-item
            // list with code 158 and the payload's byte length, and getBytes uses the platform
            // default charset.
            JSONObject object = new JSONObject();
            object.put("drag_smill_face_result", result);
            byte[] content = object.toString().getBytes();
            ArrayList<byte[]> dataList = new ArrayList<byte[]>();
            dataList.add(content);
            sender.postList(dataList,158,content.length);
        } catch (JSONException e) {
            // On a JSON error nothing is posted.
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new thread is started on every onStart and interrupted in onPause, so each visible
        // period runs its own.
        workerThread = new PortConnectThread(this);
        workerThread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 212 from a child screen, such as the menu opened in onKeyDown, closes this
        // screen too.
        if (resultCode == 212) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        returnResult = intent.getBooleanExtra("return_result", false);
        setContentView(R.layout.ap_drag_face_layout);
        dragParent = (LinearLayout) findViewById(R.id.drag_parent);
        dragButton = (ImageButton) findViewById(R.id.drag_button);
        promptText = (TextView) findViewById(R.id.text_prompt);
        completeText = (TextView) findViewById(R.id.text_complete);
        // Every path returns false, so the button's own touch handling still runs after this
        // listener.
        dragButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Read on every event, so the limits follow the panel's current size.
                int maxWidth = dragParent.getWidth();
                int maxHeight = dragParent.getHeight();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        moved = true;
                        // Raw coordinates are screen-based, so the delta is not affected by the
                        // button moving under the finger.
                        int dx = (int) event.getRawX() - lastRawX;
                        int dy = (int) event.getRawY() - lastRawY;
                        int left = v.getLeft() + dx;
                        int top = v.getTop() + dy;
                        int right = v.getRight() + dx;
                        int bottom = v.getBottom() + dy;

                        // Each edge is clamped by moving both opposite sides together, which keeps
                        // the width and height. For example, with a panel width of 400 and a
                        // button width of 100, a left of -20 becomes 0..100, and a right of 430
                        // becomes 300..400.
                        if (left < 0) {
                            left = 0;
                            right = left + v.getWidth();
                        }

                        if (right > maxWidth) {
                            right = maxWidth;
                            left = right - v.getWidth();
                        }

                        if (top < 0) {
                            top = 0;
                            bottom = top + v.getHeight();
                        }

                        if (bottom > maxHeight) {
                            bottom = maxHeight;
                            top = bottom - v.getHeight();
                        }

                        // layout() places the view directly, without changing its layout
                        // parameters.
                        v.layout(left, top, right, bottom);

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // 手指抬起5秒后发送拖动完成的消息
                        if (moved) {
                            moved = false;
                            // Clearing any pending 12 first means each lift after a move restarts
                            // the five-second wait instead of queuing a second completion.
                            handler.removeMessages(12);
                            handler.sendEmptyMessageDelayed(12,5000);
                        }
                        // Returns before the raw point is stored; the next DOWN sets it again.
                        return false;
                    }

                    default:
                        return false;
                }

                // Reached only for DOWN and MOVE. Storing the DOWN point makes the first MOVE
                // delta relative to where the finger landed.
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();

                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press of the menu key opens the menu screen (with key 25) for a result.
        // Held-key repeats and other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            Intent intent = new Intent(DragFaceActivity.this, APMenuActivity.class);
            intent.putExtra("key", 25);
            startActivityForResult(intent, 0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // handler is nulled so that messages still queued are dropped by the null check in
        // handleMessage. The receiver registered in onResume is unregistered here, keeping the two
        // calls paired.
        if (workerThread != null) {
            workerThread.interrupt();
        }
        handler = null;
        unregisterReceiver(finishReceiver);
        finishReceiver = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "whether returnResult:" + returnResult);

        // A new receiver is registered on each resume, matching the unregister in onPause.
        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter(FINISH_ACTION);
        registerReceiver(finishReceiver, filter);

        // handler is null on the first resume and after every onPause, so a fresh one on the main
        // looper is made here each time.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    // Drops messages that were already queued when onPause cleared handler.
                    if (handler == null) return;
                    switch (msg.what) {
                        case 12: {
                            if (returnResult) {
                                sendDragResult(DragFaceActivity.this, true);
                            }
                            // Success: hide the prompt, show the success text and disable the
                            // button so it cannot be dragged again.
                            promptText.setVisibility(View.GONE);
                            completeText.setVisibility(View.VISIBLE);
                            completeText.setText(R.string.text_drag_face_config_success);
                            dragButton.setEnabled(false);

                            int parentBottom = 0;
                            int parentRight = 0;
                            parentRight = dragParent.getWidth();
                            parentBottom = dragParent.getHeight();

                            // Centres the button in the panel. For example, a 400x600 panel and a
                            // 100x80 button give left 150, top 260, right 250 and bottom 340.
                            int _left = parentRight / 2 - dragButton.getWidth()/2;
                            int _top = parentBottom / 2 - dragButton.getHeight()/2;
                            int _right = _left + dragButton.getWidth();
                            int _bottom = _top + dragButton.getHeight();
                            dragButton.layout(_left, _top, _right, _bottom);

                            // After the background changes, the application is notified with the
                            // calibration event string.
                            dragParent.setBackgroundResource(R.drawable.bg_no_array);
                            ((MaApplication) getApplication()).notifyEvent("socket_treaty_calibrationed_input");
                            break;
                        }

                        // Port connection failure: reset the texts, the button state and its
                        // position, then close the screen.
                        case 13: {
                            if (returnResult) {
                                sendDragResult(DragFaceActivity.this, false);
                            }
                            connecting = false;
                            promptText.setVisibility(View.VISIBLE);
                            completeText.setVisibility(View.GONE);
                            dragButton.setEnabled(true);
                            dragButton.layout(dragLeft, dragTop, dragRight, dragBottom);
                            Toast.makeText(DragFaceActivity.this, "Connect c process port faild!", Toast.LENGTH_LONG).show();
                            DragFaceActivity.this.finish();
                            break;
                        }
                        // Calibration failure: reset as for 13, but stay open and start a new
                        // PortConnectThread to try again.
                        case 11: {
                            if (returnResult) {
                                sendDragResult(DragFaceActivity.this, false);
                            }
                            calibrating = false;
                            promptText.setVisibility(View.VISIBLE);
                            completeText.setVisibility(View.GONE);
                            dragButton.setEnabled(true);
                            dragButton.layout(dragLeft, dragTop, dragRight, dragBottom);
                            Toast.makeText(DragFaceActivity.this, getString(R.string.text_drag_face_config_faild), Toast.LENGTH_LONG).show();
                            workerThread = new PortConnectThread(DragFaceActivity.this);
                            workerThread.start();
                            break;
                        }

                        case 14: {
                            if (firstLayout) {
                                firstLayout = false;
                                dragTop = dragButton.getTop();
                                dragLeft = dragButton.getLeft();
                                dragBottom = dragButton.getBottom();
                                dragRight = dragButton.getRight();
                            }
                            break;
                        }
                    }
                }
            };
        }
        // Delayed 500 ms after each resume so the button has been laid out before message 14 reads
        // its bounds.
        handler.sendEmptyMessageDelayed(14,500);
    }

    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter already limits delivery to FINISH_ACTION; this check repeats it.
            if (action.equals(FINISH_ACTION)){
                DragFaceActivity.this.finish();
            }
        }
    }
}
