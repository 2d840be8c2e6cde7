/*
 * A scheduled task that can be cancelled. Cancelling twice, or after the task has run, does nothing.
 */
package com.cyrito.platform;

public interface TaskHandle {
    /** A handle for a task that was never scheduled. */
    TaskHandle NONE = () -> {};

    void cancel();
}
