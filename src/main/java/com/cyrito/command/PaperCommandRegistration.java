/*
 * Registers the plugin.yml commands through Paper's lifecycle COMMANDS event instead of the Bukkit
 * command map. The commands section is read once, when register is called. The event handler
 * builds a fresh BasicCommand for each name every time the event fires. Each BasicCommand decides
 * access in canUse and runs its work inside plugin.platform().locked. It routes chestshop and
 * keys/keyall to their managers, and any other name to the extensions and then to the legacy
 * SmpCommand.
 */
package com.cyrito.command;

import com.cyrito.CyritoPlugin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PaperCommandRegistration {
    public static void register(CyritoPlugin plugin, SmpCommand legacy) {
        YamlConfiguration commands = YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(plugin.getResource("plugin.yml")), StandardCharsets.UTF_8));
        ConfigurationSection section = Objects.requireNonNull(commands.getConfigurationSection("commands"));
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            for (String name : section.getKeys(false)) {
                // A plain Bukkit Command wrapper lets the legacy handler, which expects a Command
                // argument, be reused; its execute forwards straight to legacy.onCommand.
                Command delegate = new Command(name) {
                    @Override
                    public boolean execute(CommandSender sender, String label, String[] args) {
                        return legacy.onCommand(sender, this, label, args);
                    }
                };
                event.registrar().register(name, section.getString(descriptionKey(name), "Cyrito command"), section.getStringList(aliasesKey(name)), new BasicCommand() {
                    // Access is decided only here. executeLocked does no permission check and
                    // sends no "No permission" message, unlike the Bukkit path.
                    @Override
                    public boolean canUse(CommandSender sender) {
                        return sender.hasPermission("cyrito.use");
                    }

                    @Override
                    public void execute(CommandSourceStack stack, String[] args) {
                        // The legacy boolean result is discarded, since BasicCommand.execute
                        // returns nothing.
                        plugin.platform().locked(() -> executeLocked(stack, args));
                    }

                    private void executeLocked(CommandSourceStack stack, String[] args) {
                        if (name.equals("chestshop")) {
                            plugin.chestShops().command(stack.getSender(), args);
                            return;
                        }
                        if (name.equals("keys") || name.equals("keyall")) {
                            plugin.crates().command(stack.getSender(), name, args);
                            return;
                        }
                        // The name is passed as the label, so legacy.onCommand receives the
                        // configured name even when an alias was typed.
                        if (!plugin.extensions().command(stack.getSender(), name, args)) delegate.execute(stack.getSender(), name, args);
                    }

                    @Override
                    public Collection<String> suggest(CommandSourceStack stack, String[] args) {
                        // Suggestions come from the legacy tab completer, called with the wrapper
                        // Command, under the same lock used for execution.
                        return plugin.platform().locked(() -> legacy.onTabComplete(stack.getSender(), delegate, name, args));
                    }
                });
            }
        });
    }

    private static String descriptionKey(String name) {
        // Keys are relative to the commands section, e.g. keys gives keys.description; when no
        // description is set, the default is "Cyrito command".
        return name + ".description";
    }

    private static String aliasesKey(String name) {
        return name + ".aliases";
    }
}
