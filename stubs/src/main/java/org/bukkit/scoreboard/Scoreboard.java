/* Stand-in for the Paper API: objectives and the entries scored in them. */
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective registerNewObjective(String name, String criteria);

    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    Set<String> getEntries();

    void resetScores(String entry);
}
