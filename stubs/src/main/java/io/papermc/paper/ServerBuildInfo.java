/* Stand-in for the Paper API: facts about the running server build. */
package io.papermc.paper;

import org.bukkit.Bukkit;

public interface ServerBuildInfo {
    String minecraftVersionId();

    static ServerBuildInfo buildInfo() {
        return () -> Bukkit.getServer().getMinecraftVersion();
    }
}
