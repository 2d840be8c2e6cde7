/*
 * Chat text helpers: translates & colour codes into section-sign codes, formats money the one way
 * every screen shows it, and sends prefixed messages.
 */
package com.cyrito.util;

import java.util.Locale;

import org.bukkit.command.CommandSender;

public final class Text {
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private Text() {}

    /** "&6&lName" becomes "\u00a76\u00a7lName"; an & not followed by a code stays as it is. */
    public static String color(String text) {
        if (text == null) return "";
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** For example 1234.5 gives "$1,234.50". */
    public static String money(double amount) {
        return String.format(Locale.ROOT, "$%,.2f", amount);
    }

    public static void send(CommandSender sender, String prefix, String message) {
        sender.sendMessage(color((prefix == null ? "" : prefix) + message));
    }
}
