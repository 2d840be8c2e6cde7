/* Stand-in for the Paper API: the context a Paper plug-in's bootstrapper runs in. */
package io.papermc.paper.plugin.bootstrap;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface BootstrapContext extends PluginProviderContext, LifecycleEventOwner {
    LifecycleEventManager<BootstrapContext> getLifecycleManager();
}
