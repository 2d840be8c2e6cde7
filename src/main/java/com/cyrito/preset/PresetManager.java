/*
 * Lists the preset folders under <data folder>/presets (each with config.yml, shops.yml and a
 * preset.yml manifest), previews them against the live files and installs or rolls them back.
 * Its own state lives in presets/.state, never in config.yml or shops.yml: state.yml records the
 * applied preset, the backup in use and a pending step, and backup-<stamp>-<file> are the copies of
 * the live files. An apply parses the preset's files, backs up the live ones, marks the apply
 * pending, swaps the preset's files in and then records the preset, which clears the mark in the
 * same write. A pending apply found later is undone from its backup; a pending rollback is
 * finished. After a rollback the applied preset stays recorded, so setup.preset is not installed
 * again.
 */
package com.cyrito.preset;

import com.cyrito.util.SafeYaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Installs, previews and rolls back the config and shops of a preset folder. */
public final class PresetManager {
    /** The presets shipped in the jar and extracted into the data folder at enable. */
    public static final List<String> BUNDLED = List.of("donutsmp-style", "donut-style");
    private static final List<String> FILES = List.of("config.yml", "shops.yml");

    public record Profile(String name, String description) {}

    /** changes are "<file>: <path>" for every leaf path whose value the preset would change. */
    public record Preview(Profile profile, List<String> changes, List<String> missingPlugins) {
        public boolean ready() { return missingPlugins.isEmpty(); }
    }

    private final Path dataFolder, presets, stateFolder;
    private final Predicate<String> pluginLoaded;
    /** Replaced only after a save of state.yml succeeds. */
    private YamlConfiguration state;

    /** Loads the state and recovers a step left pending by an interrupted apply or rollback. */
    public PresetManager(Path dataFolder, Predicate<String> pluginLoaded) throws IOException {
        this.dataFolder = dataFolder;
        this.presets = dataFolder.resolve("presets");
        this.stateFolder = presets.resolve(".state");
        this.pluginLoaded = pluginLoaded;
        Path file = stateFolder.resolve("state.yml");
        state = Files.exists(file) ? read(file) : new YamlConfiguration();
        recoverPending();
    }

    /** Stays true after a rollback, so a restart does not install setup.preset again. */
    public boolean hasAppliedPreset() { return state.getString("applied") != null; }

    /** Directory names under presets/, sorted; names starting with a dot are skipped. */
    public List<String> list() {
        try (Stream<Path> entries = Files.list(presets)) {
            return entries.filter(Files::isDirectory).map(path -> path.getFileName().toString())
                    .filter(name -> !name.startsWith(".")).sorted().toList();
        } catch (IOException ex) {
            return List.of();
        }
    }

    public Profile profile(String id) throws IOException {
        YamlConfiguration manifest = read(known(id).resolve("preset.yml"));
        return new Profile(manifest.getString("name", id), manifest.getString("description", ""));
    }

    public Preview preview(String id) throws IOException {
        Path source = known(id);
        List<String> changes = new ArrayList<>();
        for (String file : FILES) {
            YamlConfiguration live = read(dataFolder.resolve(file)), next = read(source.resolve(file));
            Set<String> paths = new LinkedHashSet<>(live.getKeys(true));
            paths.addAll(next.getKeys(true));
            for (String path : paths) {
                Object before = live.get(path), after = next.get(path);
                // A section is reported through its leaves, unless a plain value replaces it.
                boolean leaf = before != null && !(before instanceof ConfigurationSection)
                        || after != null && !(after instanceof ConfigurationSection);
                if (leaf && !Objects.equals(before, after)) changes.add(file + ": " + path);
            }
        }
        List<String> missing = read(source.resolve("preset.yml")).getStringList("required-plugins")
                .stream().filter(pluginLoaded.negate()).toList();
        return new Preview(profile(id), changes, missing);
    }

    /**
     * Required plugins are not checked here; the browser offers apply only when the preview is
     * ready. A failed swap is undone at once from the backup just taken.
     */
    public void apply(String id) throws IOException {
        Path source = known(id);
        // Every file of the preset must parse before anything in the data folder changes.
        read(source.resolve("preset.yml"));
        for (String file : FILES) read(source.resolve(file));
        String stamp = Long.toString(System.currentTimeMillis());
        for (String file : FILES) copy(dataFolder.resolve(file), backup(stamp, file));
        record(state.getString("applied"), state.getString("backup"), "apply", stamp);
        try {
            for (String file : FILES) copy(source.resolve(file), dataFolder.resolve(file));
        } catch (IOException ex) {
            recoverPending();
            throw ex;
        }
        record(id, stamp, null, null);
        prune();
    }

    /** Restores the files saved by the last apply; that backup is then dropped. */
    public void rollback() throws IOException {
        String stamp = state.getString("backup");
        if (stamp == null) throw new IOException("There is no preset backup to restore.");
        record(state.getString("applied"), stamp, "rollback", stamp);
        recoverPending();
    }

    /**
     * Both pending steps end by restoring the marked backup: an apply is undone and keeps the
     * earlier record, a rollback is finished and clears the backup it used.
     */
    public void recoverPending() throws IOException {
        String step = state.getString("pending.step"), stamp = state.getString("pending.backup");
        if (step == null) return;
        for (String file : FILES) copy(backup(stamp, file), dataFolder.resolve(file));
        record(state.getString("applied"), step.equals("rollback") ? null : state.getString("backup"), null, null);
        prune();
    }

    private Path known(String id) throws IOException {
        if (!list().contains(id)) throw new IOException("Unknown preset: " + id);
        return presets.resolve(id);
    }

    private Path backup(String stamp, String file) { return stateFolder.resolve("backup-" + stamp + "-" + file); }

    /** Errors name the file relative to the data folder, e.g. presets/x/shops.yml. */
    private YamlConfiguration read(Path file) throws IOException {
        String name = dataFolder.relativize(file).toString().replace('\\', '/');
        if (!Files.isRegularFile(file)) throw new IOException(name + " is missing.");
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file.toFile());
        } catch (InvalidConfigurationException ex) {
            throw new IOException(name + " is not valid YAML: " + ex.getMessage(), ex);
        }
        return yaml;
    }

    private void record(String applied, String backup, String step, String stamp) throws IOException {
        YamlConfiguration next = new YamlConfiguration();
        next.set("applied", applied);
        next.set("backup", backup);
        if (step != null) {
            next.set("pending.step", step);
            next.set("pending.backup", stamp);
        }
        SafeYaml.save(next, stateFolder.resolve("state.yml").toFile());
        state = next;
    }

    /** Deletes every backup file except those of the backup in use. */
    private void prune() throws IOException {
        String current = state.getString("backup");
        try (Stream<Path> entries = Files.list(stateFolder)) {
            for (Path path : entries.toList()) {
                String name = path.getFileName().toString();
                if (name.startsWith("backup-") && (current == null || !name.startsWith("backup-" + current + "-")))
                    Files.delete(path);
            }
        }
    }

    /** Copies through a temporary file beside the target, so the target is never half written. */
    private static void copy(Path from, Path to) throws IOException {
        SafeYaml.write(to, Files.readAllBytes(from));
    }
}
