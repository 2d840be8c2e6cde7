/* Stand-in for the Paper API: legacy block data (only reached on the pre-1.13 path). */
package org.bukkit.material;

import org.bukkit.Material;

public class MaterialData {
    private final Material type;

    public MaterialData(Material type) { this.type = type; }
}
