package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EconomyTest {
    @Test
    void payMovesMoneyBetweenPlayers() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Alice");
            String text = play.text("/pay Bob 5");
            assertTrue(text.contains("Bob < ") && text.contains("$5.00"), text);
            String alice = play.player("Alice").getUniqueId().toString();
            assertEquals(1245.0, play.data("players.yml").getDouble("players." + alice + ".money"));
        }
    }
}
