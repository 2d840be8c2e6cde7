/*
 * Stand-in for the Paper server: turns what players are sent into the plain text the console
 * prints, dropping section-sign colour codes.
 */
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class StandInText {
    private StandInText() {}

    public static String plain(String legacy) {
        return legacy == null ? "" : legacy.replaceAll("\u00a7[0-9a-fk-orA-FK-ORxX]", "");
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
