/* Stand-in for the Paper API: the height maps a world can be asked about. */
package org.bukkit;

public enum HeightMap { MOTION_BLOCKING_NO_LEAVES }
