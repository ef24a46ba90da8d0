package scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lornevan.totalcontrol.HostScreen;
import com.lornevan.totalcontrol.bootstrap.ATSService;
import com.lornevan.uiautomator.bootstrap.SocketServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.accessibility2.Settings2;
import app.apps.AppControl;

/**
 * A loopback peer drives the command server that the app's accessibility service starts (ATS
 * mode), on a screen of real views that the host's part shows it: Title, buttons OK and Cancel,
 * an edit field and four tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1080dp-h2340dp-mdpi")
public class ScriptServerTest {
    static final String PKG = "com.lornevan.totalcontrol";
    ATSService service;
    TextView title;
    Button ok, cancel;
    EditText edit;
    final List<CharSequence> clicked = new ArrayList<>();
    Socket peer;

    <T extends TextView> T place(FrameLayout root, T view, String text, int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(right - left, bottom - top);
        params.leftMargin = left;
        params.topMargin = top;
        view.setText(text);
        root.addView(view, params);
        return view;
    }

    @Before
    public void startServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        title = place(root, new TextView(activity), "Title", 0, 100, 1080, 200);
        ok = place(root, new Button(activity), "OK", 100, 500, 500, 600);
        cancel = place(root, new Button(activity), "Cancel", 600, 500, 1000, 600);
        for (Button button : Arrays.asList(ok, cancel)) {
            button.setAllCaps(false);
            button.setOnClickListener(v -> clicked.add(((Button) v).getText()));
        }
        edit = place(root, new EditText(activity), "abc", 100, 700, 1000, 800);
        edit.setId(com.lornevan.totalcontrol.R.id.name);
        String[] tabs = {"Home", "Search", "Library", "Profile"};
        for (int i = 0; i < tabs.length; i++) {
            FrameLayout.LayoutParams icon = new FrameLayout.LayoutParams(100, 60);
            icon.leftMargin = 85 + 270 * i;
            icon.topMargin = 2100;
            root.addView(new ImageView(activity), icon);
            place(root, new TextView(activity), tabs[i], 75 + 270 * i, 2170, 195 + 270 * i, 2210);
        }
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        service = Robolectric.setupService(ATSService.class);
        HostScreen.serve(service);
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);

        peer = new Socket("127.0.0.1", SocketServer.PORT);
        peer.setSoTimeout(20000);
        write(new JSONObject().put("product_id", 7));
    }

    @After
    public void stopServer() throws Exception {
        peer.close();
        SocketServer.getSocketServer().exitLoop();
        Action.currentContext = null;
        FunctionCommand.functions.clear();
        AccessibilityEventHandler.enabled = false;
    }

    void write(JSONObject json) throws Exception {
        byte[] text = URLEncoder.encode(json.toString(), "UTF-8").getBytes("UTF-8");
        ByteBuffer body = ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text);
        ByteBuffer packet = ByteBuffer.allocate(20 + body.capacity());
        packet.putInt(1380142419).putShort((short) 1).putShort((short) 0).putInt(8 + body.capacity()).putInt(0).putInt(0).put(body.array());
        new DataOutputStream(peer.getOutputStream()).write(packet.array());
    }

    /** The next message; the main looper turns meanwhile, as node actions and screen changes run on it. */
    JSONObject read() throws Exception {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        for (long end = System.currentTimeMillis() + 20000; in.available() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        byte[] header = new byte[12];
        in.readFully(header);
        byte[] body = new byte[ByteBuffer.wrap(header).getInt(8)];
        in.readFully(body);
        ByteBuffer b = ByteBuffer.wrap(body, 8, body.length - 8);
        byte[] text = new byte[b.getInt()];
        b.get(text);
        return new JSONObject(URLDecoder.decode(new String(text, "UTF-8"), "UTF-8"));
    }

    /** The answer to a script: {"status":n,"value":...}. */
    JSONObject run(String script) throws Exception {
        write(new JSONObject().put("cmd", "action").put("params", new JSONObject().put("script", script)));
        return read();
    }

    Object value(String script) throws Exception {
        JSONObject answer = run(script);
        assertEquals(answer.toString(), 0, answer.getInt("status"));
        return answer.getJSONObject("value").get("retval");
    }

    String id(View view) {
        return Integer.toHexString(view.createAccessibilityNodeInfo().hashCode());
    }

    @Test
    public void queriesFiltersAndTextRunOnTheTree() throws Exception {
        assertEquals("OK", value("getText('+T:OK')"));
        assertEquals("Cancel", value("getNodes('+C:.Button');filter(echo('node.text') == 'Cancel');getText()"));
        assertEquals(true, value("setText('+R:.name', 'hello')"));
        assertEquals("hello", edit.getText().toString());
        assertEquals("OK", value("getNodes('+C:.Button||T:Title');if(getCount() == 3, 'getText(\\'*T:O*\\')')"));
        assertTrue(AppControl.isTextVisible("Cancel"));
    }

    @Test
    public void errorsComeBackAsText() throws Exception {
        JSONObject none = run("getText('+T:Nothing')");
        assertEquals(1, none.getInt("status"));
        assertEquals("No node found", none.getString("value"));
        JSONObject args = run("getText('+T:OK', 1)");
        assertEquals("Invalid number of arguments, expect 1 arguments", args.getString("value"));
        assertEquals("Cannot nested forEach/filter",
                run("getNodes('+C:.Button');forEach('forEach(\\'version()\\')')").getString("value"));
        assertEquals("Timeout: the condition was not met", run("until('+T:OK', 'gone', 300)").getString("value"));
        assertEquals("No permission to write to ML", run("getNodes('+C:.Button');forEach('getText(\\'T:OK\\')')").getString("value"));
        assertEquals("Invalid format", run("getViewGroup(true)").getString("value"));
    }

    @Test
    public void eachCommandClassServesItsNames() throws Exception {
        assertEquals(true, value("click('+T:OK')"));
        assertEquals(Arrays.asList("OK"), clicked);
        JSONArray ids = (JSONArray) value("getNodes('+C:.Button')");
        assertEquals(id(ok), ids.getString(0));
        assertEquals("[[100,500,500,600],[600,500,1000,600]]", value("getBounds()").toString());
        assertEquals("[\"OK\",\"Cancel\"]", value("forEach('getText()')").toString());
        assertEquals(true, value("function('tap', 'click(\\'%1\\')')"));
        assertEquals(true, value("tap('+T:Cancel')"));
        assertEquals(Arrays.asList("OK", "Cancel"), clicked);
        assertEquals("[\"tap\"]", value("funcList()").toString());
        assertEquals(true, value("setConfig('action:maxRepeatCount', 5)"));
        assertEquals(5, Settings2.getEntry("action:maxRepeatCount").second);
        assertTrue(run("repeat(6, 'version()')").getString("value").startsWith("Repeat count must be"));
        assertEquals(true, value("unsetConfig('action:maxRepeatCount')"));
        assertEquals("Value out of range 50 to 100", run("setConfig('selector:viewGroupWidthRatio', 10)").getString("value"));
        JSONObject keyed = run("setConfig('action:oldReturnKey', true);getCount('+C:.Button')").getJSONObject("value");
        run("unsetConfig('action:oldReturnKey')");
        assertEquals(2, keyed.getInt("count"));
        assertEquals(true, value("sendKey('back')"));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertEquals("[\"hi\"]", value("exec('echo hi')").toString());
        assertEquals(true, value("getNodes('+C:.Button');push();getNodes('+T:Title');pop()"));
        assertEquals(2, ((JSONArray) value("getIds()")).length());
    }

    @Test
    public void otherCommandClassesAndTheDeviceSide() throws Exception {
        assertEquals(PKG, value("getCurrentPackageName()"));
        // An alias that is no URL encoding comes back as it is.
        RuntimeEnvironment.getApplication().getSharedPreferences("ap_preferences", 0).edit().putString("device_alias", "50%").commit();
        assertEquals("50%", value("getDeviceName()"));
        assertEquals("[\"" + PKG + "\"]", value("getAllPackageNames()").toString());
        assertEquals("[0,24,1080,2340]", ((JSONObject) value("test:getDeviceRect()")).getJSONArray("bounds").toString());
        assertTrue(value("listAndroidSettings()").toString().contains("\"WIFI_SETTINGS\""));
        assertEquals("T:OK", value("getUniqQuery('+T:OK')"));
        assertEquals(false, value("exists('+T:Nothing')"));
        assertEquals(1, value("scrollIntoView('T:Title')"));
        assertEquals("No scrollable node found", run("scrollIntoView('T:Missing')").getString("value"));
        assertEquals("Invalid property name", run("getSystemProp('a;b')").getString("value"));
        assertEquals(true, value("saveImageSettings(1, '/sdcard/Pictures/tc')"));
        assertEquals(1, ((JSONObject) value("saveImageInfo()")).getInt("folderMode"));
        assertEquals("No focused node", run("getFocus()").getString("value"));
        assertEquals(true, value("bgQuery:add('okq', 'T:OK')"));
        assertEquals(PKG, ((JSONArray) value("bgQuery:list()")).getJSONObject(0).getString("packageName"));
        assertEquals(true, value("bgQuery:disable('okq')"));
        assertTrue(ElementRegistry.entries.isEmpty());
        assertEquals(true, value("bgQuery:enable('okq')"));
        assertEquals("okq", ((ScrollRequest) ElementRegistry.entries.get(PKG)).text);
        assertEquals(true, value("bgQuery:delete('okq')"));
        assertTrue(ElementRegistry.entries.isEmpty());
    }

    @Test
    public void aBackgroundQueryReportsItsNodeWhenTheScreenChanges() throws Exception {
        assertEquals(true, value("sysStart();bgQuery:add('okq', 'T:OK')"));
        title.setText("Changed");
        JSONObject found = read();
        assertEquals(1, found.getInt("event"));
        assertEquals("okq", found.getJSONObject("value").getString("name"));
        assertEquals(id(ok), found.getJSONObject("value").getString("id"));
        assertTrue(ElementRegistry.byName.isEmpty());
    }

    @Test
    public void navigationBarAndScrollableQueries() throws Exception {
        assertEquals("[\"Home\",\"Search\",\"Library\",\"Profile\"]", value("getText('+NB:labels')").toString());
        assertEquals(8, value("getCount('+NB:')"));
        assertEquals("Library", value("getText('+NB:labels&&IX:2')"));
        assertEquals("Invalid option", run("getText('+NB:menu')").getString("value"));
        assertEquals("No node found", run("getText('+SL:0')").getString("value"));
    }

    @Test
    public void openAppStartsTheAppByItsLabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String label = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        AppControl.cacheReady = false;
        assertEquals(true, value("openApp('" + label.toLowerCase() + "')"));
        assertEquals(PKG, shadowOf(service).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aPeerWithoutTheHandshakeIsClosed() throws Exception {
        SocketServer server = SocketServer.getSocketServer();
        try (Socket stranger = new Socket("127.0.0.1", SocketServer.PORT)) {
            stranger.setSoTimeout(5000);
            for (int i = 0; i < 100 && server.tmpSocketChannel == null; i++) {
                Thread.sleep(20);
            }
            shadowOf(server.handlerThread.getLooper()).idleFor(Duration.ofMillis(SocketServer.VERIFY_TIMEOUT + 100));
            assertEquals(-1, stranger.getInputStream().read());
        }
    }
}
