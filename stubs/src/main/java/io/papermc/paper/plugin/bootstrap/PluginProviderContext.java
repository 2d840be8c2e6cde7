/* Stand-in for the Paper API: what a plug-in provider knows before the plug-in loads. */
package io.papermc.paper.plugin.bootstrap;

import java.nio.file.Path;

public interface PluginProviderContext {
    Path getDataDirectory();
}
