/*
 * Checks that a drill pickaxe breaks every connected block of a vein up to its tier's limit, and
 * that it treats stone as no vein. Drills can be bought with shards from the /drills menu or given
 * by an admin. A plain pickaxe breaks a single block. Veins are laid along z 9 and counted there.
 */
package com.cyrito;

import static com.cyrito.CratesTest.configured;
import static com.cyrito.CratesTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import standin.StandInServer.Mode;

class DrillsTest {
    /**
     * Counts blocks of the given type at x 0 to 23 on row y, z 9, the strip where these tests lay
     * their veins.
     */
    static int count(World world, Material type, int y) {
        int n = 0;
        for (int x = 0; x < 24; x++) if (world.getBlockAt(x, y, 9).getType() == type) n++;
        return n;
    }

    @Test
    void aBoughtDrillBreaksTheWholeVein() throws Exception {
        try (Play play = new Play(Mode.PAPER, configured("settings.starting-shards", 500))) {
            play.run("join Alice", "/drills", "click 20", "close", "hold 0");
            // 500 starting shards plus the 5 from the daily reward, minus 500 for the basic drill,
            // leaves 5.
            assertEquals(5, player(play, "players.yml", "Alice").getInt("shards"));
            play.run("place IRON_ORE 1 64 9", "place IRON_ORE 2 64 9", "place IRON_ORE 2 65 9", "place STONE 3 64 9");
            // The drill follows connected iron ore, including the block above at (2, 65, 9), but
            // leaves the stone beside the vein.
            assertTrue(play.text("break 1 64 9").contains("Drill mined 3 blocks."));
            World world = play.player("Alice").getWorld();
            assertEquals(Material.AIR, world.getBlockAt(2, 65, 9).getType());
            assertEquals(1, count(world, Material.STONE, 64));
        }
    }

    @Test
    void drillsStopAtTheirTierLimitAndOnlyMineVeins() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "join Bob", "as Bob");
            // Bob is not an admin, so he cannot give himself a drill.
            assertTrue(play.text("/smp drill Bob basic").contains("No permission."));
            String drills = play.text("/drills", "click 20");
            assertTrue(drills.contains("You need 500 shards to buy that drill.") && drills.contains("[21] 1 x DIAMOND_PICKAXE \"Advanced Drill\" | Cost: 1500 shards | Max blocks: 48")
                    && drills.contains("[22] 1 x NETHERITE_PICKAXE \"Mythic Drill\" | Cost: 4000 shards | Max blocks: 128"), drills);
            // An unknown tier name gives the usage line instead of a drill.
            assertTrue(play.text("as Alice", "/smp drill Alice wooden").contains("Usage: /smp drill"));
            play.run("/smp drill Alice basic", "hold 0");
            for (int x = 0; x < 20; x++) play.run("place OAK_LOG " + x + " 64 9", "place STONE " + x + " 63 9");
            play.run("break 0 64 9", "break 0 63 9");
            World world = play.player("Alice").getWorld();
            // The basic drill stops at 16 of the 20 logs, leaving 4.
            assertEquals(4, count(world, Material.OAK_LOG, 64), "basic drills mine 16 blocks");
            // Stone is broken as a single block: 20 - 1 = 19.
            assertEquals(19, count(world, Material.STONE, 63), "stone is no vein");
            play.run("give DIAMOND_PICKAXE", "hold 1", "break 19 64 9");
            // The plain pickaxe removes only the log it hits: 4 - 1 = 3.
            assertEquals(3, count(world, Material.OAK_LOG, 64), "a plain pickaxe mines one block");
        }
    }
}
