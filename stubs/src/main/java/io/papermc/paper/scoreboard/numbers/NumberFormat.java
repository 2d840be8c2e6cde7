/* Stand-in for the Paper API: how a scoreboard shows score numbers. */
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    static NumberFormat blank() {
        return BlankFormat.INSTANCE;
    }
}

// The one format that hides the numbers.
enum BlankFormat implements NumberFormat { INSTANCE }
