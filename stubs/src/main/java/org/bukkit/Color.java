/* Stand-in for the Paper API: an RGB colour. */
package org.bukkit;

public final class Color {
    public static final Color AQUA = new Color(0x00FFFF);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }
}
