/* Stand-in for the Paper API: something that can carry a custom name. */
package org.bukkit;

public interface Nameable {
    void setCustomName(String name);
}
