/*
 * Checks the bundled configuration files and how bad values are refused or good ones applied. One
 * test loads Customization straight from a temporary folder, then edits and reloads the menus.yml
 * and messages.yml it finds there. The other runs a whole server in both platform modes and breaks
 * dialogs.yml under a live plug-in. Errors are expected as IllegalArgumentException whose message
 * starts with the path of the bad value, and a refused reload must leave the earlier layout
 * working.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyrito.config.Customization;

import standin.StandInServer;

class ResourcesTest {
    @Test
    void bundledMenusAndMessagesPassAndABrokenValueIsRefusedByPath(@TempDir Path folder) throws Exception {
        // Loading from the empty folder leaves menus.yml and messages.yml in it, which the edits
        // below read back and rewrite.
        Customization bundled = Customization.load(folder);
        Set<String> commands = YamlConfiguration.loadConfiguration(Path.of("src/main/resources/plugin.yml").toFile())
                .getConfigurationSection("commands").getKeys(false);
        // Only the first word of a button's command is checked, so a command with arguments passes
        // as long as that word is a command key in plugin.yml.
        for (Customization.Button button : bundled.buttons())
            assertTrue(commands.contains(button.command().split(" ")[0]), "dashboard button runs a plug-in command: " + button.command());
        assertEquals(6, bundled.pauseOrder().size());

        Path menus = folder.resolve("menus.yml");
        String good = Files.readString(menus);
        // Nine columns is outside the allowed 1 to 4, and the message names the setting by its
        // YAML path.
        Files.writeString(menus, good.replace("columns: 3", "columns: 9"));
        assertEquals("dashboard.columns: must be an integer between 1 and 4",
                assertThrows(IllegalArgumentException.class, () -> Customization.load(folder)).getMessage());
        Files.writeString(menus, good.replace("icon: EMERALD", "icon: NOT_A_THING"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Customization.load(folder)).getMessage()
                .startsWith("dashboard.buttons.shop.icon: "));
        // The catalogs are keyed by the bundled entries: a new value replaces the text the code sends.
        Path messages = folder.resolve("messages.yml");
        Files.writeString(menus, good.replace("back: \"Back\"", "back: \"Return\""));
        Files.writeString(messages, Files.readString(messages).replace("\"&cYou do not have enough money.\"", "\"&cToo poor.\""));
        Customization edited = Customization.load(folder);
        assertEquals("Return", edited.menuText("Back"));
        assertEquals("&cToo poor.", edited.message("&cYou do not have enough money."));
        Files.writeString(menus, good);
        // An unclosed flow list makes messages.yml unparsable; the refusal names the file rather
        // than a key.
        Files.writeString(messages, "messages: [oops\n");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Customization.load(folder)).getMessage().startsWith("messages.yml: "));
    }

    @Test
    void bothMenuKindsRefuseADialogsFileWithAnUnknownSetting() throws Exception {
        for (StandInServer.Mode mode : new StandInServer.Mode[] {StandInServer.Mode.PAPER, StandInServer.Mode.LEGACY}) {
            try (Play play = new Play(mode)) {
                Object menus = PlatformTest.call(play.server.plugin(), "dialogs");
                Path dialogs = play.dataFolder().resolve("dialogs.yml");
                // A one-letter misspelling inside the settings list is enough to fail the reload,
                // in the Paper mode and the older one alike.
                Files.writeString(dialogs, Files.readString(dialogs).replace("settings: [public_chat,", "settings: [public_chatt,"));
                Exception refused = assertThrows(IllegalArgumentException.class, () -> PlatformTest.call(menus, "reload"));
                assertTrue(refused.getMessage().contains("public_chatt"), refused.getMessage());
                assertTrue(play.text("join Alice", "as Alice", "/settings").contains("Chat"), "the old layout stays in use");
            }
        }
    }
}
