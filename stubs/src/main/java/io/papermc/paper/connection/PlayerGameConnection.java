/* Stand-in for the Paper API: a player's connection once in the game. */
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public interface PlayerGameConnection extends PlayerCommonConnection {
    Player getPlayer();
}
