/* Stand-in for the Paper API: hands out a fresh registry entry builder. */
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    B empty();
}
