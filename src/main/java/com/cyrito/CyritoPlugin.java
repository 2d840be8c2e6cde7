/*
 * Prepares and runs the whole server plugin. On enable it copies default resources and each
 * bundled preset's files into the data folder, recovers or installs a preset, and loads
 * customization, shops and the chat prefix. It then builds every manager before registering any
 * with the platform, and the managers reach shared settings through this object's accessors.
 * Reloads and preset changes go through reloadAll, which parses new files before swapping state
 * in. On disable, open plugin inventories are closed and managers are shut down and saved through
 * platform.locked.
 */
package com.cyrito;

import com.cyrito.command.CommandRegistration;
import com.cyrito.command.SmpCommand;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.Views;
import com.cyrito.config.Branding;
import com.cyrito.config.Customization;
import com.cyrito.crates.CrateManager;
import com.cyrito.creator.CreatorManager;
import com.cyrito.dialog.InventoryMenus;
import com.cyrito.dialog.NativeMenus;
import com.cyrito.dialog.PlayerMenus;
import com.cyrito.duel.DuelManager;
import com.cyrito.economy.EconomyManager;
import com.cyrito.features.ServerFeatures;
import com.cyrito.features.TravelManager;
import com.cyrito.gui.MenuManager;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.listener.AfkRewardListener;
import com.cyrito.listener.BrandingListener;
import com.cyrito.listener.CombatRewardListener;
import com.cyrito.market.MarketManager;
import com.cyrito.market.PriceTracker;
import com.cyrito.moderation.ModerationManager;
import com.cyrito.platform.ServerPlatform;
import com.cyrito.preset.PresetManager;
import com.cyrito.progression.DailyManager;
import com.cyrito.progression.KitsManager;
import com.cyrito.shop.ChestShopManager;
import com.cyrito.social.SocialManager;
import com.cyrito.spawner.CustomSpawnerManager;
import com.cyrito.tools.SellAxe;
import com.cyrito.tools.ToolManager;
import com.cyrito.trade.TradeManager;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point; creates, registers and shuts down the managers and listeners. */
public class CyritoPlugin extends JavaPlugin {
    /**
     * Set first in onEnable. onDisable treats null as "enable never got started", and msg sends
     * directly while it is null.
     */
    private ServerPlatform platform;
    private PresetManager presetManager;
    /**
     * Loaded from shops.yml in the data folder, replaced as a whole by reloadAll, and written back
     * only by saveShops.
     */
    private FileConfiguration shops;
    /**
     * Chat prefix built from the config's branding. It is rebuilt on every reload and rename, so
     * callers should read it through prefix() to get the current value.
     */
    private String prefix;
    /**
     * Null until reloadLocalConfigs runs; msg checks for that and sends text unchanged before
     * then.
     */
    private Customization customization;

    public Customization customization() { return customization; }
    public ServerPlatform platform() { return platform; }

    @Override public void onEnable() {
        platform = new ServerPlatform(this);

        // Each file is written only when absent, so files already in the data folder are kept
        // across restarts.
        saveDefaultConfig();
        saveResourceIfMissing("shops.yml");
        saveResourceIfMissing("features-plan.md");
        // Every bundled preset gets config.yml, shops.yml and preset.yml under its own presets
        // folder, again only when a file is missing.
        for (String preset : PresetManager.BUNDLED) {
            for (String file : List.of("config.yml", "shops.yml", "preset.yml"))
                extractPresetIfMissing(preset, file);
        }
        try {
            // The predicate lets PresetManager ask whether a plugin with a given name is loaded on
            // this server.
            presetManager = new PresetManager(getDataFolder().toPath(), name ->
                    Bukkit.getPluginManager().getPlugin(name) != null);
            // Runs before reloadConfig, so the config read next is whatever recoverPending left in
            // the data folder.
            presetManager.recoverPending();
            reloadConfig();
            // A missing or blank setup.preset becomes an empty string and skips installation. A
            // named preset is applied only while hasAppliedPreset reports false.
            String initial = getConfig().getString("setup.preset", "").trim();
            if (!initial.isEmpty() && !presetManager.hasAppliedPreset()) {
                presetManager.apply(initial);
                // Read again so the values come from the files that apply left in place.
                reloadConfig();
                getLogger().info(installedPresetMessage(initial));
            }
        } catch (IOException ex) {
            // Any IOException from recovery or install disables the plugin and returns before any
            // manager exists. This is why shutdownManagers null-checks every field.
            getLogger().severe(presetSetupFailedMessage(ex.getMessage()));
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // Runs after the preset step so customization, prefix and shops are built from the final
        // files.
        reloadLocalConfigs();

        // All managers are constructed before any is registered below, so no registered listener
        // can run while a sibling manager is still unset.
        economy      = new EconomyManager(this);
        market       = new MarketManager(this);
        spawners     = new CustomSpawnerManager(this);
        duels        = new DuelManager(this);
        tools        = new ToolManager(this);
        social       = new SocialManager(this);
        trades       = new TradeManager(this);
        kits         = new KitsManager(this);
        daily        = new DailyManager(this);
        moderation   = new ModerationManager(this);
        prices       = new PriceTracker(this);
        creator      = new CreatorManager(this);
        menus        = new MenuManager(this);
        crates       = new CrateManager(this);
        travel       = new TravelManager(this);
        extensions   = new ServerFeatures(this);
        // Native dialogs are used only when the platform reports support; otherwise inventory
        // menus fill the same PlayerMenus field.
        dialogs      = platform.nativeDialogs() ? new NativeMenus(this) : new InventoryMenus(this);
        sellAxe      = new SellAxe(this);
        chestShops   = new ChestShopManager(this);
        SmpCommand command = new SmpCommand(this);
        CommandRegistration.register(this, command);
        // Listeners are handed to the platform in this order. The Guard and the three reward and
        // branding listeners are fresh instances that this class keeps no reference to.
        platform.register(dialogs);
        platform.register(extensions);
        platform.register(travel);
        platform.register(sellAxe);
        platform.register(new OwnedInventory.Guard());
        platform.register(menus);
        platform.register(crates);
        platform.register(chestShops);
        platform.register(spawners);
        platform.register(duels);
        platform.register(tools);
        platform.register(social);
        platform.register(trades);
        platform.register(kits);
        platform.register(daily);
        platform.register(moderation);
        platform.register(prices);
        platform.register(creator);
        platform.register(new BrandingListener(this));
        platform.register(new AfkRewardListener(this));
        platform.register(new CombatRewardListener(this));

        getLogger().info(enabledMessage(platform.name(), platform.nativeDialogs() ? "native dialogs" : "inventory"));
    }

    @Override public void onDisable() {
        // A null platform means onEnable failed before its first assignment, so there is nothing
        // to shut down.
        if (platform == null) return;
        platform.locked(this::shutdownManagers);
    }

    /**
     * Live state is shut down first and data saved afterwards. Every field is null-checked because
     * a failed enable leaves the managers unset.
     */
    private void shutdownManagers() {
        // Plugin-owned inventories are closed before saving, except on Folia.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only the holder of the top inventory in the open view is checked, so a player
            // viewing anything else keeps it open.
            if (!platform.folia()
                    && Views.top(player.getOpenInventory()).getHolder() instanceof OwnedInventory)
                player.closeInventory();
        }
        if (extensions != null) extensions.shutdown();
        if (dialogs != null) dialogs.shutdown();
        if (duels != null) duels.shutdown();
        if (travel != null) travel.shutdown();
        if (trades != null) trades.shutdown();
        if (economy != null) economy.save();
        if (market != null) market.save();
        if (spawners != null) spawners.save();
        // Creator is saved before its shutdown, the reverse of duels, which shut down at the top
        // and are saved here.
        if (creator != null) { creator.save(); creator.shutdown(); }
        if (duels != null) duels.save();
        if (social != null) social.save();
        if (kits != null) kits.save();
        if (daily != null) daily.save();
        if (moderation != null) moderation.save();
        if (prices != null) prices.save();
    }

    /**
     * Loading, validation and both file reads come before any state change. If one of them throws,
     * the old customization, shops and prefix stay in place.
     */
    public void reloadAll() {
        Customization next = Customization.load(getDataFolder().toPath());
        next.validateRuntimeItems();
        // Parses config.yml so a broken file fails before anything is swapped in.
        Customization.read(getDataFolder().toPath().resolve("config.yml"), "config.yml");
        YamlConfiguration nextShops = Customization.read(
                getDataFolder().toPath().resolve("shops.yml"), "shops.yml");
        // Reached only after all parsing above succeeded. Dialogs reload before the Bukkit config
        // is re-read and before the new customization is installed.
        if (dialogs != null) dialogs.reload();
        reloadConfig();
        // The swap happens after reloadConfig, and the prefix is then rebuilt from the freshly
        // read config.
        customization = next;
        shops = nextShops;
        prefix = Branding.chatPrefix(getConfig());
        // Runs last, so extensions refresh against the new customization, shops and prefix.
        if (extensions != null) extensions.refreshAll();
    }

    /**
     * Used only at enable. Unlike reloadAll, shops.yml goes through Bukkit's loader, which logs a
     * bad file and yields an empty configuration instead of throwing.
     */
    private void reloadLocalConfigs() {
        customization = Customization.load(getDataFolder().toPath());
        customization.validateRuntimeItems();
        prefix = Branding.chatPrefix(getConfig());
        shops = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "shops.yml"));
    }

    /**
     * The existence check skips saveResource entirely, which with replace=false would otherwise
     * log a warning for an existing file.
     */
    private void saveResourceIfMissing(String resource) {
        File file = new File(getDataFolder(), resource);
        if (!file.exists()) saveResource(resource, false);
    }

    private void extractPresetIfMissing(String preset, String fileName) {
        File file = new File(getDataFolder(), presetPath(preset, fileName));
        if (file.exists()) return;
        // Creates the preset's folder under the data folder before the bundled file is written
        // into it.
        file.getParentFile().mkdirs();
        saveResource(presetPath(preset, fileName), false);
    }

    public PresetManager presetManager() { return presetManager; }
    public String presetError() { return presetError; }
    /**
     * Message of the last failed applyPreset or rollbackPreset, reset to empty on success. Empty
     * means the last attempt worked or none was made.
     */
    private String presetError = "";

    public List<String> presets() { return presetManager.list(); }

    /**
     * Returns true only when apply and reloadAll both finish. An IOException from apply stores its
     * message, logs a warning and returns false without reloading. Unchecked exceptions from
     * reloadAll reach the caller.
     */
    public boolean applyPreset(String preset) {
        try {
            presetManager.apply(preset);
            reloadAll();
            presetError = "";
            return true;
        } catch (IOException ex) {
            presetError = ex.getMessage();
            getLogger().warning(presetInstallFailedMessage(presetError));
            return false;
        }
    }

    /**
     * Same contract as applyPreset, but it calls rollback and logs failures as rollback failures.
     */
    public boolean rollbackPreset() {
        try {
            presetManager.rollback();
            reloadAll();
            presetError = "";
            return true;
        } catch (IOException ex) {
            presetError = ex.getMessage();
            getLogger().warning(presetRollbackFailedMessage(presetError));
            return false;
        }
    }

    /**
     * Holds either NativeMenus or InventoryMenus, chosen once in onEnable from
     * platform.nativeDialogs().
     */
    private PlayerMenus dialogs;
    public PlayerMenus dialogs() { return dialogs; }

    private ServerFeatures extensions;
    public ServerFeatures extensions() { return extensions; }

    private TravelManager travel;
    public TravelManager travel() { return travel; }
    private SellAxe sellAxe;
    public SellAxe sellAxe() { return sellAxe; }
    private ChestShopManager chestShops;
    public ChestShopManager chestShops() { return chestShops; }

    private EconomyManager economy;
    public EconomyManager economy() { return economy; }

    private CrateManager crates;
    public CrateManager crates() { return crates; }

    private MarketManager market;
    public MarketManager market() { return market; }

    private MenuManager menus;
    public MenuManager menus() { return menus; }

    private CustomSpawnerManager spawners;
    public CustomSpawnerManager spawners() { return spawners; }

    private DuelManager duels;
    public DuelManager duels() { return duels; }

    private ToolManager tools;
    public ToolManager tools() { return tools; }

    private SocialManager social;
    public SocialManager social() { return social; }

    private TradeManager trades;
    public TradeManager trades() { return trades; }

    private KitsManager kits;
    public KitsManager kits() { return kits; }

    private DailyManager daily;
    public DailyManager daily() { return daily; }

    private ModerationManager moderation;
    public ModerationManager moderation() { return moderation; }

    private PriceTracker prices;
    public PriceTracker prices() { return prices; }

    private CreatorManager creator;
    public CreatorManager creator() { return creator; }

    /**
     * Writes the in-memory shops configuration to shops.yml. A write failure is only logged, so
     * callers get no signal of it.
     */
    public void saveShops() {
        try { shops.save(new File(getDataFolder(), "shops.yml")); }
        catch (IOException ex) { getLogger().warning(shopsSaveFailedMessage(ex.getMessage())); }
    }
    public FileConfiguration shops() { return shops; }
    public String prefix() { return prefix; }

    public String serverName() { return Branding.name(getConfig()); }
    public String menuTitlePrefix() { return Text.color(Branding.menuPrefix(getConfig())); }

    public String displayName() { return Branding.display(getConfig()); }
    /**
     * The name goes through Branding.validateName before it is stored under branding.server-name.
     * The config is then saved and the prefix rebuilt so later messages carry the new name.
     */
    public void renameServer(String name) {
        getConfig().set("branding.server-name", Branding.validateName(name));
        saveConfig();
        prefix = Branding.chatPrefix(getConfig());
    }

    /**
     * Both titles go to OwnedInventory.create: the canonical one unchanged, the displayed one
     * after customization maps it and Text.color formats it.
     */
    public Inventory inventory(int size, String canonicalTitle, boolean storage) {
        String displayed = Text.color(customization.inventoryTitle(canonicalTitle, getConfig()));
        return OwnedInventory.create(size, canonicalTitle, displayed, storage);
    }
    /**
     * The name and each lore line pass through customization.menuText before ItemUtil builds the
     * item. The lore is mapped in order into a new list.
     */
    public ItemStack button(Material material, String name,
                            List<String> lore, ItemKey key, String action) {
        return ItemUtil.button(material, customization.menuText(name),
                lore.stream().map(customization::menuText).toList(), key, action);
    }

    /**
     * Text passes through customization when it is loaded, then through branding expansion. A
     * message that renders to an empty string is dropped. Players are reached through
     * platform.playerNow when a platform exists; other senders are sent to directly.
     */
    public void msg(CommandSender sender, String message) {
        String rendered = customization == null ? message : customization.message(message);
        if (rendered.isEmpty()) return;
        String output = Branding.expand(rendered, getConfig());
        if (sender instanceof Player player && platform != null)
            platform.playerNow(player, () -> Text.send(sender, prefix, output));
        else Text.send(sender, prefix, output);
    }

    private static String installedPresetMessage(String preset) { return "Installed first-start preset: " + preset; }
    private static String presetSetupFailedMessage(String error) { return "Preset setup/recovery failed: " + error; }
    private static String enabledMessage(String platformName, String menus) { return "Donut SMP All In One enabled. Platform: " + platformName + "; menus: " + menus; }
    /**
     * For example, preset x and file shops.yml give presets/x/shops.yml, relative to the data
     * folder.
     */
    private static String presetPath(String preset, String fileName) { return "presets/" + preset + "/" + fileName; }
    private static String presetInstallFailedMessage(String error) { return "Preset install failed: " + error; }
    private static String presetRollbackFailedMessage(String error) { return "Preset rollback failed: " + error; }
    private static String shopsSaveFailedMessage(String error) { return "Could not save shops.yml: " + error; }
}
