/*
 * Runs the spawner features through menus and block actions: buying with shards, placing, stacking
 * by sneaking, collecting stored drops and experience, and breaking. The drop clock is aged by
 * editing the saved last time in spawners.yml through CratesTest's helpers, which creates elapsed
 * cycles without ticking the server. The asserts then read the stack size, the stored drops and
 * whether the record is kept.
 */
package com.cyrito;

import static com.cyrito.CratesTest.configured;
import static com.cyrito.CratesTest.edit;
import static com.cyrito.CratesTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer.Mode;

class SpawnersTest {
    /**
     * Key of the spawner record at world position 5, 64, 5 in spawners.yml.
     */
    static final String AT = "spawners.world,5,64,5";

    /** Moves the spawner's clock back by two drop intervals and a half. */
    static void age(Play play) throws Exception {
        // 150,000 is two and a half intervals, so one interval is 60,000 of the stored clock's
        // units and two whole cycles are due.
        edit(play, "spawners.yml", AT + ".last", play.data("spawners.yml").getLong(AT + ".last") - 150_000);
    }

    @Test
    void boughtSpawnersArePlacedStackedCollectedAndBroken() throws Exception {
        try (Play play = new Play(Mode.PAPER, configured("settings.starting-shards", 3000))) {
            play.run("join Alice op", "as Alice", "/spawners", "click 10", "click 10", "close", "hold 0");
            assertEquals(2, Play.count(play.player("Alice").getInventory(), Material.SPAWNER));
            assertEquals(5, player(play, "players.yml", "Alice").getInt("shards"));
            assertTrue(play.text("place SPAWNER 5 64 5").contains("Placed Zombie Spawner."));
            // Sneak-using the placed spawner while holding the same type adds the held spawner to
            // the stack.
            assertTrue(play.text("use 5 64 5 sneak").contains("Stacked 1x Zombie Spawner. Total: 2."));
            assertEquals(0, Play.count(play.player("Alice").getInventory(), Material.SPAWNER));
            age(play);
            String menu = play.text("use 5 64 5");
            // Two cycles of 2 flesh at 1.78x make 7.12, which is stored as 7.
            assertTrue(menu.contains("Stack size: 2") && menu.contains("Stored drops: 7"), menu);
            play.run("click 21", "click 24");
            // Two cycles of 2 rotten flesh at a stack of 2 (1.78x), and 5 experience a cycle.
            assertEquals(7, Play.count(play.player("Alice").getInventory(), Material.ROTTEN_FLESH));
            // Experience is 5 per cycle and is not scaled by the stack: 2 × 5 = 10.
            assertEquals(10, play.player("Alice").getTotalExperience());
            assertTrue(play.text("break 5 64 5").contains("Picked up 2x Zombie Spawner."));
            assertEquals(2, Play.count(play.player("Alice").getInventory(), Material.SPAWNER));
            assertEquals(Material.AIR, play.player("Alice").getWorld().getBlockAt(5, 64, 5).getType());
            // Breaking removes the record of the whole stack as well as the block.
            assertFalse(play.data("spawners.yml").contains(AT));
        }
    }

    @Test
    void spawnersRefuseWhatWouldLoseThings() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "as Alice");
            assertTrue(play.text("/spawners", "click 10").contains("You need 1500 shards to buy a spawner."));
            assertEquals(0, Play.count(play.player("Alice").getInventory(), Material.SPAWNER));
            play.run("close", "/smp creator", "click 14", "click 19", "click 19", "click 20", "close", "hold 0", "place SPAWNER 5 64 5",
                    "hold 2", "place SPAWNER 4 64 4", "hold 1");
            // Only the spawner at 5, 64, 5 gets a record here.
            assertFalse(play.data("spawners.yml").contains("spawners.world,4,64,4"), "a plain spawner is not tracked");
            // Another type, or the same type without sneaking, opens the storage instead of stacking.
            assertTrue(play.text("use 5 64 5 sneak").contains("opened Your SMP | Spawner | Zombie"));
            play.run("close", "hold 0", "use 5 64 5", "close");
            // Using the spawner without sneaking, even with the same type held, leaves the stack
            // at 1.
            assertEquals(1, play.data("spawners.yml").getInt(AT + ".stack"));
            assertEquals(2, Play.count(play.player("Alice").getInventory(), Material.SPAWNER));
            for (int i = 0; i < 36; i++) play.player("Alice").getInventory().setItem(i, new ItemStack(Material.STONE, 64));
            age(play);
            assertTrue(play.text("break 5 64 5").contains("Make space or sell/dump the stored drops"));
            assertEquals(Material.SPAWNER, play.player("Alice").getWorld().getBlockAt(5, 64, 5).getType());
            // At a stack of 1 the two cycles hold 2 × 2 = 4 flesh, which the full inventory cannot
            // take, so the break is refused and nothing is lost.
            assertEquals(4, play.data("spawners.yml").getInt(AT + ".drops.ROTTEN_FLESH"));
        }
    }
}
