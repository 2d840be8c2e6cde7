/* Stand-in for the Paper API: a kind of lifecycle event, identified by its name. */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

// C stands for the handler configuration, which the stand-in does not model.
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, C> {
    String name();

    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent> extends LifecycleEventType<O, E, Object> {
    }

    // The event-type value: equal (and hashed) by name, so the server can look handlers up with its own copy.
    record Named<O extends LifecycleEventOwner, E extends LifecycleEvent>(String name) implements Prioritizable<O, E> {
    }
}
