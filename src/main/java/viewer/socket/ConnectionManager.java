package viewer.socket;

import android.content.Context;
import android.util.Log;

import androidx.emoji2.text.ViewerSelection;

import app.model.ScreenFrame;
import app.model.Packet;

import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectionManager  {

	public static ConnectionManager instance;
	public static final byte[] instanceLock = {0};

	public Context context;
	public ScreenDataSocketServer screenServer;
	public ControlSocketServer controlServer;
	public ViewerSelection selectionInfo;
	public ScreenFrame configFrame = null;
	public ScreenFrame keyFrame = null;

	/**
	 *
	 * @param appContext Context
	 * @return ConnectionManager
	 */
	public static ConnectionManager getInstance(Context appContext) {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					ConnectionManager manager = new ConnectionManager();
					if (appContext != null) {
						manager.context = appContext;
					}
					instance = manager;
				}
			}
		}

		return instance;
	}

	/**
	 * 发送js日志开关事件
	 * @param recordJs boolean
	 * @throws InterruptedException InterruptedException
	 * @throws UnsupportedEncodingException UnsupportedEncodingException
	 * @throws JSONException JSONException
	 */
	public final void sendRecordJs(boolean recordJs) throws  UnsupportedEncodingException, InterruptedException, JSONException {
		ControlSocketServer server = controlServer;
		JSONObject jo = new JSONObject();
		jo.put("record_js", recordJs);
		server.enqueue(new Packet(URLEncoder.encode(jo.toString(), "UTF-8").getBytes(), 2016, 0));
	}

	/**
	 * Send text input.
	 * @param inputType int
	 * @param text String
	 */
	public final void sendTextInput(int inputType, String text) throws UnsupportedEncodingException, InterruptedException, JSONException {
		ControlSocketServer server = controlServer;
		JSONObject jo = new JSONObject();
		jo.put("inputType", inputType);
		jo.put("inputString", text);
		server.enqueue(new Packet(URLEncoder.encode(jo.toString(), "UTF-8").getBytes(), 2010, 0));
		Log.i("ControlProtocolSocketServer", "Ready send: inputType " + inputType + ", text length "
				+ (text == null ? 0 : text.length()));
	}

	/**
	 *
	 * @param eventType int
	 * @param x float
	 * @param y float
	 * @param imageWidth int
	 * @param imageHeight int
	 * @throws UnsupportedEncodingException UnsupportedEncodingException
	 * @throws InterruptedException InterruptedException
	 * @throws JSONException JSONException
	 */
	public final void sendTouchEvent(int eventType, float x, float y, int imageWidth, int imageHeight)
			throws  UnsupportedEncodingException, InterruptedException, JSONException {
		ControlSocketServer server = controlServer;
		JSONObject jo = new JSONObject();
		jo.put("eventType", eventType);
		jo.put("x", x);
		jo.put("y", y);
		jo.put("width", imageWidth);
		jo.put("height", imageHeight);
		server.enqueue(new Packet(URLEncoder.encode(jo.toString(), "UTF-8").getBytes(), 2006, 0));
	}

	/**
	 *
	 * @param eventType int
	 * @param eventValue int
	 * @throws UnsupportedEncodingException UnsupportedEncodingException
	 * @throws InterruptedException InterruptedException
	 * @throws JSONException JSONException
	 */
	public final void sendEvent(int eventType, int eventValue) throws  UnsupportedEncodingException, InterruptedException, JSONException {
		ControlSocketServer server = controlServer;
		JSONObject jo = new JSONObject();
		jo.put("eventType", eventType);
		jo.put("eventValue", eventValue);
		server.enqueue(new Packet(URLEncoder.encode(jo.toString(), "UTF-8").getBytes(), 2014, 0));
	}

	/**
	 *
	 * @param rc RenderSurfaceActivity
	 */
	public final void setScreenActivity(RenderSurfaceActivity rc) {
		ScreenDataSocketServer server = screenServer;
		if (server != null) {
			Log.i("ScreenDataSocketServer", "screenDataInterface " + rc);
			server.screenListener = rc;
		}
	}
}
