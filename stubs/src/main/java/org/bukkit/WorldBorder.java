/* Stand-in for the Paper API: a world's square border. */
package org.bukkit;

public interface WorldBorder {
    Location getCenter();
    double getSize();
}
