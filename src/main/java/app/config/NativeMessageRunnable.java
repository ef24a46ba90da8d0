package app.config;

import android.util.Log;

import com.lornevan.totalcontrol.root.MaApplication;

/**
 * Native IPC message handle Runnable.
 */
public final class NativeMessageRunnable implements Runnable {

    public final int msgId;
    public final int type;
    public final int param;
    public final byte[] args;

    /**
     * type comes first here, but msgId is the second argument to sendBytes.
     */
    public NativeMessageRunnable(int type, int msgId, int param, final byte[] args) {
        this.type = type;
        this.msgId = msgId;
        this.param = param;
        // 新的传引用为浅复制
        this.args = args;
    }

    @Override
    public final void run() {
        try {
            // Exceptions are logged with msgId and swallowed.
            MaApplication.sendBytes(type, msgId, param, args);
        } catch (Exception e) {
            Log.e("MaApplication","sendMsgToNativeProcessUseRunnable '" + msgId + "':", e);
        }
    }
}
