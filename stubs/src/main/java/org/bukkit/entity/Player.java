/* Stand-in for the Paper API: a connected player. */
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, Audience {
    boolean isSneaking();
    boolean performCommand(String command);
    void saveData();
    void giveExp(int amount);
    void playSound(Location location, Sound sound, float volume, float pitch);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    void setPlayerListHeaderFooter(String header, String footer);
    boolean breakBlock(Block block);
    boolean canSee(Player player);
    void showPlayer(Player player);
    void hidePlayer(Player player);
    void showPlayer(Plugin plugin, Player player);
    void hidePlayer(Plugin plugin, Player player);
    void showEntity(Plugin plugin, Entity entity);
    void hideEntity(Plugin plugin, Entity entity);
}
