/*
 * Decides whether dialogs can be used: the dialog class must be loadable, and the game version
 * read reflectively from Paper's build info must pass supportedVersion. Any reflection or linkage
 * failure means no.
 */
package com.cyrito.compat;

/** Requires the Paper dialog API and a Minecraft 1.21.11 or newer runtime. */
public final class DialogCapabilities {
    private DialogCapabilities() {
    }

    public static boolean available() {
        if (!ItemTags.available("io.papermc.paper.dialog.Dialog")) return false;
        try {
            Class<?> info = Class.forName("io.papermc.paper.ServerBuildInfo");
            Object build = info.getMethod("buildInfo").invoke(null);
            String gameVersion = (String) info.getMethod("minecraftVersionId").invoke(build);
            return supportedVersion(gameVersion);
        } catch (ReflectiveOperationException | LinkageError ex) {
            return false;
        }
    }

    /**
     * Accepts major 26 or above, 1.x with minor above 21, or 1.21.y with y at least 11. For
     * example, "1.21.11" passes, while "1.21" and "1.20.6" fail, and a non-numeric part such as
     * "11-pre1" fails through NumberFormatException.
     */
    public static boolean supportedVersion(String gameVersion) {
        String[] parts = gameVersion.split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            if (major >= 26) return true;
            if (major != 1 || parts.length < 2) return false;
            int minor = Integer.parseInt(parts[1]);
            return minor > 21 || minor == 21 && parts.length > 2 && Integer.parseInt(parts[2]) >= 11;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
