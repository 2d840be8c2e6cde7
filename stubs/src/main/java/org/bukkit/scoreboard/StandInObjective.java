/* Stand-in for the Paper API: an objective with its display name, slot and scores by entry. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInObjective implements Objective {
    private final StandInScoreboard board;
    private final String name;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private String displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;

    StandInObjective(StandInScoreboard board, String name) {
        this.board = board;
        this.name = name;
        this.displayName = name;
    }

    public String getName() { return name; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public DisplaySlot getDisplaySlot() { return slot; }

    public void setDisplaySlot(DisplaySlot slot) {
        if (slot != null) board.claim(slot, this);
        this.slot = slot;
    }

    public NumberFormat getNumberFormat() { return numberFormat; }

    public void numberFormat(NumberFormat format) { numberFormat = format; }

    public Score getScore(String entry) { return score -> scores.put(entry, score); }

    // Scores by entry in the order they were first set.
    public Map<String, Integer> getScores() { return Collections.unmodifiableMap(scores); }

    void reset(String entry) { scores.remove(entry); }
}
