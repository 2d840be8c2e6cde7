/* Stand-in for the Paper API: a display entity. */
package org.bukkit.entity;

import org.bukkit.Color;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);
    void setGlowColorOverride(Color color);
    void setViewRange(float range);

    enum Billboard { FIXED }
}
