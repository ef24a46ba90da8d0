package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import app.model.DeviceInfo;
import app.model.GroupInfo;

import java.util.ArrayList;

/**
 * Rows of the viewer's device list (type 0, DeviceInfo, current = serial number) or group list
 * (type 1, GroupInfo, current = name); the current one is checked.
 */
public final class DeviceListAdapter extends BaseAdapter {

	public final Context context;
	public final ArrayList items;
	public final String current;
	public final int type;

	public DeviceListAdapter(Context context, ArrayList items, String current, int type) {
		this.context = context;
		this.items = items != null ? items : new ArrayList();
		this.current = current;
		this.type = type;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
		Object item = items.get(position);
		String name;
		String key;
		if (type == 0) {
			name = ((DeviceInfo) item).name;
			key = ((DeviceInfo) item).serialNumber;
		} else {
			name = ((GroupInfo) item).name;
			key = name;
		}
		row.setText(name);
		row.setChecked(key != null && key.equals(current));
		return row;
	}
}
