/* Stand-in for the Paper API: fired when a player's client sends a custom click (e.g. a dialog button). */
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import net.kyori.adventure.key.Key;
import org.bukkit.event.Event;

public class PlayerCustomClickEvent extends Event {
    private final Key identifier;
    private final PlayerCommonConnection connection;

    public PlayerCustomClickEvent(Key identifier, PlayerCommonConnection connection) {
        this.identifier = identifier;
        this.connection = connection;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public PlayerCommonConnection getCommonConnection() {
        return connection;
    }
}
