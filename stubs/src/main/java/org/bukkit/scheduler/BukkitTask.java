/* Stand-in for the Paper API: a task scheduled on the main thread. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
