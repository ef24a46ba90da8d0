package androidx.emoji2.text;

/**
 * The viewer's selection snapshot from the control socket (command 2001): the current device
 * serial, the current group, the devices (ArrayList of app.model.DeviceInfo) and the groups
 * (ArrayList of app.model.GroupInfo).
 */
public final class ViewerSelection {
	public Object currentDevice;
	public Object currentGroup;
	public Object devices;
	public Object groups;
}
