/* Stand-in for the Paper API: the scoreboard manager, with one main scoreboard. */
package org.bukkit.scoreboard;

public class StandInScoreboardManager implements ScoreboardManager {
    private final StandInScoreboard main = new StandInScoreboard();

    public StandInScoreboard getMainScoreboard() { return main; }

    public StandInScoreboard getNewScoreboard() { return new StandInScoreboard(); }
}
