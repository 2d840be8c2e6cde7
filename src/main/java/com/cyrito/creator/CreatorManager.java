/*
 * Provides an in-game admin toolkit built from chest menus, chat prompts and placed blocks, all
 * backed by creator.yml plus the plugin's config and shop files. Every menu button stores an
 * action string under actionKey; onClick reads that string back and dispatches it to a menu
 * opener, a prompt starter or a config edit. Chat input works in two steps: a start method stores
 * one Prompt per player in prompts and closes the inventory, then onChat removes that Prompt and
 * runs handlePrompt on the player's scheduler. The data file holds placed crate blocks keyed by
 * world and block coordinates, command teleport routes, and a pressure value per material for
 * dynamic pricing. Two repeating timers started in the constructor decay that pressure hourly and
 * keep ghost preview displays in step with players holding crate placers.
 */
package com.cyrito.creator;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.compat.Materials;
import com.cyrito.compat.ModernVisuals;
import com.cyrito.compat.Views;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.preset.PresetManager;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.SafeYaml;
import com.cyrito.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Listens for block, chat, command, click and quit events. Every inventory it opens carries the
 * "creator:" title prefix, and onClick uses that prefix to claim only these menus.
 */
public class CreatorManager implements Listener {
    /**
     * Preset id that the one-click hub button previews. presetName also gives this id a fixed
     * display name.
     */
    private static final String ONE_CLICK_PRESET = "donutsmp-style";

    private final CyritoPlugin plugin;
    /**
     * Tag key under which button() stores each button's action string. onClick reads the same key,
     * so a button without this tag does nothing when clicked.
     */
    private final ItemKey actionKey;
    /**
     * Tag key holding the crate type on placer items. crateType reads it, so any item carrying
     * this tag counts as a placer for placement, held-item checks and ghost previews.
     */
    private final ItemKey cratePlacerKey;
    /**
     * creator.yml in the plugin data folder. It holds placed crates, teleport routes and pricing
     * pressure, and is loaded by reload and written by save.
     */
    private final File file;
    /**
     * At most one pending chat prompt per player UUID; starting a new prompt replaces the old one.
     * The map is concurrent because onChat reads it from the asynchronous chat event.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();
    /**
     * Display entity currently shown as a ghost preview for each player. removePreview removes
     * both the entity and this entry.
     */
    private final Map<UUID, Entity> previews = new ConcurrentHashMap<>();
    /**
     * Key of what each player's preview shows, in the form "type@world,x,y,z". showPreview
     * compares it so an unchanged preview is not spawned again on every timer tick.
     */
    private final Map<UUID, String> previewKeys = new ConcurrentHashMap<>();
    /**
     * In-memory copy of creator.yml. Every mutation is followed by save(), which writes the whole
     * file.
     */
    private FileConfiguration data;

    /**
     * Loads data before the timers are scheduled, so decayDynamicPricing and updateGhostPreviews
     * never run against a null configuration.
     */
    public CreatorManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new ItemKey(plugin, "creator_action");
        this.cratePlacerKey = new ItemKey(plugin, "crate_placer_type");
        this.file = new File(plugin.getDataFolder(), "creator.yml");
        reload();
        // 72,000 ticks is one hour at 20 ticks per second. The first decay therefore runs an hour
        // after startup, matching the per-hour percentage read in decayDynamicPricing.
        plugin.platform().globalTimer(this::decayDynamicPricing, 72_000L, 72_000L);
        // The preview period is read from config with a default of 5 ticks and floored at 2. A
        // configured 0 or 1 therefore still runs the preview refresh every 2 ticks.
        long previewTicks = Math.max(2L, plugin.getConfig().getLong("creator.ghost-preview-ticks", 5L));
        plugin.platform().globalTimer(this::updateGhostPreviews, previewTicks, previewTicks);
    }

    /**
     * Replaces the whole in-memory copy. Any change made to data and not yet saved is lost.
     */
    public void reload() { data = SafeYaml.load(file); }
    public void save() {
        // A failed write is only logged, so callers carry on and the in-memory data stays ahead of
        // the file until the next successful save.
        try { SafeYaml.save(data, file); } catch (IOException ex) {
            plugin.getLogger().warning("Could not save creator.yml: " + ex.getMessage());
        }
    }

    /**
     * Called to tear down previews. Both branches empty the two preview maps so nothing keeps
     * referencing old entities.
     */
    public void shutdown() {
        // When platform().folia() is true, the tracked displays are dropped from the maps without
        // calling remove on them. Only the other branch removes live entities.
        if (plugin.platform().folia()) {
            previews.clear();
            previewKeys.clear();
            return;
        }
        for (Entity display : previews.values()) {
            if (display != null && !display.isDead()) display.remove();
        }
        previews.clear();
        previewKeys.clear();
    }

    /**
     * Builds the six-row hub. Each button's action string matches one branch in onClick, and
     * admin() sends a denial message to non-admins before any inventory is built.
     */
    public void openHub(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Hub", 6);
        fill(inv);
        // The action "NONE" matches no branch in onClick, so header and filler buttons are inert
        // when clicked.
        inv.setItem(4, button(Materials.COMMAND_BLOCK, "&6&lSMP Creator Toolkit", List.of(
                "&7Build the server from in-game.", "&7No YAML editing required for common tasks."), "NONE"));
        inv.setItem(10, button(Material.CHEST, "&aPlaceable Crates", List.of(
                "&7Create crate blocks players can click.", "&7Click to choose a crate type."), "OPEN:CRATES"));
        inv.setItem(11, button(Material.TRIPWIRE_HOOK, "&bKeys", List.of(
                "&7Give keys attached to a crate type.", "&7Click to choose type and amount."), "OPEN:KEYS"));
        inv.setItem(12, button(Material.EMERALD, "&aShop Builder", List.of(
                "&7Hold an item and add it to a shop.", "&7Click for guided setup."), "OPEN:SHOPS"));
        // The status text is read once when the hub opens. It only changes on screen when the hub
        // is opened again.
        inv.setItem(13, button(Materials.COMPARATOR, "&eDynamic Pricing", List.of(
                "&7Status: " + (dynamicEnabled() ? "&aEnabled" : "&cDisabled"), "&7Supply and demand can move server prices."), "OPEN:DYNAMIC"));
        inv.setItem(14, button(Materials.SPAWNER, "&dSpawner Setup", List.of(
                "&7Configure spawner price, speed and drops.", "&7Give test spawners from the GUI."), "OPEN:SPAWNER_SETUP"));
        inv.setItem(15, button(Material.BOOK, "&fPreset Packs", List.of(
                "&7Apply presets from a GUI.", "&7Backups are made automatically."), "OPEN:PRESETS"));
        inv.setItem(19, button(Materials.LIME_DYE, "&a&lOne-Click SMP Setup", List.of(
                "&7Apply the bundled SMP config and shops.", "&7Creates backups before changing files.",
                "&aClick once to set up the SMP."), "ONE_CLICK_SETUP"));
        inv.setItem(21, button(Material.ENDER_PEARL, "&bCommand Teleports", List.of(
                "&7Make /crates or custom commands teleport.", "&7Set locations from this GUI."), "OPEN:TELEPORTS"));
        inv.setItem(22, button(Material.MAP, "&bConfig Studio", List.of(
                "&7Edit branding, menus, messages and gameplay YAML.", "&7Click for file paths and workflow."), "OPEN:CONFIG_STUDIO"));
        inv.setItem(23, button(Material.NETHER_STAR, "&bPremium Setup", List.of(
                "&7Tune premium perks from a GUI.", "&7Edit values, toggles and kit items."), "OPEN:PREMIUM_SETUP"));
        // The lore comes from setupChecklistLore, which counts the same first seven checks shown
        // in openLaunchChecklist.
        inv.setItem(24, button(Materials.LIME_BANNER, "&aLaunch Checklist", setupChecklistLore(), "OPEN:CHECKLIST"));
        inv.setItem(16, button(Materials.REDSTONE_TORCH, "&cReload", List.of("&7Reload config and storage."), "RELOAD"));
        player.openInventory(inv);
    }

    /**
     * Each row is evaluated live from config, shops and creator.yml when the menu opens. A row
     * whose action is "NONE" only reports status and has no menu to jump to.
     */
    public void openLaunchChecklist(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Launch Checklist", 6);
        fill(inv);
        inv.setItem(4, button(Materials.LIME_BANNER, "&a&lSMP Launch Checklist", List.of(
                "&7Use this before opening the server.",
                "&7Green means ready. Yellow means optional setup."), "NONE"));
        // Counts as ready as soon as the config contains branding.server-name, whatever value it
        // holds.
        checklist(inv, 10, Materials.LIME_DYE, "One-Click Preset", plugin.getConfig().contains("branding.server-name"),
                "OPEN:PRESETS", "Apply a full economy preset.");
        // Ready only when the plugin's server name differs, ignoring case, from "Your SMP".
        checklist(inv, 11, Material.NAME_TAG, "Branding", !plugin.serverName().equalsIgnoreCase("Your SMP"),
                "OPEN:CONFIG_STUDIO", "Set your server name, menu title and chat prefix.");
        checklist(inv, 12, Material.EMERALD, "Shop Categories", sectionSize(plugin.shops(), "categories") > 0,
                "OPEN:SHOPS", "Create or review player shop categories.");
        checklist(inv, 13, Material.TRIPWIRE_HOOK, "Crate Rewards", sectionSize(plugin.getConfig(), "crates") > 0,
                "OPEN:CRATES", "Review crate tiers and give/place keys.");
        checklist(inv, 14, Materials.SPAWNER, "Spawner Economy", sectionSize(plugin.getConfig(), "custom-spawners.types") > 0,
                "OPEN:SPAWNER_SETUP", "Review spawner prices, drops and stack scaling.");
        // Reads creator.yml, so this row turns green only after at least one placer block has been
        // placed and recorded by onPlace.
        checklist(inv, 15, Material.CHEST, "Placed Crates", sectionSize(data, "crates") > 0,
                "OPEN:CRATES", "Place crate blocks at spawn or crate room.");
        checklist(inv, 16, Material.ENDER_PEARL, "Command Teleports", sectionSize(data, "teleports.commands") > 0,
                "OPEN:TELEPORTS", "Bind commands like /crates to physical areas.");
        checklist(inv, 28, Material.NETHER_STAR, "Premium Perks", plugin.getConfig().contains("premium-kit"),
                "OPEN:PREMIUM_SETUP", "Review rank perks, cooldowns and premium kit.");
        checklist(inv, 29, Material.MAP, "Scoreboard/Tablist", plugin.getConfig().getBoolean("branding.scoreboard.enabled", true),
                "OPEN:CONFIG_STUDIO", "Built-in scoreboard and tablist branding are enabled.");
        // With no kill-shards setting the default 0 is used, so this row shows "Needs review"
        // until a positive value is configured.
        checklist(inv, 30, Material.DIAMOND_SWORD, "PvP Economy", plugin.getConfig().getInt("settings.kill-shards", 0) > 0,
                "NONE", "Kills, bounties and duels are configured.");
        checklist(inv, 31, Materials.SUNFLOWER, "Retention Loops", plugin.getConfig().contains("daily"),
                "NONE", "Daily rewards, kits and AFK shards are available.");
        // Hard-coded as ready, so this row is always green.
        checklist(inv, 32, Materials.SHIELD, "Staff Tools", true,
                "NONE", "Reports, moderation GUI and staff commands are registered.");
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Lists one button per key under crates in config.yml, assigned to consecutive slots starting
     * at 10. Clicking a button gives a placer via the CRATE_WAND action.
     */
    public void openCrateTools(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Crate Tools", 6);
        fill(inv);
        int slot = 10;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("crates");
        if (section != null) for (String crate : section.getKeys(false)) {
            // A missing or unrecognised icon name falls back to CHEST through ItemUtil.material.
            Material icon = ItemUtil.material(section.getString(crate + ".icon"), Material.CHEST);
            inv.setItem(slot++, button(icon, section.getString(crate + ".display", "&b" + crate), List.of(
                    "&7Click: get placer block.", "&7Players click placed crate with matching key."), "CRATE_WAND:" + crate));
        }
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Same layout as the crate tools, but each button starts a chat prompt for a key amount tied
     * to that crate type.
     */
    public void openKeyTools(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Key Tools", 6);
        fill(inv);
        int slot = 10;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("crates");
        if (section != null) for (String crate : section.getKeys(false)) {
            Material icon = ItemUtil.material(section.getString(crate + ".icon"), Material.TRIPWIRE_HOOK);
            inv.setItem(slot++, button(icon, section.getString(crate + ".display", "&b" + crate), List.of(
                    "&7Click and type an amount in chat.", "&7Keys will be attached to this crate type."), "PROMPT_KEY:" + crate));
        }
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Shows the add-held-item button, then one button per shop category opening that category's
     * editor.
     */
    public void openShopTools(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Shop Builder", 6);
        fill(inv);
        inv.setItem(4, button(Material.EMERALD, "&a&lShop Builder", List.of(
                "&7Hold the item you want to sell.", "&7Click the anvil to add it with a guided prompt."), "NONE"));
        inv.setItem(8, button(Material.ANVIL, "&aAdd Held Item", List.of(
                "&7Format after clicking:", "&fcategory id buy sell amount", "&8Example: combat pearls 480 18 16"), "PROMPT_SHOP_ADD"));
        int slot = 10;
        ConfigurationSection categories = plugin.shops().getConfigurationSection("categories");
        if (categories != null) {
            for (String category : categories.getKeys(false)) {
                Material icon = ItemUtil.material(categories.getString(category + ".icon"), Material.CHEST);
                // The item count is the number of keys under the category's items section, or 0
                // when the section is absent.
                inv.setItem(slot++, button(icon, categories.getString(category + ".name", "&a" + category), List.of(
                        "&7Existing category id: &f" + category,
                        "&7Items: &e" + (categories.getConfigurationSection(category + ".items") == null ? 0
                                : categories.getConfigurationSection(category + ".items").getKeys(false).size()),
                        "&aClick to edit this category."), "SHOP_CATEGORY:" + category));
            }
        }
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Lists a category's items for display only. The anvil button carries the category so its
     * prompt asks for four fields instead of five.
     */
    public void openShopCategoryTools(Player player, String category) {
        if (!admin(player)) return;
        Inventory inv = inv("Shop " + category, 6);
        fill(inv);
        inv.setItem(4, button(Material.EMERALD, "&a&l" + title(category), List.of(
                "&7Click the anvil to add your held item here.",
                "&7Prompt format: &fid buy sell amount"), "NONE"));
        inv.setItem(8, button(Material.ANVIL, "&aAdd Held Item Here", List.of(
                "&7Hold item, click, then type:",
                "&fid buy sell amount",
                "&8Example: pearls 480 18 16"), "PROMPT_SHOP_ADD_CATEGORY:" + category));
        ConfigurationSection items = plugin.shops().getConfigurationSection("categories." + category + ".items");
        int slot = 10;
        if (items != null) for (String id : items.getKeys(false)) {
            Material material = ItemUtil.material(items.getString(id + ".material"), Material.STONE);
            inv.setItem(slot++, button(material, "&f" + id, List.of(
                    "&7Material: &e" + material.name(),
                    "&7Amount: &e" + items.getInt(id + ".amount", 1),
                    "&7Buy: &a" + Text.money(items.getDouble(id + ".buy", 0.0)),
                    "&7Sell: &6" + Text.money(items.getDouble(id + ".sell", 0.0))), "NONE"));
            // Listing stops at slot 45 so the bottom row stays free for the Back button at slot
            // 49. For example, 40 items starting at slot 10 fill slots 10 to 44 and the remaining
            // five are not shown.
            if (slot >= 45) break;
        }
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:SHOPS"));
        player.openInventory(inv);
    }

    public void openPresetTools(Player player) { openPresetTools(player, 0); }

    /**
     * Clamps the requested page into the valid range before laying out buttons. With 30 presets
     * the last page is (30 - 1) / 28 = 1, so a request for page 5 shows page 1. With no presets,
     * integer division of -1 by 28 gives 0, so page 0 is shown.
     */
    private void openPresetTools(Player player, int requestedPage) {
        if (!admin(player)) return;
        List<String> presets = plugin.presets();
        int page = Math.max(0, Math.min(requestedPage, Math.max(0, (presets.size() - 1) / 28)));
        Inventory inv = inv("Presets", 6);
        fill(inv);
        inv.setItem(4, button(Material.BOOK, "&f&lSMP Presets", List.of(
                "&7Choose a style, preview changes, then install.",
                "&7Automatic backups and rollback included.", "&7Page " + (page + 1)), "NONE"));
        // 28 presets per page, laid out as 4 rows of 7 starting at slot 10.
        for (int i = page * 28; i < Math.min(presets.size(), (page + 1) * 28); i++) {
            String id = presets.get(i);
            int local = i - page * 28;
            try {
                PresetManager.Profile profile = plugin.presetManager().profile(id);
                // Turns the index within the page into a slot. Local index 9 is row 1, column 2,
                // giving slot 10 + 9 + 2 = 21. Local index 27 is row 3, column 6, giving slot 43,
                // so every preset lands between slots 10 and 43.
                inv.setItem(10 + (local / 7) * 9 + local % 7, button(Materials.WRITABLE_BOOK,
                        "&e" + profile.name(), List.of("&7" + profile.description(), "&aClick to preview"),
                        "PREVIEW_PRESET:" + id));
            } catch (IOException ex) {
                inv.setItem(10 + (local / 7) * 9 + local % 7, button(Material.BARRIER, "&c" + id,
                        List.of("&7Invalid preset manifest; check preset.yml."), "NONE"));
            }
        }
        if (page > 0)
            inv.setItem(45, button(Material.ARROW, "&ePrevious", List.of(), "PRESET_PAGE:" + (page - 1)));
        // Next appears only when presets remain past this page. With 30 presets, page 0 ends at
        // 28, which is less than 30, so Next is shown.
        if ((page + 1) * 28 < presets.size())
            inv.setItem(53, button(Material.ARROW, "&eNext", List.of(), "PRESET_PAGE:" + (page + 1)));
        // The undo button appears only after hasAppliedPreset reports a previously applied preset,
        // and it opens a confirmation menu rather than rolling back directly.
        if (plugin.presetManager().hasAppliedPreset()) inv.setItem(48, button(Materials.CLOCK,
                "&6Undo last preset", List.of("&7Preview rollback to your previous settings."), "PREVIEW_ROLLBACK"));
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Builds a confirmation screen from presetManager().preview. It lists the number of changed
     * settings and at most the first 12 of them.
     */
    private void previewPreset(Player player, String id) {
        if (!admin(player)) return;
        try {
            PresetManager.Preview preview = plugin.presetManager().preview(id);
            Inventory inv = inv("Preset Preview", 6);
            fill(inv);
            List<String> lore = new ArrayList<>();
            lore.add("&7" + preview.profile().description());
            lore.add("&e" + preview.changes().size() + " settings change");
            preview.changes().stream().limit(12).forEach(key -> lore.add("&7" + key));
            lore.add("&7Player data is preserved.");
            lore.add("&7Your current config and shops are backed up.");
            inv.setItem(22, button(Material.BOOK, "&f" + preview.profile().name(), lore, "NONE"));
            // When the preview is not ready, the button becomes a barrier listing the missing
            // plugins and its action is "NONE", so an incomplete preset cannot be applied from
            // this screen.
            inv.setItem(39, button(preview.ready() ? Materials.LIME_CONCRETE : Material.BARRIER,
                    preview.ready() ? "&aInstall preset" : "&cMissing required plugins",
                    preview.ready() ? List.of("&7Click to apply. Use rollback to undo.")
                            : List.of("&7" + String.join(", ", preview.missingPlugins())),
                    preview.ready() ? "APPLY_PRESET:" + id : "NONE"));
            inv.setItem(41, button(Materials.RED_CONCRETE, "&cCancel", List.of(), "OPEN:PRESETS"));
            player.openInventory(inv);
        } catch (IOException ex) {
            // On an IOException no inventory is opened; the player only gets the error text, and
            // whatever view they had stays open.
            plugin.msg(player, "&cCannot install this preset: " + ex.getMessage());
        }
    }

    /**
     * Shows the dynamic pricing state. The defaults shown here (8% decay, 0.5x minimum, 2.5x
     * maximum) are the same defaults used by decayDynamicPricing and dynamicPrice.
     */
    public void openDynamicTools(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Dynamic Market", 6);
        fill(inv);
        inv.setItem(4, button(Materials.COMPARATOR, "&e&lDynamic Market", List.of(
                "&7Status: " + (dynamicEnabled() ? "&aEnabled" : "&cDisabled"),
                "&7Buy pressure raises prices.",
                "&7Sell supply lowers prices."), "NONE"));
        // The toggle button's action is TOGGLE:DYNAMIC; onClick flips the setting and reopens this
        // menu so the icon and text update.
        inv.setItem(20, button(dynamicEnabled() ? Materials.LIME_DYE : Materials.GRAY_DYE,
                dynamicEnabled() ? "&aEnabled" : "&cDisabled", List.of("&7Click to toggle."), "TOGGLE:DYNAMIC"));
        inv.setItem(22, button(Materials.CLOCK, "&eDecay", List.of(
                "&7Hourly decay: &e" + plugin.getConfig().getDouble("dynamic-pricing.decay-percent-per-hour", 8.0) + "%",
                "&7Edit exact values in Config Studio."), "NONE"));
        inv.setItem(24, button(Material.GOLD_INGOT, "&6Limits", List.of(
                "&7Min: &e" + plugin.getConfig().getDouble("dynamic-pricing.min-multiplier", 0.5) + "x",
                "&7Max: &e" + plugin.getConfig().getDouble("dynamic-pricing.max-multiplier", 2.5) + "x"), "NONE"));
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Lays out editable numbers and toggles for premium settings, then the current premium kit.
     * number() emits PROMPT_NUMBER actions and toggle() emits TOGGLE_CONFIG actions for onClick.
     */
    public void openPremiumSetup(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Premium Setup", 6);
        fill(inv);
        inv.setItem(4, button(Material.NETHER_STAR, "&b&lPremium Setup", List.of(
                "&7Click values to edit them in chat.",
                "&7Click toggles to enable or disable features.",
                "&7Kit items are read from config.yml premium-kit."), "NONE"));
        number(inv, 10, Materials.RED_BED, "Bonus Homes", "settings.premium-home-bonus", "extra homes");
        number(inv, 11, Material.GOLD_NUGGET, "Listing Tax", "settings.premium-listing-tax-percent", "%");
        number(inv, 12, Material.CHEST, "Listing Bonus", "settings.premium-listing-bonus", "extra listings");
        number(inv, 13, Material.EMERALD, "Sell Multiplier", "settings.premium-sell-multiplier", "x");
        number(inv, 14, Materials.AMETHYST_SHARD, "Online Shards", "settings.premium-online-shards-per-minute", "shards/min");
        number(inv, 15, Materials.EXPERIENCE_BOTTLE, "Shard Interest", "settings.premium-shard-interest", "per minute");
        number(inv, 16, Materials.AMETHYST_CLUSTER, "Interest Cap", "settings.premium-shard-interest-cap", "shards");
        number(inv, 19, Material.ENDER_CHEST, "Vault Rows", "settings.premium-vault-rows", "rows");
        number(inv, 20, Material.DIAMOND, "Kit Cooldown", "settings.premium-kit-cooldown-hours", "hours");
        number(inv, 21, Material.ANVIL, "Repair Cooldown", "settings.premium-repair-cooldown-minutes", "minutes");
        number(inv, 22, Material.COOKED_BEEF, "Feed Cooldown", "settings.premium-feed-cooldown-minutes", "minutes");
        toggle(inv, 24, Materials.CRAFTING_TABLE, "Portable Workbench", "settings.premium-portable-workbench");
        toggle(inv, 25, Materials.SPYGLASS, "Market Alerts", "settings.premium-market-alerts");
        toggle(inv, 28, Materials.TARGET, "Bounty Radar", "settings.premium-bounty-radar");
        toggle(inv, 29, Material.POTION, "Night Vision", "settings.premium-night-vision");
        inv.setItem(34, button(Material.ANVIL, "&aAdd Held Item To Kit", List.of(
                "&7Hold an item, click, then type amount.",
                "&7Existing material entries are replaced."), "PROMPT_PREMIUM_KIT_ADD"));
        int slot = 37;
        ConfigurationSection kit = plugin.getConfig().getConfigurationSection("premium-kit");
        // Kit keys are material names and their values are amounts. getInt defaults to 1 when a
        // value is not numeric.
        if (kit != null) for (String materialName : kit.getKeys(false)) {
            Material material = ItemUtil.material(materialName, Material.CHEST);
            inv.setItem(slot++, button(material, "&f" + materialName, List.of(
                    "&7Amount: &e" + kit.getInt(materialName, 1),
                    "&eRight click: remove from kit"), "PREMIUM_KIT_ITEM:" + materialName));
            // Kit entries fill slots 37 to 44 and stop there, leaving the bottom row for
            // navigation.
            if (slot >= 45) break;
        }
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /** Reopens the menu that edits this config path: spawner paths belong to Spawner Setup. */
    private void openSetupOf(Player player, String path) {
        if (path.startsWith("custom-spawners.")) openSpawnerSetup(player); else openPremiumSetup(player);
    }

    /**
     * Mixes number and toggle controls for spawner settings with one button per custom spawner
     * type. onClick gives a spawner on left click and starts the drop prompt on right click.
     */
    public void openSpawnerSetup(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Spawner Setup", 6);
        fill(inv);
        inv.setItem(4, button(Materials.SPAWNER, "&d&lSpawner Setup", List.of(
                "&7Tune custom spawners from in-game.",
                "&7Left-click a type to get one.",
                "&7Right-click a type to add the held item as a drop."), "NONE"));
        number(inv, 10, Materials.AMETHYST_SHARD, "Spawner Price", "custom-spawners.price-shards", "shards");
        number(inv, 11, Materials.CLOCK, "Drop Interval", "custom-spawners.drop-generation-seconds", "seconds");
        number(inv, 12, Materials.COMPARATOR, "Stack Scaling", "custom-spawners.stack-scaling-exponent", "exponent");
        toggle(inv, 13, Material.SLIME_BALL, "Sneak To Stack", "custom-spawners.stack-requires-sneak");
        toggle(inv, 14, Material.BEACON, "SMP Stack Curve", "custom-spawners.donut-style-curve.enabled");
        number(inv, 15, Material.NETHER_STAR, "Curve Cap", "custom-spawners.donut-style-curve.asymptote", "items/min cap");
        int slot = 19;
        ConfigurationSection types = plugin.getConfig().getConfigurationSection("custom-spawners.types");
        // Type buttons start at slot 19 and stop before slot 45. Each button's lore lists the
        // current drops through spawnerDrops.
        if (types != null) for (String type : types.getKeys(false)) {
            Material icon = ItemUtil.material(types.getString(type + ".icon"), Materials.SPAWNER);
            inv.setItem(slot++, button(icon, types.getString(type + ".name", "&d" + title(type)), List.of(
                    "&7Entity: &e" + types.getString(type + ".entity", "PIG"),
                    "&7Drops: &f" + spawnerDrops(type),
                    "&aLeft click: give one",
                    "&eRight click: add held item as drop"), "SPAWNER_TYPE:" + type));
            if (slot >= 45) break;
        }
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Informational screen: apart from the reload button, every item is inert.
     */
    public void openConfigStudio(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Config Studio", 6);
        fill(inv);
        // The editor path shown is two directories above the plugin data folder.
        inv.setItem(4, button(Material.MAP, "&b&lConfig Studio", List.of(
                "&7For advanced editing, use the web editor:",
                "&f" + new File(plugin.getDataFolder().getParentFile().getParentFile(), "config-editor.html").getPath(),
                "&7Edit generated YAML, then paste/save into plugin configs."), "NONE"));
        inv.setItem(20, button(Material.PAPER, "&fEditable Files", List.of(
                "&7config.yml",
                "&7menus.yml and messages.yml",
                "&7dialogs.yml",
                "&7shops.yml",
                "&7Bundled competitive preset config.yml",
                "&7Bundled competitive preset shops.yml",
                "&7Bundled DonutSMP-style preset files"), "NONE"));
        inv.setItem(22, button(Material.BOOK, "&eRecommended Flow", List.of(
                "&71. Rename: /smp brand Your Server Name",
                "&72. Use Config Studio for bulk edits.",
                "&73. Click reload in Creator Hub."), "NONE"));
        inv.setItem(24, button(Materials.REDSTONE_TORCH, "&aReload After Editing", List.of("&7Reload config and storage."), "RELOAD"));
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Lists every route stored under teleports.commands with its world and block coordinates. The
     * click type chosen in onClick decides whether the player teleports, updates the route or
     * deletes it.
     */
    public void openTeleportTools(Player player) {
        if (!admin(player)) return;
        Inventory inv = inv("Command Teleports", 6);
        fill(inv);
        inv.setItem(4, button(Material.ENDER_PEARL, "&b&lCommand Teleports", List.of(
                "&7Make command aliases teleport players.",
                "&7Example: /crates can go to your crate room."), "NONE"));
        inv.setItem(10, button(Material.CHEST, "&aSet /crates Here", List.of(
                "&7Uses your current location.",
                "&7Players running /crates will teleport here."), "SET_ROUTE:crates"));
        inv.setItem(11, button(Materials.OAK_SIGN, "&aAdd Custom Command Here", List.of(
                "&7Uses your current location.",
                "&7You will type the command name in chat.",
                "&8Example: market, warps, keys"), "PROMPT_ROUTE"));
        int slot = 19;
        ConfigurationSection commands = data.getConfigurationSection("teleports.commands");
        if (commands != null) for (String command : commands.getKeys(false)) {
            // routeLocation returns null when the stored world is absent or not loaded. The lore
            // then shows "missing" and "Location invalid" instead of coordinates.
            Location location = routeLocation(command);
            inv.setItem(slot++, button(Material.COMPASS, "&f/" + command, List.of(
                    "&7World: &e" + (location == null || location.getWorld() == null ? "missing" : location.getWorld().getName()),
                    location == null ? "&cLocation invalid"
                            : "&7XYZ: &e" + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ(),
                    "&aLeft click: teleport there",
                    "&eRight click: update to your current location",
                    "&cShift-right click: delete route"), "ROUTE:" + command));
            if (slot >= 45) break;
        }
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "OPEN:HUB"));
        player.openInventory(inv);
    }

    /**
     * Writes the held item's material into shops under categories.<category>.items.<id>,
     * overwriting any item with the same id. Only the material name is stored; the item's meta is
     * not recorded.
     */
    public void addShopItem(Player player, String category, String id, double buy, double sell, int amount) {
        if (!admin(player)) return;
        ItemStack held = BukkitCompat.hand(player.getInventory());
        // The held item is read when the chat reply is handled, not when the prompt began.
        // Switching to air in between makes this call stop here.
        if (BukkitCompat.air(held.getType())) { plugin.msg(player, "&cHold the item you want to add to the shop."); return; }
        // Both names are lowercased and stripped to a-z, 0-9, underscore and hyphen. For example,
        // "Combat!" becomes "combat".
        category = clean(category); id = clean(id);
        String categoryPath = "categories." + category;
        // A category's name and icon are written only the first time it is seen, so adding more
        // items never renames an existing category.
        if (!plugin.shops().contains(categoryPath + ".name")) {
            plugin.shops().set(categoryPath + ".name", "&a" + title(category));
            plugin.shops().set(categoryPath + ".icon", plugin.getConfig().getString("creator.default-shop-category-icon", "CHEST"));
        }
        String itemPath = categoryPath + ".items." + id;
        plugin.shops().set(itemPath + ".material", held.getType().name());
        // Amount is floored at 1 and prices at 0. For example, amount 0 is stored as 1 and a buy
        // price of -5 is stored as 0.
        plugin.shops().set(itemPath + ".amount", Math.max(1, amount));
        plugin.shops().set(itemPath + ".buy", Math.max(0.0, buy));
        plugin.shops().set(itemPath + ".sell", Math.max(0.0, sell));
        // Saves shops before reloadAll, so the reload picks up the new entry.
        plugin.saveShops();
        plugin.reloadAll();
        plugin.msg(player, "&aAdded &e" + held.getType().name() + " &ato shop &e" + category + "&a as &e" + id + "&a.");
    }

    public void startShopPrompt(Player player) { startShopPrompt(player, ""); }

    /**
     * Stores a SHOP_ADD prompt whose context is the cleaned category. An empty category cleans to
     * an empty string, which handlePrompt treats as the five-field format that names the category
     * itself.
     */
    public void startShopPrompt(Player player, String category) {
        if (!admin(player)) return;
        // Refuses to start without a held item, so the prompt never begins with nothing to sell.
        // addShopItem repeats the check when the reply arrives.
        if (BukkitCompat.air(BukkitCompat.hand(player.getInventory()).getType())) {
            plugin.msg(player, "&cHold the item you want to add before starting the shop builder.");
            return;
        }
        prompts.put(player.getUniqueId(), new Prompt(PromptType.SHOP_ADD, clean(category)));
        player.closeInventory();
        if (category == null || category.isBlank()) {
            plugin.msg(player, "&eType shop details in chat: &fcategory id buy sell amount");
            plugin.msg(player, "&7Example: &fcombat pearls 480 18 16 &8| type &ccancel &8to stop.");
        } else {
            plugin.msg(player, "&eType item details for &f" + clean(category) + "&e: &fid buy sell amount");
            plugin.msg(player, "&7Example: &fpearls 480 18 16 &8| type &ccancel &8to stop.");
        }
    }

    /**
     * The crate type is stored as given, and handlePrompt passes it unchanged to crates().grant.
     */
    public void startKeyPrompt(Player player, String crateType) {
        if (!admin(player)) return;
        prompts.put(player.getUniqueId(), new Prompt(PromptType.KEY_AMOUNT, crateType));
        player.closeInventory();
        plugin.msg(player, "&eType the key amount for crate &f" + crateType + "&e. Type &ccancel &eto stop.");
    }

    /**
     * The prompt context is empty because setRoute reads the player's location when the reply is
     * handled. The route therefore points to where the player stands when they type the name, not
     * where they clicked.
     */
    public void startRoutePrompt(Player player) {
        if (!admin(player)) return;
        prompts.put(player.getUniqueId(), new Prompt(PromptType.ROUTE_COMMAND, ""));
        player.closeInventory();
        plugin.msg(player, "&eType the command name to bind to your current location.");
        plugin.msg(player, "&7Example: &fcrates &8or &fmarket &8| type &ccancel &8to stop.");
    }

    /**
     * The context is the config path to change. The current value is printed with String.valueOf,
     * so an unset path shows "null".
     */
    public void startNumberPrompt(Player player, String path) {
        if (!admin(player)) return;
        prompts.put(player.getUniqueId(), new Prompt(PromptType.PREMIUM_NUMBER, path));
        player.closeInventory();
        plugin.msg(player, "&eType the new value for &f" + path + "&e. Type &ccancel &eto stop.");
        plugin.msg(player, "&7Current: &f" + String.valueOf(plugin.getConfig().get(path)));
    }

    /**
     * Captures the held material name now; the reply only supplies the amount. Without a held
     * item, the premium menu is reopened instead.
     */
    public void startPremiumKitPrompt(Player player) {
        if (!admin(player)) return;
        ItemStack held = BukkitCompat.hand(player.getInventory());
        if (held == null || BukkitCompat.air(held.getType())) {
            plugin.msg(player, "&cHold the item you want to add to the premium kit.");
            openPremiumSetup(player);
            return;
        }
        prompts.put(player.getUniqueId(), new Prompt(PromptType.PREMIUM_KIT_AMOUNT, held.getType().name()));
        player.closeInventory();
        plugin.msg(player, "&eType the premium kit amount for &f" + held.getType().name() + "&e. Type &ccancel &eto stop.");
    }

    /**
     * Captures both the spawner type and the held material now, so changing the held item
     * afterwards does not change which drop is added.
     */
    public void startSpawnerDropPrompt(Player player, String type) {
        if (!admin(player)) return;
        ItemStack held = BukkitCompat.hand(player.getInventory());
        if (held == null || BukkitCompat.air(held.getType())) {
            plugin.msg(player, "&cHold the item this spawner should generate.");
            openSpawnerSetup(player);
            return;
        }
        // Context is "type:MATERIAL", split again in addSpawnerDrop.
        prompts.put(player.getUniqueId(), new Prompt(PromptType.SPAWNER_DROP_AMOUNT, clean(type) + ":" + held.getType().name()));
        player.closeInventory();
        plugin.msg(player, "&eType drops per cycle for &f" + held.getType().name() + " &eon spawner &f" + clean(type) + "&e.");
        plugin.msg(player, "&7Type &ccancel &7to stop.");
    }

    /**
     * Stores the player's full position, including yaw and pitch, under the cleaned command name,
     * replacing any previous route with that name.
     */
    public void setRoute(Player player, String command) {
        // For example, "/Crates" becomes "crates". A name with no allowed characters becomes blank
        // and is rejected below.
        command = cleanCommand(command);
        if (command.isBlank()) {
            plugin.msg(player, "&cInvalid command name.");
            return;
        }
        Location loc = player.getLocation();
        String path = "teleports.commands." + command;
        data.set(path + ".world", loc.getWorld().getName());
        data.set(path + ".x", loc.getX());
        data.set(path + ".y", loc.getY());
        data.set(path + ".z", loc.getZ());
        data.set(path + ".yaw", loc.getYaw());
        data.set(path + ".pitch", loc.getPitch());
        data.set(path + ".display", "/" + command);
        save();
        plugin.msg(player, "&aCommand &e/" + command + " &anow teleports to your current location.");
    }

    /**
     * Setting the path to null removes the whole route section, so routeLocation then finds no
     * world and returns null.
     */
    public void deleteRoute(Player player, String command) {
        command = cleanCommand(command);
        if (command.isBlank()) {
            plugin.msg(player, "&cInvalid command name.");
            return;
        }
        data.set("teleports.commands." + command, null);
        save();
        plugin.msg(player, "&cDeleted teleport route &e/" + command + "&c.");
    }

    /**
     * Returns false when no route exists or its world is not loaded. onCommand then lets the
     * command run normally.
     */
    public boolean routeCommand(Player player, String command) {
        command = cleanCommand(command);
        Location location = routeLocation(command);
        if (location == null) return false;
        String route = command;
        plugin.travel().teleport(player, location, () -> plugin.msg(player, "&aTeleported to &e/" + route + "&a destination."));
        return true;
    }

    /**
     * Builds a single placer item named after the crate type. The type is cleaned first, so the
     * tag value matches the key format used in config.
     */
    public ItemStack cratePlacer(String type) {
        type = clean(type);
        Material material = ItemUtil.material(plugin.getConfig().getString("crates." + type + ".icon"), Material.CHEST);
        ItemStack item = ItemUtil.named(material, 1, "&6" + title(type) + " Crate Placer", List.of(
                "&7Place this block to create a clickable crate.", "&8Crate type: " + type));
        ItemMeta meta = item.getItemMeta();
        // This tag is what makes the item a placer: onPlace, onHeld and the preview timer all
        // detect placers only through it.
        ItemTags.setString(meta, cratePlacerKey, type);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The multiplier is 1 + pressure, clamped to the configured range. For example, pressure 0.3
     * gives 1.3x, so base 100 becomes 130. Pressure -0.95 gives 0.05, which is clamped up to 0.5,
     * so 100 becomes 50. The result is never below 0.01.
     */
    public double dynamicPrice(Material material, double base) {
        // With pricing disabled, or with a base of zero or less, the base is returned unchanged.
        if (!dynamicEnabled() || base <= 0) return base;
        double pressure = data.getDouble("pricing." + material.name() + ".pressure", 0.0);
        double min = plugin.getConfig().getDouble("dynamic-pricing.min-multiplier", 0.5);
        double max = plugin.getConfig().getDouble("dynamic-pricing.max-multiplier", 2.5);
        double multiplier = Math.max(min, Math.min(max, 1.0 + pressure));
        return Math.max(0.01, base * multiplier);
    }

    /**
     * Buying from the server adds pressure and selling removes it, in proportion to the amount.
     * With the default 0.002 per item, buying 100 items adds 0.2. Zero or negative amounts are
     * ignored.
     */
    public void recordTrade(Material material, int amount, boolean boughtFromServer) {
        if (!dynamicEnabled() || amount <= 0) return;
        String path = "pricing." + material.name() + ".pressure";
        double impact = plugin.getConfig().getDouble(boughtFromServer
                ? "dynamic-pricing.buy-pressure-per-item"
                : "dynamic-pricing.sell-pressure-per-item", 0.002);
        double next = data.getDouble(path, 0.0) + (boughtFromServer ? impact * amount : -impact * amount);
        // Pressure is kept between -0.95 and 5.0. Beyond those bounds dynamicPrice's own clamp
        // would hide further changes anyway.
        data.set(path, Math.max(-0.95, Math.min(5.0, next)));
        data.set("pricing." + material.name() + ".last-trade", System.currentTimeMillis());
        // Each recorded trade writes creator.yml immediately.
        save();
    }

    public boolean dynamicEnabled() { return plugin.getConfig().getBoolean("dynamic-pricing.enabled", false); }
    /**
     * Saves and reloads only the main config, not the other stores reloadAll covers.
     */
    public void setDynamicEnabled(boolean enabled) { plugin.getConfig().set("dynamic-pricing.enabled", enabled); plugin.saveConfig(); plugin.reloadConfig(); }

    /**
     * Only reacts to placer items. The preview is removed first, so the ghost never overlaps the
     * real block.
     */
    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        String type = crateType(event.getItemInHand());
        if (type == null) return;
        removePreview(event.getPlayer());
        // Non-admins cannot place placer blocks. admin() sends them the denial message and the
        // placement is cancelled.
        if (!admin(event.getPlayer())) { event.setCancelled(true); return; }
        if (!plugin.getConfig().getBoolean("creator.placeable-crates", true)) {
            plugin.msg(event.getPlayer(), "&cPlaceable crates are disabled.");
            event.setCancelled(true);
            return;
        }
        Block block = event.getBlockPlaced();
        // Records the crate against the block's world and coordinates. onInteract and onBreak find
        // it through the same key.
        data.set("crates." + key(block.getLocation()) + ".type", type);
        save();
        plugin.msg(event.getPlayer(), "&aPlaced clickable crate &e" + type + "&a.");
    }

    /**
     * Only removes previews. Showing one is left to the repeating timer, and the hand is read
     * inside the task passed to platform().player.
     */
    @EventHandler public void onHeld(PlayerItemHeldEvent event) {
        plugin.platform().player(event.getPlayer(), () -> {
            if (crateType(BukkitCompat.hand(event.getPlayer().getInventory())) == null)
                removePreview(event.getPlayer());
        });
    }
    /**
     * Clears both the preview and any pending prompt, so a reply can never be applied after the
     * player rejoins.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { removePreview(event.getPlayer()); prompts.remove(event.getPlayer().getUniqueId()); }
    public boolean isCrate(Block block) { return data.contains("crates." + key(block.getLocation()) + ".type"); }

    /**
     * Any click on a recorded crate block is cancelled and opens the crate menu for its type,
     * falling back to "common" when the stored type is unreadable.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand interactions are skipped so a single click opens the menu only once.
        if (BukkitCompat.offHand(event) || event.getClickedBlock() == null) return;
        String path = "crates." + key(event.getClickedBlock().getLocation());
        if (!data.contains(path + ".type")) return;
        event.setCancelled(true);
        String type = data.getString(path + ".type", "common");
        plugin.menus().openCrate(event.getPlayer(), type);
    }

    /**
     * Protected crates can only be broken by admins. When protection is off, a non-admin break
     * still removes the record but gets normal drops and no placer.
     */
    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        String path = "crates." + key(event.getBlock().getLocation());
        if (!data.contains(path + ".type")) return;
        if (plugin.getConfig().getBoolean("creator.protect-placed-crates", true) && !admin(event.getPlayer())) {
            event.setCancelled(true);
            plugin.msg(event.getPlayer(), "&cThis crate is protected.");
            return;
        }
        String type = data.getString(path + ".type", "common");
        data.set(path, null);
        save();
        // Admins get the placer back instead of the block's drops, so breaking and re-placing
        // keeps the crate type.
        if (admin(event.getPlayer())) {
            BukkitCompat.drops(event, false);
            event.getPlayer().getInventory().addItem(cratePlacer(type));
            plugin.msg(event.getPlayer(), "&aRemoved crate &e" + type + "&a.");
        }
    }

    /**
     * The click is cancelled before the admin and top-inventory checks, so no one can take items
     * out of a creator menu. Only clicks in the top inventory run actions.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!OwnedInventory.buttonClick(event)) return; if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!OwnedInventory.title(event.getView()).startsWith(titlePrefix())) return;
        event.setCancelled(true);
        if (!admin(player) || event.getClickedInventory() != Views.top(event.getView())) return;
        ItemStack item = event.getCurrentItem();
        if (item == null || !item.hasItemMeta()) return;
        String action = ItemTags.getString(item.getItemMeta(), actionKey);
        if (action == null) return;
        // Exact actions use equals and parameterised ones use startsWith. Each action string
        // matches exactly one branch.
        if (action.equals("OPEN:HUB")) openHub(player);
        else if (action.equals("OPEN:CRATES")) openCrateTools(player);
        else if (action.equals("OPEN:KEYS")) openKeyTools(player);
        else if (action.equals("OPEN:SHOPS")) openShopTools(player);
        else if (action.equals("OPEN:PRESETS")) openPresetTools(player);
        else if (action.equals("OPEN:CHECKLIST")) openLaunchChecklist(player);
        else if (action.equals("OPEN:DYNAMIC")) openDynamicTools(player);
        else if (action.equals("OPEN:CONFIG_STUDIO")) openConfigStudio(player);
        else if (action.equals("OPEN:TELEPORTS")) openTeleportTools(player);
        else if (action.equals("OPEN:PREMIUM_SETUP")) openPremiumSetup(player);
        else if (action.equals("OPEN:SPAWNER_SETUP")) openSpawnerSetup(player);
        else if (action.equals("ONE_CLICK_SETUP")) previewOneClickSetup(player);
        else if (action.equals("TOGGLE:DYNAMIC")) {
            // Flips the stored flag and reopens the dynamic menu so its icon and status text
            // reflect the new value.
            setDynamicEnabled(!dynamicEnabled());
            plugin.msg(player, "&eDynamic pricing is now " + (dynamicEnabled() ? "&aenabled" : "&cdisabled") + "&e.");
            openDynamicTools(player);
        }
        else if (action.startsWith("TOGGLE_CONFIG:")) {
            String path = action.substring("TOGGLE_CONFIG:".length());
            toggleConfig(path);
            openSetupOf(player, path);
        }
        else if (action.startsWith("PROMPT_NUMBER:")) startNumberPrompt(player, action.substring("PROMPT_NUMBER:".length()));
        else if (action.equals("PROMPT_PREMIUM_KIT_ADD")) startPremiumKitPrompt(player);
        else if (action.startsWith("PREMIUM_KIT_ITEM:")) {
            // Only a right click removes the kit entry; any other click just redraws the menu.
            if (event.isRightClick()) removePremiumKitItem(player, action.substring("PREMIUM_KIT_ITEM:".length()));
            openPremiumSetup(player);
        }
        else if (action.startsWith("SPAWNER_TYPE:")) {
            // A left click gives one spawner and redraws the menu; a right click starts the drop
            // prompt for this type.
            String type = action.substring("SPAWNER_TYPE:".length());
            if (event.isRightClick()) startSpawnerDropPrompt(player, type);
            else { player.getInventory().addItem(plugin.spawners().spawnerItem(type, 1)); plugin.msg(player, "&aGave &e" + title(type) + " Spawner&a."); openSpawnerSetup(player); }
        }
        else if (action.equals("RELOAD")) { plugin.reloadAll(); plugin.msg(player, "&aReloaded."); openHub(player); }
        else if (action.startsWith("CRATE_WAND:")) { player.getInventory().addItem(cratePlacer(action.substring("CRATE_WAND:".length()))); plugin.msg(player, "&aGave crate placer."); }
        else if (action.startsWith("PROMPT_KEY:")) startKeyPrompt(player, action.substring("PROMPT_KEY:".length()));
        else if (action.equals("PROMPT_SHOP_ADD")) startShopPrompt(player);
        else if (action.startsWith("PROMPT_SHOP_ADD_CATEGORY:")) startShopPrompt(player, action.substring("PROMPT_SHOP_ADD_CATEGORY:".length()));
        else if (action.startsWith("SHOP_CATEGORY:")) openShopCategoryTools(player, action.substring("SHOP_CATEGORY:".length()));
        else if (action.equals("PROMPT_ROUTE")) startRoutePrompt(player);
        else if (action.startsWith("SET_ROUTE:")) { setRoute(player, action.substring("SET_ROUTE:".length())); openTeleportTools(player); }
        else if (action.startsWith("ROUTE:")) {
            // Shift plus right click deletes the route, a plain right click moves it to the
            // player's position, and any other click teleports the player there.
            String command = action.substring("ROUTE:".length());
            if (event.isRightClick() && event.isShiftClick()) { deleteRoute(player, command); openTeleportTools(player); }
            else if (event.isRightClick()) { setRoute(player, command); openTeleportTools(player); }
            else routeCommand(player, command);
        }
        else if (action.startsWith("PRESET_PAGE:")) openPresetTools(player,
                Integer.parseInt(action.substring("PRESET_PAGE:".length())));
        else if (action.startsWith("PREVIEW_PRESET:")) previewPreset(player, action.substring("PREVIEW_PRESET:".length()));
        else if (action.equals("PREVIEW_ROLLBACK")) {
            // A three-row confirmation screen; the actual rollback runs only after ROLLBACK_PRESET
            // is clicked.
            Inventory inv = inv("Rollback Preset", 3); fill(inv);
            inv.setItem(11, button(Materials.LIME_CONCRETE, "&aRestore previous settings",
                    List.of("&7Restores config and shops from the last backup.", "&7Player data is preserved."),
                    "ROLLBACK_PRESET"));
            inv.setItem(15, button(Materials.RED_CONCRETE, "&cCancel", List.of(), "OPEN:PRESETS"));
            player.openInventory(inv);
        }
        else if (action.equals("ROLLBACK_PRESET")) {
            // rollbackPreset reports success as a boolean, and the error text comes from
            // presetError.
            plugin.msg(player, plugin.rollbackPreset() ? "&aPrevious settings restored."
                    : "&cRollback failed: " + plugin.presetError());
            openPresetTools(player);
        }
        else if (action.startsWith("APPLY_PRESET:")) {
            String preset = action.substring("APPLY_PRESET:".length());
            // presetName only affects the message; the raw id is what is passed to applyPreset.
            if (plugin.applyPreset(preset)) plugin.msg(player, "&aApplied preset &e" + presetName(preset) + "&a. Backups were created.");
            else plugin.msg(player, "&cCould not apply preset: " + plugin.presetError());
            openPresetTools(player);
        }
    }

    /**
     * Routes take priority over commands: when a route exists for the first word, the command is
     * cancelled and the player is teleported instead. No admin permission is needed to use a
     * route.
     */
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String raw = event.getMessage().substring(1).trim();
        if (raw.isBlank()) return;
        // Only the first word is used. For example, "/crates open" is looked up as "crates".
        String command = raw.split("\\s+")[0];
        if (routeCommand(event.getPlayer(), command)) event.setCancelled(true);
    }

    /**
     * Removing the prompt before handling it means each prompt answers one message; retries create
     * a new prompt through the start methods. The chat message is cancelled so the reply is not
     * broadcast.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Prompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null) return;
        event.setCancelled(true);
        String message = event.getMessage().trim();
        // The work is handed to platform().player, so inventories and config are changed on the
        // player's scheduler instead of the chat thread.
        plugin.platform().player(event.getPlayer(), () -> handlePrompt(event.getPlayer(), prompt, message));
    }

    /**
     * Dispatches on the prompt type. On invalid input most branches restart the same prompt;
     * "cancel", in any letter case, returns to the hub instead.
     */
    private void handlePrompt(Player player, Prompt prompt, String message) {
        if (message.equalsIgnoreCase("cancel")) {
            plugin.msg(player, "&cCreator prompt cancelled.");
            openHub(player);
            return;
        }
        if (prompt.type() == PromptType.KEY_AMOUNT) {
            int amount;
            // Amounts below 1 become 1, so "0" and "-3" both grant one key. Non-numeric text
            // re-prompts with the same crate type.
            try { amount = Math.max(1, Integer.parseInt(message)); }
            catch (NumberFormatException ex) { plugin.msg(player, "&cThat was not a valid amount."); startKeyPrompt(player, prompt.context()); return; }
            if (plugin.crates().grant(player, prompt.context(), amount))
                plugin.msg(player, "&aGave &e" + amount + "x " + prompt.context() + " &acrate keys.");
            else plugin.msg(player, "&cCould not grant keys. Check the type, amount and inventory space.");
            openKeyTools(player);
            return;
        }
        if (prompt.type() == PromptType.SHOP_ADD) {
            // Splits on whitespace and ignores extra tokens. For example, "combat pearls 480 18
            // 16" gives category combat, id pearls, buy 480, sell 18 and amount 16.
            String[] parts = message.split("\\s+");
            try {
                if (prompt.context() == null || prompt.context().isBlank()) {
                    if (parts.length < 5) { plugin.msg(player, "&cUse: category id buy sell amount"); startShopPrompt(player); return; }
                    addShopItem(player, parts[0], parts[1], Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Integer.parseInt(parts[4]));
                    openShopTools(player);
                } else {
                    if (parts.length < 4) { plugin.msg(player, "&cUse: id buy sell amount"); startShopPrompt(player, prompt.context()); return; }
                    addShopItem(player, prompt.context(), parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Integer.parseInt(parts[3]));
                    openShopCategoryTools(player, prompt.context());
                }
                return;
            } catch (NumberFormatException ex) {
                plugin.msg(player, "&cBuy, sell and amount must be numbers.");
                startShopPrompt(player, prompt.context());
                return;
            }
        }
        if (prompt.type() == PromptType.ROUTE_COMMAND) {
            // The route name is the whole message; setRoute cleans it and rejects it if nothing
            // valid remains.
            setRoute(player, message);
            openTeleportTools(player);
            return;
        }
        if (prompt.type() == PromptType.PREMIUM_NUMBER) {
            setPremiumNumber(player, prompt.context(), message);
            openSetupOf(player, prompt.context());
            return;
        }
        if (prompt.type() == PromptType.PREMIUM_KIT_AMOUNT) {
            addPremiumKitItem(player, prompt.context(), message);
            openPremiumSetup(player);
            return;
        }
        if (prompt.type() == PromptType.SPAWNER_DROP_AMOUNT) {
            // The context holds "type:MATERIAL", which addSpawnerDrop splits apart again.
            addSpawnerDrop(player, prompt.context(), message);
            openSpawnerSetup(player);
        }
    }

    /**
     * The one-click button goes through the same preview and confirmation as any other preset.
     */
    private void previewOneClickSetup(Player player) { previewPreset(player, ONE_CLICK_PRESET); }

    /**
     * Two known ids get fixed display names; any other id is passed through title() with hyphens
     * turned into spaces.
     */
    private String presetName(String preset) {
        if (ONE_CLICK_PRESET.equalsIgnoreCase(preset)) return "DonutSMP Style";
        if ("donut-style".equalsIgnoreCase(preset)) return "Competitive SMP";
        return title(preset.replace('-', ' '));
    }

    /**
     * Multiplies each material's pressure by (1 - decay), with the decay percent clamped to 0 to
     * 100. At the default 8%, pressure 0.5 becomes 0.46 after one hour and about 0.5 × 0.92^n
     * after n hours. last-trade is left untouched.
     */
    private void decayDynamicPricing() {
        if (!dynamicEnabled()) return;
        ConfigurationSection section = data.getConfigurationSection("pricing");
        if (section == null) return;
        double decay = Math.max(0.0, Math.min(100.0,
                plugin.getConfig().getDouble("dynamic-pricing.decay-percent-per-hour", 8.0))) / 100.0;
        for (String material : section.getKeys(false)) {
            double pressure = section.getDouble(material + ".pressure", 0.0);
            data.set("pricing." + material + ".pressure", pressure * (1.0 - decay));
        }
        save();
    }

    /**
     * Runs on the preview timer and does nothing unless BukkitCompat.displays() is true.
     * Permission is checked with hasPermission rather than admin(), because admin() sends a
     * message and would spam players on every tick.
     */
    private void updateGhostPreviews() {
        if (!BukkitCompat.displays()) return;
        if (plugin.platform().folia()) {
            // On the platform().folia() path each player is handled through eachPlayer. A target
            // is used only when platform().owns reports it, otherwise the preview is removed.
            plugin.platform().eachPlayer(player -> {
                String type = crateType(BukkitCompat.hand(player.getInventory()));
                if (!plugin.getConfig().getBoolean("creator.ghost-preview", true) || type == null
                        || !player.hasPermission("cyrito.admin")) { removePreview(player); return; }
                Location target = previewLocation(player);
                if (target == null || !plugin.platform().owns(target)) { removePreview(player); return; }
                showPreview(player, type, target);
            });
            return;
        }
        if (!plugin.getConfig().getBoolean("creator.ghost-preview", true)) {
            // Iterating the concurrent map's key set while removePreview deletes entries does not
            // throw, because its iterators are weakly consistent.
            previews.keySet().forEach(uuid -> { Player player = Bukkit.getPlayer(uuid); if (player != null) removePreview(player); });
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            String type = crateType(BukkitCompat.hand(player.getInventory()));
            if (type == null || !player.hasPermission("cyrito.admin")) { removePreview(player); continue; }
            Location target = previewLocation(player);
            if (target == null) { removePreview(player); continue; }
            showPreview(player, type, target);
        }
    }

    /**
     * Range is read from config with a default of 6 and floored at 1 before being passed to
     * ModernVisuals.previewLocation.
     */
    private Location previewLocation(Player player) {
        int range = Math.max(1, plugin.getConfig().getInt("creator.ghost-preview-range", 6));
        return ModernVisuals.previewLocation(player, range);
    }

    /**
     * Keeps the existing display when it is alive, owned and shows the same type at the same
     * block. Any change, such as looking at the next block over, replaces it.
     */
    private void showPreview(Player player, String type, Location location) {
        String key = type + "@" + key(location);
        Entity display = previews.get(player.getUniqueId());
        if (display != null && plugin.platform().owns(display) && !display.isDead()
                && key.equals(previewKeys.get(player.getUniqueId()))) return;
        removePreview(player);
        Material material = previewMaterial(type);
        Entity spawned = ModernVisuals.preview(plugin, player, location, material, title(type));
        previews.put(player.getUniqueId(), spawned);
        previewKeys.put(player.getUniqueId(), key);
    }

    /**
     * Display entities need a block material, so a crate whose icon is an item rather than a block
     * falls back to CHEST.
     */
    private Material previewMaterial(String type) {
        Material configured = ItemUtil.material(plugin.getConfig().getString("crates." + type + ".icon"), Material.CHEST);
        if (configured.isBlock()) return configured;
        return Material.CHEST;
    }

    /**
     * Removes the map entries first, then the entity if it is still alive. Calling this for a
     * player with no preview does nothing.
     */
    private void removePreview(Player player) {
        Entity display = previews.remove(player.getUniqueId());
        previewKeys.remove(player.getUniqueId());
        if (display != null && !display.isDead()) display.remove();
    }

    /**
     * Every menu item is built here so that each one carries its action under actionKey.
     */
    private ItemStack button(Material material, String name, List<String> lore, String action) {
        return plugin.button(material, name, lore, actionKey, action);
    }

    /**
     * A ready row always shows lime dye regardless of the given icon; the given icon is shown only
     * while the row needs review.
     */
    private void checklist(Inventory inv, int slot, Material icon, String name, boolean ready,
            String action, String detail) {
        inv.setItem(slot, button(ready ? Materials.LIME_DYE : icon,
                (ready ? "&a" : "&e") + name, List.of(ready ? "&aReady" : "&eNeeds review", "&7" + detail,
                action.equals("NONE") ? "&8No action required." : "&aClick to configure."), action));
    }

    /**
     * Counts the seven conditions behind the first seven rows of openLaunchChecklist. The total is
     * fixed at 7 and must change together with those conditions.
     */
    private List<String> setupChecklistLore() {
        int ready = 0;
        int total = 7;
        if (plugin.getConfig().contains("branding.server-name")) ready++;
        if (!plugin.serverName().equalsIgnoreCase("Your SMP")) ready++;
        if (sectionSize(plugin.shops(), "categories") > 0) ready++;
        if (sectionSize(plugin.getConfig(), "crates") > 0) ready++;
        if (sectionSize(plugin.getConfig(), "custom-spawners.types") > 0) ready++;
        if (sectionSize(data, "crates") > 0) ready++;
        if (sectionSize(data, "teleports.commands") > 0) ready++;
        return List.of("&7Progress: &a" + ready + "&7/&a" + total,
                "&7Check branding, shops, crates, spawners,",
                "&7placed crate blocks and command teleports.");
    }

    /**
     * Counts direct child keys only; a missing section counts as 0.
     */
    private int sectionSize(FileConfiguration config, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        return section == null ? 0 : section.getKeys(false).size();
    }

    /**
     * The button's action is PROMPT_NUMBER plus the path, and a blank suffix adds nothing after
     * the value. An unset path displays "null".
     */
    private void number(Inventory inv, int slot, Material icon, String name, String path, String suffix) {
        Object value = plugin.getConfig().get(path);
        inv.setItem(slot, button(icon, "&e" + name, List.of("&7Current: &f" + String.valueOf(value)
                + (suffix.isBlank() ? "" : " " + suffix), "&aClick to edit."), "PROMPT_NUMBER:" + path));
    }

    /**
     * A missing key displays as enabled. toggleConfig uses the same default of true, so the first
     * click on an unset key writes false.
     */
    private void toggle(Inventory inv, int slot, Material icon, String name, String path) {
        boolean enabled = plugin.getConfig().getBoolean(path, true);
        inv.setItem(slot, button(enabled ? Materials.LIME_DYE : Materials.GRAY_DYE,
                (enabled ? "&a" : "&c") + name, List.of("&7Config: &f" + path,
                "&7Status: " + (enabled ? "&aEnabled" : "&cDisabled"), "&aClick to toggle."),
                "TOGGLE_CONFIG:" + path));
    }

    /**
     * Flips the boolean, saves config.yml and runs reloadAll, so every system reads the new value
     * before the menu reopens.
     */
    private void toggleConfig(String path) {
        plugin.getConfig().set(path, !plugin.getConfig().getBoolean(path, true));
        plugin.saveConfig();
        plugin.reloadAll();
    }

    /**
     * Negative values are clamped to 0. Paths chosen by integerSetting are rounded, so "2.6" for a
     * "-hours" path is stored as 3, while other paths keep the decimal.
     */
    private void setPremiumNumber(Player player, String path, String input) {
        double value;
        try { value = Double.parseDouble(input); }
        catch (NumberFormatException ex) { plugin.msg(player, "&cThat was not a valid number."); startNumberPrompt(player, path); return; }
        value = Math.max(0.0, value);
        if (integerSetting(path)) plugin.getConfig().set(path, (int) Math.round(value));
        else plugin.getConfig().set(path, value);
        plugin.saveConfig();
        plugin.reloadAll();
        plugin.msg(player, "&aUpdated &e" + path + "&a.");
    }

    /**
     * Decides the stored type from the path's suffix alone. For example,
     * settings.premium-vault-rows and custom-spawners.price-shards are stored as integers, while
     * settings.premium-sell-multiplier and settings.premium-listing-tax-percent stay decimals.
     */
    private boolean integerSetting(String path) {
        return path.endsWith("-bonus") || path.endsWith("-minute") || path.endsWith("-minutes")
                || path.endsWith("-hours") || path.endsWith("-rows") || path.endsWith("-cap")
                || path.endsWith("-listings") || path.endsWith("-seconds") || path.endsWith("-shards");
    }

    /**
     * Stores the amount under premium-kit.<MATERIAL>, replacing any earlier amount for the same
     * material. An unrecognised name maps to AIR and is rejected.
     */
    private void addPremiumKitItem(Player player, String materialName, String input) {
        int amount;
        // A non-numeric reply re-reads the held item for the new prompt rather than reusing the
        // material captured earlier.
        try { amount = Math.max(1, Integer.parseInt(input)); }
        catch (NumberFormatException ex) { plugin.msg(player, "&cThat was not a valid amount."); startPremiumKitPrompt(player); return; }
        Material material = ItemUtil.material(materialName, Material.AIR);
        if (BukkitCompat.air(material)) { plugin.msg(player, "&cInvalid kit material."); return; }
        plugin.getConfig().set("premium-kit." + material.name(), amount);
        plugin.saveConfig();
        plugin.reloadAll();
        plugin.msg(player, "&aAdded &e" + amount + "x " + material.name() + " &ato the premium kit.");
    }

    private void removePremiumKitItem(Player player, String materialName) {
        // The name is cleaned and then uppercased. For example, "DIAMOND_SWORD" becomes
        // "diamond_sword" and then "DIAMOND_SWORD" again, which matches the uppercase keys
        // addPremiumKitItem writes.
        materialName = clean(materialName).toUpperCase(Locale.ROOT);
        plugin.getConfig().set("premium-kit." + materialName, null);
        plugin.saveConfig();
        plugin.reloadAll();
        plugin.msg(player, "&cRemoved &e" + materialName + " &cfrom the premium kit.");
    }

    /**
     * Splits the context at the first colon only, so "zombie:ROTTEN_FLESH" gives the type "zombie"
     * and the material "ROTTEN_FLESH".
     */
    private void addSpawnerDrop(Player player, String context, String input) {
        String[] parts = context.split(":", 2);
        if (parts.length < 2) { plugin.msg(player, "&cInvalid spawner drop prompt."); return; }
        int amount;
        try { amount = Math.max(1, Integer.parseInt(input)); }
        catch (NumberFormatException ex) { plugin.msg(player, "&cThat was not a valid amount."); startSpawnerDropPrompt(player, parts[0]); return; }
        String type = clean(parts[0]);
        Material material = ItemUtil.material(parts[1], Material.AIR);
        if (BukkitCompat.air(material)) { plugin.msg(player, "&cInvalid drop material."); return; }
        // Setting the same drop again overwrites its amount rather than adding to it.
        plugin.getConfig().set("custom-spawners.types." + type + ".drops." + material.name(), amount);
        // The icon is written back with its existing value, so the drop material becomes the icon
        // only when the type had none.
        plugin.getConfig().set("custom-spawners.types." + type + ".icon",
                plugin.getConfig().getString("custom-spawners.types." + type + ".icon", material.name()));
        plugin.saveConfig();
        plugin.reloadAll();
        plugin.msg(player, "&aSet &e" + title(type) + " &ato generate &e" + amount + "x "
                + material.name() + "&a per cycle.");
    }

    /**
     * Builds a comma-separated summary such as "ROTTEN_FLESH x2, IRON_INGOT x1", or "none" when
     * the type has no drops.
     */
    private String spawnerDrops(String type) {
        ConfigurationSection drops = plugin.getConfig()
                .getConfigurationSection("custom-spawners.types." + clean(type) + ".drops");
        if (drops == null || drops.getKeys(false).isEmpty()) return "none";
        StringBuilder out = new StringBuilder();
        for (String material : drops.getKeys(false)) {
            if (!out.isEmpty()) out.append(", ");
            out.append(material).append(" x").append(drops.getInt(material, 1));
        }
        return out.toString();
    }
    /**
     * The size is rows times nine slots, and the title always starts with titlePrefix so onClick
     * recognises the menu.
     */
    private Inventory inv(String name, int rows) { return plugin.inventory(rows * 9, titlePrefix() + name, false); }
    /**
     * Any inventory whose title starts with this value is treated as a creator menu, and its
     * clicks are cancelled.
     */
    private String titlePrefix() { return "creator:"; }
    /**
     * Puts an inert pane with action "NONE" in every slot; buttons placed afterwards overwrite the
     * panes.
     */
    private void fill(Inventory inv) { ItemStack glass = button(Materials.GRAY_STAINED_GLASS_PANE, " ", List.of(), "NONE"); for (int i=0;i<inv.getSize();i++) inv.setItem(i, glass); }
    /**
     * Sends the denial message as a side effect, so it should only be called in response to a
     * player action.
     */
    private boolean admin(Player player) { if (!player.hasPermission("cyrito.admin")) { plugin.msg(player, "&cCreator tools require &ecyrito.admin&c."); return false; } return true; }
    /**
     * Returns null for a null item, air, or an item without meta. Otherwise it returns the placer
     * tag, which is null when the tag is absent.
     */
    private String crateType(ItemStack item) { if (item == null || BukkitCompat.air(item.getType()) || !item.hasItemMeta()) return null; return ItemTags.getString(item.getItemMeta(), cratePlacerKey); }
    /**
     * Uses block coordinates, so every point inside one block maps to the same key, for example
     * "world,10,64,-3".
     */
    private String key(Location location) { return location.getWorld().getName() + "," + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ(); }
    /**
     * For example, "Combat Gear!" becomes "combatgear". A null input becomes "default".
     */
    private String clean(String input) { return input == null ? "default" : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", ""); }
    /**
     * Removes one leading slash and keeps colons, so "/Essentials:Warp" becomes "essentials:warp".
     * A null input becomes an empty string.
     */
    private String cleanCommand(String input) { return input == null ? "" : input.toLowerCase(Locale.ROOT).replaceFirst("^/", "").replaceAll("[^a-z0-9:_-]", ""); }
    /**
     * Returns null when no world is stored or the world is not loaded. Missing coordinates read as
     * 0.
     */
    private Location routeLocation(String command) {
        command = cleanCommand(command);
        String path = "teleports.commands." + command;
        String world = data.getString(path + ".world");
        if (world == null || Bukkit.getWorld(world) == null) return null;
        return new Location(Bukkit.getWorld(world), data.getDouble(path + ".x"), data.getDouble(path + ".y"),
                data.getDouble(path + ".z"), (float) data.getDouble(path + ".yaw"), (float) data.getDouble(path + ".pitch"));
    }
    /**
     * Cleans the key, turns underscores and hyphens into spaces, and capitalises the first letter
     * after each space. For example, "iron_golem" becomes "Iron Golem".
     */
    private String title(String key) { String lower = clean(key).replace('_', ' ').replace('-', ' '); StringBuilder out = new StringBuilder(); boolean cap = true; for (char c : lower.toCharArray()) { if (cap && Character.isLetter(c)) { out.append(Character.toUpperCase(c)); cap = false; } else out.append(c); if (c == ' ') cap = true; } return out.toString(); }

    /**
     * Selects which branch of handlePrompt parses the chat reply.
     */
    private enum PromptType { SHOP_ADD, KEY_AMOUNT, ROUTE_COMMAND, PREMIUM_NUMBER, PREMIUM_KIT_AMOUNT, SPAWNER_DROP_AMOUNT }
    /**
     * The context is the crate type, shop category, empty string, config path, material name, or
     * "type:MATERIAL", depending on the prompt type.
     */
    private record Prompt(PromptType type, String context) {}
}
