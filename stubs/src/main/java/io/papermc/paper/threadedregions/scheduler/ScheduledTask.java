/* Stand-in for the Paper API: a task handed to a Folia scheduler. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState { CANCELLED_BY_CALLER, NEXT_RUNS_CANCELLED, ALREADY_EXECUTED }
}
