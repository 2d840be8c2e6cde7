/* Stand-in for the Paper API: hands out the main scoreboard and new ones. */
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
