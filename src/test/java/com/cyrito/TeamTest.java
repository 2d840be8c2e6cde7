/*
 * Builds a team of Alice and Bob with Carol as an outsider, then checks team chat, the shared
 * bank, the team vault and player warps. Balances and saved state are read back from players.yml
 * and social.yml. Both tests start from the same command script, so each player starts at $1,250.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TeamTest {
    /**
     * The team is created as Red but joined and stored as red, so the name is matched without
     * regard to case.
     */
    private static final String[] TEAM = {"join Alice", "join Bob", "join Carol", "as Alice", "/team create Red",
            "/team invite Bob", "as Bob", "/team join red"};

    @Test
    void teamChatVaultBankAndPlayerWarps() throws Exception {
        try (Play play = new Play()) {
            play.run(TEAM);
            // A message starting with ! goes to the team and reaches Alice as a team line.
            assertTrue(play.text("chat !meet at base").contains("Alice < Your SMP >> [Team] Bob: meet at base"));
            assertFalse(String.join("\n", play.player("Carol").messages()).contains("meet at base"));
            play.run("/team bank deposit 100", "as Alice", "/team bank withdraw 40");
            assertEquals(60.0, play.data("social.yml").getDouble("teams.red.bank"));
            assertEquals(1150.0, play.money("Bob"));
            // Bob has 1,250 − 100, Alice has 1,250 + 40, and the bank keeps 100 − 40 = 60.
            assertEquals(1290.0, play.money("Alice"));
            play.run("give DIAMOND 5", "/team vault", "click 81 shift", "close", "as Bob", "/team vault");
            // Alice's view is closed, so Bob's vault is read back from social.yml
            ItemStack stored = play.player("Bob").getOpenInventory().getTopInventory().getItem(0);
            assertEquals(Material.DIAMOND, stored.getType());
            assertEquals(5, stored.getAmount());
            play.run("close", "move 50 64 50", "/pwarp set farm", "as Carol", "/pwarp", "click 10", "tick 60");
            // Carol stands at the warp's x of 50 after 60 ticks, and the visit is counted once.
            assertEquals(50.0, play.player("Carol").getLocation().getX());
            assertEquals(1, play.data("social.yml").getInt("warps.farm.visits"));
        }
    }

    @Test
    void membershipBankFriendlyFireAndWarpOwnership() throws Exception {
        try (Play play = new Play()) {
            play.run(TEAM);
            assertTrue(play.text("/team bank deposit 5000").contains("Not enough money"));
            play.run("/team bank deposit 100");
            assertTrue(play.text("/team bank withdraw 50").contains("Only the leader can withdraw"));
            // The leader may withdraw, but not more than the 100 in the bank.
            assertTrue(play.text("as Alice", "/team bank withdraw 150").contains("Team bank is too low"));
            assertEquals(100.0, play.data("social.yml").getDouble("teams.red.bank"));
            assertTrue(play.text("/team leave").contains("Leader cannot leave"));
            assertTrue(play.text("as Carol", "/team join red").contains("No invite for that team"));
            play.run("as Alice", "damage Bob 4 by Alice");
            assertEquals(20.0, play.player("Bob").getHealth(), "friendly fire is off by default");
            // After the toggle the same 4 damage gets through: 20 − 4 = 16.
            play.run("/team friendlyfire", "damage Bob 4 by Alice");
            assertEquals(16.0, play.player("Bob").getHealth());
            // a member who left chats in public again
            assertTrue(play.text("as Bob", "/team leave", "chat !hello").contains("Carol < <Bob> !hello"));
            play.run("move 50 64 50", "/pwarp set farm", "as Carol");
            assertTrue(play.text("/pwarp set farm").contains("do not own that warp"));
            assertTrue(play.text("/pwarp delete farm").contains("do not own that warp"));
            // Bob, holding $1,150, cannot pay $2,500, so neither his balance nor the warp's
            // promoted flag changes.
            assertTrue(play.text("as Bob", "/pwarp promote farm").contains("Promotion costs $2,500.00"));
            assertEquals(1150.0, play.money("Bob"));
            assertEquals("Bob", play.data("social.yml").getString("warps.farm.owner-name"));
            assertFalse(play.data("social.yml").getBoolean("warps.farm.promoted"));
        }
    }
}
