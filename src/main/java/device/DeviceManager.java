/*
 * Declares an empty class in the device package, with no members.
 */
package device;

public class DeviceManager {
}
