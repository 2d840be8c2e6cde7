/*
 * Loads menus.yml and messages.yml from the data folder, seeding either from the bundled copy when
 * absent, and validates every setting strictly. The first bad value throws
 * IllegalArgumentException naming its path. parse checks the dashboard layout, builds the
 * immutable Button list, checks pause routes, and gathers inventory titles and two text catalogs
 * keyed by bundled default text. Layout getters later read straight from the kept menus config,
 * which parse has already range-checked.
 */
package com.cyrito.config;

import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.Materials;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Strictly validated menu/message customization loaded from persistent YAML. */
public final class Customization {
    /**
     * One dashboard button. parse guarantees a lowercase ID, a non-air item material, an in-range
     * slot, a command with any leading slash removed, and a permission that is either empty or a
     * valid node.
     */
    public record Button(String id, String label, Material icon, int slot, String command,
                         String permission, boolean enabled, List<String> lore) {
        public boolean visible(Player player) {
            // An empty permission means no check is made; a disabled button is hidden from
            // everyone.
            return enabled && (permission.isEmpty() || player.hasPermission(permission));
        }
    }

    private final YamlConfiguration menus;
    private final List<Button> buttons;
    /**
     * Text overrides keyed by the bundled default text rather than by config key; see catalog.
     */
    private final Map<String, String> menuText;
    private final Map<String, String> messages;
    private final Map<String, String> titles;

    private Customization(YamlConfiguration menus, List<Button> buttons,
                          Map<String, String> menuText, Map<String, String> messages,
                          Map<String, String> titles) {
        this.menus = menus;
        this.buttons = List.copyOf(buttons);
        this.menuText = Map.copyOf(menuText);
        this.messages = Map.copyOf(messages);
        this.titles = Map.copyOf(titles);
    }

    /**
     * Reads both files through read, which creates them when missing, then validates through
     * parse, so any failure surfaces as IllegalArgumentException.
     */
    public static Customization load(Path dataFolder) {
        YamlConfiguration menus = read(dataFolder.resolve("menus.yml"), "menus.yml");
        YamlConfiguration messages = read(dataFolder.resolve("messages.yml"), "messages.yml");
        return parse(menus, messages);
    }

    public static YamlConfiguration defaults(String name) {
        YamlConfiguration loaded = new YamlConfiguration();
        // Resources are looked up at the classpath root. A missing resource or bad YAML is
        // rethrown as IllegalArgumentException naming the resource.
        try (InputStream input = Customization.class.getResourceAsStream("/" + name)) {
            if (input == null) throw new IOException("Missing bundled resource " + name);
            loaded.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            return loaded;
        } catch (Exception error) {
            throw new IllegalArgumentException(name + ": " + error.getMessage(), error);
        }
    }

    public static YamlConfiguration read(Path target, String name) {
        try {
            // A missing file is seeded with the bundled copy before loading, so the first start
            // writes an editable default.
            if (!Files.exists(target)) {
                Files.createDirectories(target.getParent());
                try (InputStream input = Objects.requireNonNull(
                        Customization.class.getResourceAsStream("/" + name))) {
                    Files.copy(input, target);
                }
            }
            YamlConfiguration loaded = new YamlConfiguration();
            loaded.load(target.toFile());
            // Defaults let keys absent from the user's file fall back to the bundled values.
            loaded.setDefaults(defaults(name));
            return loaded;
        } catch (Exception error) {
            throw new IllegalArgumentException(target.getFileName() + ": " + error.getMessage(), error);
        }
    }

    public static Customization parse(YamlConfiguration menus, YamlConfiguration messages) {
        // Defaults are set again here, so callers may pass configs that did not come from read.
        menus.setDefaults(defaults("menus.yml"));
        messages.setDefaults(defaults("messages.yml"));

        // Rows bound the slot range; for example, 3 rows allow slots 0 to 26.
        int rows = integer(menus, "dashboard.inventory-rows", 1, 6);
        // Columns and the pause values are only validated here; their getters read them later.
        integer(menus, "dashboard.columns", 1, 4);
        string(menus, "dashboard.summary");
        int closeSlot = integer(menus, "dashboard.close-slot", 0, rows * 9 - 1);
        integer(menus, "pause.button-width", 150, 400);
        string(menus, "pause.title");
        string(menus, "pause.external-title");
        string(menus, "pause.close-label");
        List<String> order = strings(menus, "dashboard.order");
        // At most 53 buttons fit, because 6 rows give 54 slots and the close slot takes one.
        if (order.isEmpty() || order.size() > 53) throw invalid("dashboard.order", "must contain 1-53 unique button IDs");

        Set<String> seen = new HashSet<>();
        Set<Integer> slots = new HashSet<>();
        // The close slot is reserved first, so no enabled button can take it.
        slots.add(closeSlot);
        List<Button> loadedButtons = new ArrayList<>();
        for (String id : order) {
            // IDs become config path segments, so they are limited to lowercase letters, digits,
            // underscore and hyphen, and each may appear only once.
            if (!id.matches("[a-z0-9_-]+") || !seen.add(id)) {
                throw invalid("dashboard.order", "invalid or duplicate ID: " + id);
            }
            String path = "dashboard.buttons." + id;
            if (!menus.isConfigurationSection(path)) throw invalid(path, "missing button definition");
            String label = string(menus, path + ".label");
            String iconName = string(menus, path + ".icon");
            Material icon = Materials.icon(iconName);
            // Air variants and legacy materials are rejected along with unknown names.
            if (icon == null || icon == Material.AIR || icon == Materials.CAVE_AIR
                    || icon == Materials.VOID_AIR || BukkitCompat.legacy(icon)) {
                throw invalid(path + ".icon", "unknown item material: " + iconName);
            }
            int slot = integer(menus, path + ".slot", 0, rows * 9 - 1);
            boolean enabled = bool(menus, path + ".enabled");
            // Only enabled buttons claim slots, so a disabled button may share a slot with another
            // button.
            if (enabled && !slots.add(slot)) throw invalid(path + ".slot", "overlaps another button or the close slot");
            // One leading slash is removed, so "/spawn" is stored as "spawn".
            String command = string(menus, path + ".command").replaceFirst("^/", "");
            if (command.isBlank() || command.length() > 256 || command.chars().anyMatch(Character::isISOControl)) {
                throw invalid(path + ".command", "must be one player command");
            }
            // Presence is checked separately because getString would turn a number or a list into
            // text.
            if (menus.contains(path + ".permission") && !menus.isString(path + ".permission")) {
                throw invalid(path + ".permission", "must be text");
            }
            String permission = menus.getString(path + ".permission", "");
            if (!permission.isEmpty() && !permission.matches("[A-Za-z0-9_.*-]+")) {
                throw invalid(path + ".permission", "invalid permission node");
            }
            loadedButtons.add(new Button(id, label, icon, slot, command, permission, enabled,
                    List.copyOf(strings(menus, path + ".lore"))));
        }

        Set<String> pauseRoutes = new HashSet<>();
        // Each route must come from the fixed set, appear once, and have a nonempty pause.labels
        // entry.
        for (String route : strings(menus, "pause.order")) {
            if (!Set.of("main", "settings", "auction", "orders", "homes", "friends").contains(route)
                    || !pauseRoutes.add(route)) {
                throw invalid("pause.order", "invalid or duplicate route: " + route);
            }
            string(menus, "pause.labels." + route);
        }
        if (pauseRoutes.isEmpty()) throw invalid("pause.order", "at least one route is required");

        Map<String, String> titles = new LinkedHashMap<>();
        if (!menus.isConfigurationSection("inventory-titles")) {
            throw invalid("inventory-titles", "must be a mapping of headings to text");
        }
        // Every heading under inventory-titles must map to nonempty text.
        for (String key : menus.getConfigurationSection("inventory-titles").getKeys(false)) {
            titles.put(key, string(menus, "inventory-titles." + key));
        }

        Map<String, String> menuText = catalog(menus, "menus.yml", "text");
        Map<String, String> messageText = catalog(messages, "messages.yml", "messages");
        return new Customization(menus, loadedButtons, menuText, messageText, titles);
    }

    /**
     * Iterates the keys of the bundled section, not the user's. Extra user keys are ignored, and
     * every bundled key must be text in the loaded file.
     */
    private static Map<String, String> catalog(YamlConfiguration loaded, String resource, String section) {
        ConfigurationSection defaults = defaults(resource).getConfigurationSection(section);
        Map<String, String> result = new HashMap<>();
        for (String key : defaults.getKeys(false)) {
            String path = section + "." + key;
            if (!loaded.isString(path)) throw invalid(path, "must be a text string");
            // Maps bundled text to loaded text. If bundled text.back is "Back" and the user writes
            // "Return", a lookup of "Back" gives "Return". When two bundled keys share the same
            // default text, the later one overwrites the earlier.
            result.put(defaults.getString(key), loaded.getString(path));
        }
        return result;
    }

    private static String string(ConfigurationSection section, String path) {
        // Numbers, lists and blank strings all fail; only real nonblank text passes.
        if (!section.isString(path) || section.getString(path).isBlank()) {
            throw invalid(path, "must be nonempty text");
        }
        return section.getString(path);
    }

    private static int integer(ConfigurationSection section, String path, int minimum, int maximum) {
        // isInt rejects non-integers, and both bounds are inclusive.
        if (!section.isInt(path) || section.getInt(path) < minimum || section.getInt(path) > maximum) {
            throw invalid(path, "must be an integer between " + minimum + " and " + maximum);
        }
        return section.getInt(path);
    }

    private static boolean bool(ConfigurationSection section, String path) {
        if (!section.isBoolean(path)) throw invalid(path, "must be true or false");
        return section.getBoolean(path);
    }

    private static List<String> strings(ConfigurationSection section, String path) {
        // Every element must already be a String, so a list holding a number fails instead of
        // being converted.
        if (!section.isList(path) || section.getList(path).stream().anyMatch(value -> !(value instanceof String))) {
            throw invalid(path, "must be a list of text values");
        }
        return section.getStringList(path);
    }

    private static IllegalArgumentException invalid(String path, String message) {
        return new IllegalArgumentException(path + ": " + message);
    }

    public List<Button> buttons() { return buttons; }
    /** Rejects button icons whose material has no item form. */
    public void validateRuntimeItems() {
        // Runs as its own step after parse, because a material can pass parse and still have no
        // item form.
        for (Button button : buttons) {
            if (!BukkitCompat.item(button.icon())) {
                throw invalid("dashboard.buttons." + button.id() + ".icon",
                        "material has no item form");
            }
        }
    }
    /**
     * These getters read the config directly, since parse has already made sure each value is
     * present and in range.
     */
    public int rows() { return menus.getInt("dashboard.inventory-rows"); }
    public int columns() { return menus.getInt("dashboard.columns"); }
    public int closeSlot() { return menus.getInt("dashboard.close-slot"); }
    /**
     * Inserts %money% as given and %shards% as a decimal number; for example, "%shards% shards"
     * with 5 gives "5 shards".
     */
    public String summary(String money, int shards) {
        return menus.getString("dashboard.summary").replace("%money%", money).replace("%shards%", Integer.toString(shards));
    }

    /**
     * Unknown canonical text comes back unchanged.
     */
    public String menuText(String canonical) { return menuText.getOrDefault(canonical, canonical); }
    public String message(String canonical) { return messages.getOrDefault(canonical, canonical); }
    public List<String> pauseOrder() { return menus.getStringList("pause.order"); }
    public String pause(String key) { return menus.getString("pause." + key); }
    public int pauseWidth() { return menus.getInt("pause.button-width"); }

    public String inventoryTitle(String canonical, ConfigurationSection branding) {
        // Strips a leading "SMP | " or "menu:" marker, and turns "creator:" into a "Creator | "
        // heading before matching.
        String body = canonical.startsWith("SMP | ") ? canonical.substring(6)
                : canonical.startsWith("menu:") ? canonical.substring(5)
                : canonical.startsWith("creator:") ? "Creator | " + canonical.substring(8) : canonical;
        String original = body;
        // The longest configured heading that matches the whole title or a leading word sequence wins.
        String screen = titles.keySet().stream()
                .filter(key -> original.equals(key) || original.startsWith(key + " "))
                .max(Comparator.comparingInt(String::length)).orElse(null);
        // With the key "Auction House" mapped to "&eAuctions", the body "Auction House Page 2"
        // becomes "&eAuctions Page 2". The unmatched tail is kept, and %server% in the heading
        // text is expanded.
        if (screen != null) body = Branding.expand(titles.get(screen), branding) + body.substring(screen.length());
        // The configured menu prefix is always added, whichever marker the input carried.
        return Branding.menuPrefix(branding) + body;
    }
}
