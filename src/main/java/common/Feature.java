/*
 * Holds an immutable feature name and version pair, which toString renders for messages.
 */
package common;

/** A named, versioned feature. */
public class Feature {
    private final String name;

    private final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }

    /** E.g. "Feature{name=maps, version=3}". */
    @Override
    public String toString() {
        return "Feature{name=" + name + ", version=" + version + "}";
    }
}
