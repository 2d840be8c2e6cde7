/*
 * Test helper: starts the plug-in from target/classes in the stand-in server, in-process and in a
 * fresh folder, and plays console lines as a player would, returning what they printed.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import standin.Console;
import standin.StandInPlayer;
import standin.StandInServer;

final class Play implements AutoCloseable {
    final StandInServer server;
    final Console console;
    final Path folder;
    private final List<String> out = new ArrayList<>();

    Play(StandInServer.Mode mode) throws Exception {
        this(mode, Files.createTempDirectory("cyrito-test"));
    }

    /** Starts on a given run folder: one prepared beforehand, or that of a stopped server. */
    Play(StandInServer.Mode mode, Path folder) throws Exception {
        this.folder = folder;
        server = StandInServer.start(mode, Path.of("target/classes"), folder, out::add);
        console = new Console(server);
    }

    Play() throws Exception {
        this(StandInServer.Mode.PAPER);
    }

    /** Plays the lines and returns everything they printed, one string per line. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) console.run(line);
        return List.copyOf(out.subList(from, out.size()));
    }

    /** Plays the lines and returns what they printed as one text. */
    String text(String... lines) {
        return String.join("\n", run(lines));
    }

    StandInPlayer player(String name) {
        return server.player(name);
    }

    /** A data file of the plug-in, as it is on disk now. */
    YamlConfiguration data(String file) {
        return YamlConfiguration.loadConfiguration(folder.resolve("plugins/Cyrito").resolve(file).toFile());
    }

    /** A player's balance as players.yml holds it; the player may have left. */
    double money(String name) {
        return data("players.yml").getDouble("players." + server.getOfflinePlayer(name).getUniqueId() + ".money");
    }

    /** How many items of a material an inventory holds. */
    static int count(Inventory inventory, Material type) {
        int n = 0;
        for (ItemStack item : inventory.getContents()) if (item != null && item.getType() == type) n += item.getAmount();
        return n;
    }

    Path dataFolder() {
        return folder.resolve("plugins/Cyrito");
    }

    @Override public void close() {
        console.run("stop");
        assertEquals(List.of(), server.errors(), "errors in the server log");
    }
}
