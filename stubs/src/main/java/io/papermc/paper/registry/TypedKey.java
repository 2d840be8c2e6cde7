/* Stand-in for the Paper API: the key of an entry in a registry. */
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;

public interface TypedKey<T> extends Key {
    // Equal by the wrapped key and registry.
    record Impl<T>(Key key, RegistryKey<T> registryKey) implements TypedKey<T> {
        @Override
        public String namespace() {
            return key.namespace();
        }

        @Override
        public String value() {
            return key.value();
        }

        @Override
        public String asString() {
            return key.asString();
        }

        @Override
        public String toString() {
            return key.asString();
        }
    }
}
