/*
 * Declares an empty class in the settings package, with no members.
 */
package settings;

public class SettingsManager {
}
