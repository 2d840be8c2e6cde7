/* Stand-in for the Paper API: a command that knows the plug-in it belongs to. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
