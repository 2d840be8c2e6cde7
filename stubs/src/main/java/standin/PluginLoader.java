/*
 * Stand-in for the Paper server: loads a plug-in from its jar (or classes folder) as Paper does. It
 * reads paper-plugin.yml, or plugin.yml on a server before 1.19.3, refuses a descriptor whose
 * api-version is newer than the server, runs the bootstrapper of a Paper plug-in, creates the main
 * class in its own class loader and hands it its data folder. The class loader looks in the
 * plug-in first and hides the classes the server being played does not have.
 */
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.StandInDialog;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.StandInLifecycleManager;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.event.RegistryComposeEvent;
import io.papermc.paper.registry.event.RegistryEvents;
import io.papermc.paper.registry.event.WritableRegistry;
import io.papermc.paper.tag.PostFlattenTagRegistrar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

final class PluginLoader {
    private PluginLoader() {}

    /** Looks in the plug-in first; a hidden name is not found at all. */
    static final class PluginClassLoader extends URLClassLoader {
        private final List<String> hidden;

        PluginClassLoader(URL location, ClassLoader parent, List<String> hidden) {
            super(new URL[]{location}, parent);
            this.hidden = hidden;
        }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            for (String prefix : hidden) if (name.startsWith(prefix)) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                // Every class except java.* is looked for in the plug-in before the parent, so a
                // bundled copy of a server or API class wins; Bukkit's plug-in class loader asks
                // its parent first.
                if (type == null && !name.startsWith("java.")) {
                    try { type = findClass(name); } catch (ClassNotFoundException notInPlugin) { type = null; }
                }
                if (type == null) type = getParent().loadClass(name);
                if (resolve) resolveClass(type);
                return type;
            }
        }

        @Override public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }

    static JavaPlugin load(StandInServer server, Path location) throws IOException, ReflectiveOperationException {
        PluginClassLoader loader = new PluginClassLoader(location.toUri().toURL(), PluginLoader.class.getClassLoader(), server.mode().hidden);
        boolean paper = server.mode() != StandInServer.Mode.LEGACY;
        // Any mode but LEGACY demands paper-plugin.yml and fails without it, while a real Paper
        // server also loads plug-ins that ship only plugin.yml.
        YamlConfiguration descriptor = read(loader, paper ? "paper-plugin.yml" : "plugin.yml");
        String name = descriptor.getString("name");
        String api = descriptor.getString("api-version");
        if (api != null && newer(api, server.mode().version))
            throw new IOException("Could not load " + name + ": its api-version " + api + " is newer than this server (" + server.mode().version + ")");
        File dataFolder = server.runDirectory().resolve("plugins").resolve(name).toFile();
        server.permissions(descriptor.getConfigurationSection("permissions"));
        String bootstrapper = descriptor.getString("bootstrapper");
        if (paper && bootstrapper != null) bootstrap(server, loader, bootstrapper, dataFolder.toPath());
        JavaPlugin plugin = (JavaPlugin) Class.forName(descriptor.getString("main"), true, loader).getConstructor().newInstance();
        StandInLifecycleManager<Plugin> lifecycle = new StandInLifecycleManager<>();
        plugin.init(name, dataFolder, loader, paper, lifecycle);
        server.plugins().add(plugin);
        ConfigurationSection commands = descriptor.getConfigurationSection("commands");
        if (!paper && commands != null) {
            for (String label : commands.getKeys(false)) server.commands().register(name, new PluginCommand(label, plugin));
        }
        // onLoad and enabling follow each other at once for this one plug-in, whereas a real
        // server runs onLoad for every plug-in before it enables any.
        plugin.onLoad();
        plugin.setEnabled(true);
        if (paper && server.mode() != StandInServer.Mode.PAPER_1_20 && plugin.isEnabled()) {
            ReloadableRegistrarEvent<io.papermc.paper.command.brigadier.Commands> event = server::commands;
            lifecycle.fire(LifecycleEvents.COMMANDS, event);
        }
        return plugin;
    }

    /** Compares part by part: 1.21 is newer than 1.20.4, and 1.19 is not newer than 1.19.2. */
    private static boolean newer(String api, String server) {
        String[] a = api.split("\\."), s = server.split("\\.");
        for (int i = 0; i < a.length; i++) {
            int mine = Integer.parseInt(a[i]), theirs = i < s.length ? Integer.parseInt(s[i]) : 0;
            if (mine != theirs) return mine > theirs;
        }
        return false;
    }

    private static YamlConfiguration read(ClassLoader loader, String resource) throws IOException {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("The plug-in has no " + resource);
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** Runs the bootstrapper, then the dialog registry's compose event and the dialog tags' post-flatten event. */
    private static void bootstrap(StandInServer server, ClassLoader loader, String type, Path dataDirectory) throws ReflectiveOperationException {
        PluginBootstrap bootstrap = (PluginBootstrap) Class.forName(type, true, loader).getConstructor().newInstance();
        StandInLifecycleManager<BootstrapContext> lifecycle = new StandInLifecycleManager<>();
        bootstrap.bootstrap(new BootstrapContext() {
            @Override public LifecycleEventManager<BootstrapContext> getLifecycleManager() { return lifecycle; }
            @Override public Path getDataDirectory() { return dataDirectory; }
        });
        WritableRegistry<Dialog, DialogRegistryEntry.Builder> registry = (key, value) -> {
            StandInDialog.Builder builder = new StandInDialog.Builder();
            value.accept(builder);
            server.dialogs().put(key.asString(), builder.build());
        };
        RegistryComposeEvent<Dialog, DialogRegistryEntry.Builder> compose = () -> registry;
        lifecycle.fire(RegistryEvents.DIALOG.compose(), compose);
        PostFlattenTagRegistrar<Dialog> tags = (tag, values) -> {
            for (var value : values) server.dialogTags().computeIfAbsent(tag.key().asString().toLowerCase(Locale.ROOT), t -> new java.util.ArrayList<>()).add(value.asString());
        };
        ReloadableRegistrarEvent<PostFlattenTagRegistrar<Dialog>> flatten = () -> tags;
        lifecycle.fire(LifecycleEvents.TAGS.postFlatten(RegistryKey.DIALOG), flatten);
    }
}
