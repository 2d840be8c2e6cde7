/* Stand-in for the Paper API: the key of a tag in a registry. */
package io.papermc.paper.registry.tag;

import io.papermc.paper.registry.RegistryKey;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

public interface TagKey<T> extends Keyed {
    record Impl<T>(RegistryKey<T> registryKey, Key key) implements TagKey<T> {
    }
}
