/* Stand-in for the Paper API: a named command with its description, usage, aliases and permission. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A null usage becomes empty here, not "/" plus the name as in Paper, and default tab completion
 * is empty, not Paper's player-name suggestions.
 */
public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;
    private String permission;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usage = usageMessage == null ? "" : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
