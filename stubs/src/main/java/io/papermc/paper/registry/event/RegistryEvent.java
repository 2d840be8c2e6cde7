/* Stand-in for the Paper API: a lifecycle event about one registry. */
package io.papermc.paper.registry.event;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface RegistryEvent<T> extends LifecycleEvent {
}
