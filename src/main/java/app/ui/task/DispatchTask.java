package app.ui.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.helper.widget.Carousel;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.widget.ViewFlow;

import java.util.AbstractCollection;

import org.json.JSONObject;

import app.audio.RecoveryWorkerThread;
import app.component.ComponentHolder;
import app.device.DeviceUtil;
import app.order.AbnormalOrder;
import app.order.BillStep;
import app.pager.PagerController;
import app.support.HolderWrapper;
import billing.BillingTask;
import billing.StepSendThread;

/** Runnable that performs one of several unrelated tasks, selected by {@code kind}. */
public final class DispatchTask implements Runnable {
    /**
     * kind picks the branch in run(). target must be the type that branch casts to, or a
     * ClassCastException is thrown: 0 ViewFlow, 1 junit.framework.e, 2 PagerController, 3
     * Carousel, 4 ViewPager, 5 ActivityBill, any other value androidx.drawerlayout.widget.b_2.
     */
    public final Object target;
    public final int kind;

    public DispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int isLeft;
        switch (this.kind) {
            case 0: {
                ViewFlow state = (ViewFlow) this.target;
                int direction = state.lastScrollDirection;
                SwipeDirection onRight = SwipeDirection.RIGHT;
                SwipeDirection onLeft = SwipeDirection.LEFT;
                int viewCount = state.sideBuffer;
                AbstractCollection swipes = state.directions;
                // A zero direction means no switch happened, so the buffer and visible view stay
                // as they are.
                if (direction != 0) {
                    if (direction > 0) {
                        state.currentAdapterIndex++;
                        state.currentBufferIndex++;
                        swipes.remove(onLeft);
                        swipes.add(onRight);
                        // Once the window has slid past the side buffer, the oldest view is
                        // recycled and the buffer index drops by one so it still points at the
                        // same view. With sideBuffer 2, adapter index 2 to 3 triggers this.
                        if (state.currentAdapterIndex > viewCount) {
                            state.recycleView((View) state.loadedViews.removeFirst());
                            state.currentBufferIndex--;
                        }
                        // Loads the view sideBuffer positions ahead, if the adapter has one.
                        // Example: index 3, buffer 2 gives 5, loaded only when count is at least
                        // 6.
                        int newFlow = state.currentAdapterIndex + viewCount;
                        if (newFlow < state.adapter.getCount()) {
                            state.loadedViews.addLast(state.createView(newFlow, true));
                        }
                    } else {
                        state.currentAdapterIndex--;
                        state.currentBufferIndex--;
                        swipes.add(onLeft);
                        swipes.remove(onRight);
                        // Views after the current one beyond the side buffer are dropped. With
                        // count 10, buffer 2, index 6: 9 - 6 = 3 > 2, so the last view goes.
                        if ((state.adapter.getCount() - 1) - state.currentAdapterIndex > viewCount) {
                            state.recycleView((View) state.loadedViews.removeLast());
                        }
                        int newFlow = state.currentAdapterIndex - viewCount;
                        // Prepending shifts every buffered view one place right, so the buffer
                        // index must grow by one to stay on the current view.
                        if (newFlow > -1) {
                            state.loadedViews.addFirst(state.createView(newFlow, false));
                            state.currentBufferIndex++;
                        }
                    }
                    state.requestLayout();
                    // Runs after the buffer edits, because currentBufferIndex is only correct once
                    // the list is final.
                    state.setVisibleView(state.currentBufferIndex, true);
                    state.onViewSwitched();
                }
                return;
            }
            case 1:
                try {
                    junit.framework.e paymentWrapper = (junit.framework.e) target;
                    AbnormalOrder order = (AbnormalOrder) paymentWrapper.i;
                    // Both fields are set before the order is serialized into the request body.
                    // env 1 selects the alternate notify endpoint.
                    order.notifyStatus = 0;
                    order.notifyMessage = "success";
                    String json = DeviceUtil.postForm(order.env == 1 ? "https://pay-test.example/?c=pay.GooglePayUnit&t=notify&language=zh" : "https://pay.example/?c=pay.GooglePayUnit&t=notify&language=zh", order.toString());
                    // A null response is handled below as status -1001, and the order is kept as a
                    // server failure.
                    if (json != null) {
                        Log.i("ThreadHandleAbnormalOrder", "server response: " + json);
                        JSONObject jsonObject = new JSONObject(json);
                        // Status 0 and -49 both remove the order from the client and failure
                        // stores, but only status 0 shows the success message.
                        if ((jsonObject.getInt("status") == 0) || (jsonObject.getInt("status") == -49)) {
                            junit.framework.e responder = (junit.framework.e) target;
                            ((MaApplication) ((RecoveryWorkerThread) ((ComponentHolder) ((HolderWrapper) responder.j).holder).worker).payload).removeClientOrder(((AbnormalOrder) responder.i).recordKey);
                            junit.framework.e recordHolder = (junit.framework.e) target;
                            String orderStr = ((MaApplication) ((RecoveryWorkerThread) ((ComponentHolder) ((HolderWrapper) recordHolder.j).holder).worker).payload).removeFailureOrder(((AbnormalOrder) recordHolder.i).recordKey);
                            String googleProductTitle = null;
                            if (orderStr != null) {
                                Log.i("ThreadHandleAbnormalOrder", "recode order found");
                                JSONObject cachedJson = new JSONObject(orderStr);
                                // Each present field is read so that malformed records fail here.
                                if (cachedJson.has("uid")) {
                                    cachedJson.getLong("uid");
                                }
                                if (cachedJson.has("product_id")) {
                                    cachedJson.getString("product_id");
                                }
                                if (cachedJson.has("order_id")) {
                                    cachedJson.getString("order_id");
                                }
                                if (cachedJson.has("sert_key")) {
                                    cachedJson.getString("sert_key");
                                }
                                if (cachedJson.has("time")) {
                                    cachedJson.getString("time");
                                }
                                if (cachedJson.has("env")) {
                                    cachedJson.getInt("env");
                                }
                                if (cachedJson.has("purchase_state")) {
                                    cachedJson.getInt("purchase_state");
                                }
                                if (cachedJson.has("google_purchase_state")) {
                                    cachedJson.getInt("google_purchase_state");
                                }
                                if (cachedJson.has("google_purchase_message")) {
                                    cachedJson.getString("google_purchase_message");
                                }
                                if (cachedJson.has("google_order_id")) {
                                    cachedJson.getString("google_order_id");
                                }
                                if (cachedJson.has("google_product_id")) {
                                    cachedJson.getString("google_product_id");
                                }
                                if (cachedJson.has("google_purchase_time")) {
                                    cachedJson.getLong("google_purchase_time");
                                }
                                if (cachedJson.has("google_purchase_token")) {
                                    cachedJson.getString("google_purchase_token");
                                }
                                if (cachedJson.has("abnormal_order_status")) {
                                    cachedJson.getInt("abnormal_order_status");
                                }
                                if (cachedJson.has("abnormal_order_message")) {
                                    cachedJson.getString("abnormal_order_message");
                                }
                                if (cachedJson.has("abnormal_order_type")) {
                                    cachedJson.getInt("abnormal_order_type");
                                }
                                if (cachedJson.has("google_product_name")) {
                                    cachedJson.getString("google_product_name");
                                }
                                if (cachedJson.has("google_product_price")) {
                                    cachedJson.getString("google_product_price");
                                }
                                if (cachedJson.has("google_product_title")) {
                                    googleProductTitle = cachedJson.getString("google_product_title");
                                }
                                if (cachedJson.has("google_product_description")) {
                                    cachedJson.getString("google_product_description");
                                }
                            }
                            // The title from the cached record is used first. The order's own
                            // title is used when none was cached or it is empty.
                            if (googleProductTitle == null || googleProductTitle.isEmpty()) {
                                googleProductTitle = ((AbnormalOrder) ((junit.framework.e) target).i).productTitle;
                            }
                            if (jsonObject.getInt("status") == 0) {
                                RecoveryWorkerThread pmfController = (RecoveryWorkerThread) ((ComponentHolder) ((HolderWrapper) ((junit.framework.e) target).j).holder).worker;
                                // The title chosen above fills the placeholder in the success
                                // string.
                                String successMessage = ((MaApplication) pmfController.application).getString(R.string.add_abnormal_success, googleProductTitle);
                                new Handler(Looper.getMainLooper()).postDelayed(new BillingTask(pmfController, 1, successMessage), 100L);
                            }
                        } else {
                            // Any other status marks the order state 2. It keeps the server's
                            // status and message and stores it under the server failure key.
                            junit.framework.e responder = (junit.framework.e) target;
                            ((AbnormalOrder) responder.i).state = 2;
                            ((AbnormalOrder) responder.i).serverStatus = jsonObject.getInt("status");
                            ((AbnormalOrder) ((junit.framework.e) target).i).serverMessage = jsonObject.getString("message");
                            junit.framework.e failureHolder = (junit.framework.e) target;
                            ((MaApplication) ((RecoveryWorkerThread) ((ComponentHolder) ((HolderWrapper) failureHolder.j).holder).worker).payload).recordFailureOrder("KEY_SERVER_FAILURE_ORDER", (AbnormalOrder) failureHolder.i);
                            Log.e("ThreadHandleAbnormalOrder", "Failed to enter order: " + jsonObject.getInt("status") + ", message " + jsonObject.getString("message"));
                        }
                    } else {
                        junit.framework.e responder = (junit.framework.e) target;
                        AbnormalOrder failedOrder = (AbnormalOrder) responder.i;
                        failedOrder.state = 2;
                        failedOrder.serverStatus = -1001;
                        failedOrder.serverMessage = "";
                        ((MaApplication) ((RecoveryWorkerThread) ((ComponentHolder) ((HolderWrapper) responder.j).holder).worker).payload).recordFailureOrder("KEY_SERVER_FAILURE_ORDER", failedOrder);
                        Log.e("ThreadHandleAbnormalOrder", "Failed to enter order.");
                    }
                } catch (Exception e) {
                    // Any network or JSON exception ends the report here, but the lock below is
                    // still released.
                    Log.e("ThreadHandleAbnormalOrder", "feedback:", e);
                }
                // Release the thread waiting on the shared lock.
                synchronized ((byte[]) ((RecoveryWorkerThread) ((ComponentHolder) ((HolderWrapper) ((junit.framework.e) this.target).j).holder).worker).sharedState) {
                    byte[] lock = (byte[]) ((RecoveryWorkerThread) ((ComponentHolder) ((HolderWrapper) ((junit.framework.e) this.target).j).holder).worker).sharedState;
                    // The byte is cleared inside the same monitor that notify() requires. Calling
                    // notify() outside it would throw IllegalMonitorStateException. notify() wakes
                    // one waiting thread only.
                    lock[0] = 0;
                    lock.notify();
                    return;
                }
            case 2:
                ((PagerController) this.target).setState(0);
                return;
            case 3:
                Carousel widget = (Carousel) this.target;
                widget.w.setProgress(0.0f);
                int targetIndex = widget.v;
                throw null;
            case 4:
                ((ViewPager) this.target).setScrollState(0);
                return;
            case 5:
                String  accessValue = null;
                ActivityBill bill = (ActivityBill) this.target;
                // At most two attempts. Only an exception counts as a failure, so a null response
                // also ends the loop. If the handler is already null, no request is made and the
                // server counts as unreachable.
                int retryCount = 2;
                while (retryCount > 0 && bill.handler != null) {
                    try {
                        accessValue = DeviceUtil.postForm("https://pay-test.example/?c=pay.GooglePayUnit&t=locationStatus&language=zh", null);
                        break;
                    } catch (Exception e) {
                        Log.e("ActivityBill", "ServerAccessibility:", e);
                        retryCount--;
                    }
                }

                boolean accessFlag = false;
                Log.i("ActivityBill", "check tc-server connection: " + accessValue);
                Message msg = new Message();
                msg.what = 3;
                // The server counts as reachable only when the response text contains "status".
                // Its value is not checked.
                if (accessValue == null || !(accessValue.contains("status"))) {
                    msg.getData().putBoolean("server_accessibility", false);
                    accessFlag = false;
                } else {
                    msg.getData().putBoolean("server_accessibility", true);
                    accessFlag = true;
                }
                // A failure to record the step is only logged, so the result message is still
                // sent.
                try {
                    BillStep stepRecord = new BillStep(bill.order.uid, bill.order.orderId, 1, "check server connection: " + accessValue, 9, bill.getString(R.string.step_9, accessFlag + ""));
                    StepSendThread.enqueue(stepRecord);
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
                // The handler is read again after the network calls, because it may have been
                // cleared meanwhile. A null handler drops the message.
                Handler handler = bill.handler;
                if (handler != null) {
                    handler.sendMessage(msg);
                    return;
                }
                return;
            default:
                androidx.drawerlayout.widget.b_2 drawerDrag = (androidx.drawerlayout.widget.b_2) this.target;
                int peekTargetX;
                View drawerView;
                int peekMargin = drawerDrag.e.o;
                // Side 3 is the left drawer and 5 the right, as isLeft below shows.
                if (drawerDrag.d == 3) {
                    isLeft = 1;
                } else {
                    isLeft = 0;
                }
                if (isLeft != 0) {
                    drawerView = drawerDrag.g.d(3);
                    // Left side: the drawer's left edge goes to peekMargin minus its width. With
                    // margin 20 and width 300 that is -280, so 20 px show. Right side: parent
                    // width minus margin, e.g. 1080 - 20 = 1060.
                    peekTargetX = peekMargin + (drawerView != null ? -drawerView.getWidth() : 0);
                } else {
                    drawerView = drawerDrag.g.d(5);
                    peekTargetX = drawerDrag.g.getWidth() - peekMargin;
                }
                // The drawer moves only if it has not yet reached the peek position from its own
                // side.
                if (drawerView != null && (((isLeft != 0 && drawerView.getLeft() < peekTargetX) || (isLeft == 0 && drawerView.getLeft() > peekTargetX)) && drawerDrag.g.f(drawerView) == 0)) {
                    DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
                    drawerDrag.e.u(drawerView, peekTargetX, drawerView.getTop());
                    lp.c = true;
                    drawerDrag.g.invalidate();
                    int otherSide = drawerDrag.d == 3 ? 5 : 3;
                    View otherView = drawerDrag.g.d(otherSide);
                    if (otherView != null) {
                        // The drawer on the opposite side is acted on so the two sides do not
                        // overlap.
                        drawerDrag.g.b(otherView, true);
                    }
                    if (!drawerDrag.g.y) {
                        long now = SystemClock.uptimeMillis();
                        // Action 3 is MotionEvent.ACTION_CANCEL. It is sent to every child so
                        // touch sequences already in progress end. The y flag makes this happen
                        // only once.
                        MotionEvent args = MotionEvent.obtain(now, now, 3, 0.0f, 0.0f, 0);
                        int childCount = drawerDrag.g.getChildCount();
                        for (int index = 0; index < childCount; index++) {
                            drawerDrag.g.getChildAt(index).dispatchTouchEvent(args);
                        }
                        // Obtained events come from a pool and are returned here after the last
                        // dispatch.
                        args.recycle();
                        drawerDrag.g.y = true;
                    }
                    return;
                }
                return;
        }
    }
}
