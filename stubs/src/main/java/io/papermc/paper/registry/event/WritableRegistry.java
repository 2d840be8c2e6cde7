/* Stand-in for the Paper API: a registry that still accepts new entries. */
package io.papermc.paper.registry.event;

import io.papermc.paper.registry.RegistryBuilder;
import io.papermc.paper.registry.TypedKey;
import java.util.function.Consumer;

public interface WritableRegistry<T, B extends RegistryBuilder<T>> {
    void register(TypedKey<T> key, Consumer<? super B> value);
}
