/*
 * Turns configured MiniMessage text into an Adventure Component, with the server name inserted as
 * a component parsed from ampersand colour codes.
 */
package com.cyrito.dialog;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Bootstrap-time deserializer for config text with the server name placeholder. */
final class NativeText {
    private NativeText() { }

    static Component component(String raw, String server) {
        // Rewriting %server% as the <server> tag inserts the name as a finished component, so
        // MiniMessage never parses it. For example, a server name of "&6Dons" renders gold.
        return MiniMessage.miniMessage().deserialize(raw.replace("%server%","<server>"),
            Placeholder.component("server",LegacyComponentSerializer.legacyAmpersand().deserialize(server)));
    }
}
