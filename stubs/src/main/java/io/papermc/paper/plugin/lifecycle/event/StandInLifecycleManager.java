/* Stand-in for the Paper API: the lifecycle manager the stand-in server gives each owner; it keeps handlers per event type. */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInLifecycleManager<O extends LifecycleEventOwner> implements LifecycleEventManager<O> {
    private final Map<LifecycleEventType<?, ?, ?>, List<LifecycleEventHandler<?>>> handlers = new LinkedHashMap<>();

    @Override
    public synchronized <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType, LifecycleEventHandler<? super E> handler) {
        handlers.computeIfAbsent(eventType, type -> new ArrayList<>()).add(handler);
    }

    // Not part of Paper: the stand-in server calls this to run the handlers registered for the type, in registration order.
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E, ?> eventType, E event) {
        List<LifecycleEventHandler<?>> registered;
        synchronized (this) {
            registered = List.copyOf(handlers.getOrDefault(eventType, List.of()));
        }
        for (LifecycleEventHandler<?> handler : registered) ((LifecycleEventHandler<E>) handler).run(event);
    }
}
