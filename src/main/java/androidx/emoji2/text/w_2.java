package androidx.emoji2.text;

/**
 * The viewer's selection snapshot from the control socket (command 2001): h the current device
 * serial, i the current group, j the devices (ArrayList of app.model.DeviceInfo), k the groups
 * (ArrayList of app.model.GroupInfo).
 */
public final class w_2 {
	public Object h;
	public Object i;
	public Object j;
	public Object k;
}
