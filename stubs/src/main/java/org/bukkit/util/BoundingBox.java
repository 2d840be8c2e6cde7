/* Stand-in for the Paper API: an axis-aligned box given by two corners; only its height is read. */
package org.bukkit.util;

public class BoundingBox {
    private final double height;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) { height = Math.abs(y2 - y1); }

    public double getHeight() { return height; }
}
