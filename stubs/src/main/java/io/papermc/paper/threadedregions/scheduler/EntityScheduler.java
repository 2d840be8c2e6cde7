/* Stand-in for the Paper API: Folia's scheduler that follows one entity; retired runs when the entity is gone. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    // False when the entity is already gone and nothing was scheduled.
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);

    // Null when the entity is already gone.
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks);
}
