/* Stand-in for the Paper API: a loaded plug-in. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.io.File;

public interface Plugin extends LifecycleEventOwner {
    File getDataFolder();

    String getName();
}
