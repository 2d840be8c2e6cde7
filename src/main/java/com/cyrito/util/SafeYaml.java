/*
 * Loads and saves data files. A missing file loads as an empty configuration; a save writes a
 * temporary file beside the target and moves it into place, so a failed save leaves the old file.
 */
package com.cyrito.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class SafeYaml {
    private SafeYaml() {}

    /**
     * A file that exists but cannot be read or parsed throws IllegalStateException, so that an
     * empty configuration is never saved over it.
     */
    public static YamlConfiguration load(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (Exception ex) {
            throw new IllegalStateException("Could not read " + file.getName() + ": " + ex.getMessage(), ex);
        }
        return config;
    }

    public static void save(FileConfiguration config, File file) throws IOException {
        write(file.toPath(), config.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a temporary file beside the destination and moves it into place. */
    public static void write(Path destination, byte[] content) throws IOException {
        destination = destination.toAbsolutePath();
        Files.createDirectories(destination.getParent());
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp-" + UUID.randomUUID());
        try {
            Files.write(temporary, content, StandardOpenOption.CREATE_NEW);
            try { Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException unsupported) { Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING); }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
