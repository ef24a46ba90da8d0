package app.model;

/** A device in the viewer's device list. */
public final class DeviceInfo {
	public String serialNumber;
	public String name;
}
