/*
 * Builds the server's chest-style menus, turns clicks on their buttons into economy, shop, market,
 * crate and home actions, and issues or consumes physical crate keys. Every button carries an
 * action string such as "OPEN:SHOP" or "SHOP_ITEM:cat:key", stored on the item under actionKey.
 * onClick accepts only clicks in menus whose title starts with the "menu:" prefix, reads that
 * string and hands it to handle on the player's scheduler. handle dispatches on the part before
 * the first colon. Most actions finish by reopening the menu they came from, so the lore on screen
 * reflects the new balance or state. The premium vault is the one menu whose items can be moved;
 * its contents are saved when it closes.
 */
package com.cyrito.gui;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.compat.Materials;
import com.cyrito.market.BulkOrder;
import com.cyrito.market.MarketListing;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.RandomBounded;
import com.cyrito.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Registered as a Bukkit listener so that onClick and onClose receive inventory events. The random
 * field is used only by roll, which picks crate rewards.
 */
public class MenuManager implements Listener {
    private final CyritoPlugin plugin;
    /**
     * Tag key under which every button stores its action string; onClick reads this same key back,
     * so a button without it does nothing when clicked.
     */
    private final ItemKey actionKey;
    /**
     * Tag key that marks an item as a physical crate key; its stored value is the crate type,
     * which keyItem writes and physicalKeyType and consumeKey read.
     */
    private final ItemKey crateKey;
    private final Random random = new Random();

    public MenuManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new ItemKey(plugin, "gui_action");
        this.crateKey = new ItemKey(plugin, "crate_key");
    }

    /**
     * The open* entry points below pass straight to the dialogs component, so OPEN:* actions route
     * there rather than to the openLegacy* chest menus in this class.
     */
    public void openMain(Player p) { plugin.dialogs().main(p); }

    public void openSettings(Player p) { plugin.dialogs().settings(p); }

    public void openProfile(Player p) { plugin.dialogs().profile(p, p); }

    public void openHomes(Player p) { plugin.dialogs().homes(p); }

    /**
     * The empty string, 0 and false are fixed starting arguments for the listings dialog.
     */
    public void openListings(Player p, String type) { plugin.dialogs().listings(p, type, "", 0, false); }

    public void openOrders(Player p) { plugin.dialogs().orders(p, 0, false); }

    /**
     * Exposed so other code can tag or recognise the same crate-key items that keyItem creates.
     */
    public ItemKey crateKey() { return crateKey; }

    /**
     * Called before any balance is read, so the balance lines on the button at slot 4 are built
     * only after economy().ensure has run for this player.
     */
    public void openLegacyMain(Player p) {
        plugin.economy().ensure(p);
        // Six rows give 54 slots (0–53). fill covers all of them with inert glass first, so any
        // slot that receives no button stays a filler.
        Inventory inv = inv("Control Center", 6);
        fill(inv);
        inv.setItem(4, plugin.button(Material.NETHER_STAR, plugin.displayName(), List.of("&7Server: &f" + plugin.serverName(), "&7Money: &a" + Text.money(plugin.economy().money(p.getUniqueId())), "&7Shards: &d" + plugin.economy().shards(p.getUniqueId()), "&7Premium: " + (plugin.economy().premium(p) ? "&aActive" : "&cInactive")), actionKey, "BALANCE"));
        inv.setItem(10, plugin.button(Material.EMERALD, "&aServer Shop", List.of("&7Buy essentials, combat items and farms."), actionKey, "OPEN:SHOP"));
        inv.setItem(11, plugin.button(Material.HOPPER, "&eSell Center", List.of("&7Sell inventory clutter instantly."), actionKey, "SELL:ALL"));
        inv.setItem(12, plugin.button(Material.CHEST, "&6Auction House", List.of("&7Browse player listings.", "&8Use /ah list <price> to sell held item."), actionKey, "OPEN:AUCTION"));
        inv.setItem(13, plugin.button(Materials.BARREL, "&bBulk Orders", List.of("&7Fulfill buy orders in quantity.", "&8Use /orders create <material> <amount> <price>."), actionKey, "OPEN:ORDERS"));
        inv.setItem(14, plugin.button(Material.ENDER_CHEST, "&dPlayer Market", List.of("&7Premium-style market board.", "&8Use /market list <price> to sell held item."), actionKey, "OPEN:MARKET"));
        inv.setItem(15, plugin.button(Materials.AMETHYST_SHARD, "&dShard Shop", List.of("&7Spend PvP and AFK shards."), actionKey, "OPEN:SHARDS"));
        inv.setItem(16, plugin.button(Material.TRIPWIRE_HOOK, "&bCrates", List.of("&7Open reward crates with keys."), actionKey, "OPEN:CRATES"));
        inv.setItem(28, plugin.button(Materials.RED_BED, "&cHomes", List.of("&7Set, view and teleport home."), actionKey, "OPEN:HOMES"));
        inv.setItem(29, plugin.button(Materials.TARGET, "&cBounties", List.of("&7Track player bounties."), actionKey, "OPEN:BOUNTIES"));
        inv.setItem(30, plugin.button(Materials.SPAWNER, "&dCustom Spawners", List.of("&7Buy and manage lag-friendly drop spawners.", "&7Price: &d" + plugin.getConfig().getInt("custom-spawners.price-shards", 1500) + " shards"), actionKey, "OPEN:SPAWNERS"));
        // The ON/OFF text reads the shared AfkSessions.ACTIVE set at the moment the menu is built,
        // so it only updates when the menu is reopened, which toggleAfk does.
        inv.setItem(31, plugin.button(Materials.CLOCK, "&eAFK Rewards", List.of("&7Toggle AFK shard earning.", "&7Current: " + (AfkSessions.ACTIVE.contains(p.getUniqueId()) ? "&aOn" : "&cOff")), actionKey, "AFK:TOGGLE"));
        // "BALANCE" has no case in handle, so this button and every other "BALANCE" button only
        // show their lore and do nothing when clicked.
        inv.setItem(32, plugin.button(Material.GOLD_INGOT, "&6Pay", List.of("&7Use &e/pay <player> <amount>&7."), actionKey, "BALANCE"));
        inv.setItem(33, plugin.button(Materials.COMPARATOR, "&fSettings", List.of("&7Chat, messages, alerts, night vision."), actionKey, "OPEN:SETTINGS"));
        inv.setItem(34, plugin.button(Material.NAME_TAG, "&bPremium Perks", List.of("&7View configured rank benefits.", "&7Click to inspect rank value."), actionKey, "OPEN:PREMIUM"));
        inv.setItem(37, plugin.button(Material.DIAMOND_SWORD, "&cDuels", List.of("&7Challenge players and fight in arenas.", "&8Use /duel <player> [wager]."), actionKey, "OPEN:DUELS"));
        inv.setItem(38, plugin.button(Materials.LECTERN, "&eLeaderboards", List.of("&7Top money, shards, kills and bounties."), actionKey, "OPEN:LEADERBOARDS"));
        inv.setItem(41, plugin.button(Material.DIAMOND_PICKAXE, "&bDrills", List.of("&7Buy vein miner drills.", "&7Mine ore and log veins."), actionKey, "OPEN:DRILLS"));
        inv.setItem(40, plugin.button(Materials.PLAYER_HEAD, "&eProfile", List.of("&7Stats, balances and current rank."), actionKey, "OPEN:PROFILE"));
        // The two admin buttons exist only for holders of cyrito.admin. The ADMIN action in handle
        // checks the permission again when clicked.
        if (p.hasPermission("cyrito.admin")) {
            inv.setItem(39, plugin.button(Materials.COMMAND_BLOCK, "&6Creator Toolkit", List.of("&7Build shops, crates and economy from GUI.", "&7Click to open admin tools."), actionKey, "OPEN:CREATOR"));
            inv.setItem(53, plugin.button(Materials.COMMAND_BLOCK, "&cAdmin Reload", List.of("&7Reload all configs and storage."), actionKey, "ADMIN:RELOAD"));
        }
        p.openInventory(inv);
    }

    public void openLegacySettings(Player p) {
        Inventory inv = inv("Settings", 6);
        fill(inv);
        inv.setItem(4, plugin.button(Materials.COMPARATOR, "&f&lPlayer Settings", List.of("&7Competitive SMP personal toggles.", "&7Click any item to flip it."), actionKey, "BALANCE"));
        // Only ten slots are available, so at most ten settings appear. They fill the slots in the
        // iteration order of the settings map, and the loop stops at the eleventh entry.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 28, 29, 30};
        int i = 0;
        for (Map.Entry<String, Boolean> e : plugin.economy().settings(p.getUniqueId()).entrySet()) {
            if (i >= slots.length) break;
            Material icon = settingIcon(e.getKey());
            String status = e.getValue() ? "&a&lON" : "&c&lOFF";
            // The action carries the raw setting key, for example "SETTING:night_vision".
            // toggleSetting receives that exact key and title turns it into "Night Vision" for
            // display.
            inv.setItem(slots[i++], plugin.button(icon, "&f" + title(e.getKey()), List.of("&7Currently: " + status, settingDescription(e.getKey()), "&aClick to toggle"), actionKey, "SETTING:" + e.getKey()));
        }
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openLegacyProfile(Player p) {
        Inventory inv = inv("Profile", 6);
        fill(inv);
        // The sell boost is formatted to two decimals, so a multiplier of 1.25 displays as
        // "1.25x".
        inv.setItem(4, plugin.button(Materials.PLAYER_HEAD, "&e&l" + p.getName(), List.of("&7Money: &a" + Text.money(plugin.economy().money(p.getUniqueId())), "&7Shards: &d" + plugin.economy().shards(p.getUniqueId()), "&7Premium: " + (plugin.economy().premium(p) ? "&aActive" : "&cInactive"), "&7Kills: &c" + plugin.economy().stat(p.getUniqueId(), "kills"), "&7Deaths: &f" + plugin.economy().stat(p.getUniqueId(), "deaths"), "&7Sell boost: &e" + String.format("%.2fx", plugin.economy().effectiveSellMultiplier(p))), actionKey, "BALANCE"));
        inv.setItem(20, plugin.button(Material.CHEST, "&6Auctions", List.of("&7Listings limit: &e" + plugin.economy().listingLimit(p, "auction"), "&7Tax: &e" + plugin.economy().listingTaxPercent(p) + "%"), actionKey, "OPEN:AUCTION"));
        inv.setItem(22, plugin.button(Materials.RED_BED, "&cHomes", List.of("&7Homes: &e" + plugin.economy().homeNames(p.getUniqueId()).size() + "&7/&e" + plugin.economy().homeLimit(p)), actionKey, "OPEN:HOMES"));
        inv.setItem(24, plugin.button(Material.ENDER_CHEST, "&dPremium Vault", List.of("&7Secure personal item storage.", "&7Premium only."), actionKey, "OPEN:VAULT"));
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openPremium(Player p) {
        Inventory inv = inv("Premium", 6);
        fill(inv);
        inv.setItem(4, plugin.button(Material.NETHER_STAR, "&b&lPremium Suite", List.of("&7Status: " + (plugin.economy().premium(p) ? "&aActive" : "&cInactive"), "&7Rank benefits on this server."), actionKey, "BALANCE"));
        // Each premium line reads its value from config with a fallback default, so the menu shows
        // the configured numbers. With no config entry the home bonus reads "+3 homes".
        premium(inv, 10, Materials.RED_BED, "Expanded Homes", "+" + plugin.getConfig().getInt("settings.premium-home-bonus", 3) + " homes");
        premium(inv, 11, Material.GOLD_NUGGET, "Reduced Listing Tax", plugin.getConfig().getDouble("settings.premium-listing-tax-percent", 0.5) + "% AH/market tax");
        premium(inv, 12, Material.CHEST, "Listing Expansion", "+" + plugin.getConfig().getInt("settings.premium-listing-bonus", 18) + " active listings");
        premium(inv, 13, Material.EMERALD, "Sell Multiplier", plugin.getConfig().getDouble("settings.premium-sell-multiplier", 1.25) + "x server sell value");
        premium(inv, 14, Materials.AMETHYST_SHARD, "Passive Shards", "+" + plugin.getConfig().getInt("settings.premium-online-shards-per-minute", 1) + " shards/min online");
        premium(inv, 15, Material.ENDER_CHEST, "Premium Vault", plugin.getConfig().getInt("settings.premium-vault-rows", 3) + " rows private storage");
        premium(inv, 16, Materials.SPYGLASS, "Market Alerts", "Live alerts when players list items");
        premium(inv, 28, Materials.TARGET, "Bounty Radar", "Bounty alerts and profile visibility");
        premium(inv, 29, Material.POTION, "Night Vision", "Toggleable infinite night vision");
        premium(inv, 30, Material.TRIPWIRE_HOOK, "Portable Crafting", "Open a workbench wherever you are");
        // Only this button and the ones below it carry real actions. The premium() rows above are
        // informational and are tagged with the inert "BALANCE" action.
        inv.setItem(32, plugin.button(Material.ENDER_CHEST, "&dOpen Premium Vault", List.of("&7Requires premium."), actionKey, "OPEN:VAULT"));
        inv.setItem(33, plugin.button(Material.POTION, "&bToggle Night Vision", List.of("&7Uses your setting state."), actionKey, "SETTING:night_vision"));
        inv.setItem(34, plugin.button(Material.DIAMOND, "&aClaim Premium Kit", List.of("&7Use /premiumkit or click here."), actionKey, "PREMIUM:KIT"));
        inv.setItem(35, plugin.button(Material.ANVIL, "&eRepair Held Item", List.of("&7Use /repair or click here."), actionKey, "PREMIUM:REPAIR"));
        inv.setItem(41, plugin.button(Material.COOKED_BEEF, "&6Feed", List.of("&7Use /feed or click here."), actionKey, "PREMIUM:FEED"));
        inv.setItem(42, plugin.button(Materials.CRAFTING_TABLE, "&fWorkbench", List.of("&7Use /workbench or click here."), actionKey, "PREMIUM:WORKBENCH"));
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openPremiumVault(Player p) {
        if (!plugin.economy().premium(p)) { plugin.msg(p, "&cPremium vault requires premium."); return; }
        // The configured row count is clamped to 1–6. A value of 10 gives 6 rows (54 slots) and 0
        // gives 1 row (9 slots).
        int rows = Math.max(1, Math.min(6, plugin.getConfig().getInt("settings.premium-vault-rows", 3)));
        // The final true argument is passed for this menu only; every other menu in this class is
        // created with false.
        Inventory inv = plugin.inventory(rows * 9, inventoryTitle("Premium Vault"), true);
        List<ItemStack> stored = plugin.economy().vault(p.getUniqueId());
        // Stored items are copied into the inventory up to the smaller of the two sizes. If the
        // row count was lowered after items were saved, items beyond the new size are not placed
        // in the inventory; closing keeps them stored.
        for (int i = 0; i < Math.min(inv.getSize(), stored.size()); i++) inv.setItem(i, stored.get(i));
        p.openInventory(inv);
    }

    public void openShop(Player p) {
        Inventory inv = inv("Shop", 6);
        fill(inv);
        inv.setItem(4, plugin.button(Material.EMERALD, "&a&lServer Shop", List.of("&7Pick a category."), actionKey, "OPEN:MAIN"));
        // Categories come from the shops configuration, one button per key in section order,
        // starting at slot 20. If the section is missing, only the header and back button are
        // shown.
        ConfigurationSection cats = plugin.shops().getConfigurationSection("categories");
        int slot = 20;
        if (cats != null) {
            for (String key : cats.getKeys(false)) {
                // A missing or unrecognised icon name falls back to CHEST.
                Material icon = ItemUtil.material(cats.getString(key + ".icon"), Material.CHEST);
                String name = cats.getString(key + ".name", "&a" + key);
                inv.setItem(slot++, plugin.button(icon, name, List.of("&7Open category."), actionKey, "SHOP_CAT:" + key));
            }
        }
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openShopCategory(Player p, String category) {
        Inventory inv = inv("Shop " + category, 6);
        fill(inv);
        // Reads the category's items section. An unknown category yields null and produces an
        // empty grid with just the back button.
        ConfigurationSection items = plugin.shops().getConfigurationSection("categories." + category + ".items");
        int slot = 10;
        if (items != null) {
            for (String key : items.getKeys(false)) {
                Material mat = Materials.match(items.getString(key + ".material"));
                // Entries whose material does not resolve, or which BukkitCompat.item rejects, are
                // skipped silently. buyOrSellShop applies the same check and reports an error for
                // them instead.
                if (mat == null || !BukkitCompat.item(mat)) continue;
                int amount = items.getInt(key + ".amount", 1);
                double buy = items.getDouble(key + ".buy", 0);
                double sell = items.getDouble(key + ".sell", 0);
                // Both prices shown go through creator().dynamicPrice, which is the same call
                // buyOrSellShop uses when charging or paying, so the displayed and applied prices
                // come from one source.
                double liveBuy = plugin.creator().dynamicPrice(mat, buy);
                double liveSell = plugin.creator().dynamicPrice(mat, sell);
                ItemStack button = plugin.button(mat, "&f" + nice(mat), List.of("&7Amount: &e" + amount, "&7Buy: &a" + Text.money(liveBuy), "&7Sell each: &6" + Text.money(liveSell), plugin.creator().dynamicEnabled() ? "&eDynamic pricing active" : "&8Dynamic pricing disabled", "", "&aLeft click: buy", "&eRight click: sell one stack"), actionKey, "SHOP_ITEM:" + category + ":" + key);
                // The durability is copied from a stack built from the same material string, so an
                // item variant encoded in that string appears on the button as well.
                button.setDurability(Materials.stack(items.getString(key + ".material"), 1).getDurability());
                // The stack size only shows the configured amount. It is clamped to 1–64, so an
                // amount of 128 displays as 64 while buying still gives 128.
                button.setAmount(Math.min(64, Math.max(1, amount)));
                inv.setItem(slot, button);
                // This keeps items out of the first and last columns. After slot 16, ++slot makes
                // 17 and (17+1)%9 == 0, so slot jumps to 19. Rows therefore fill 10–16, 19–25,
                // 28–34 and so on.
                if ((++slot + 1) % 9 == 0) slot += 2;
            }
        }
        // Unlike back(), which returns to the main menu, this button returns to the category list.
        inv.setItem(49, plugin.button(Material.ARROW, "&7Back", List.of(), actionKey, "OPEN:SHOP"));
        p.openInventory(inv);
    }

    public void openLegacyListings(Player p, String type) {
        Inventory inv = inv(type.equals("auction") ? "Auction House" : "Player Market", 6);
        fill(inv);
        int slot = 0;
        for (MarketListing listing : plugin.market().listings(type)) {
            // Slots 45–53 are kept for the bottom controls, so at most 45 listings are shown and
            // the rest are not displayed.
            if (slot >= 45) break;
            // The listing's item is cloned before its lore and tag are edited, so the listing
            // object itself is not modified by the display.
            ItemStack item = listing.item().clone();
            ItemMeta meta = item.getItemMeta();
            // Existing lore is kept and the seller, price, id and prompt lines are appended after
            // a blank separator line.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add(Text.color("&7Seller: &f" + listing.ownerName()));
            lore.add(Text.color("&7Price: &a" + Text.money(listing.price())));
            lore.add(Text.color("&8ID: " + listing.id()));
            lore.add(Text.color("&aClick to buy"));
            meta.setLore(lore);
            // The buy action is written onto the item's own meta rather than built through
            // plugin.button, so the listing item keeps its appearance while still being clickable.
            ItemTags.setString(meta, actionKey, "BUY_LISTING:" + listing.id());
            item.setItemMeta(meta);
            inv.setItem(slot++, item);
        }
        inv.setItem(45, plugin.button(Material.GOLD_INGOT, "&eList Held Item", List.of("&7Use &e/" + (type.equals("auction") ? "ah" : "market") + " list <price>&7."), actionKey, "BALANCE"));
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openLegacyOrders(Player p) {
        Inventory inv = inv("Bulk Orders", 6);
        fill(inv);
        int slot = 0;
        long now = System.currentTimeMillis();
        for (BulkOrder order : plugin.market().orders()) {
            if (slot >= 45) break;
            // An order counts as active while it is unexpired and has remaining quantity. Inactive
            // orders still appear, with the "Claim only" status.
            boolean active = order.expiresAt() > now && order.remaining() > 0;
            // The same slot leads to a different action depending on the viewer. The order's owner
            // gets ORDER_CLAIM and everyone else gets ORDER_DELIVER.
            String action = order.owner().equals(p.getUniqueId()) ? "ORDER_CLAIM:" + order.id() : "ORDER_DELIVER:" + order.id();
            inv.setItem(slot++, plugin.button(order.material(), "&b" + nice(order.material()), List.of("&7Buyer: &f" + order.ownerName(), "&7Remaining: &e" + order.remaining() + "&7/&e" + order.requested(), "&7Price each: &a" + Text.money(order.priceEach()), "&7Status: " + (active ? "&aAccepting deliveries" : "&eClaim only"), order.owner().equals(p.getUniqueId()) ? "&aClick to claim delivered items" : "&aClick to deliver matching items"), actionKey, action));
        }
        inv.setItem(45, plugin.button(Materials.WRITABLE_BOOK, "&eCreate Order", List.of("&7Use &e/orders create <material> <amount> <priceEach>&7."), actionKey, "BALANCE"));
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openShardShop(Player p) {
        Inventory inv = inv("Shard Shop", 6);
        fill(inv);
        inv.setItem(4, plugin.button(Materials.AMETHYST_SHARD, "&dShard Shop", List.of("&7Your shards: &d" + plugin.economy().shards(p.getUniqueId())), actionKey, "BALANCE"));
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("shard-shop");
        int slot = 10;
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                // Offers that shardAvailable rejects are hidden here, and buyShardItem rejects
                // them again if a stale button is clicked.
                if (!shardAvailable(sec.getConfigurationSection(key))) continue;
                Material icon = ItemUtil.material(sec.getString(key + ".icon"), Materials.AMETHYST_SHARD);
                // A missing cost reads as 0 shards.
                int shards = sec.getInt(key + ".shards", 0);
                inv.setItem(slot++, plugin.button(icon, sec.getString(key + ".name", "&d" + key), List.of("&7Cost: &d" + shards + " shards", "&aClick to purchase"), actionKey, "SHARD_BUY:" + key));
            }
        }
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openCrates(Player p) {
        Inventory inv = inv("Crates", 6);
        fill(inv);
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("crates");
        int slot = 20;
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                Material icon = ItemUtil.material(sec.getString(key + ".icon"), Material.CHEST);
                // In account mode the lore shows the player's stored key balance for this crate.
                // Otherwise it tells the player that a physical key item is needed, which
                // openCrate then consumes.
                inv.setItem(slot++, plugin.button(icon, sec.getString(key + ".display", "&b" + key), List.of(plugin.crates().accountMode() ? "&7Keys: &b" + plugin.crates().balance(p.getUniqueId(), key) : "&7Requires a matching physical key.", "&aClick to open"), actionKey, "CRATE_OPEN:" + key));
            }
        }
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openLegacyHomes(Player p) {
        Inventory inv = inv("Homes", 6);
        fill(inv);
        inv.setItem(4, plugin.button(Materials.RED_BED, "&cHomes", List.of("&7Limit: &e" + plugin.economy().homeNames(p.getUniqueId()).size() + "&7/&e" + plugin.economy().homeLimit(p)), actionKey, "BALANCE"));
        int slot = 10;
        // Homes are placed from slot 10 onward with no upper bound on the slot index, in the order
        // homeNames returns them.
        for (String name : plugin.economy().homeNames(p.getUniqueId())) {
            inv.setItem(slot++, plugin.button(Materials.OAK_DOOR, "&f" + name, List.of("&aClick to teleport.", "&8Use /delhome " + name + " to remove."), actionKey, "HOME_TP:" + name));
        }
        inv.setItem(45, plugin.button(Materials.LIME_BED, "&aSet Home", List.of("&7Use &e/sethome <name>&7."), actionKey, "BALANCE"));
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openBounties(Player p) {
        Inventory inv = inv("Bounties", 6);
        fill(inv);
        int slot = 0;
        // Bounties are listed in the map's iteration order, with at most 45 shown. Every entry
        // uses the inert BALANCE action, so clicking one does nothing.
        for (Map.Entry<UUID, Double> entry : plugin.economy().bounties().entrySet()) {
            if (slot >= 45) break;
            OfflinePlayer target = Bukkit.getOfflinePlayer(entry.getKey());
            inv.setItem(slot++, plugin.button(Materials.TARGET, "&c" + plugin.economy().bountyName(entry.getKey()), List.of("&7Reward: &a" + Text.money(entry.getValue()), "&7Online: " + (target.isOnline() ? "&aYes" : "&cNo"), "&8Kill the target to claim."), actionKey, "BALANCE"));
        }
        inv.setItem(45, plugin.button(Materials.WRITABLE_BOOK, "&eCreate Bounty", List.of("&7Use &e/bounty set <player> <amount>&7."), actionKey, "BALANCE"));
        inv.setItem(49, back());
        p.openInventory(inv);
    }

    public void openLeaderboards(Player p) {
        Inventory inv = inv("Leaderboards", 6);
        fill(inv);
        inv.setItem(4, plugin.button(Materials.LECTERN, "&e&lLeaderboards", List.of("&7Server economy and PvP standings."), actionKey, "BALANCE"));
        renderTop(inv, 10, Material.GOLD_INGOT, "&6Top Money", plugin.economy().topMoney(5), true);
        renderTop(inv, 12, Materials.AMETHYST_SHARD, "&dTop Shards", plugin.economy().topShards(5), false);
        renderTop(inv, 14, Material.DIAMOND_SWORD, "&cTop Kills", plugin.economy().topStat("kills", 5), false);
        // Ranked highest first, as the other three boards are; renderTop keeps the first five.
        Map<UUID, Double> bountyTop = new java.util.LinkedHashMap<>();
        plugin.economy().bounties().entrySet().stream().sorted(Map.Entry.<UUID, Double>comparingByValue().reversed()).forEach(e -> bountyTop.put(e.getKey(), e.getValue()));
        renderTop(inv, 16, Materials.TARGET, "&cTop Bounties", bountyTop, true);
        inv.setItem(49, back());
        p.openInventory(inv);
    }
    /**
     * Builds one button whose lore ranks the map's first five entries as "#1" to "#5" in the map's
     * iteration order; this method does no sorting. With money true a value is formatted as
     * currency. Otherwise it is truncated to an int, so 12.9 kills shows as 12.
     */
    private void renderTop(Inventory inv, int slot, Material icon, String title, Map<UUID, Double> values, boolean money) {
        List<String> lore = new ArrayList<>();
        int rank = 1;
        for (Map.Entry<UUID, Double> e : values.entrySet()) {
            if (rank > 5) break;
            String value = money ? Text.money(e.getValue()) : String.valueOf(e.getValue().intValue());
            lore.add("&e#" + rank + " &f" + plugin.economy().playerName(e.getKey()) + " &7- &a" + value);
            rank++;
        }
        // An empty map still produces a button, with the placeholder line "No data yet." instead
        // of ranks.
        if (lore.isEmpty()) lore.add("&7No data yet.");
        inv.setItem(slot, plugin.button(icon, title, lore, actionKey, "BALANCE"));
    }

    /**
     * Creates amount tripwire hooks tagged with the crate type under crateKey. consumeKey later
     * matches this tag case-insensitively against the crate being opened.
     */
    public ItemStack keyItem(String type, int amount) {
        ItemStack key = ItemUtil.named(Material.TRIPWIRE_HOOK, amount, "&b" + type + " Crate Key", List.of("&7Use at /crates."));
        ItemMeta meta = key.getItemMeta();
        ItemTags.setString(meta, crateKey, type);
        key.setItemMeta(meta);
        return key;
    }

    public String physicalKeyType(ItemStack item) {
        // Returns null for null input or an item without meta. Otherwise it returns whatever is
        // stored under crateKey, which is null for items that are not keys.
        return item == null || !item.hasItemMeta() ? null : ItemTags.getString(item.getItemMeta(), crateKey);
    }

    @EventHandler public void onClick(InventoryClickEvent e) {
        // OwnedInventory.buttonClick filters out irrelevant clicks first. Then only Player
        // clickers pass, and only views whose title starts with the "menu:" prefix.
        if (!OwnedInventory.buttonClick(e)) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;
        String title = OwnedInventory.title(e.getView());
        if (!title.startsWith(titlePrefix())) return;
        // The premium vault shares the prefix but returns before setCancelled, so its items can be
        // taken and placed freely. Every other menu cancels the click, which keeps the buttons
        // from being removed.
        if (title.equals(inventoryTitle("Premium Vault"))) return;
        e.setCancelled(true);
        ItemStack item = e.getCurrentItem();
        // Air, empty slots and items without meta cannot carry an action tag, so they are ignored
        // after the cancel.
        if (item == null || BukkitCompat.air(item.getType()) || !item.hasItemMeta()) return;
        String action = ItemTags.getString(item.getItemMeta(), actionKey);
        if (action == null) return;
        boolean right = e.isRightClick();
        // The action and click side are captured now and run later through the platform's
        // per-player scheduler. The online check inside stops an action from running for a player
        // who has left before the task runs.
        plugin.platform().player(p, () -> { if (p.isOnline()) handle(p, action, right); });
    }

    @EventHandler public void onClose(InventoryCloseEvent e) {
        if (!(e.getInventory().getHolder() instanceof OwnedInventory)) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        // Vault contents are saved only on close, by matching the title. Anything moved in the
        // vault is persisted when the window is closed, including the automatic reopen caused by
        // opening another menu. Stored items past a lowered row count are kept after the shown ones.
        if (OwnedInventory.title(e.getView()).equals(inventoryTitle("Premium Vault"))) {
            List<ItemStack> contents = new ArrayList<>(java.util.Arrays.asList(e.getInventory().getContents()));
            List<ItemStack> stored = plugin.economy().vault(p.getUniqueId());
            if (stored.size() > contents.size()) contents.addAll(stored.subList(contents.size(), stored.size()));
            plugin.economy().setVault(p.getUniqueId(), contents.toArray(ItemStack[]::new));
        }
    }

    private void handle(Player p, String action, boolean right) {
        // The limit of 4 caps the number of parts. "SHOP_ITEM:ores:iron" splits into three parts,
        // and any colons after the third are kept inside the last part. Each case checks the
        // length it needs before indexing.
        String[] parts = action.split(":", 4);
        switch (parts[0]) {
            // Any unknown OPEN target falls back to the main menu. Several targets are passed on
            // to other components instead of being built here.
            case "OPEN" -> { if (parts.length < 2) return; switch (parts[1]) { case "MAIN" -> openMain(p); case "SHOP" -> openShop(p); case "AUCTION" -> openListings(p, "auction"); case "MARKET" -> openListings(p, "market"); case "ORDERS" -> openOrders(p); case "SHARDS" -> openShardShop(p); case "CRATES" -> openCrates(p); case "HOMES" -> openHomes(p); case "BOUNTIES" -> openBounties(p); case "SETTINGS" -> openSettings(p); case "PROFILE" -> openProfile(p); case "PREMIUM" -> openPremium(p); case "VAULT" -> openPremiumVault(p); case "SPAWNERS" -> plugin.spawners().openShop(p); case "CREATOR" -> plugin.creator().openHub(p); case "LEADERBOARDS" -> openLeaderboards(p); case "DUELS" -> plugin.duels().open(p); case "DRILLS" -> plugin.tools().open(p); default -> openMain(p); } }
            case "SELL" -> sellAll(p);
            case "PREMIUM" -> { if (parts.length >= 2) handlePremiumAction(p, parts[1]); }
            case "SETTING" -> { if (parts.length >= 2) toggleSetting(p, parts[1]); }
            case "SHOP_CAT" -> { if (parts.length >= 2) openShopCategory(p, parts[1]); }
            case "SHOP_ITEM" -> { if (parts.length >= 3) buyOrSellShop(p, parts[1], parts[2], right); }
            case "BUY_LISTING" -> { if (parts.length >= 2) buyListing(p, parts[1]); }
            case "ORDER_DELIVER" -> { if (parts.length >= 2) deliverOrder(p, parts[1]); }
            case "ORDER_CLAIM" -> { if (parts.length >= 2) claimOrder(p, parts[1]); }
            case "SHARD_BUY" -> { if (parts.length >= 2) buyShardItem(p, parts[1]); }
            case "CRATE_OPEN" -> { if (parts.length >= 2) openCrate(p, parts[1]); }
            case "HOME_TP" -> { if (parts.length >= 2) teleportHome(p, parts[1]); }
            case "AFK" -> toggleAfk(p);
            // The permission is checked at click time as well as when the buttons are placed.
            // After reloading, the main menu is reopened so its contents reflect the new
            // configuration.
            case "ADMIN" -> { if (p.hasPermission("cyrito.admin")) { plugin.reloadAll(); plugin.msg(p, "&aReloaded SMP builder configs."); openMain(p); } }
        }
    }

    /**
     * The sell flag is the right-click flag from onClick, so a left click buys and a right click
     * sells. The item's config is re-read here by category and key instead of trusting the
     * button's lore.
     */
    private void buyOrSellShop(Player p, String category, String key, boolean sell) {
        String path = "categories." + category + ".items." + key;
        Material mat = Materials.match(plugin.shops().getString(path + ".material"));
        if (mat == null || !BukkitCompat.item(mat)) {
            plugin.msg(p, "&cThis shop item is unavailable on this server version."); return;
        }
        int amount = plugin.shops().getInt(path + ".amount", 1);
        if (!sell) {
            // The buy price covers the whole configured amount, not each item. Money is withdrawn
            // first and items are given only if the withdrawal succeeds.
            double price = plugin.creator().dynamicPrice(mat, plugin.shops().getDouble(path + ".buy", 0));
            if (!plugin.economy().withdraw(p.getUniqueId(), price)) { plugin.msg(p, "&cYou do not have enough money."); return; }
            // The stack is rebuilt from the configured material string with the full amount, and
            // giveOrDrop drops anything that does not fit.
            giveOrDrop(p, Materials.stack(plugin.shops().getString(path + ".material"), amount));
            plugin.creator().recordTrade(mat, amount, true);
            plugin.msg(p, "&aPurchased &e" + amount + "x " + nice(mat) + "&a for " + Text.money(price) + ".");
        } else {
            double unitPrice = plugin.creator().dynamicPrice(mat, plugin.shops().getDouble(path + ".sell", 0));
            // At most amount plain matching items are removed, and fewer is accepted. With amount
            // 64 and only 40 in the inventory, removed is 40.
            int removed = removeItems(p, Materials.stack(plugin.shops().getString(path + ".material"), 1), amount);
            if (removed <= 0) { plugin.msg(p, "&cYou do not have enough items to sell."); return; }
            // Payment is per item actually removed, scaled by the player's sell multiplier. For
            // example, 40 items at 2.0 each with a 1.25 multiplier earns 40 × 2.0 × 1.25 = 100.0.
            double earned = removed * unitPrice * plugin.economy().effectiveSellMultiplier(p);
            plugin.economy().deposit(p.getUniqueId(), earned);
            // Both branches report the traded quantity to creator().recordTrade, with true for a
            // purchase and false for a sale.
            plugin.creator().recordTrade(mat, removed, false);
            plugin.msg(p, "&aSold &e" + removed + "x " + nice(mat) + "&a for " + Text.money(earned) + ".");
        }
        // The category is reopened after either outcome, so the dynamic prices on the buttons are
        // refreshed.
        openShopCategory(p, category);
    }

    /**
     * Each premium button runs the matching player command, so the command's own checks decide
     * what happens. Unknown actions do nothing.
     */
    private void handlePremiumAction(Player p, String action) {
        switch (action) {
            case "KIT" -> p.performCommand("premiumkit");
            case "REPAIR" -> p.performCommand("repair");
            case "FEED" -> p.performCommand("feed");
            case "WORKBENCH" -> p.performCommand("workbench");
        }
    }

    private void toggleSetting(Player p, String key) {
        // The premium check applies only when turning night vision on or off; other settings flip
        // for any player.
        if (key.equals("night_vision") && !plugin.economy().premium(p)) { plugin.msg(p, "&cNight vision is a premium setting."); return; }
        boolean value = plugin.economy().toggleSetting(p.getUniqueId(), key);
        // Night vision is reapplied right after the flip so the potion effect matches the new
        // stored value immediately.
        if (key.equals("night_vision")) applyNightVision(p);
        plugin.msg(p, "&f" + title(key) + " &7is now " + (value ? "&aON" : "&cOFF") + "&7.");
        openSettings(p);
    }

    /**
     * The effect is added only when all three conditions hold: the config allows it, the player is
     * premium, and their setting is on. In every other case it is removed, so losing premium or
     * turning the setting off clears the effect whenever this method runs.
     */
    public void applyNightVision(Player p) {
        if (plugin.getConfig().getBoolean("settings.premium-night-vision", true) && plugin.economy().premium(p) && plugin.economy().setting(p.getUniqueId(), "night_vision"))
            p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false));
        else p.removePotionEffect(PotionEffectType.NIGHT_VISION);
    }

    public double sellAll(Player p) {
        double total = 0;
        // Each storage stack is passed to market().sell and the summed return is the payout. The
        // same array is then written back, so the inventory holds the stacks as sell left them.
        ItemStack[] src = BukkitCompat.storage(p.getInventory());
        for (ItemStack item : src) total += plugin.market().sell(p, item);
        BukkitCompat.storage(p.getInventory(), src);
        // A total of 0 means nothing sellable was found, and the player gets the "no supported
        // items" message instead of a sale message.
        plugin.msg(p, total > 0 ? "&aSold items for " + Text.money(total) : "&7No supported plain items to sell.");
        return total;
    }

    public double sellHand(Player p) {
        ItemStack item = BukkitCompat.hand(p.getInventory());
        double total = plugin.market().sell(p, item);
        // A held stack reduced to amount 0 is replaced with null rather than written back as an
        // empty stack.
        BukkitCompat.hand(p.getInventory(), item.getAmount() == 0 ? null : item);
        plugin.msg(p, total > 0 ? "&aSold held items for " + Text.money(total) : "&7No supported plain item to sell.");
        return total;
    }

    public void buyListing(Player p, String id) {
        MarketListing listing = plugin.market().listing(id);
        if (listing == null) { plugin.msg(p, "&cThat listing is no longer available."); return; }
        if (listing.owner().equals(p.getUniqueId())) { plugin.msg(p, "&cYou cannot buy your own listing."); return; }
        // The order is: space check, then payment, then listing removal, then delivery. Checking
        // space first means a full inventory never causes a charge.
        if (!InventoryCapacity.fits(p, listing.item(), listing.item().getAmount())) { plugin.msg(p, "&cMake inventory space first."); return; }
        if (!plugin.economy().exchange(p.getUniqueId(), listing.owner(), listing.price(), 0, 0, 0)) { plugin.msg(p, "&cYou do not have enough money."); return; }
        // The listing is removed only after payment succeeds. If removal throws
        // IllegalStateException, the same exchange is run in reverse and the buyer receives no
        // items.
        try { plugin.market().removeListing(id); } catch (IllegalStateException ex) {
            boolean refunded = plugin.economy().exchange(listing.owner(), p.getUniqueId(), listing.price(), 0, 0, 0);
            plugin.msg(p, refunded ? "&cMarket storage failed. Your payment was refunded and no items were moved." : "&cMarket storage failed. Staff must review your payment; no items were moved.");
            // A refund that also fails is written to the server log as severe, with the listing id
            // and buyer UUID, alongside the message shown to the player.
            if (!refunded) plugin.getLogger().severe("Auction payment refund requires review: listing=" + id + " buyer=" + p.getUniqueId());
            return;
        }
        // A clone is handed over, so the listing object's item stack is not the one placed in the
        // buyer's inventory.
        giveOrDrop(p, listing.item().clone());
        plugin.prices().record(listing.item().getType(), listing.price(), listing.item().getAmount());
        plugin.msg(p, "&aPurchased listing &e" + id + "&a for " + Text.money(listing.price()) + ".");
        openListings(p, listing.type());
    }

    public void deliverOrder(Player p, String id) {
        BulkOrder order = plugin.market().order(id);
        // Missing, filled and expired orders are rejected before market().deliver runs. This
        // repeats the active test used when building the order menu.
        if (order == null || order.remaining() <= 0 || order.expiresAt() < System.currentTimeMillis()) { plugin.msg(p, "&cThat order is not accepting deliveries."); return; }
        int delivered = plugin.market().deliver(p, id);
        if (delivered <= 0) { plugin.msg(p, "&cYou do not have matching items."); return; }
        // The shown earnings are delivered × priceEach; for example 32 items at 2.5 each shows
        // 80.0.
        plugin.msg(p, "&aDelivered &e" + delivered + "x " + nice(order.material()) + "&a for " + Text.money(delivered * order.priceEach()) + ".");
        openOrders(p);
    }

    public void claimOrder(Player p, String id) {
        // All claim logic and messaging are left to market().claim, and no menu is reopened
        // afterwards.
        plugin.market().claim(p, id);
    }

    private void buyShardItem(Player p, String key) {
        String path = "shard-shop." + key;
        if (!shardAvailable(plugin.getConfig().getConfigurationSection(path))) {
            plugin.msg(p, "&cThis shard offer is unavailable on this server version."); return;
        }
        int cost = plugin.getConfig().getInt(path + ".shards", 0);
        // Shards are taken before anything is granted. Only a failed crate-key grant refunds them;
        // the other branches give items through giveOrDrop.
        if (!plugin.economy().takeShards(p.getUniqueId(), cost)) { plugin.msg(p, "&cYou do not have enough shards."); return; }
        String keyType = plugin.getConfig().getString(path + ".key-type");
        String spawner = plugin.getConfig().getString(path + ".spawner-type");
        // One grant type is chosen in priority order: sell axe, then crate keys, then spawner,
        // then plain material. An offer with both key-type and material gives only the keys.
        if (plugin.getConfig().getBoolean(path + ".sell-axe", false)) giveOrDrop(p, plugin.sellAxe().item());
        else if (keyType != null) {
            if (!plugin.crates().grant(p, keyType, plugin.getConfig().getInt(path + ".amount", 1))) {
                plugin.economy().addShards(p.getUniqueId(), cost);
                plugin.msg(p, "&cCould not grant these keys. Shards refunded; check inventory space and configuration.");
                return;
            }
        }
        else if (spawner != null) giveOrDrop(p, plugin.spawners().spawnerItem(spawner, plugin.getConfig().getInt(path + ".amount", 1)));
        else giveOrDrop(p, Materials.stack(plugin.getConfig().getString(path + ".material"), plugin.getConfig().getInt(path + ".amount", 1)));
        plugin.msg(p, "&aPurchased shard shop item."); openShardShop(p);
    }

    public void openCrate(Player p, String type) {
        // In account mode, or while the player has something pending in the crates component,
        // opening is handed over entirely to that component. The physical-key path below is
        // skipped.
        if (plugin.crates().accountMode() || plugin.crates().hasPending(p.getUniqueId())) { plugin.crates().open(p, type); return; }
        ConfigurationSection rewards = plugin.getConfig().getConfigurationSection("crates." + type + ".rewards");
        if (rewards == null || availableRewards(rewards).isEmpty()) { plugin.msg(p, "&cThis crate has no rewards configured."); return; }
        // A key is consumed only after the crate is confirmed to have at least one grantable
        // reward, so a misconfigured crate never eats a key.
        if (!consumeKey(p, type)) { plugin.msg(p, "&cYou need a " + type + " crate key."); return; }
        openCrateSlider(p, type, rewards);
    }

    private void openCrateSlider(Player p, String type, ConfigurationSection rewards) {
        // The reward is rolled and granted up front; the slider only animates the result.
        String winningReward = roll(rewards);
        // The roll and the grant happen in that order, so closing the window or logging out
        // mid-animation does not change or cancel the reward.
        giveCrateReward(p, type, winningReward);
        // The opening window's title includes the crate type, and the timer compares against that
        // same title to detect whether the player is still viewing it.
        Inventory inv = plugin.inventory(27, inventoryTitle("Opening " + type), false);
        ItemStack glass = plugin.button(Materials.BLACK_STAINED_GLASS_PANE, " ", List.of(), actionKey, "BALANCE");
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
        inv.setItem(4, plugin.button(Material.HOPPER, "&e&lRolling...", List.of("&7Your reward is sliding into place."), actionKey, "BALANCE"));
        inv.setItem(13, plugin.button(Material.NETHER_STAR, "&6???", List.of("&7Watch the center slot."), actionKey, "BALANCE"));
        p.openInventory(inv);

        List<String> rewardKeys = availableRewards(rewards);
        if (rewardKeys.isEmpty()) {
            p.closeInventory();
            plugin.msg(p, "&cThis crate has no rewards configured.");
            return;
        }
        int[] sliderSlots = {10, 11, 12, 13, 14, 15, 16};
        // The animation length is the configured tick count with a floor of 20 and a default of
        // 60. It counts timer runs, not time: the timer starts after a delay of 1 and repeats
        // every 2 units.
        int ticks = Math.max(20, plugin.getConfig().getInt("crates." + type + ".animation-ticks", 60));
        // A one-element array is used so the lambda can increment a counter that outlives each
        // timer run.
        int[] counter = {0};
        plugin.platform().playerTimer(p, task -> {
            if (!p.isOnline()) { task.cancel(); return; }
            // If the player has switched to another view, the opening inventory is forced open
            // again each run until the animation ends.
            if (!OwnedInventory.title(p.getOpenInventory()).equals(inventoryTitle("Opening " + type))) p.openInventory(inv);
            counter[0]++;
            for (int i = 0; i < sliderSlots.length; i++) {
                // Slot i shows reward (counter + i) mod n, so the seven slots scroll one reward
                // per run. With 3 rewards and counter 5, slots 10–16 show indices 2,0,1,2,0,1,2.
                String reward = rewardKeys.get(Math.floorMod(counter[0] + i, rewardKeys.size()));
                inv.setItem(sliderSlots[i], rewardIcon(type, reward));
            }
            // For the last 8 runs before the end the center slot is pinned to the winning reward.
            // With ticks 60 that happens from run 52. Before that the center shows counter % n.
            inv.setItem(13, rewardIcon(type, counter[0] >= ticks - 8 ? winningReward : rewardKeys.get(counter[0] % rewardKeys.size())));
            // On the final run the timer cancels itself, the winner is fixed in the center, and
            // the claimed button and chat message appear. The reward itself was already granted
            // before the animation began.
            if (counter[0] >= ticks) {
                task.cancel();
                inv.setItem(13, rewardIcon(type, winningReward));
                inv.setItem(22, plugin.button(Materials.LIME_DYE, "&a&lReward Claimed", List.of("&7" + winningReward), actionKey, "BALANCE"));
                plugin.msg(p, "&aOpened crate and received &e" + winningReward + "&a.");
            }
        }, 1L, 2L);
    }

    private ItemStack rewardIcon(String type, String reward) {
        String path = "crates." + type + ".rewards." + reward;
        // The icon starts from the configured material, with GOLD_INGOT as fallback. It is then
        // overridden by reward kind, checked in order: shards, money, spawner, key.
        Material mat = ItemUtil.material(plugin.getConfig().getString(path + ".material"), Material.GOLD_INGOT);
        if (plugin.getConfig().contains(path + ".shards")) mat = Materials.AMETHYST_SHARD;
        else if (plugin.getConfig().contains(path + ".money")) mat = Material.GOLD_INGOT;
        else if (plugin.getConfig().contains(path + ".spawner-type")) mat = Materials.SPAWNER;
        else if (plugin.getConfig().contains(path + ".key-type")) mat = Material.TRIPWIRE_HOOK;
        return plugin.button(mat, "&e" + reward, List.of("&7Possible crate reward."), actionKey, "BALANCE");
    }

    private void giveCrateReward(Player p, String type, String reward) {
        String path = "crates." + type + ".rewards." + reward;
        // Money and shards are added on top of each other. Key, spawner and item rewards are
        // mutually exclusive, with key checked first.
        double money = plugin.getConfig().getDouble(path + ".money", 0);
        int shards = plugin.getConfig().getInt(path + ".shards", 0);
        String rewardKey = plugin.getConfig().getString(path + ".key-type");
        String spawner = plugin.getConfig().getString(path + ".spawner-type");
        // A missing material defaults to "DIAMOND". This matches availableRewards, which also
        // defaults to "DIAMOND" when deciding whether a reward can be granted.
        ItemStack item = Materials.stack(plugin.getConfig().getString(path + ".material", "DIAMOND"), 1);
        int amount = plugin.getConfig().getInt(path + ".amount", 1);
        if (money > 0) plugin.economy().deposit(p.getUniqueId(), money);
        if (shards > 0) plugin.economy().addShards(p.getUniqueId(), shards);
        if (rewardKey != null) giveOrDrop(p, keyItem(rewardKey, amount));
        else if (spawner != null) giveOrDrop(p, plugin.spawners().spawnerItem(spawner, amount));
        else if (money <= 0 && shards <= 0) {
            // An item that no longer resolves here throws instead of silently giving nothing.
            if (item == null) throw new IllegalStateException("Crate reward became unavailable");
            item.setAmount(amount);
            giveOrDrop(p, item);
        }
    }

    /**
     * Takes one key from the first storage stack whose crateKey tag equals the crate type,
     * ignoring case. The whole storage array is written back and true is returned. Without a match
     * nothing is changed and false is returned.
     */
    private boolean consumeKey(Player p, String type) {
        ItemStack[] src = BukkitCompat.storage(p.getInventory());
        for (int i = 0; i < src.length; i++) {
            ItemStack item = src[i];
            if (item == null || !item.hasItemMeta()) continue;
            String owned = ItemTags.getString(item.getItemMeta(), crateKey);
            if (!type.equalsIgnoreCase(owned)) continue;
            item.setAmount(item.getAmount() - 1);
            // A stack reduced to 0 is stored as null, so an empty key stack does not remain in the
            // slot.
            src[i] = item.getAmount() <= 0 ? null : item;
            BukkitCompat.storage(p.getInventory(), src);
            return true;
        }
        return false;
    }

    private String roll(ConfigurationSection rewards) {
        List<String> keys = availableRewards(rewards);
        // Each weight is clamped to 1–1,000,000, so missing, zero or negative weights count as 1.
        // For example, weights 3 and 1 give a total of 4.
        long total = keys.stream().mapToLong(k -> Math.max(1, Math.min(1_000_000, rewards.getInt(k + ".weight", 1)))).sum();
        // The returned key is taken from the same list and the same clamped weights as the total,
        // and the loop relies on roll lying below total.
        long roll = RandomBounded.nextLong(random, total);
        long cursor = 0;
        for (String key : keys) {
            cursor += Math.max(1, Math.min(1_000_000, rewards.getInt(key + ".weight", 1)));
            // The cursor marks the end of each reward's band. With weights 3 and 1, rolls 0–2
            // choose the first key and roll 3 chooses the second.
            if (roll < cursor) return key;
        }
        // This is reached only if roll lies outside [0, total); the callers already rejected an
        // empty reward list.
        throw new IllegalStateException("No available crate reward");
    }

    private boolean shardAvailable(ConfigurationSection offer) {
        // An offer is available if it is a sell axe, names a key or spawner type as a string, or
        // has a material that Materials.stack can build. There is no material default, so an offer
        // without one and without any other type is hidden.
        return offer != null && (offer.getBoolean("sell-axe") || offer.isString("key-type") || offer.isString("spawner-type") || Materials.stack(offer.getString("material"), 1) != null);
    }

    private List<String> availableRewards(ConfigurationSection rewards) {
        List<String> out = new ArrayList<>();
        for (String key : rewards.getKeys(false)) {
            ConfigurationSection reward = rewards.getConfigurationSection(key);
            // A reward qualifies if it pays positive money or shards, names a key or spawner type,
            // or has a material (defaulting to DIAMOND) that resolves. Non-section entries are
            // skipped.
            if (reward != null && (reward.getDouble("money") > 0 || reward.getInt("shards") > 0 || reward.isString("key-type") || reward.isString("spawner-type") || Materials.stack(reward.getString("material", "DIAMOND"), 1) != null)) out.add(key);
        }
        return out;
    }

    private void teleportHome(Player p, String name) {
        Location loc = plugin.economy().home(p.getUniqueId(), name);
        // A home that cannot be resolved, for example one removed after the menu was built, gives
        // an error message instead of a teleport.
        if (loc == null) { plugin.msg(p, "&cThat home is not available."); return; }
        // The move goes through travel().teleport, so any rules of that component apply, and the
        // confirmation message is sent only once the teleport has succeeded.
        plugin.travel().teleport(p, loc, () -> plugin.msg(p, "&aTeleported to home &e" + name + "&a."));
    }

    public void toggleAfk(Player p) {
        // Toggles membership in the shared AfkSessions.ACTIVE set, the same set openLegacyMain
        // reads for its On/Off label.
        if (AfkSessions.ACTIVE.contains(p.getUniqueId())) { AfkSessions.ACTIVE.remove(p.getUniqueId()); plugin.msg(p, "&cAFK rewards disabled."); }
        else { AfkSessions.ACTIVE.add(p.getUniqueId()); plugin.msg(p, "&aAFK rewards enabled. Move to disable."); }
        openMain(p);
    }

    /**
     * Removes up to amount items that are similar to match and have no meta, walking storage in
     * order and stopping once enough are taken. It writes the array back once and returns the
     * count removed, which is 0 when nothing matched.
     */
    private int removeItems(Player p, ItemStack match, int amount) {
        int remaining = amount;
        ItemStack[] src = BukkitCompat.storage(p.getInventory());
        for (int i = 0; i < src.length && remaining > 0; i++) {
            ItemStack item = src[i];
            // Stacks with meta are skipped, so named, enchanted or otherwise tagged items are
            // never consumed by a shop sale.
            if (item == null || !item.isSimilar(match) || item.hasItemMeta()) continue;
            int take = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - take);
            remaining -= take;
            // Emptied stacks become null so the write-back leaves those slots empty.
            src[i] = item.getAmount() <= 0 ? null : item;
        }
        BukkitCompat.storage(p.getInventory(), src);
        return amount - remaining;
    }

    private void giveOrDrop(Player p, ItemStack item) {
        // addItem returns whatever did not fit. An empty map means everything was stored and no
        // message is sent.
        Map<Integer, ItemStack> left = p.getInventory().addItem(item);
        if (left.isEmpty()) return;
        // Each leftover stack is dropped at the player's location, followed by a single notice
        // however many stacks were dropped.
        left.values().forEach(stack -> p.getWorld().dropItemNaturally(p.getLocation(), stack));
        plugin.msg(p, "&eYour inventory was full, so leftover items were dropped at your feet.");
    }

    /**
     * Every menu from this helper is rows × 9 slots and carries the "menu:" prefix that onClick
     * requires.
     */
    private Inventory inv(String name, int rows) { return plugin.inventory(rows * 9, inventoryTitle(name), false); }
    private String inventoryTitle(String name) { return titlePrefix() + name; }
    /**
     * Each menu title is this prefix plus a name, so onClick and onClose can recognise the class's
     * own menus by prefix or by full title.
     */
    private String titlePrefix() {
        return "menu:";
    }

    private void fill(Inventory inv) {
        // Filler panes carry the inert BALANCE action, so clicking them is cancelled and does
        // nothing.
        ItemStack glass = plugin.button(Materials.GRAY_STAINED_GLASS_PANE, " ", List.of(), actionKey, "BALANCE");
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
    }
    private ItemStack back() { return plugin.button(Material.ARROW, "&7Back", List.of(), actionKey, "OPEN:MAIN"); }
    /**
     * Informational premium row: the description plus a fixed "Included in premium." line, tagged
     * BALANCE.
     */
    private void premium(Inventory inv, int slot, Material icon, String title, String desc) { inv.setItem(slot, plugin.button(icon, "&b" + title, List.of("&7" + desc, "&aIncluded in premium."), actionKey, "BALANCE")); }
    /**
     * Unknown setting keys fall back to a LEVER icon.
     */
    private Material settingIcon(String key) { return switch (key) { case "public_chat" -> Materials.OAK_SIGN; case "private_messages" -> Materials.WRITABLE_BOOK; case "payments" -> Material.GOLD_INGOT; case "duel_requests" -> Material.DIAMOND_SWORD; case "bounty_alerts" -> Materials.TARGET; case "market_alerts" -> Materials.SPYGLASS; case "scoreboard" -> Material.MAP; case "night_vision" -> Material.POTION; case "coordinate_spoof" -> Material.COMPASS; case "mob_spawn_hints" -> Materials.CREEPER_HEAD; default -> Material.LEVER; }; }
    private String settingDescription(String key) { return switch (key) { case "public_chat" -> "&7Allow yourself to send public chat."; case "private_messages" -> "&7Allow private message systems to target you."; case "payments" -> "&7Allow other players to pay you money."; case "duel_requests" -> "&7Allow future duel systems to invite you."; case "bounty_alerts" -> "&7Show bounty and combat economy alerts."; case "market_alerts" -> "&7Show premium live market alerts."; case "scoreboard" -> "&7Reserve state for scoreboard visibility."; case "night_vision" -> "&7Premium infinite night vision."; case "coordinate_spoof" -> "&7Reserve state for coordinate hiding."; case "mob_spawn_hints" -> "&7Reserve state for spawn safety hints."; default -> "&7Personal setting."; }; }
    /**
     * Lowercases the text, turns underscores into spaces and capitalises the first letter of each
     * word. "coordinate_spoof" becomes "Coordinate Spoof".
     */
    private String title(String key) { String s = key.toLowerCase().replace('_', ' '); StringBuilder out = new StringBuilder(); boolean cap = true; for (char c : s.toCharArray()) { if (cap && Character.isLetter(c)) { out.append(Character.toUpperCase(c)); cap = false; } else out.append(c); if (c == ' ') cap = true; } return out.toString(); }
    /**
     * Applies the same word-capitalising steps to the material's enum name. DIAMOND_SWORD becomes
     * "Diamond Sword".
     */
    private String nice(Material m) { String s = m.name().toLowerCase().replace('_', ' '); StringBuilder out = new StringBuilder(); boolean cap = true; for (char c : s.toCharArray()) { if (cap && Character.isLetter(c)) { out.append(Character.toUpperCase(c)); cap = false; } else out.append(c); if (c == ' ') cap = true; } return out.toString(); }
}
