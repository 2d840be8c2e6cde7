/*
 * Keeps market listings and bulk buy orders in market.yml through one in-memory YAML
 * configuration, and every change is followed by save(). New listings and new orders are first
 * matched against the opposite side before anything is stored. The sell paths fill orders before
 * falling back to a server price. Deliver, claim and reclaim move items between player inventories
 * and stored entries. listings() and orders() rebuild their records from the configuration on
 * every call, so the returned values are snapshots that go stale after any later change.
 */
package com.cyrito.market;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.Materials;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.SafeYaml;
import com.cyrito.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

public class MarketManager {
    private final CyritoPlugin plugin;
    private final File file;
    private FileConfiguration data;
    /**
     * YAML text of the last state known to match the file; save() restores data from it when a
     * write fails.
     */
    private String lastSavedData;

    public MarketManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "market.yml");
        reload();
    }

    /**
     * Reloading also resets the snapshot, so a later failed save rolls back to what was just
     * loaded.
     */
    public void reload() {
        this.data = SafeYaml.load(file);
        this.lastSavedData = data.saveToString();
    }

    /**
     * The snapshot is only refreshed after a successful write. On failure every unsaved change
     * since the last good write is discarded, not just the caller's, and the exception aborts the
     * caller's operation.
     */
    public void save() {
        try {
            SafeYaml.save(data, file);
            lastSavedData = data.saveToString();
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save market.yml: " + exception.getMessage());
            // Roll back in-memory data to the last state that was written successfully
            try {
                YamlConfiguration restored = new YamlConfiguration();
                restored.loadFromString(lastSavedData);
                data = restored;
            } catch (Exception restoreException) {
                // If the restore itself fails, data keeps its unsaved state and the restore error
                // travels as a suppressed exception.
                exception.addSuppressed(restoreException);
            }
            throw new IllegalStateException("Market storage could not be saved; operation paused", exception);
        }
    }

    /**
     * price is the total for the whole stack. Invalid input or a full listing limit returns false
     * before any money is taken.
     */
    public boolean listItem(Player seller, ItemStack item, double price, String type) {
        if (!Double.isFinite(price) || price <= 0 || price > 1_000_000_000_000D || item == null || item.getAmount() <= 0 || BukkitCompat.air(item.getType())) {
            return false;
        }
        int maximum = plugin.economy().listingLimit(seller, type);
        // listings(type) drops expired entries, so only the seller's unexpired listings of this
        // type count toward the limit.
        long currentCount = listings(type).stream().filter(listing -> listing.owner().equals(seller.getUniqueId())).count();
        if (currentCount >= maximum) {
            return false;
        }
        // The tax is charged on the full price before any matching, e.g. price 200 at 5 percent
        // withdraws 10.
        double tax = price * (plugin.economy().listingTaxPercent(seller) / 100D);
        if (!plugin.economy().withdraw(seller.getUniqueId(), tax)) {
            return false;
        }
        // Cloning keeps setAmount below from changing the caller's stack.
        item = item.clone();
        if (plugin.getConfig().getBoolean("market.match-orders", true)) {
            int originalAmount = item.getAmount();
            int remaining = originalAmount;
            // Example: 640 for 64 items gives 10 each, so only orders paying strictly more than 10
            // each take items.
            double listedUnitPrice = price / originalAmount;
            double matchedValue = 0;
            // Highest price first, then the oldest order, then the id, so ties resolve the same
            // way every time.
            for (BulkOrder order : orders().stream()
                    .sorted(Comparator.comparingDouble(BulkOrder::priceEach).reversed()
                            .thenComparingLong(BulkOrder::createdAt)
                            .thenComparing(BulkOrder::id))
                    .toList()) {
                if (remaining == 0) {
                    break;
                }
                if (order.owner().equals(seller.getUniqueId())
                        || !order.matches(item)
                        || order.remaining() == 0
                        || order.expiresAt() <= System.currentTimeMillis()
                        || order.priceEach() <= listedUnitPrice) {
                    continue;
                }
                int bought = Math.min(remaining, order.remaining());
                // Each delivery is saved immediately. The seller is paid once, after the loop, for
                // everything matched.
                addDelivered(order.id(), bought);
                remaining -= bought;
                matchedValue += order.priceEach() * bought;
            }
            if (matchedValue > 0) {
                plugin.economy().deposit(seller.getUniqueId(), matchedValue);
                plugin.msg(seller, "&aMatched " + (originalAmount - remaining) + " items to higher-paying orders for " + Text.money(matchedValue) + ".");
            }
            if (remaining == 0) {
                return true;
            }
            // The price is scaled to the unmatched part, e.g. 640 for 64 with 24 matched leaves 40
            // items at 400.
            price *= (double) remaining / originalAmount;
            item.setAmount(remaining);
        }
        String id = UUID.randomUUID().toString();
        String path = "listings." + id;
        data.set(path + ".owner", seller.getUniqueId().toString());
        data.set(path + ".owner-name", seller.getName());
        data.set(path + ".price", price);
        data.set(path + ".type", type);
        data.set(path + ".created", System.currentTimeMillis());
        // Listings expire seven days after creation, given in milliseconds.
        data.set(path + ".expires", System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1_000);
        data.set(path + ".item", item);
        // The listing is on disk before any alert is sent.
        save();
        if (plugin.getConfig().getBoolean("settings.premium-market-alerts", true)) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (!online.equals(seller)
                        && plugin.economy().premium(online)
                        && plugin.economy().setting(online.getUniqueId(), "market_alerts")) {
                    plugin.msg(online, "&dMarket alert: &e" + seller.getName() + " &7listed &f" + item.getAmount()
                            + "x " + item.getType().name() + " &7for &a" + Text.money(price) + "&7.");
                }
            }
        }
        return true;
    }

    public List<MarketListing> listings(String type) {
        return listings(type, false);
    }

    public List<MarketListing> ownedListings(UUID owner, String type) {
        return listings(type, true).stream().filter(listing -> listing.owner().equals(owner)).toList();
    }

    /**
     * type falls back to "auction" when missing. Entries with a missing or air item, or an owner
     * that does not parse as a UUID, are skipped.
     */
    private List<MarketListing> listings(String type, boolean includeExpired) {
        List<MarketListing> result = new ArrayList<>();
        ConfigurationSection sec = data.getConfigurationSection("listings");
        if (sec == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        for (String id : sec.getKeys(false)) {
            String p = "listings." + id;
            if (!type.equalsIgnoreCase(data.getString(p + ".type", "auction"))) {
                continue;
            }
            // A missing expiry reads as 0 and counts as expired unless includeExpired is set.
            if (!includeExpired && data.getLong(p + ".expires", 0) < now) {
                continue;
            }
            ItemStack item = data.getItemStack(p + ".item");
            if (item == null || BukkitCompat.air(item.getType())) {
                continue;
            }
            try {
                result.add(new MarketListing(
                        id,
                        UUID.fromString(data.getString(p + ".owner")),
                        data.getString(p + ".owner-name", "Unknown"),
                        item,
                        data.getDouble(p + ".price"),
                        data.getString(p + ".type", "auction"),
                        data.getLong(p + ".created"),
                        data.getLong(p + ".expires")
                ));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Newest listings come first.
        result.sort(Comparator.comparingLong(MarketListing::createdAt).reversed());
        return result;
    }

    /**
     * Only unexpired listings of the types "auction" and "market" are searched.
     */
    public MarketListing listing(String id) {
        for (String type : List.of("auction", "market")) {
            for (MarketListing l : listings(type)) {
                if (l.id().equals(id)) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * The id is not checked first; an unknown id still triggers a save.
     */
    public void removeListing(String id) {
        data.set("listings." + id, null);
        save();
    }

    public boolean createOrder(Player owner, Material material, int amount, double each) {
        return createOrder(owner, material, null, amount, each);
    }

    /**
     * The stored template is normalised to a single unit, so it describes one item whatever stack
     * the caller passed.
     */
    public boolean createExactOrder(Player owner, ItemStack template, int amount, double each) {
        if (template == null || template.getAmount() <= 0) {
            return false;
        }
        ItemStack exact = template.clone();
        exact.setAmount(1);
        return createOrder(owner, exact.getType(), exact, amount, each);
    }

    /**
     * The full cost amount × each is held in escrow when the order is created, e.g. 1000 items at
     * 2.5 withdraws 2500.
     */
    private boolean createOrder(Player owner, Material material, ItemStack template, int amount, double each) {
        double escrow = amount * each;
        // escrow is computed before the amount check, but non-finite or oversized totals are
        // rejected here either way.
        if (amount <= 0 || amount > 1_000_000 || !Double.isFinite(each) || each <= 0 || !Double.isFinite(escrow) || escrow > 1_000_000_000_000D) {
            return false;
        }
        if (material == null || material == Material.AIR || material == Materials.CAVE_AIR || material == Materials.VOID_AIR
                || !BukkitCompat.item(material)) {
            return false;
        }
        long currentOrders = orders().stream()
                .filter(order -> order.owner().equals(owner.getUniqueId()))
                .count();
        // The cap of 100 counts every stored order by this owner, including expired ones, because
        // orders() does not filter them.
        if (currentOrders >= 100 || !plugin.economy().withdraw(owner.getUniqueId(), escrow)) {
            return false;
        }
        String id = UUID.randomUUID().toString();
        long created = System.currentTimeMillis();
        // Hours are converted to milliseconds. claim-until lies the claim window after expiry, by
        // default 24 h then 90 h more.
        long duration = plugin.getConfig().getLong("settings.order-duration-hours", 24) * 60L * 60L * 1_000L;
        long claimWindow = plugin.getConfig().getLong("settings.order-claim-hours", 90) * 60L * 60L * 1_000L;
        String path = "orders." + id;
        data.set(path + ".owner", owner.getUniqueId().toString());
        data.set(path + ".owner-name", owner.getName());
        data.set(path + ".material", material.name());
        data.set(path + ".template", template);
        data.set(path + ".requested", amount);
        data.set(path + ".delivered", 0);
        data.set(path + ".price-each", each);
        data.set(path + ".created", created);
        data.set(path + ".expires", created + duration);
        data.set(path + ".claim-until", created + duration + claimWindow);
        // A failed save has already rolled data back, so the order is not stored and the escrow is
        // returned.
        try {
            save();
        } catch (IllegalStateException exception) {
            plugin.economy().deposit(owner.getUniqueId(), escrow);
            return false;
        }
        if (plugin.getConfig().getBoolean("market.match-orders", true)) {
            int remaining = amount;
            // The order is read back to get its matching logic for the stored material and
            // template.
            BulkOrder order = order(id);
            // The cheapest listings per unit are filled first.
            for (MarketListing listing : listings("auction").stream()
                    .sorted(Comparator.comparingDouble(l -> l.price() / l.item().getAmount()))
                    .toList()) {
                if (remaining == 0) {
                    break;
                }
                int listedAmount = listing.item().getAmount();
                if (!listing.owner().equals(owner.getUniqueId())
                        && order.matches(listing.item())
                        && listing.price() <= each * listedAmount) {
                    // The split decides how many items move, what the lister is paid, and what
                    // stays listed at which price.
                    ListingSplit split = ListingSplit.of(listedAmount, listing.price(), remaining);
                    consumeListing(listing, split);
                    addDelivered(id, split.purchased());
                    plugin.economy().deposit(listing.owner(), split.paid());
                    // The buyer gets back escrow not spent, e.g. 10 items bought at 40 on a 5-each
                    // order returns 10. The result is floored at zero.
                    plugin.economy().deposit(owner.getUniqueId(), Math.max(0, each * split.purchased() - split.paid()));
                    remaining -= split.purchased();
                }
            }
        }
        return true;
    }

    /**
     * A partial sale copies every field to a new random id with the leftover amount and price, so
     * the old listing id stops existing either way.
     */
    private void consumeListing(MarketListing listing, ListingSplit split) {
        String oldPath = "listings." + listing.id();
        if (split.remaining() > 0) {
            String replacement = "listings." + String.valueOf(UUID.randomUUID());
            data.createSection(replacement,
                    data.getConfigurationSection(oldPath).getValues(false));
            ItemStack remainingItem = listing.item().clone();
            remainingItem.setAmount(split.remaining());
            data.set(replacement + ".item", remainingItem);
            data.set(replacement + ".price", split.remainingPrice());
        }
        data.set(oldPath, null);
        save();
    }

    /**
     * A missing material reads as STONE. Unknown material names and owners that do not parse as a
     * UUID are skipped. Expired orders are included, newest first.
     */
    public List<BulkOrder> orders() {
        List<BulkOrder> result = new ArrayList<>();
        ConfigurationSection sec = data.getConfigurationSection("orders");
        if (sec == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        for (String id : sec.getKeys(false)) {
            String p = "orders." + id;
            final Material material;
            try {
                material = Material.valueOf(data.getString(p + ".material", "STONE"));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            try {
                result.add(new BulkOrder(
                        id,
                        UUID.fromString(data.getString(p + ".owner")),
                        data.getString(p + ".owner-name", "Unknown"),
                        material,
                        data.getInt(p + ".requested"),
                        data.getInt(p + ".delivered"),
                        data.getDouble(p + ".price-each"),
                        data.getLong(p + ".created"),
                        data.getLong(p + ".expires"),
                        data.getLong(p + ".claim-until"),
                        data.getItemStack(p + ".template")
                ));
            } catch (IllegalArgumentException ignored) {
            }
        }
        result.sort(Comparator.comparingLong(BulkOrder::createdAt).reversed());
        return result;
    }

    public BulkOrder order(String id) {
        for (BulkOrder o : orders()) {
            if (o.id().equals(id)) {
                return o;
            }
        }
        return null;
    }

    public void addDelivered(String id, int amount) {
        BulkOrder order = order(id);
        // All checks run before anything changes, so an over-delivery throws and leaves the order
        // untouched.
        if (order == null || amount <= 0 || amount > order.remaining()) {
            throw new IllegalArgumentException("Invalid order delivery");
        }
        String path = "orders." + id + ".delivered";
        data.set(path, data.getInt(path, 0) + amount);
        save();
    }

    public void removeOrder(String id) {
        // As claim does, the owner gets back the escrow of the undelivered part; delivered items
        // stay on the order, closed to deliveries, until the owner claims them.
        BulkOrder order = order(id);
        if (order != null && order.delivered() > 0) {
            data.set("orders." + id + ".requested", order.delivered());
            data.set("orders." + id + ".expires", 0L);
        } else data.set("orders." + id, null);
        save();
        if (order != null) plugin.economy().deposit(order.owner(), order.remaining() * order.priceEach());
    }

    /**
     * ownedListings includes expired entries, so expired listings can still be taken back.
     */
    public void reclaim(Player player, String listingId) {
        MarketListing listing = Stream.of("auction", "market")
                .flatMap(type -> ownedListings(player.getUniqueId(), type).stream())
                .filter(value -> value.id().equals(listingId))
                .findFirst()
                .orElse(null);
        if (listing == null) {
            plugin.msg(player, "&cThat listing is no longer yours or was already claimed.");
            return;
        }
        // Space is checked before removal. The listing is removed and saved before the items are
        // given, so a failed save throws before the player receives anything.
        if (!InventoryCapacity.fits(player, listing.item(), listing.item().getAmount())) {
            plugin.msg(player, "&cMake inventory space before reclaiming.");
            return;
        }
        removeListing(listingId);
        player.getInventory().addItem(listing.item().clone());
        plugin.msg(player, "&aListing returned.");
    }

    public void claim(Player player, String id) {
        BulkOrder order = order(id);
        if (order == null || !order.owner().equals(player.getUniqueId())) {
            plugin.msg(player, "&cThat is not your order.");
            return;
        }
        ItemStack template = order.item();
        // At most 36 stacks are handed out, and the amount is lowered one at a time until it fits,
        // e.g. a 3000 stone delivery starts at 2304.
        int maximum = Math.min(order.delivered(), template.getMaxStackSize() * 36);
        while (maximum > 0 && !InventoryCapacity.fits(player, template, maximum)) {
            maximum--;
        }
        // An order with nothing delivered passes, so the owner can close it and collect only the
        // refund.
        if (order.delivered() > 0 && maximum == 0) {
            plugin.msg(player, "&cMake inventory space first.");
            return;
        }
        // The refund covers the undelivered part of the escrow at the order's price each.
        double refund = order.remaining() * order.priceEach();
        int remaining = order.delivered() - maximum;
        if (remaining == 0) {
            data.set("orders." + id, null);
        } else {
            // Keep only the unclaimed items and close the order for new deliveries
            data.set("orders." + id + ".requested", remaining);
            data.set("orders." + id + ".delivered", remaining);
            data.set("orders." + id + ".expires", 0L);
        }
        // Saving before paying or giving means a failed save throws before money or items change.
        save();
        plugin.economy().deposit(player.getUniqueId(), refund);
        InventoryCapacity.give(player, template, maximum);
        plugin.msg(player, "&aClaimed " + maximum + " items. Refund: " + Text.money(refund)
                + (remaining > 0 ? ". Remaining items: " + remaining : ""));
    }

    /**
     * Items with meta, air, and non-finite or non-positive results all return 0, which the sell
     * path reads as no server buyer.
     */
    public double serverPrice(Player player, ItemStack item) {
        if (item == null || item.hasItemMeta() || BukkitCompat.air(item.getType())) {
            return 0D;
        }
        double base = Materials.price(
                plugin.getConfig().getConfigurationSection("sell-prices"), item
        );
        double price = plugin.creator().dynamicPrice(item.getType(), base)
                * plugin.economy().effectiveSellMultiplier(player);
        return Double.isFinite(price) && price > 0 ? price : 0D;
    }

    /**
     * Items with meta are refused, so custom items never reach orders or the server price here.
     */
    public double sell(Player player, ItemStack item) {
        if (item == null || item.hasItemMeta()) {
            return 0;
        }
        return sellMatching(player, item, false);
    }

    /**
     * Exact sales use orders only and ignore the server price, even when match-orders is off.
     */
    public double sellExact(Player player, ItemStack item) {
        return sellMatching(player, item, true);
    }

    private double sellMatching(
            Player player,
            ItemStack item,
            boolean skipServerPrice
    ) {
        if (item == null || item.getAmount() <= 0 || BukkitCompat.air(item.getType())) {
            return 0;
        }
        double price = skipServerPrice ? 0D : serverPrice(player, item);
        double total = 0;
        int originalAmount = item.getAmount();
        int remaining = originalAmount;
        if (skipServerPrice || plugin.getConfig().getBoolean("market.match-orders", true)) {
            for (BulkOrder order : orders().stream()
                    .sorted(Comparator.comparingDouble(BulkOrder::priceEach).reversed())
                    .toList()) {
                if (remaining == 0) {
                    break;
                }
                if (order.owner().equals(player.getUniqueId())
                        || !order.matches(item)
                        || order.remaining() <= 0
                        || order.expiresAt() <= System.currentTimeMillis()
                        || order.priceEach() <= price) {
                    continue;
                }
                int delivered = Math.min(remaining, order.remaining());
                addDelivered(order.id(), delivered);
                remaining -= delivered;
                total += delivered * order.priceEach();
            }
        }
        // A positive server price buys everything left, e.g. 64 items with an order for 20 at 3
        // and a server price of 2 earn 60 + 88 = 148.
        if (price > 0) {
            total += remaining * price;
            remaining = 0;
        }
        if (total > 0) {
            plugin.economy().deposit(player.getUniqueId(), total);
            plugin.extensions().recordSale(
                    player,
                    (originalAmount - remaining) + "x " + item.getType().name() + " = " + Text.money(total)
            );
            plugin.creator().recordTrade(item.getType(), originalAmount - remaining, false);
            // The caller's stack is reduced in place, and only when something was sold.
            item.setAmount(remaining);
        }
        return total;
    }

    /**
     * Own orders, filled orders and expired orders pay nothing and return 0.
     */
    public int deliver(Player player, String id) {
        BulkOrder order = order(id);
        if (order == null
                || order.owner().equals(player.getUniqueId())
                || order.remaining() == 0
                || order.expiresAt() <= System.currentTimeMillis()) {
            return 0;
        }
        ItemStack[] contents = BukkitCompat.storage(player.getInventory());
        int supplied = 0;
        // Slots are scanned in order until the order is full. Example: 40 remaining with stacks of
        // 32 and 16 takes 32, then 8.
        for (int index = 0;
             index < contents.length && supplied < order.remaining();
             index++) {
            ItemStack item = contents[index];
            if (order.matches(item)) {
                int used = Math.min(item.getAmount(), order.remaining() - supplied);
                item.setAmount(item.getAmount() - used);
                if (item.getAmount() == 0) {
                    contents[index] = null;
                }
                supplied += used;
            }
        }
        if (supplied > 0) {
            // The changed contents array is written back before the delivery is recorded and paid.
            BukkitCompat.storage(player.getInventory(), contents);
            addDelivered(id, supplied);
            plugin.economy().deposit(player.getUniqueId(), supplied * order.priceEach());
        }
        return supplied;
    }

    /**
     * A clone of the held item is edited and put back in the hand at the end. The box must be a
     * single item whose block state holds an inventory.
     */
    public double sellShulkerContents(Player player) {
        ItemStack shulker = BukkitCompat.hand(player.getInventory()).clone();
        if (shulker.getAmount() != 1
                || !(shulker.getItemMeta() instanceof BlockStateMeta meta)
                || !shulker.getType().name().endsWith("SHULKER_BOX")
                || !(meta.getBlockState() instanceof InventoryHolder box)) {
            plugin.msg(player, "&cHold a single shulker box to sell its contents.");
            return 0;
        }
        ItemStack[] contents = BukkitCompat.storage(box.getInventory());
        double total = 0;
        for (ItemStack item : contents) {
            // sell returns 0 and leaves empty slots and items with meta alone. Sold items are
            // reduced in place inside the contents array.
            total += sell(player, item);
        }
        // Each layer is set back in turn (inventory, block state, meta, item), because the box
        // only changes once every level is written back.
        BukkitCompat.storage(box.getInventory(), contents);
        meta.setBlockState((BlockState) box);
        shulker.setItemMeta(meta);
        BukkitCompat.hand(player.getInventory(), shulker);
        plugin.msg(
                player,
                total > 0
                        ? "&aShulker contents sold for " + Text.money(total) + ". Box retained."
                        : "&7No supported plain contents to sell. Custom items are protected."
        );
        return total;
    }
}
