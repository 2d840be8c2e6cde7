/* Stand-in for the Paper API: fired while a registry is built, so plug-ins can add entries. */
package io.papermc.paper.registry.event;

import io.papermc.paper.registry.RegistryBuilder;

public interface RegistryComposeEvent<T, B extends RegistryBuilder<T>> extends RegistryEvent<T> {
    WritableRegistry<T, B> registry();
}
