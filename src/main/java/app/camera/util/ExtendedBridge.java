/*
 * Adds no members, so an implementer takes on exactly the ServiceBridge contract.
 */
package app.camera.util;

public interface ExtendedBridge extends ServiceBridge {
}
