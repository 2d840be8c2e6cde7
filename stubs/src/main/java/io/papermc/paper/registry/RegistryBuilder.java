/* Stand-in for the Paper API: a builder for one registry entry. */
package io.papermc.paper.registry;

public interface RegistryBuilder<T> {
}
