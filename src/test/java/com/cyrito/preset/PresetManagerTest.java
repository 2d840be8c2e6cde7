/*
 * Tests presets that replace the live config.yml and shops.yml with the files from presets/<id>.
 * The live files are backed up first so that a rollback can restore them. setUp writes the live
 * files and a "calm" preset, and builds a manager whose plug-in check reports every plug-in as
 * missing. live() joins the two live files so a single comparison covers both. Files under
 * presets/.state hold backups and a marker for an apply in progress, and a new manager puts back
 * the backed-up files when it finds that marker.
 */
package com.cyrito.preset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresetManagerTest {
    /**
     * These are the live contents before any apply; CONFIG + SHOPS is what live() reads when
     * nothing has changed.
     */
    private static final String CONFIG = "a: 1\nb: same\n", SHOPS = "categories: {}\n";
    @TempDir Path folder;

    private void write(String file, String text) throws IOException {
        Files.createDirectories(folder.resolve(file).getParent());
        Files.writeString(folder.resolve(file), text);
    }

    private String live() throws IOException {
        return Files.readString(folder.resolve("config.yml")) + Files.readString(folder.resolve("shops.yml"));
    }

    private PresetManager setUp() throws IOException {
        write("config.yml", CONFIG);
        write("shops.yml", SHOPS);
        write("presets/calm/config.yml", "a: 2\nb: same\n");
        write("presets/calm/shops.yml", "categories: {x: {name: X}}\n");
        write("presets/calm/preset.yml", "name: Calm\ndescription: Quiet\nrequired-plugins: [Vault]\n");
        // name -> false makes every required plug-in count as missing.
        return new PresetManager(folder, name -> false);
    }

    @Test
    void applyThenRollbackGivesBackTheFiles() throws IOException {
        PresetManager presets = setUp();
        presets.apply("calm");
        assertEquals("a: 2\nb: same\ncategories: {x: {name: X}}\n", live());
        assertTrue(presets.hasAppliedPreset());
        presets.rollback();
        assertEquals(CONFIG + SHOPS, live());
        // The backup has been used, so a second rollback throws.
        assertThrows(IOException.class, presets::rollback, "the backup is used once");
        assertTrue(new PresetManager(folder, name -> false).hasAppliedPreset(), "a rollback does not bring back the first-start install");
    }

    @Test
    void applyInterruptedAfterTheMarkerIsRecoveredAtTheNextStart() throws IOException {
        setUp();
        // the state an apply leaves when it stops after backing up, marking and swapping one file
        write("presets/.state/backup-7-config.yml", CONFIG);
        write("presets/.state/backup-7-shops.yml", SHOPS);
        write("presets/.state/state.yml", "pending:\n  step: apply\n  backup: '7'\n");
        write("config.yml", "a: 2\nb: same\n");
        PresetManager presets = new PresetManager(folder, name -> false);
        // Building the manager restores both files from backup 7.
        assertEquals(CONFIG + SHOPS, live());
        assertFalse(presets.hasAppliedPreset());
        assertThrows(IOException.class, presets::rollback);
    }

    @Test
    void unknownIdAndBrokenPresetAreRefusedWithNothingChanged() throws IOException {
        PresetManager presets = setUp();
        write("presets/broken/config.yml", "a: 3\n");
        // The unclosed list makes this shops.yml fail to parse, and the error names its path.
        write("presets/broken/shops.yml", "categories: [\n");
        write("presets/broken/preset.yml", "name: Broken\n");
        assertTrue(assertThrows(IOException.class, () -> presets.apply("nope")).getMessage().contains("nope"));
        assertTrue(assertThrows(IOException.class, () -> presets.apply("broken")).getMessage().contains("presets/broken/shops.yml"));
        // The refused applies changed neither file and left no marker.
        assertEquals(CONFIG + SHOPS, live());
        assertFalse(presets.hasAppliedPreset());
        assertFalse(Files.exists(folder.resolve("presets/.state/state.yml")));
    }

    @Test
    void previewListsChangedPathsAndMissingPlugins() throws IOException {
        PresetManager.Preview preview = setUp().preview("calm");
        // Changes are given per file as dotted key paths; the unchanged key b is not listed.
        assertTrue(preview.changes().contains("config.yml: a") && preview.changes().contains("shops.yml: categories.x.name"), preview.changes().toString());
        assertFalse(preview.changes().contains("config.yml: b"));
        assertEquals(List.of("Vault"), preview.missingPlugins());
        assertFalse(preview.ready());
        // Once Vault counts as present, nothing is missing and the preview is ready.
        assertTrue(new PresetManager(folder, "Vault"::equals).preview("calm").ready());
        assertEquals("Calm", preview.profile().name());
    }
}
