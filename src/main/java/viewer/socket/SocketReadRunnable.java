package viewer.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import androidx.emoji2.text.ViewerSelection;

import app.input.InputCompat;
import app.model.DeviceInfo;
import app.model.GroupInfo;
import app.model.Packet;

import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;
import com.lornevan.totalcontrol.viewer.activity.SelectedDeviceActivity;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SocketReadRunnable implements Runnable {

	public final ControlSocketServer server;
	public IdleTimer timer;
	public boolean stopped;
	public String lastDeviceName;
	public SocketChannel channel;

	public SocketReadRunnable(ControlSocketServer controlServer, SocketChannel socketChannel) {
		server = controlServer;
		stopped = false;
		channel = socketChannel;
	}

	public final void stopTimer() {
		IdleTimer idleTimer = timer;
		if (idleTimer != null) {
			Log.i("ThreadTimer", "stopTimer()");
			idleTimer.stopped = true;
			try {
				idleTimer.interrupt();
			} catch (Exception ignored) {
			}
		}
		timer = null;
	}

	/** Ends the reader after a failed send (TaskThread kind 6): stop reading, close the channel, stop the timer. */
	public final void shutdown() {
		stopped = true;
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (Exception ignored) {
		}
		stopTimer();
	}

	@Override
	public final void run() {
		final String TAG = "ControlProtocolSocketServer";
		Log.i(TAG, "Read socket channel:[" + channel + "]");

		Context context = server.context;

		// initialize idle timer
		timer = new IdleTimer(context);
		timer.start();

		// 请求设备列表和组信息
		try {
			Packet request = new Packet(0);
			request.command = 0x07d0; // request all devices and groups
			server.enqueue(request);
		} catch (Exception e) {
			Log.e(TAG, "request all devices and groups message.", e);
		}

		while(!stopped){
			// read command from socket
			Packet msg;
			if (channel == null){
				break;
			}
			try {
				msg = InputCompat.readPacket(TAG, channel);
				Log.i(TAG, "Receive command: " + msg.command);
			} catch (Exception e) {
				Log.e(TAG, "read java socket[" + channel + "] message:", e);
				stopped = true;
				break;
			}

			// handling message
			try {
				String json;
				JSONObject jo;
				switch (msg.command) {
					// JS record switch
					case 0x07e1: {
						json = URLDecoder.decode(new String(msg.payload), "utf-8");
						jo = new JSONObject(json);
						server.recordJs = jo.getBoolean("record_js");
						if (server.jsRecordListener != null) {
							((RenderSurfaceActivity) server.jsRecordListener).sendRecordState(jo.getBoolean("record_js"));
						} else {
							Log.e(TAG, "jsRecordListener is null!");
						}
						break;
					}
					// all devices and groups
					case 0x07d1: {
						json = URLDecoder.decode(new String(msg.payload), "utf-8");
						Log.i(TAG, " All devices and groups: " + json);
						jo = new JSONObject(json
								);
						// current device
						String currentDev = jo.getString("currentDevice");
						// current group
						String currentGroup = jo.getString("currentSelectedGroup");
						// devices of group
						String currentDevName = "";
						ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
						JSONArray devsJson = jo.getJSONArray("devices");
						for (int j = 0; j < devsJson.length(); j++) {
							JSONObject obj = devsJson.getJSONObject(j);
							if (currentDev.equals(obj.getString("deviceSerialNumber"))) {
								currentDevName = obj.getString("deviceName");
							}
							String serialNumber = obj.getString("deviceSerialNumber");
							String deviceName = obj.getString("deviceName");
							DeviceInfo device = new DeviceInfo();
							device.serialNumber = serialNumber;
							device.name = deviceName;
							devices.add(device);

						}
						// groups
						ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
						JSONArray groupsJson = jo.getJSONArray("groups");
						for (int j = 0; j < groupsJson.length(); j++) {
							String groupName = groupsJson.getString(j);
							GroupInfo group = new GroupInfo();
							group.name = groupName;
							groups.add(group);
						}
						ConnectionManager connectionManager = ConnectionManager.getInstance(context);
						ViewerSelection selection = new ViewerSelection();
						selection.currentDevice = currentDev;
						selection.currentGroup = currentGroup;
						selection.devices = devices;
						selection.groups = groups;
						connectionManager.selectionInfo = selection;
						// 刷新设备列表
						if( server.deviceListener != null)
						{
							((SelectedDeviceActivity) server.deviceListener).deviceHandler.sendEmptyMessage(1);
						}
						// 刷新组信息
						if (server.groupActivity != null)
						{
							server.groupActivity.groupHandler.sendEmptyMessage(1);
						}
						// 通知渲染窗口设备名变更
						if (server.renderListener != null) {
							if (lastDeviceName == null || !lastDeviceName.equals(currentDevName)) {
								RenderSurfaceActivity renderActivity = (RenderSurfaceActivity) server.renderListener;
								Message message = new Message();
								renderActivity.pendingText = currentDevName;
								message.getData().putString("name", currentDevName);
								message.what = 8;
								renderActivity.handler.sendMessage(message);
							}
						}
						lastDeviceName = currentDevName;
						break;
					}
					case 0x07d3:
					case 0x07d5:
						Packet request = new Packet(0);
						request.command = 0x07d0; // request all devices and groups
						server.enqueue(request);
						break;
					case 0x07d8: {
						json = URLDecoder.decode(new String(msg.payload), "utf-8");
						jo = new JSONObject(json);
						if (server.inputListener != null) {
							if (jo.getBoolean("inputStatus")) {
								((RenderSurfaceActivity) server.inputListener).showInputDialog(jo.getBoolean("isPassword"));
							} else {
								//隐藏输入框
								RenderSurfaceActivity renderActivity = (RenderSurfaceActivity) server.inputListener;
								Log.i(renderActivity.logTag, "Hide input-dialog.");
								renderActivity.handler.sendEmptyMessage(6);
							}
						}
						break;
					}
					default:
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "hand command[" + msg.command + "]:", e);
			}
		}
		server.recordJs = false;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		connectionManager.selectionInfo = null;

		try {
			if(channel != null){
				channel.close();
				channel = null;
			}
		} catch (IOException e) {
			//do nothing
		}

		Intent i = new Intent("BROADCAST_ACTION_VIEWER_CONNECTION_BROKEN");
		context.sendBroadcast(i);

		stopTimer();

		Log.w(TAG, "SocketReadRunnable exit.");
	}
}
