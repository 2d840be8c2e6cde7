/* Stand-in for the Paper API: an object that carries a persistent data container. */
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
