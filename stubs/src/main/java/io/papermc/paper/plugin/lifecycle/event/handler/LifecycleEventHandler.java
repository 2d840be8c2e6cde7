/* Stand-in for the Paper API: a handler for one lifecycle event type. */
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface LifecycleEventHandler<E extends LifecycleEvent> {
    void run(E event);
}
