/*
 * Runs "virtual" spawners: spawner items tagged with a type are sold for shards, and once placed
 * they produce no mobs but build up drop and XP counts in spawners.yml. Each placed block is keyed
 * by "world,x,y,z" under "spawners.", with a type, stack size, last-generation time, a drops
 * section and an xp count. Events route through the same state: placing creates the entry,
 * right-clicking stacks or opens the storage menu, breaking empties storage and returns the items,
 * and menu clicks carry a prefixed action string that names the block's key. Every reader calls
 * generateDrops first so that counts are brought up to the current time before they are shown,
 * sold, moved or dropped.
 */
package com.cyrito.spawner;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.compat.Materials;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.SafeYaml;
import com.cyrito.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CustomSpawnerManager implements Listener {
    private static final String TITLE = "SMP | Spawners";
    private static final String BLOCK_TITLE = "SMP | Spawner";

    private final CyritoPlugin plugin;
    /**
     * Tags spawner items with their normalized type; spawnerType reads it back, and an item
     * without it is ignored by the place and stack handlers.
     */
    private final ItemKey itemTypeKey;
    /**
     * Tags every menu button with its action string, such as "SELL:world,1,2,3"; onInventoryClick
     * only acts on items that carry this tag.
     */
    private final ItemKey actionKey;
    private final File file;
    /**
     * Holds every placed spawner in memory; handlers change it and call save() right away, so the
     * file follows each change.
     */
    private FileConfiguration data;

    public CustomSpawnerManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.itemTypeKey = new ItemKey(plugin, "custom_spawner_type");
        this.actionKey = new ItemKey(plugin, "spawner_action");
        this.file = new File(plugin.getDataFolder(), "spawners.yml");
        reload();
    }

    /**
     * Replaces the whole in-memory store with the file's contents, so any change not yet saved is
     * lost.
     */
    public void reload() {
        data = SafeYaml.load(file);
    }

    public void save() {
        // A failed write is only logged, so callers go on as if the save worked and the in-memory
        // state stays ahead of the file.
        try { SafeYaml.save(data, file); } catch (IOException ex) { plugin.getLogger().warning(saveFailure(ex.getMessage())); }
    }

    public ItemStack spawnerItem(String type, int amount) {
        // The type is lower-cased with dashes turned into underscores before it is stored in the
        // tag, so "Zombie-Villager" and "zombie_villager" produce the same item.
        type = normalize(type);
        Material icon = Materials.SPAWNER;
        String name = plugin.getConfig().getString(spawnerNameKey(type), defaultSpawnerName(title(type)));
        // Amounts below 1 are raised to 1, so a zero or negative request still yields one item.
        ItemStack item = ItemUtil.named(icon, Math.max(1, amount), name, List.of(
                "&7Virtual drop generator. No mobs spawn.",
                "&7Right-click placed spawner to open storage.",
                "&7Shift-right-click same type to stack.",
                typeLore(type)
        ));
        ItemMeta meta = item.getItemMeta();
        ItemTags.setString(meta, itemTypeKey, type);
        item.setItemMeta(meta);
        return item;
    }

    public void openShop(Player player) {
        Inventory inv = plugin.inventory(54, TITLE, false);
        fill(inv);
        int price = plugin.getConfig().getInt("custom-spawners.price-shards", 1500);
        inv.setItem(4, button(Materials.SPAWNER, "&d&lVirtual Spawners", List.of(
                "&7Competitive SMP virtual drop generators.",
                "&7They do not spawn live mobs.",
                "&7Right-click placed spawners for storage.",
                priceLore(price),
                shardsLore(plugin.economy().shards(player.getUniqueId()))
        ), "BALANCE"));
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("custom-spawners.types");
        // Two rows of seven inner slots; config types past the fourteenth are not shown.
        int[] slots = {10,11,12,13,14,15,16,28,29,30,31,32,33,34};
        int index = 0;
        if (section != null) {
            for (String type : section.getKeys(false)) {
                if (index >= slots.length) break;
                // An icon name that does not resolve falls back to the spawner material.
                Material icon = ItemUtil.material(section.getString(iconKey(type)), Materials.SPAWNER);
                inv.setItem(slots[index++], button(icon, section.getString(nameKey(type), displayName(title(type))), List.of(
                        costLore(price),
                        producesLore(dropsSummary(type)),
                        "&7Mode: &bvirtual storage",
                        "&aClick to buy"
                ), buyAction(type)));
            }
        }
        inv.setItem(49, button(Material.ARROW, "&7Back", List.of(), "CLOSE"));
        player.openInventory(inv);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        String type = spawnerType(item);
        if (type == null) return;
        Block block = event.getBlockPlaced();
        block.setType(Materials.SPAWNER);
        BlockState state = block.getState();
        if (state instanceof CreatureSpawner cs) {
            cs.setSpawnedType(entity(type));
            BukkitCompat.virtualSpawner(cs);
            // The state is written back after setting the entity and virtual flags, otherwise the
            // changes to the snapshot would not reach the block.
            cs.update(true, false);
        }
        String path = path(block.getLocation());
        // A fresh entry starts at stack 1 with the clock at now, so no time before placement
        // counts toward production; any older drops stored under the same location are cleared.
        data.set(typeKey(path), type);
        data.set(stackKey(path), 1);
        data.set(lastKey(path), System.currentTimeMillis());
        data.set(dropsKey(path), null);
        save();
        plugin.msg(event.getPlayer(), placedMessage(title(type)));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right-clicks on a block are handled, so the off-hand event fired for the
        // same click cannot stack or open the menu twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || BukkitCompat.offHand(event) || event.getClickedBlock() == null) return;
        Block block = event.getClickedBlock();
        String path = path(block.getLocation());
        // Blocks with no stored entry are left to normal handling; for tracked ones the vanilla
        // interaction is cancelled.
        if (!data.contains(path)) return;
        event.setCancelled(true);
        Player player = event.getPlayer();
        String placedType = data.getString(typeKey(path), "pig");
        ItemStack held = BukkitCompat.hand(player.getInventory());
        String heldType = spawnerType(held);
        // With the default config stacking needs sneaking; when "stack-requires-sneak" is false
        // any right-click with a matching item stacks.
        boolean canStack = !plugin.getConfig().getBoolean("custom-spawners.stack-requires-sneak", true) || player.isSneaking();
        if (canStack && heldType != null && heldType.equals(placedType)) {
            int add = held.getAmount();
            // The whole held stack is added, summed as a long and capped at Integer.MAX_VALUE so
            // the int cannot wrap; for example stack 3 plus 5 held gives 8.
            long next = Math.min(Integer.MAX_VALUE, (long) data.getInt(stackKey(path), 1) + add);
            data.set(stackKey(path), (int) next);
            // The held stack is cleared after all of it has been counted into the placed spawner.
            BukkitCompat.hand(player.getInventory(), null);
            save();
            plugin.msg(player, stackedMessage(add, title(placedType), data.getInt(stackKey(path))));
            return;
        }
        openSpawner(player, block.getLocation());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        String path = path(block.getLocation());
        if (!data.contains(path)) return;
        BukkitCompat.drops(event, false);
        // Drops are brought up to date before storage is handed out, so output earned up to the
        // moment of breaking is included.
        generateDrops(block.getLocation());
        String type = data.getString(typeKey(path), "pig");
        int stack = data.getInt(stackKey(path), 1);
        // Moves as much stored output into the player's inventory as fits and writes the leftover
        // counts back.
        dropStoredItems(event.getPlayer(), block.getLocation());
        ConfigurationSection remaining = data.getConfigurationSection(dropsKey(path));
        // If any material still has a positive count the break is cancelled, so the block and its
        // entry remain and the moved items stay with the player.
        if (remaining != null && remaining.getKeys(false).stream().anyMatch(name -> remaining.getInt(name) > 0)) {
            event.setCancelled(true);
            save();
            plugin.msg(event.getPlayer(), "&cMake space or sell/dump the stored drops before picking up this spawner.");
            return;
        }
        giveSpawnerItems(event.getPlayer(), type, stack);
        // Stored XP is granted before the entry is removed, because the removal also deletes the
        // xp count.
        event.getPlayer().giveExp(data.getInt(xpKey(path), 0));
        data.set(path, null);
        save();
        plugin.msg(event.getPlayer(), pickedUpMessage(stack, title(type)));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!OwnedInventory.buttonClick(event)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = OwnedInventory.title(event.getView());
        // The per-block title begins with BLOCK_TITLE, so this prefix check accepts every storage
        // menu as well as the shop.
        if (!title.equals(TITLE) && !title.startsWith(BLOCK_TITLE)) return;
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (item == null || BukkitCompat.air(item.getType()) || !item.hasItemMeta()) return;
        String action = ItemTags.getString(item.getItemMeta(), actionKey);
        // Filler and info buttons carry "BALANCE", which matches no branch below, so clicking them
        // only cancels the event.
        if (action == null) return;
        // The text after each prefix is the type or the "world,x,y,z" key written by the matching
        // *Action helper.
        if (action.startsWith("BUY:")) buy(player, action.substring(4));
        else if (action.startsWith("COLLECT:")) collect(player, locationFromKey(action.substring(8)));
        else if (action.startsWith("DUMP:")) dump(player, locationFromKey(action.substring(5)));
        else if (action.startsWith("SELL:")) sellStored(player, locationFromKey(action.substring(5)));
        else if (action.startsWith("XP:")) {
            Location location = locationFromKey(action.substring(3));
            if (location == null) return;
            generateDrops(location);
            // Drops are generated first so XP from elapsed cycles is included; the count is zeroed
            // and saved before it is given.
            int xp = data.getInt(xpKey(path(location)), 0);
            data.set(xpKey(path(location)), 0);
            save();
            player.giveExp(xp);
            openSpawner(player, location);
        } else if (action.equals("CLOSE")) player.closeInventory();
    }

    private void openSpawner(Player player, Location location) {
        // Generation runs first so the stack info, stored totals and XP shown are current when the
        // menu opens.
        generateDrops(location);
        String path = path(location);
        String type = data.getString(typeKey(path), "pig");
        int stack = data.getInt(stackKey(path), 1);
        Inventory inv = plugin.inventory(27, spawnerTitle(title(type)), false);
        fill(inv);
        inv.setItem(4, button(Materials.SPAWNER, plugin.getConfig().getString(spawnerNameKey(type), displayName(title(type))), List.of(
                stackSizeLore(stack),
                effectiveLore("%.1f".formatted(effectiveStack(stack))),
                estimatedLore(productionSummary(type, stack)),
                storedDropsLore(storedSummary(location)),
                "&8No mobs spawn. Hoppers do not pull drops."
        ), "BALANCE"));
        // Drop buttons fill slots 10 to 16, so at most seven materials with a positive count are
        // shown; zero counts are skipped without using a slot.
        int slot = 10;
        ConfigurationSection drops = data.getConfigurationSection(dropsKey(path));
        if (drops != null) {
            for (String materialName : drops.getKeys(false)) {
                Material material = ItemUtil.material(materialName, Material.STONE);
                int amount = drops.getInt(materialName, 0);
                if (amount <= 0 || slot >= 17) continue;
                inv.setItem(slot++, button(material, dropLabel(nice(material)), List.of(storedLore(amount)), "BALANCE"));
            }
        }
        inv.setItem(21, button(Material.HOPPER, "&aCollect Drops", List.of("&7Move all stored drops to your inventory."), collectAction(key(location))));
        inv.setItem(20, button(Material.EMERALD, "&aSell Drops", List.of("&7Best order price or base server price.", "&7Up to 2,304 items per click."), sellAction(key(location))));
        inv.setItem(24, button(Materials.EXPERIENCE_BOTTLE, "&eCollect XP", List.of(storedXpLore(data.getInt(xpKey(path), 0))), xpAction(key(location))));
        inv.setItem(23, button(Material.DROPPER, "&bDump Drops", List.of("&7Drops stored items above the spawner.", "&7Use water streams below/nearby to move them."), dumpAction(key(location))));
        player.openInventory(inv);
    }

    private void buy(Player player, String type) {
        // The type comes from the button's action text and is normalized the same way spawnerItem
        // does it.
        type = normalize(type);
        ItemStack reward = spawnerItem(type, 1);
        // Space is checked before charging, so a full inventory never costs shards.
        if (!InventoryCapacity.fits(player, reward, 1)) {
            plugin.msg(player, "&cMake inventory space before buying a spawner.");
            return;
        }
        int price = plugin.getConfig().getInt("custom-spawners.price-shards", 1500);
        // takeShards is relied on to report failure when the balance is short; the item is only
        // added after a successful charge.
        if (!plugin.economy().takeShards(player.getUniqueId(), price)) {
            plugin.msg(player, notEnoughMessage(price));
            return;
        }
        player.getInventory().addItem(reward);
        plugin.msg(player, purchasedMessage(title(type), price));
        openShop(player);
    }

    private void collect(Player player, Location location) {
        // Generation runs first so the collect includes output earned up to now; dropStoredItems
        // does not save, so the save is done here.
        generateDrops(location);
        dropStoredItems(player, location);
        save();
        openSpawner(player, location);
    }

    private void dump(Player player, Location location) {
        generateDrops(location);
        String path = path(location);
        ConfigurationSection drops = data.getConfigurationSection(dropsKey(path));
        // With no drops section at all, nothing is dropped or written and the menu simply reopens.
        if (drops == null) {
            plugin.msg(player, "&cNo drops stored.");
            openSpawner(player, location);
            return;
        }
        // Items spawn at the block's center, slightly above its top face.
        Location dropAt = location.clone().add(0.5, 1.15, 0.5);
        // At most 2304 items leave per click across all materials; whatever the budget does not
        // cover stays stored for the next click.
        int budget = 2304;
        for (String materialName : drops.getKeys(false)) {
            ItemStack template = Materials.stack(materialName, 1);
            // Names that do not form a stack are skipped and their counts are left as they are.
            if (template == null) continue;
            int amount = drops.getInt(materialName, 0);
            while (amount > 0 && budget > 0) {
                int give = Math.min(Math.min(64, amount), budget);
                ItemStack item = template.clone();
                item.setAmount(give);
                location.getWorld().dropItemNaturally(dropAt, item);
                amount -= give;
                budget -= give;
            }
            // The remaining count is written even when the budget ran out before this material, in
            // which case it equals the stored value.
            data.set(dropKey(path, materialName), amount);
        }
        save();
        plugin.msg(player, "&aDumped stored drops.");
        openSpawner(player, location);
    }

    // Adds the drops and XP for every full interval elapsed since the last generation.
    private void generateDrops(Location location) {
        // A null location or a block without an entry is a no-op, so callers may call this freely.
        if (location == null) return;
        String path = path(location);
        if (!data.contains(path)) return;
        long now = System.currentTimeMillis();
        // A missing timestamp defaults to now, which gives zero cycles instead of a huge backlog.
        long last = data.getLong(lastKey(path), now);
        long interval = plugin.getConfig().getLong("custom-spawners.drop-generation-seconds", 60L) * 1000L;
        // Whole intervals only, capped at 10080 cycles; a zero or negative interval gives no
        // cycles. Example: interval 60000 ms and 150000 ms elapsed gives 2 cycles.
        long cycles = interval <= 0 ? 0 : Math.min(10080L, Math.max(0L, (now - last) / interval));
        if (cycles <= 0) return;
        String type = data.getString(typeKey(path), "pig");
        int stack = data.getInt(stackKey(path), 1);
        double scaled = effectiveStack(stack);
        ConfigurationSection drops = plugin.getConfig().getConfigurationSection(typeDropsKey(type));
        if (drops != null) {
            for (String material : drops.getKeys(false)) {
                // Per cycle each configured amount is multiplied by the effective stack and
                // floored once over all cycles; amount 2, scaled 1.0, 2 cycles adds 4.
                long add = (long) Math.floor(drops.getInt(material, 1) * scaled * cycles);
                // Each stored count is clamped at 1,000,000, and a negative stored value is
                // treated as 0 before adding.
                data.set(dropKey(path, material), (int) Math.min(1_000_000L, Math.max(0, data.getInt(dropKey(path, material), 0)) + Math.max(0L, add)));
            }
        }
        // Keep the unfinished part of the current interval.
        data.set(lastKey(path), now - Math.floorMod(now - last, Math.max(1L, interval)));
        // XP grows by xp-per-cycle (default 5, negatives treated as 0) for each cycle, capped at
        // 1,000,000.
        data.set(xpKey(path), (int) Math.min(1_000_000L, data.getLong(xpKey(path), 0L) + cycles * Math.max(0, plugin.getConfig().getInt("custom-spawners.xp-per-cycle", 5))));
        save();
    }

    private void sellStored(Player player, Location location) {
        if (location == null) return;
        generateDrops(location);
        ConfigurationSection drops = data.getConfigurationSection(dropsKey(path(location)));
        if (drops == null) return;
        // Same 2304-item per-click budget as the lore on the sell button says.
        int budget = 2304;
        double earned = 0;
        for (String name : drops.getKeys(false)) {
            // Stored names that do not match a material are skipped and keep their counts.
            Material material = Materials.match(name);
            if (material == null) continue;
            int remaining = drops.getInt(name);
            while (remaining > 0 && budget > 0) {
                int count = Math.min(Math.min(remaining, 64), budget);
                ItemStack item = new ItemStack(material, count);
                // The market call is relied on to shrink the stack by what it bought; the sold
                // count is read back from the amount that remains.
                earned += plugin.market().sell(player, item);
                int sold = count - item.getAmount();
                remaining -= sold;
                // The budget is charged for every item offered, whether or not it sold.
                budget -= count;
                // Once a batch sells nothing, this material is left and the loop moves to the next
                // one, so an item with no buyer does not spin.
                if (sold == 0) break;
            }
            data.set(dropKey(path(location), name), remaining);
        }
        save();
        plugin.msg(player, saleMessage(Text.money(earned)));
        openSpawner(player, location);
    }

    /**
     * Callers must save afterwards: only the in-memory counts are updated here.
     */
    private void dropStoredItems(Player player, Location location) {
        String path = path(location);
        ConfigurationSection drops = data.getConfigurationSection(dropsKey(path));
        if (drops == null) return;
        for (String materialName : drops.getKeys(false)) {
            ItemStack template = Materials.stack(materialName, 1);
            if (template == null) continue;
            int amount = drops.getInt(materialName, 0);
            while (amount > 0) {
                int give = Math.min(64, amount);
                ItemStack item = template.clone();
                item.setAmount(give);
                // addItem returns the part that did not fit; those items go back into the count
                // and the loop stops for this material, since the inventory is full.
                HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
                int returned = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
                amount -= give;
                if (returned > 0) {
                    amount += returned;
                    break;
                }
            }
            // A fully moved material is written as 0 rather than removed, so its key stays in the
            // section.
            data.set(dropKey(path, materialName), amount);
        }
    }

    private void giveSpawnerItems(Player player, String type, int amount) {
        // Spawner items are handed out in stacks of up to 64; whatever the inventory refuses is
        // dropped at the player's feet, so nothing from the stack is lost.
        while (amount > 0) {
            int give = Math.min(64, amount);
            player.getInventory().addItem(spawnerItem(type, give)).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            amount -= give;
        }
    }

    private String spawnerType(ItemStack item) {
        // Items that are null, air or have no meta count as untyped, and so does any item missing
        // the tag.
        return item == null || BukkitCompat.air(item.getType()) || !item.hasItemMeta() ? null : ItemTags.getString(item.getItemMeta(), itemTypeKey);
    }

    private ItemStack button(Material material, String name, List<String> lore, String action) {
        return plugin.button(material, name, lore, actionKey, action);
    }

    private void fill(Inventory inv) {
        // Fills every slot with inert panes first; real buttons are then placed over chosen slots.
        ItemStack glass = button(Materials.GRAY_STAINED_GLASS_PANE, " ", List.of(), "BALANCE");
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
    }

    private EntityType entity(String type) {
        String configured = plugin.getConfig().getString(typeEntityKey(type), "PIG");
        try {
            // This entity has two enum names; the newer one is tried first and the older one used
            // if the server lacks it.
            if (configured.equalsIgnoreCase("ZOMBIFIED_PIGLIN")) {
                try { return EntityType.valueOf("ZOMBIFIED_PIGLIN"); }
                catch (IllegalArgumentException oldVersion) { return EntityType.valueOf("PIG_ZOMBIE"); }
            }
            // Any name that does not resolve falls back to PIG, so a bad config entry still yields
            // a valid spawner.
            return EntityType.valueOf(configured.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) { return EntityType.PIG; }
    }

    private String dropsSummary(String type) {
        ConfigurationSection drops = plugin.getConfig().getConfigurationSection(typeDropsKey(type));
        if (drops == null) return "None";
        StringBuilder out = new StringBuilder();
        for (String key : drops.getKeys(false)) {
            if (!out.isEmpty()) out.append(", ");
            out.append(nice(ItemUtil.material(key, Material.STONE)));
        }
        return out.toString();
    }

    /**
     * Gives per-minute output per material; example drop amount 2, interval 60 s, stack 1 gives 2
     * × 1.0 × 1 = "2.0".
     */
    private String productionSummary(String type, int stack) {
        ConfigurationSection drops = plugin.getConfig().getConfigurationSection(typeDropsKey(type));
        if (drops == null) return "None";
        // The interval used for display is clamped to at least one second, so the division never
        // hits zero.
        double intervalSeconds = Math.max(1.0, plugin.getConfig().getDouble("custom-spawners.drop-generation-seconds", 60.0));
        double cyclesPerMinute = 60.0 / intervalSeconds;
        double scaled = effectiveStack(stack);
        StringBuilder out = new StringBuilder();
        for (String key : drops.getKeys(false)) {
            if (!out.isEmpty()) out.append(", ");
            double perMinute = drops.getInt(key, 1) * scaled * cyclesPerMinute;
            out.append(nice(ItemUtil.material(key, Material.STONE))).append(" ").append("%.1f".formatted(perMinute));
        }
        return out.toString();
    }

    // Output multiplier of a stack, relative to a single spawner.
    private double effectiveStack(int stack) {
        // Stacks of 0 or less are treated as 1, and the result is never below 1.0, so stack 1
        // always gives exactly 1.0.
        stack = Math.max(1, stack);
        if (plugin.getConfig().getBoolean("custom-spawners.donut-style-curve.enabled", true)) {
            // The curve is divided by its own value at stack 1, so the result is a multiplier
            // relative to one spawner.
            double base = donutCurve(1);
            return Math.max(1.0, donutCurve(stack) / Math.max(0.0001, base));
        }
        // Power curve used when the config turns the other curve off; with the default 0.82, stack
        // 10 gives 10^0.82 ≈ 6.6.
        double exponent = plugin.getConfig().getDouble("custom-spawners.stack-scaling-exponent", 0.82);
        return Math.max(1.0, Math.pow(stack, exponent));
    }

    /**
     * As the stack grows the exponential term shrinks, so the value rises toward the asymptote and
     * levels off; the result is floored at 1.0.
     */
    private double donutCurve(int stack) {
        double asymptote = plugin.getConfig().getDouble("custom-spawners.donut-style-curve.asymptote", 1505.35);
        double multiplier = plugin.getConfig().getDouble("custom-spawners.donut-style-curve.multiplier", 0.39567);
        double decay = plugin.getConfig().getDouble("custom-spawners.donut-style-curve.decay", 0.00134606);
        double offset = plugin.getConfig().getDouble("custom-spawners.donut-style-curve.offset", 8.24358);
        return Math.max(1.0, (-multiplier * Math.exp(-decay * stack + offset)) + asymptote);
    }

    /**
     * Returns "None" only when there is no drops section; a section whose counts are all zero
     * gives "0".
     */
    private String storedSummary(Location location) {
        ConfigurationSection drops = data.getConfigurationSection(dropsKey(path(location)));
        if (drops == null) return "None";
        int total = 0;
        for (String key : drops.getKeys(false)) total += drops.getInt(key, 0);
        return String.valueOf(total);
    }

    private String normalize(String type) { return type == null ? "pig" : type.toLowerCase(Locale.ROOT).replace('-', '_'); }
    /**
     * Splits on underscores and capitalizes the first letter of each word: "zombified_piglin"
     * becomes "Zombified Piglin".
     */
    private String title(String key) {
        String lower = normalize(key).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        boolean cap = true;
        for (char c : lower.toCharArray()) {
            if (cap && Character.isLetter(c)) { out.append(Character.toUpperCase(c)); cap = false; }
            else out.append(c);
            if (c == ' ') cap = true;
        }
        return out.toString();
    }
    /**
     * Material names go through the same path, so GOLD_INGOT is shown as "Gold Ingot".
     */
    private String nice(Material material) { return title(material.name()); }
    private String path(Location location) { return spawnerPath(key(location)); }
    /**
     * Coordinates are block coordinates, so any location inside the same block maps to the same
     * key, such as "world,10,64,-3".
     */
    private String key(Location location) { return locationKey(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ()); }
    /**
     * Reverses key(): splits on commas into world name and three integer coordinates; the world is
     * looked up by name.
     */
    private Location locationFromKey(String key) {
        String[] parts = key.split(",");
        return new Location(Bukkit.getWorld(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
    }

    /**
     * Message logged when save() catches an IOException.
     */
    private static String saveFailure(String error) {
        
return "Could not save spawners.yml: " + error;
}
    /**
     * Config path of a type's display name, used for both item and menu names.
     */
    private static String spawnerNameKey(String type) {
        
return "custom-spawners.types." + type + ".name";
}
    private static String defaultSpawnerName(String typeName) {
        
return "&d" + typeName + " Spawner";
}
    private static String typeLore(String type) {
        
return "&8Type: " + type;
}
    private static String priceLore(int price) {
        
return "&7Price: &d" + price + " shards each";
}
    private static String shardsLore(int shards) {
        
return "&7Your shards: &d" + shards;
}
    private static String iconKey(String type) {
        
return type + ".icon";
}
    private static String nameKey(String type) {
        
return type + ".name";
}
    private static String displayName(String typeName) {
        
return "&d" + typeName;
}
    private static String costLore(int price) {
        
return "&7Cost: &d" + price + " shards";
}
    private static String producesLore(String drops) {
        
return "&7Produces: &f" + drops;
}
    private static String buyAction(String type) {
        
return "BUY:" + type;
}
    /**
     * The keys below each hang one field off a spawner's base path built by spawnerPath.
     */
    private static String typeKey(String path) {
        
return path + ".type";
}
    private static String stackKey(String path) {
        
return path + ".stack";
}
    private static String lastKey(String path) {
        
return path + ".last";
}
    private static String dropsKey(String path) {
        
return path + ".drops";
}
    private static String placedMessage(String typeName) {
        
return "&aPlaced &e" + typeName + " Spawner&a.";
}
    private static String stackedMessage(int added, String typeName, int total) {
        
return "&aStacked &e" + added + "x " + typeName + " Spawner&a. Total: &e" + total + "&a.";
}
    private static String xpKey(String path) {
        
return path + ".xp";
}
    private static String pickedUpMessage(int amount, String typeName) {
        
return "&aPicked up &e" + amount + "x " + typeName + " Spawner&a.";
}
    private static String spawnerTitle(String typeName) {
        
return "SMP | Spawner | " + typeName;
}
    private static String stackSizeLore(int stack) {
        
return "&7Stack size: &e" + stack;
}
    private static String effectiveLore(String multiplier) {
        
return "&7Effective output: &e" + multiplier + "x";
}
    private static String estimatedLore(String production) {
        
return "&7Estimated/min: &f" + production;
}
    private static String storedDropsLore(String stored) {
        
return "&7Stored drops: &f" + stored;
}
    private static String dropLabel(String materialName) {
        
return "&f" + materialName;
}
    private static String storedLore(int amount) {
        
return "&7Stored: &e" + amount;
}
    private static String collectAction(String key) {
        
return "COLLECT:" + key;
}
    private static String sellAction(String key) {
        
return "SELL:" + key;
}
    private static String storedXpLore(int xp) {
        
return "&7Stored XP: " + xp;
}
    private static String xpAction(String key) {
        
return "XP:" + key;
}
    private static String dumpAction(String key) {
        
return "DUMP:" + key;
}
    private static String notEnoughMessage(int price) {
        
return "&cYou need &d" + price + " shards &cto buy a spawner.";
}
    private static String purchasedMessage(String typeName, int price) {
        
return "&aPurchased &e" + typeName + " Spawner&a for &d" + price + " shards&a.";
}
    /**
     * Path of a single material's stored count under a spawner entry.
     */
    private static String dropKey(String path, String material) {
        
return path + ".drops." + material;
}
    /**
     * Config section that lists the materials a type produces and the amount per cycle.
     */
    private static String typeDropsKey(String type) {
        
return "custom-spawners.types." + type + ".drops";
}
    private static String saleMessage(String earned) {
        
return "&aSpawner sale: " + earned;
}
    private static String typeEntityKey(String type) {
        
return "custom-spawners.types." + type + ".entity";
}
    /**
     * Base path of one spawner entry; data.contains on it decides whether a block is tracked.
     */
    private static String spawnerPath(String key) {
        
return "spawners." + key;
}
    /**
     * Joins world name and coordinates with commas; locationFromKey splits on the same separator.
     */
    private static String locationKey(String world, int x, int y, int z) {
        
return world + "," + x + "," + y + "," + z;
}
}
