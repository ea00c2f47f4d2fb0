/*
 * Checked exception that carries only a message, with no cause.
 */
package app.config;

/** A failed exchange with the device or its runner. */
public class DeviceException extends Exception {

    public DeviceException(String message) {
        super(message);
    }
}
