package com.lornevan.totalcontrol.ap.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.comm.TaskThread;

import com.lornevan.totalcontrol.root.MaApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's input method. Text and keys from the PC arrive as the own-package broadcast
 * "sigma.ime.text" (extra "ime.key") and are committed to the focused field. Its state (shown,
 * editor action) goes to the PC and to the AAI through the "monitor sigma-input state" thread.
 */
public class SigmaIME extends InputMethodService {
    /** The state message to the PC, the reply number of the keyboard status request 165. */
    public static final int CMD_IME_STATE = 166;

    public static boolean isShown = false;
    public static int imeAction = EditorInfo.IME_ACTION_UNSPECIFIED;

    public MaApplication app;
    public BlockingQueue<JSONObject> messageQueue;
    public TaskThread sender;

    private final BroadcastReceiver textReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("ime.key");
            InputConnection connection = getCurrentInputConnection();
            if (key == null || connection == null) {
                return;
            }
            if ("\n".equals(key)) {
                // Enter: the field's editor action when it has one, else the Enter key.
                sendKeyChar('\n');
            } else {
                connection.commitText(key, 1);
            }
        }
    };

    public static JSONObject getState() throws JSONException {
        JSONObject state = new JSONObject();
        state.put("is_show", isShown);
        state.put("ime_action", imeAction);
        return state;
    }

    public static void sendPacket(MaApplication app, JSONObject json) {
        MaApplication.sendMessage(CMD_IME_STATE, json.toString());
    }

    public static void sendState(MaApplication app) {
        try {
            sendPacket(app, getState());
        } catch (JSONException e) {
            Log.e("SigmaIME", "sendState:", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (MaApplication) getApplication();
        messageQueue = new LinkedBlockingQueue<>();
        sender = new TaskThread(this);
        sender.start();
        MaApplication.registerReceiverCompat(this, textReceiver, new IntentFilter("sigma.ime.text"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(textReceiver);
        sender.stopped = true;
        sender.interrupt();
        super.onDestroy();
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        imeAction = attribute.imeOptions & EditorInfo.IME_MASK_ACTION;
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
        isShown = true;
        queueState();
    }

    @Override
    public void onWindowHidden() {
        super.onWindowHidden();
        isShown = false;
        queueState();
    }

    private void queueState() {
        BlockingQueue<JSONObject> queue = messageQueue;
        if (queue != null) {
            try {
                queue.offer(getState());
            } catch (JSONException e) {
                Log.e("SigmaIME", "state:", e);
            }
        }
    }
}
