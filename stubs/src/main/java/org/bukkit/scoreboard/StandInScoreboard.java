/* Stand-in for the Paper API: a scoreboard kept in memory. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StandInScoreboard implements Scoreboard {
    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();

    /**
     * The criteria argument is ignored in this stub, whereas Bukkit keeps it as the new
     * objective's criteria.
     */
    public StandInObjective registerNewObjective(String name, String criteria) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("Objective " + name + " already exists");
        StandInObjective objective = new StandInObjective(this, name);
        objectives.put(name, objective);
        return objective;
    }

    public StandInObjective getObjective(String name) { return objectives.get(name); }

    public StandInObjective getObjective(DisplaySlot slot) {
        for (StandInObjective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }

    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (StandInObjective o : objectives.values()) entries.addAll(o.getScores().keySet());
        return entries;
    }

    public void resetScores(String entry) { for (StandInObjective o : objectives.values()) o.reset(entry); }

    // Only one objective holds a slot at a time.
    void claim(DisplaySlot slot, StandInObjective owner) {
        for (StandInObjective o : objectives.values()) if (o != owner && o.getDisplaySlot() == slot) o.setDisplaySlot(null);
    }
}
