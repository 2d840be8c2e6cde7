/* Stand-in for the Paper API: code a Paper plug-in runs before the server starts. */
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {
    void bootstrap(BootstrapContext context);
}
