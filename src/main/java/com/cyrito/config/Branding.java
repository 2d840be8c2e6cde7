/*
 * Derives the server name from branding.server-name and puts it in place of %server% in display,
 * menu, dialog and chat texts. Each getter first rewrites a few fixed preset values to their
 * %server% form, so those presets follow the configured name.
 */
package com.cyrito.config;

import org.bukkit.configuration.ConfigurationSection;

/** Name and texts derived from branding.server-name. */
public final class Branding {
    private Branding() {}

    public static String name(ConfigurationSection config) {
        return config.getString("branding.server-name", "Donut SMP All In One");
    }

    public static String expand(String text, ConfigurationSection config) {
        return text.replace("%server%", name(config));
    }

    public static String display(ConfigurationSection config) {
        String text = config.getString("branding.display-name", "&6&l%server%");
        // Only an exact match is rewritten; any other custom text keeps its own wording.
        if (text.equals("&6&lCyrito All In One")) text = "&6&l%server%";
        return expand(text, config);
    }

    public static String menuPrefix(ConfigurationSection config) {
        String prefix = config.getString("branding.menu-title-prefix", "%server% | ");
        if (prefix.equals("Cyrito | ") || prefix.equals("SMP | ")) prefix = "%server% | ";
        return expand(prefix, config);
    }

    /**
     * Unlike the other getters this takes no config, so the placeholder it returns is not expanded
     * here.
     */
    public static String dialogTitle(String text) {
        if (text.equals("<gold>Cyrito</gold> <white>All In One</white>")
                || text.equals("Cyrito All In One")) {
            return "<gold>%server%</gold>";
        }
        return text;
    }

    public static String chatPrefix(ConfigurationSection config) {
        String prefix = config.getString("messages.prefix", "&6&l%server% &8>> &f");
        if (prefix.equals("&6&lSMP &8>> &f")) prefix = "&6&l%server% &8>> &f";
        return expand(prefix, config);
    }

    public static String validateName(String value) {
        // Trims first, so "  My SMP  " comes back as "My SMP". A value that is blank or longer
        // than 48 characters after trimming throws.
        String name = value.trim();
        if (!name.isEmpty() && name.length() <= 48
                && name.chars().noneMatch(Character::isISOControl)) {
            return name;
        }
        throw new IllegalArgumentException("Use a server name of 1-48 characters without control characters.");
    }
}
