/*
 * Declares an empty class in the storage package, with no members.
 */
package storage;

public class StorageManager {
}
