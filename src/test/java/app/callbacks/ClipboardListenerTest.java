package app.callbacks;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.lornevan.totalcontrol.USBService;

import org.json.JSONObject;
import org.junit.Test;

/** A clipboard change is announced to the PC as 141 and its text kept for the PC to fetch. */
public class ClipboardListenerTest extends UsbLinkTestBase {

    @Test
    public void clipboardChangeIsAnnouncedToThePc() throws Exception {
        USBService.registerClipboardListener(service);
        app.startTime = 0;
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "hello"));
        assertEquals(2, new JSONObject(new String(reply(141).payload)).getInt("type_clipboread"));
        assertEquals("hello", app.tempPassword);
    }
}
