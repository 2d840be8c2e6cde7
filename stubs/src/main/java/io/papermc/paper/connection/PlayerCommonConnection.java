/* Stand-in for the Paper API: a player's connection in any phase. */
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
