/* Stand-in for the Paper API: the base class of a jar plug-in, with its data folder, config and bundled resources. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private File configFile;
    private ClassLoader loader;
    private boolean paperPlugin;
    private LifecycleEventManager<Plugin> lifecycle;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    // Not part of Paper: the stand-in loader's hook that hands the plug-in its context, once, before onLoad.
    public final void init(String name, File dataFolder, ClassLoader loader, boolean paperPlugin, LifecycleEventManager<Plugin> lifecycle) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader == null ? getClass().getClassLoader() : loader;
        this.paperPlugin = paperPlugin;
        this.lifecycle = lifecycle;
        this.logger = Logger.getLogger(name);
    }

    // Not part of Paper: the stand-in loader's switch; runs onEnable or onDisable when the state changes.
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    public PluginCommand getCommand(String name) {
        if (paperPlugin) throw new UnsupportedOperationException("Paper plug-ins register commands through the lifecycle COMMANDS event, not getCommand");
        // Only the lower-cased plain name is looked up here, whereas Bukkit retries as the
        // plug-in's lower-cased name, a colon, then the command name when the plain name finds no
        // command owned by this plug-in.
        PluginCommand command = getServer().getPluginCommand(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    public InputStream getResource(String filename) {
        return loader.getResourceAsStream(filename);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    // Reads <dataFolder>/config.yml with the jar's config.yml as defaults.
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Could not read the bundled config.yml", ex);
            }
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("Resource path cannot be null or empty");
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }
}
