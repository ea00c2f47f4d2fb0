package collection;

import java.util.LinkedHashMap;

/** A map whose keys iterate in insertion order. */
public class KeyValueMap<K, V> extends LinkedHashMap<K, V> {
}
