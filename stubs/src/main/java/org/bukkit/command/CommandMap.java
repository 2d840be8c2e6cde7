/* Stand-in for the Paper API: the server's table of commands. */
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
}
