package app.viewer.listener;

/** Shows or hides the text input bar (ControlSocketServer.inputListener). */
public interface ClickCallback {
}
