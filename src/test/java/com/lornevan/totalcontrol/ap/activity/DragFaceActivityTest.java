package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.callbacks.UsbLinkTestBase;
import app.model.Packet;

import com.lornevan.totalcontrol.Tap;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.MobileServer.NativeProcess;

/** The drag test, started to return its result, with the native input process on 11005. */
public class DragFaceActivityTest extends UsbLinkTestBase {

    @Test
    public void aFinishedDragSends158WithTheResult() throws Exception {
        try (NativeProcess stand = new NativeProcess(1, 1)) {
            DragFaceActivity a = Robolectric.buildActivity(DragFaceActivity.class,
                    new Intent().putExtra("return_result", true)).setup().get();
            Tap.on(a.dragButton);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull("a tap is no drag", helper.await(158, 500));

            int[] at = new int[2];
            a.dragButton.getLocationInWindow(at);
            View root = a.dragButton.getRootView();
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, at[0] + 31, at[1] + 1, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 31, at[1] + 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Packet p = reply(158);
            assertEquals("{\"drag_smill_face_result\":true}", new String(p.payload, "UTF-8"));
            a.finish();
        }
    }

    @Test
    public void withNothingOn11005ItSends158FalseAndCloses() throws Exception {
        DragFaceActivity a = Robolectric.buildActivity(DragFaceActivity.class,
                new Intent().putExtra("return_result", true)).setup().get();
        a.workerThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"drag_smill_face_result\":false}", new String(reply(158).payload, "UTF-8"));
        assertTrue(a.isFinishing());
    }
}
