/* Stand-in for the Paper API: a "namespace:key" identifier. */
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Validates namespace and key by pattern; exactly 256 characters passes here, whereas Paper
 * requires fewer than 256.
 */
public final class NamespacedKey {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key: " + key);
        if (namespace.length() + key.length() + 1 > 256) throw new IllegalArgumentException("NamespacedKey longer than 256 characters");
        this.namespace = namespace;
        this.key = key;
    }

    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
