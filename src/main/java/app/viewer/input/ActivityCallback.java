package app.viewer.input;

/** Is told the JS-record state (ControlSocketServer.jsRecordListener). */
public interface ActivityCallback {
}
