/*
 * Stand-in for the Paper server: the command map. It keeps Paper's BasicCommands registered
 * through the lifecycle COMMANDS event and Bukkit commands (plugin.yml PluginCommands and those
 * registered on the command map), each under its name, its aliases and "prefix:name", and runs a
 * typed command line for a sender.
 */
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public final class Commands implements CommandMap, io.papermc.paper.command.brigadier.Commands {
    private final Map<String, Command> bukkit = new LinkedHashMap<>();
    private final Map<String, BasicCommand> basic = new LinkedHashMap<>();
    private final String prefix;

    Commands(String prefix) {
        this.prefix = prefix;
    }

    @Override public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        bukkit.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        boolean free = bukkit.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) bukkit.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        return free;
    }

    @Override public Set<String> register(String label, String description, Collection<String> aliases, BasicCommand command) {
        Set<String> registered = new LinkedHashSet<>();
        for (String name : concat(label, aliases)) {
            name = name.toLowerCase(Locale.ROOT);
            basic.put(prefix + ":" + name, command);
            if (basic.putIfAbsent(name, command) == null) registered.add(name);
        }
        return registered;
    }

    Command get(String name) {
        return bukkit.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs "label arg arg..." (no slash); false when no command has that label. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        BasicCommand paper = basic.get(label);
        if (paper != null && paper.canUse(sender)) {
            paper.execute(source(sender), args);
            return true;
        }
        Command command = bukkit.get(label);
        if (command == null) return false;
        if (!command.execute(sender, label, args) && !command.getUsage().isEmpty())
            sender.sendMessage(command.getUsage().replace("<command>", label));
        return true;
    }

    /** The suggestions a client would show for a line that ends where the cursor is. */
    List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" +", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        BasicCommand paper = basic.get(label);
        if (paper != null && paper.canUse(sender)) return new ArrayList<>(paper.suggest(source(sender), args));
        Command command = bukkit.get(label);
        return command == null ? List.of() : command.tabComplete(sender, label, args);
    }

    private static CommandSourceStack source(CommandSender sender) {
        return () -> sender;
    }

    private static List<String> concat(String label, Collection<String> aliases) {
        List<String> names = new ArrayList<>(List.of(label));
        if (aliases != null) names.addAll(aliases);
        return names;
    }
}
