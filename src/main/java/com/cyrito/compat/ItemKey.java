/*
 * An immutable namespace and key pair that validates both parts when it is built, prints as
 * namespace:key, and compares and hashes by both fields together. Two keys with the same text are
 * therefore interchangeable as map or set entries.
 */
package com.cyrito.compat;

import com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base.J_L_Record;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

import xyz.wagyourtail.jvmdg.j16.RecordComponents;
import xyz.wagyourtail.jvmdg.j16.RecordComponents$Value;

@RecordComponents({
    @RecordComponents$Value(name = "namespace", type = String.class),
    @RecordComponents$Value(name = "key", type = String.class)
})
public final class ItemKey extends J_L_Record {
    private final String namespace;
    private final String key;

    public ItemKey(Plugin plugin, String key) {
        // The plugin name is lowercased with Locale.ROOT but still validated below, so a name with
        // spaces or other disallowed characters throws.
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public ItemKey(String namespace, String key) {
        // Namespaced keys are restricted to lowercase resource-location allowed characters.
        Objects.requireNonNull(namespace);
        Objects.requireNonNull(key);
        // Only the key may contain '/', and an empty part fails because each pattern needs at
        // least one character. For example, "shop" and "items/sword" pass, while "Shop" fails.
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid item data key");
        }
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String toString() {
        return joined(namespace, key);
    }

    @Override
    public final int hashCode() {
        return hashOf(this);
    }

    @Override
    public final boolean equals(Object object) {
        return same(this, object);
    }

    public String namespace() { return namespace; }
    public String key() { return key; }

    private static int hashOf(ItemKey key) {
        // Hashes the same two fields that equals compares, so equal keys always get equal hashes.
        return Arrays.hashCode(new Object[]{key.namespace, key.key});
    }

    private static boolean same(ItemKey key, Object candidate) {
        if (key == candidate) return true;
        return candidate != null
            && candidate instanceof ItemKey
            && Objects.equals(key.namespace, ((ItemKey) candidate).namespace)
            && Objects.equals(key.key, ((ItemKey) candidate).key);
    }

    private static String joined(String namespace, String key) { return namespace + ":" + key; }
}
