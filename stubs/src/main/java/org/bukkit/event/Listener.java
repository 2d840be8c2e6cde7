/* Stand-in for the Paper API: a marker for objects holding event handlers. */
package org.bukkit.event;

public interface Listener {
}
