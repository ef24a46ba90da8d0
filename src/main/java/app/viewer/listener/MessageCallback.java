package app.viewer.listener;

/** Receives screen frames (ScreenDataSocketServer.screenListener). */
public interface MessageCallback {
}
