/*
 * Sends a player-list header and footer by building the packet through reflection on the player's
 * server handle and sending it. Every class name is formed from the handle's own package, and any
 * reflective failure becomes an IllegalStateException.
 */
package com.cyrito.compat;

import java.lang.reflect.Field;

import org.bukkit.entity.Player;

final class LegacyTab {
    private LegacyTab() {}

    static void send(Player player, String header, String footer) {
        try {
            Object handle = BukkitCompat.call(player, "getHandle");
            String nms = nmsPrefix(handle.getClass().getPackage().getName());
            Class<?> text = Class.forName(chatComponentName(nms));
            Class<?> packetClass = Class.forName(headerFooterPacketName(nms));
            Object packet = packetClass.getConstructor().newInstance();
            // The packet's declared fields a and b receive the header and footer in that order.
            // Each is wrapped with the text component's String constructor.
            Field top = packetClass.getDeclaredField("a");
            Field bottom = packetClass.getDeclaredField("b");
            top.setAccessible(true);
            bottom.setAccessible(true);
            top.set(packet, text.getConstructor(String.class).newInstance(header));
            bottom.set(packet, text.getConstructor(String.class).newInstance(footer));
            Object connection = handle.getClass().getField("playerConnection").get(handle);
            // sendPacket is looked up with the package's Packet class as its parameter type, not
            // the concrete packet class.
            BukkitCompat.call(connection, "sendPacket", new Class<?>[]{Class.forName(packetName(nms))}, packet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Legacy tab header API unavailable", e);
        }
    }

    private static String nmsPrefix(String packageName) {
        return packageName + ".";
    }

    private static String chatComponentName(String nms) {
        return nms + "ChatComponentText";
    }

    private static String headerFooterPacketName(String nms) {
        return nms + "PacketPlayOutPlayerListHeaderFooter";
    }

    private static String packetName(String nms) {
        return nms + "Packet";
    }
}
