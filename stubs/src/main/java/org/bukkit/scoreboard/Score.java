/* Stand-in for the Paper API: one entry's score in an objective. */
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score);
}
