/*
 * Stand-in for the Paper server: one server in this process, run on the thread that started it.
 * It holds the worlds, the players, the plug-in manager, the schedulers, the command map and the
 * dialogs registered at bootstrap, and prints what players see through one output line sink. It
 * plays a Paper 1.21.11 server, two older Paper servers, or Folia (see Mode).
 */
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.StandInInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.StandInScoreboardManager;

public final class StandInServer implements Server {
    /**
     * The four servers the stand-in can play, and what each hides from the plug-in's class loader.
     * PAPER_1_20 loads paper-plugin.yml but has no lifecycle command API; LEGACY loads plugin.yml.
     */
    public enum Mode {
        PAPER("Paper", "1.21.11", List.of("io.papermc.paper.threadedregions.RegionizedServer")),
        PAPER_1_20("Paper", "1.20.4", List.of("io.papermc.paper.threadedregions.RegionizedServer",
                "io.papermc.paper.dialog.", "io.papermc.paper.registry.data.dialog.", "io.papermc.paper.event.player.PlayerCustomClickEvent",
                "io.papermc.paper.command.brigadier.")),
        LEGACY("Paper", "1.19.2", List.of("io.papermc.paper.threadedregions.RegionizedServer",
                "io.papermc.paper.dialog.", "io.papermc.paper.registry.data.dialog.", "io.papermc.paper.event.player.PlayerCustomClickEvent",
                "io.papermc.paper.command.brigadier.", "io.papermc.paper.plugin.lifecycle.", "io.papermc.paper.plugin.bootstrap.",
                "io.papermc.paper.scoreboard.numbers.")),
        FOLIA("Folia", "1.21.11", List.of());

        final String name;
        final String version;
        final List<String> hidden;

        Mode(String name, String version, List<String> hidden) {
            this.name = name;
            this.version = version;
            this.hidden = hidden;
        }
    }

    private final Mode mode;
    private final Path runDirectory;
    private final Consumer<String> out;
    private final Thread mainThread = Thread.currentThread();
    private final Scheduler scheduler = new Scheduler(this);
    private final Plugins plugins = new Plugins(this);
    private final Commands commands = new Commands("cyrito");
    private final StandInScoreboardManager scoreboards = new StandInScoreboardManager();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, Known> known = new LinkedHashMap<>();
    private final Map<String, String> permissions = new LinkedHashMap<>();
    private final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    private final Map<String, List<String>> dialogTags = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private final Handler logs;
    private JavaPlugin plugin;

    /** A player who has joined once; kept after they quit, as the server's player data would be. */
    private record Known(String name, UUID id) {}

    private StandInServer(Mode mode, Path runDirectory, Consumer<String> out) {
        this.mode = mode;
        this.runDirectory = runDirectory;
        this.out = out;
        logs = new Handler() {
            @Override public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel().getName() + " " : "";
                out("[" + record.getLoggerName() + "] " + level + record.getMessage());
                if (record.getLevel().intValue() >= Level.SEVERE.intValue()) errors.add(record.getMessage());
                if (record.getThrown() != null) error(record.getMessage(), record.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        };
    }

    /**
     * Starts a server with its three worlds, loads the plug-in from the jar or classes folder at
     * location and enables it. Output lines (logs and everything players see) go to out.
     */
    public static StandInServer start(Mode mode, Path location, Path runDirectory, Consumer<String> out) throws Exception {
        StandInServer server = new StandInServer(mode, runDirectory, out);
        Bukkit.setServer(server);
        for (World.Environment environment : World.Environment.values()) {
            String name = switch (environment) { case NORMAL -> "world"; case NETHER -> "world_nether"; case THE_END -> "world_the_end"; };
            server.worlds.put(name, new StandInWorld(server, name, environment));
        }
        Logger logger = Logger.getLogger("Cyrito");
        logger.setUseParentHandlers(false);
        logger.addHandler(server.logs);
        server.out("Starting the stand-in " + mode.name + " " + mode.version + " server");
        server.plugin = PluginLoader.load(server, location);
        server.scheduler.drain();
        return server;
    }

    public void stop() {
        // As Paper does: plug-ins are disabled with the players still online, who then leave unheard.
        for (JavaPlugin loaded : plugins.all()) plugins.disablePlugin(loaded);
        for (StandInPlayer player : List.copyOf(online.values())) quit(player);
        Logger.getLogger("Cyrito").removeHandler(logs);
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    /** Joins a player (an operator when op is set) at the main world's spawn. */
    public StandInPlayer join(String name, boolean op) {
        UUID id = offlineId(name);
        StandInPlayer player = new StandInPlayer(this, name, id, op);
        online.put(id, player);
        known.put(id, new Known(name, id));
        callEvent(new PlayerJoinEvent(player));
        scheduler.drain();
        return player;
    }

    public void quit(StandInPlayer player) {
        if (!online.containsKey(player.getUniqueId())) return;
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        scheduler.drain();
    }

    /** Runs the tasks that are due now, as the end of a console line does. */
    public void drain() {
        scheduler.drain();
    }

    public void tick(long ticks) {
        scheduler.tick(ticks);
    }

    /** Runs a command line (no leading slash) for a sender; an unknown label is told so. */
    public boolean dispatch(CommandSender sender, String line) {
        if (commands.dispatch(sender, line)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** Tab completion for a command line (no leading slash), as a client would ask for it. */
    public List<String> complete(CommandSender sender, String line) {
        return commands.complete(sender, line);
    }

    /** The descriptor's default, read as Bukkit does: "false" holds for ops too; a node it leaves out is for ops. */
    public boolean allows(boolean op, String node) {
        String value = permissions.getOrDefault(node.toLowerCase(Locale.ROOT), "op").replaceAll("[^a-z!]", "");
        return value.equals("true") || value.equals(op ? "op" : "notop");
    }

    void permissions(ConfigurationSection section) {
        if (section == null) return;
        // Nodes hold dots ("cyrito.use"), which the configuration splits into sections: read every "<node>.default".
        section.getValues(true).forEach((path, value) -> {
            if (path.endsWith(".default") && !(value instanceof ConfigurationSection))
                permissions.put(path.substring(0, path.length() - 8).toLowerCase(Locale.ROOT), String.valueOf(value).toLowerCase(Locale.ROOT));
        });
    }

    public void out(String line) {
        out.accept(line);
    }

    /** Runs work that may throw, logging the failure as the server would. */
    public void guard(String what, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException | LinkageError ex) {
            error("Error in " + what, ex);
        }
    }

    public void error(String message, Throwable cause) {
        errors.add(message + ": " + cause);
        out("ERROR " + message + ": " + cause);
        for (StackTraceElement line : cause.getStackTrace()) out("    at " + line);
        if (cause.getCause() != null && cause.getCause() != cause) error("Caused by", cause.getCause());
    }

    /** Every error and severe log line since the start. */
    public List<String> errors() {
        return List.copyOf(errors);
    }

    public void callEvent(Event event) {
        plugins.callEvent(event);
    }

    public Mode mode() { return mode; }
    public Path runDirectory() { return runDirectory; }
    public JavaPlugin plugin() { return plugin; }
    public ConsoleSender console() { return console; }
    public Scheduler scheduler() { return scheduler; }
    Plugins plugins() { return plugins; }
    Commands commands() { return commands; }
    /** Dialogs registered at bootstrap, by key ("cyrito:menu"). */
    public Map<String, Dialog> dialogs() { return dialogs; }
    /** Registered dialog keys added to each dialog tag, by tag key. */
    public Map<String, List<String>> dialogTags() { return dialogTags; }
    public StandInWorld world(String name) { return worlds.get(name); }
    public StandInPlayer player(String name) { return (StandInPlayer) getPlayerExact(name); }
    public long currentTick() { return scheduler.now(); }

    public EntityScheduler entityScheduler(BooleanSupplier alive) {
        return scheduler.entity(alive);
    }

    @Override public String getName() { return mode.name; }
    @Override public String getMinecraftVersion() { return mode.version; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override public Player getPlayerExact(String name) {
        for (StandInPlayer player : online.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Known player = known.get(id);
        return offline(player == null ? null : player.name, id);
    }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        for (Known player : known.values()) if (player.name.equalsIgnoreCase(name)) return offline(player.name, player.id);
        return offline(name, offlineId(name));
    }

    /** The id a server without accounts gives a name, so the same name always gets the same id. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private OfflinePlayer offline(String name, UUID id) {
        if (online.containsKey(id)) return online.get(id);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return online.containsKey(id); }
            @Override public Player getPlayer() { return online.get(id); }
            @Override public int getStatistic(Statistic statistic) { return 0; }
        };
    }

    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override public World getWorld(UUID id) {
        for (World world : worlds.values()) if (world.getUID().equals(id)) return world;
        return null;
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public Plugins getPluginManager() { return plugins; }

    @Override public PluginCommand getPluginCommand(String name) {
        Command command = commands.get(name);
        return command instanceof PluginCommand plugin ? plugin : null;
    }

    @Override public CommandMap getCommandMap() { return commands; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    @Override public BlockData createBlockData(Material material) { return StandInBlockData.of(material); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }
}
