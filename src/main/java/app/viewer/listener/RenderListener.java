package app.viewer.listener;

/** Is told the remote device name (ControlSocketServer.renderListener). */
public interface RenderListener {
}
