package app.callbacks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.Log;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.root.MaApplication;

import app.comm.ControlSocket;
import app.comm.TcpComServer;
import app.config.RuntimeConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Monitor the clipboard change.
public final class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
    private static final String TAG = "USBService";

    public final USBService service; // 持有外部类引用

    public ClipboardListener(USBService service) {
        this.service = service; // 绑定外部类实例
    }

    /**
     * State 2 drops the change. State 3 drops only this change and resets the state to 1, so the
     * next change is sent. Any other state sends the change.
     */
    @Override
    public final void onPrimaryClipChanged() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        MaApplication app = service.app;
        // 距 startTime 不足2500毫秒的剪切板变化可能是分享网站图片引起的,
        // 这段时间内手机剪切板里的内容不发送到电脑.
        if ((currentTime - app.startTime) < 2500) {
            Log.w(TAG, "[discard clip change content]:it's short time from " +
                    "sharing picture witch picture is shared from websit," +
                    "cause it maybe changed by sharing picture from websit !");
            return;
        }
        ControlSocket client = ControlSocket.getInstance(app, null);
        TcpComServer controlThread = client.controlThread;
        // When no control thread exists, the state counts as 1 and the change goes through the
        // sending branch.
        int socketState = (controlThread != null) ? controlThread.state : 1;
        switch (socketState) {
            case 2:
                Log.d(TAG, "do not send clipboard contents to the client.");
                break;

            case 3: {
                client = ControlSocket.getInstance(service.app, null);
                controlThread = client.controlThread;
                if (controlThread != null)
                    controlThread.state = 1;
                Log.d(TAG, "only the most recent clipboard content change will " +
                        "not be sent to the client, and will be sent to the client later.");
                break;
            }

            default:
                if (service.clipboardManager.hasPrimaryClip()) {
                    ClipData data = service.clipboardManager.getPrimaryClip();
                    if (RuntimeConfig.debugEnabled) {
                        Log.w(TAG, "count item: " + data.getItemCount());
                        Log.w(TAG, "MIMETYPE_TEXT_URILIST: " + service.clipboardManager.getPrimaryClipDescription().hasMimeType("text/uri-list"));
                    }
                    // Only the first item's text is used. A clip whose first item has no text,
                    // such as an image or URI, is ignored.
                    CharSequence clipText = data.getItemAt(0).getText();
                    if (clipText == null)
                        return;
                    if (RuntimeConfig.debugEnabled) Log.w(TAG, "ClipData: " + clipText);
                    app.tempPassword = clipText.toString();
                    app.sessionToken = null; // 清空令牌
                    try {
                        JSONObject jsonObj = new JSONObject();
                        // The message carries only the type marker 2. The text itself is kept in
                        // app.tempPassword, and the token is cleared.
                        jsonObj.put("type_clipboread", 2);
                        List<byte[]> tempList = new ArrayList<byte[]>();
                        tempList.add(jsonObj.toString().getBytes());
                        // The length passed is the byte count of the single payload in the list.
                        service.nativeClient.postList(tempList, 141, jsonObj.toString().getBytes().length);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
