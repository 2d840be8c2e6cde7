/* Stand-in for the Paper API: something that may register lifecycle handlers (a plug-in or a bootstrap context). */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
}
