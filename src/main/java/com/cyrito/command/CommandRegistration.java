/*
 * Registers every command listed in the plugin.yml bundled in the plugin jar and routes each call
 * to the chest shop, crate, extension or legacy handler. When the platform reports modern command
 * support, all of the work is handed to PaperCommandRegistration. Otherwise each command the
 * server already knows gets an executor and a tab completer. A command the server cannot supply is
 * wrapped in LegacyPaperCommand and added to the server's command map. Both routes run their
 * handlers inside plugin.platform().locked and use the same permission check and routing order.
 */
package com.cyrito.command;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class CommandRegistration {
    public static void register(CyritoPlugin plugin, SmpCommand legacy) {
        // Return early so that the plugin.yml commands are not registered a second time through
        // the Bukkit path.
        if (plugin.platform().modernCommands()) {
            PaperCommandRegistration.register(plugin, legacy);
            return;
        }
        // A missing plugin.yml resource or a missing commands section fails here with
        // NullPointerException.
        YamlConfiguration commands = YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(plugin.getResource("plugin.yml")), StandardCharsets.UTF_8));
        for (String name : Objects.requireNonNull(commands.getConfigurationSection("commands")).getKeys(false)) {
            PluginCommand command;
            // getCommand can throw UnsupportedOperationException, and that case is handled the
            // same as a command the server did not register.
            try {
                command = plugin.getCommand(name);
            } catch (UnsupportedOperationException ignored) {
                command = null;
            }
            if (command == null) {
                registerDynamic(plugin, legacy, commands, name);
                continue;
            }
            // The permission test comes first, and returning true after the message stops the
            // usage text from being shown. chestshop and keys/keyall are claimed before the
            // extensions. Any other name goes to the extensions first and reaches the legacy
            // handler only if no extension handled it. The configured name, not the typed label,
            // is passed on, so an alias routes exactly like its main name.
            command.setExecutor((sender, cmd, label, args) -> plugin.platform().locked(() -> {
                if (!sender.hasPermission("cyrito.use")) {
                    plugin.msg(sender, "&cNo permission.");
                    return true;
                }
                if (name.equals("chestshop")) {
                    plugin.chestShops().command(sender, args);
                    return true;
                }
                if (name.equals("keys") || name.equals("keyall")) {
                    plugin.crates().command(sender, name, args);
                    return true;
                }
                return plugin.extensions().command(sender, name, args) || legacy.onCommand(sender, cmd, name, args);
            }));
            // Tab completion also runs under the platform lock and also receives the configured
            // name instead of the typed alias.
            command.setTabCompleter((sender, cmd, label, args) -> plugin.platform().locked(() -> legacy.onTabComplete(sender, cmd, name, args)));
        }
    }

    private static void registerDynamic(CyritoPlugin plugin, SmpCommand legacy, YamlConfiguration commands, String name) {
        LegacyPaperCommand command = new LegacyPaperCommand(plugin, legacy, name,
                commands.getString(descriptionKey(name), "SMP command"),
                commands.getStringList(aliasesKey(name)));
        // The command map is looked up by method name through BukkitCompat instead of a direct API
        // call.
        CommandMap map = (CommandMap) BukkitCompat.call(plugin.getServer(), "getCommandMap");
        // The lowercased plugin name becomes the fallback prefix, so the command is also reachable
        // as pluginname:command. Locale.ROOT makes the lowercasing independent of the server's
        // default locale.
        map.register(plugin.getName().toLowerCase(Locale.ROOT), command);
    }

    private static String descriptionKey(String name) {
        // Keys are absolute because they are read from the root of plugin.yml, e.g. keys gives
        // commands.keys.description.
        return "commands." + name + ".description";
    }

    private static String aliasesKey(String name) {
        return "commands." + name + ".aliases";
    }

    /**
     * A command object placed straight into the command map for names that have no PluginCommand.
     * Its execute repeats the routing set up in register, so both routes behave the same.
     */
    static final class LegacyPaperCommand extends Command implements PluginIdentifiableCommand {
        private final CyritoPlugin plugin;

        private final SmpCommand delegate;


        LegacyPaperCommand(CyritoPlugin plugin, SmpCommand delegate, String name, String description, List<String> aliases) {
            // Usage is a slash followed by the name, e.g. chestshop gives /chestshop.
            super(name, description, usageFor(name), aliases);
            this.plugin = plugin;
            this.delegate = delegate;
            // The permission is declared on the command as well as being checked inside execute.
            setPermission("cyrito.use");
        }

        @Override
        public Plugin getPlugin() {
            return plugin;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            return plugin.platform().locked(() -> {
                if (!sender.hasPermission("cyrito.use")) {
                    plugin.msg(sender, "&cNo permission.");
                    return true;
                }
                // getName is the registered name, not the alias in label, so routing matches what
                // register does.
                String name = getName();
                if (name.equals("chestshop")) {
                    plugin.chestShops().command(sender, args);
                    return true;
                }
                if (name.equals("keys") || name.equals("keyall")) {
                    plugin.crates().command(sender, name, args);
                    return true;
                }
                return plugin.extensions().command(sender, name, args) || delegate.onCommand(sender, this, name, args);
            });
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return plugin.platform().locked(() -> delegate.onTabComplete(sender, this, getName(), args));
        }

        private static String usageFor(String name) {
            return "/" + name;
        }
    }
}
