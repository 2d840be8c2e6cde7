/*
 * Stand-in for the Paper server: the server console as a command sender. It has every permission,
 * and what it is sent is printed as "console < text".
 */
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class ConsoleSender implements CommandSender {
    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }

    @Override public void sendMessage(String message) {
        server.out("console < " + StandInText.plain(message));
    }

    @Override public void sendMessage(Component message) {
        server.out("console < " + StandInText.plain(message));
    }
}
