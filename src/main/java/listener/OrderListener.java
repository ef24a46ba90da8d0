package listener;

/** A screen that the pay-server notify (ServerConnectThread) reports to: the purchase screen. */
public interface OrderListener {
}
