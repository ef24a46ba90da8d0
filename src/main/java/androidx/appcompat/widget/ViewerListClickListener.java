package androidx.appcompat.widget;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import app.model.DeviceInfo;
import app.model.GroupInfo;
import app.model.Packet;

import java.net.URLEncoder;

import org.json.JSONObject;

import viewer.socket.ConnectionManager;

/**
 * Item clicks of the viewer's lists: kind 3 sends the chosen device (2002), kind 4 the chosen group
 * (2004) on the viewer control socket, whose answers 2003/2005 make it ask for the list again;
 * then the screen closes.
 */
public final class ViewerListClickListener implements AdapterView.OnItemClickListener {
	public final int kind;
	public final Object owner;

	public ViewerListClickListener(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity activity = (Activity) owner;
		Object item = parent.getItemAtPosition(position);
		try {
			JSONObject jo = new JSONObject();
			int command;
			if (kind == 3) {
				jo.put("currentDevice", ((DeviceInfo) item).serialNumber);
				command = 2002;
			} else {
				jo.put("currentSelectedGroup", ((GroupInfo) item).name);
				command = 2004;
			}
			ConnectionManager.getInstance(activity.getApplicationContext()).controlServer
					.enqueue(new Packet(URLEncoder.encode(jo.toString(), "UTF-8").getBytes(), command, 0));
		} catch (Exception e) {
			Log.e("ControlProtocolSocketServer", "send selection:", e);
		}
		activity.finish();
	}
}
