package app.viewer.listener;

/** Refreshes the device list (ControlSocketServer.deviceListener). */
public interface DeviceListListener {
}
