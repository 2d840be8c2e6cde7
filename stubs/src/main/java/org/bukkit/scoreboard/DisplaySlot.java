/* Stand-in for the Paper API: where an objective is shown. */
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
