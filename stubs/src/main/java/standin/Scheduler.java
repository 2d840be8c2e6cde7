/*
 * Stand-in for the Paper server: the Bukkit scheduler and Folia's global, region and entity
 * schedulers over one queue of tasks, all run on the main thread. Time moves only through tick(n).
 * A one-shot task asked for in zero or one tick runs as soon as the current action is done (drain),
 * so a deferred menu action shows at once; longer delays and timers wait for ticks.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler {
    private final List<Task> queue = new ArrayList<>();
    private final StandInServer server;
    private long now;
    private long order;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    /** One queued task; the same object answers as a BukkitTask and as a ScheduledTask. */
    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<Task> body;
        final long period;
        final BooleanSupplier alive;
        final Runnable retired;
        long due;
        long seq;
        boolean cancelled;
        boolean ran;

        Task(Plugin plugin, Consumer<Task> body, long delay, long period, BooleanSupplier alive, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.alive = alive;
            this.retired = retired;
            this.due = delay <= 1 && period <= 0 ? now : now + Math.max(1, delay);
            this.seq = order++;
        }

        @Override public CancelledState cancel() {
            if (ran && period <= 0) return CancelledState.ALREADY_EXECUTED;
            boolean wasRunning = ran;
            cancelled = true;
            queue.remove(this);
            return wasRunning ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
        }

        BukkitTask bukkit() {
            return this::cancel;
        }
    }

    private Task add(Task task) {
        queue.add(task);
        return task;
    }

    long now() {
        return now;
    }

    /** Runs every task that is due, including those the tasks themselves queue for now. */
    public void drain() {
        while (true) {
            Task next = queue.stream().filter(t -> t.due <= now)
                    .min(Comparator.<Task>comparingLong(t -> t.due).thenComparingLong(t -> t.seq)).orElse(null);
            if (next == null) return;
            queue.remove(next);
            if (next.alive != null && !next.alive.getAsBoolean()) {
                if (next.retired != null) server.guard("a retired task", next.retired);
                continue;
            }
            if (next.period > 0) {
                next.due = now + next.period;
                next.seq = order++;
                queue.add(next);
            }
            next.ran = true;
            server.guard("a scheduled task", () -> next.body.accept(next));
        }
    }

    public void tick(long ticks) {
        drain();
        for (long i = 0; i < ticks; i++) {
            now++;
            drain();
        }
    }

    /** Drops every task of a plug-in that is being disabled. */
    void cancelAll(Plugin plugin) {
        queue.removeIf(t -> t.plugin == plugin);
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(new Task(plugin, t -> task.run(), 0, 0, null, null)).bukkit();
    }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(new Task(plugin, t -> task.run(), delay, 0, null, null)).bukkit();
    }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, t -> task.run(), delay, Math.max(1, period), null, null)).bukkit();
    }

    @Override public void execute(Plugin plugin, Runnable run) {
        add(new Task(plugin, t -> run.run(), 0, 0, null, null));
    }

    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return add(new Task(plugin, task::accept, delayTicks, 0, null, null));
    }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return add(new Task(plugin, task::accept, initialDelayTicks, Math.max(1, periodTicks), null, null));
    }

    @Override public void execute(Plugin plugin, Location location, Runnable run) {
        add(new Task(plugin, t -> run.run(), 0, 0, null, null));
    }

    /** A Folia entity scheduler: tasks are dropped, and retired run instead, once alive says no. */
    EntityScheduler entity(BooleanSupplier alive) {
        return new EntityScheduler() {
            @Override public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
                if (!alive.getAsBoolean()) return false;
                add(new Task(plugin, t -> run.run(), delay, 0, alive, retired));
                return true;
            }

            @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return alive.getAsBoolean() ? add(new Task(plugin, task::accept, delayTicks, 0, alive, retired)) : null;
            }

            @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
                return alive.getAsBoolean() ? add(new Task(plugin, task::accept, initialDelayTicks, Math.max(1, periodTicks), alive, retired)) : null;
            }
        };
    }
}
