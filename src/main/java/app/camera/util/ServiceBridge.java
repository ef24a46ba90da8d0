package app.camera.util;

/** The base of ExtendedBridge; it declares no members. */
public interface ServiceBridge {
}
