package app.callbacks;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContentInfo;
import android.view.ViewGroup;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.service.DaemonService;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.uiautomator.bootstrap.Logger;

import app.audio.AudioRecorderThread2;
import app.comm.ControlSocket;
import app.comm.MobileServerConnection;
import app.device.DeviceUtil;
import app.device.SoundDisplayUtil;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds many unrelated callbacks in one class. Each method casts target to the one type it
 * expects, so calling a method on an instance built for another kind throws ClassCastException.
 * Methods that switch on kind also depend on the constructor that set it.
 */
public class CallbackHost {

    public static CallbackHost instance = null;

    public Object target;
    public final int kind;

    public void k() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    public ContentInfo l() {
        return (ContentInfo) target;
    }

    public java.lang.String toString() {
        String str = switch (this.kind) {
            case 17 -> ((JSONObject) target).toString();
            case 29 -> "ContentInfoCompat{" + (ContentInfo) target + "}";
            default -> super.toString();
        };
        return str;

    }

    public int j() {
        return ((ContentInfo) target).getFlags();
    }

    public int p() {
        return ((ContentInfo) target).getSource();
    }

    public java.nio.ByteBuffer obtainBuffer() {
        // Pooled buffers all have capacity 1024. When the pool is empty a fresh one is allocated
        // and a warning is logged.
        java.nio.ByteBuffer _buf = ((java.util.concurrent.ConcurrentLinkedQueue<java.nio.ByteBuffer>) target).poll();
        if (_buf == null) {
            _buf = java.nio.ByteBuffer.allocate(1024);
            android.util.Log.w("ByteBufferPool", "* ByteBuffer allocate: " + _buf);
        } else {
            // clear() resets position and limit only; bytes from earlier use remain in the buffer.
            _buf.clear();
        }
        return _buf;
    }

    public void releaseBuffer(java.nio.ByteBuffer buffer) {
        java.util.concurrent.ConcurrentLinkedQueue<java.nio.ByteBuffer> bufferQueue = (java.util.concurrent.ConcurrentLinkedQueue<java.nio.ByteBuffer>) target;
        if (buffer == null) {
            return;
        } else if (buffer.capacity() != 1024) {
            return;
        }
        try {
            int size = bufferQueue.size();
            // The pool keeps at most 10 buffers; any extra ones are left to the garbage collector.
            if (size < 10) {
                bufferQueue.offer(buffer);
            } else
                android.util.Log.w("ByteBufferPool", "* exceeding the specified pool size(10): " + size);
        } catch (Exception e) {
            Log.e("ByteBufferPool", "release byte buffer:", e);
        }
    }

    public void onHeadsetChanged(boolean z) {
        DaemonService daemonService = (DaemonService) target;
        Log.i("DaemonService", "sigma-headset " + z);
        try {
            JSONObject jSONObject = new JSONObject();
            if (z) {
                // headsetRecorder is read below, so it must be non-null when a headset connects.
                // It is cleared on every path at the end of this method.
                AudioRecorderThread2 audioRecorderThread = AudioRecorderThread2.instance;
                if (audioRecorderThread != null) {
                    audioRecorderThread.setHeadsetConnected(true);
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        MobileServerConnection connection = ControlSocket.getInstance(daemonService.application, daemonService).mobileServerThread;
                        JSONObject insertState = new JSONObject();
                        insertState.put("insert", false);
                        connection.sendJson(2045, 0, insertState.toString());
                    } catch (Exception e) {
                        Log.e("DaemonService", "send headset status to Mobile Server:", e);
                    }
                }
                int musicVolumeUnmuted = SoundDisplayUtil.getInstance(daemonService.headsetRecorder.context).getMusicVolumeUnmuted();
                Log.i("DaemonService", "Media volume " + musicVolumeUnmuted);
                // headset_state is 5 when connected with music volume at or below 0, 4 when
                // connected with volume above 0, and 3 when disconnected.
                if (musicVolumeUnmuted <= 0) {
                    jSONObject.put("headset_state", 5);
                    daemonService.headsetState = 5;
                } else {
                    jSONObject.put("headset_state", 4);
                    daemonService.headsetState = 4;
                }
                DeviceUtil.showNotification(14, daemonService.getApplicationContext(), daemonService.getString(R.string.audio_record_notify), daemonService.getString(R.string.audio_record_notify), null, null);
            } else {
                jSONObject.put("headset_state", 3);
                daemonService.headsetState = 3;
                // The permission notification appears only while either record state is 2 or 3.
                if (MaApplication.socketModeLock.state == 2 || MaApplication.socketModeLock.state == 3 || MaApplication.listenerModeLock.state == 2 || MaApplication.listenerModeLock.state == 3) {
                    DeviceUtil.showNotification(16, daemonService.getApplicationContext(), daemonService.getString(R.string.text_THA), daemonService.getString(R.string.text_THA), daemonService.getString(R.string.text_record_permission), null);
                }
            }
            // Mode 7 sends through command 1076. Every other mode sends type 279 with the encoded
            // byte count, which can differ from the string's character count.
            if (daemonService.application.getConnectedMode() == 7) {
                MaApplication.sendCommand(1076, jSONObject.toString());
            } else {
                daemonService.dataSender.postBytes(jSONObject.toString().getBytes(), 279, jSONObject.toString().getBytes().length);
            }
        } catch (Exception e2) {
            // Exceptions are logged and swallowed, so the final cleanup below still runs.
            if (e2.getMessage() != null) {
                Log.e("DaemonService", "", e2);
            } else {
                Log.e("DaemonService", "method 'recognizeHeadset()' return null Exception.");
            }
        }
        daemonService.headsetRecorder = null;
    }

    public android.content.ClipData a() {
        return ((android.view.ContentInfo) target).getClip();
    }

    public void n(int i) {
    }

    public void c(int i) {
    }

    public void r(int i, float v) {
    }

    public void close() {
        ContentProviderClient cpc = (ContentProviderClient) this.target;
        // acquireUnstableContentProviderClient returns null when no provider matches the URI, and
        // that case is skipped.
        if (cpc != null) {
            if (cpc instanceof AutoCloseable) {
                cpc.close();
            } else {
                cpc.release();
            }
        }
    }

    public android.database.Cursor e(android.net.Uri uri, String[] args, String[] projection) {
        ContentProviderClient cpc = (ContentProviderClient) this.target;
        if (cpc == null) {
            return null;
        }
        try {
            // The second parameter is passed as the projection and the third as the selection
            // arguments for "query = ?". Null is returned when there is no client or on
            // RemoteException.
            return cpc.query(uri, args, "query = ?", projection, null, null);
        } catch (RemoteException e) {
            Log.w("FontsProvider", "Unable to query the content provider", e);
            return null;
        }
    }

    public CallbackHost(int kind) {
        this.kind = kind;
    }

    public CallbackHost() {
        kind = 0;

        target = new java.util.concurrent.ConcurrentLinkedQueue<java.nio.ByteBuffer>();

        // Preloads the full pool of 10 buffers, so the first 10 obtainBuffer calls allocate
        // nothing.
        for (int i = 0; i < 10; i++) {
            ((java.util.concurrent.ConcurrentLinkedQueue<java.nio.ByteBuffer>) target).add(java.nio.ByteBuffer.allocate(1024));
        }
    }

    public CallbackHost(ContentInfo o) {
        kind = 29;
        // Null content is rejected before target is set.
        Objects.requireNonNull(o);
        target = o;
    }

    public CallbackHost(Object cpc, int k) {
        this.kind = k;
        this.target = cpc;
    }

    /**
     * Lazily creates the shared buffer-pool instance on first call.
     */
    public static synchronized CallbackHost getInstance() {
        if (instance == null)
            synchronized (CallbackHost.class) {
                if (instance == null)
                    instance = new CallbackHost();
            }
        return instance;
    }

    public CallbackHost(Context context, android.net.Uri uri) {
        kind = 25;
        ContentResolver resolver = context.getContentResolver();
        this.target = resolver.acquireUnstableContentProviderClient(uri);
    }

    public CallbackHost(ViewGroup group) {
        kind = 16;
        this.target = group.getOverlay();
    }

    // Builds a command result holding the status code mapped from cmdType and the given value.
    public CallbackHost(int cmdType, String value) {
        kind = 17;
        try {
            JSONObject out = new JSONObject();
            this.target = out;
            int statusCode;
            // cmdType 1 to 26 map to fixed status codes; for example 10 gives 15. Any other value
            // throws NullPointerException, which the JSONException catch does not handle.
            switch (cmdType) {
                case 1 -> statusCode = 0;
                case 2 -> statusCode = 6;
                case 3 -> statusCode = 7;
                case 4 -> statusCode = 8;
                case 5 -> statusCode = 9;
                case 6 -> statusCode = 10;
                case 7 -> statusCode = 11;
                case 8 -> statusCode = 12;
                case 9 -> statusCode = 13;
                case 10 -> statusCode = 15;
                case 11 -> statusCode = 17;
                case 12 -> statusCode = 19;
                case 13 -> statusCode = 21;
                case 14 -> statusCode = 23;
                case 15 -> statusCode = 24;
                case 16 -> statusCode = 25;
                case 17 -> statusCode = 26;
                case 18 -> statusCode = 27;
                case 19 -> statusCode = 28;
                case 20 -> statusCode = 29;
                case 21 -> statusCode = 30;
                case 22 -> statusCode = 31;
                case 23 -> statusCode = 32;
                case 24 -> statusCode = 33;
                case 25 -> statusCode = 34;
                case 26 -> statusCode = 35;
                default -> throw null;
            }

            out.put("status", statusCode);
            out.put("value", value);
        } catch (JSONException e) {
            Logger.error("Couldn't create android command result!");
        }
    }

}
