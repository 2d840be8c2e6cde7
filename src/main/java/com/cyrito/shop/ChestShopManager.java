/*
 * Runs player-owned chest and barrel shops: the command handler creates, edits and removes shops,
 * and listeners turn right-clicks into a confirm-then-trade flow while blocking anything that
 * could move, merge or destroy a shop container. Shop records and trade history live in a
 * ChestShopStore backed by chest-shops.yml. The locations map mirrors those records so block
 * lookups never touch the store. A trade is recorded as prepared before payment and as delivering
 * before items move, then finished, so an interrupted trade leaves a pending record that freezes
 * the shop until staff acknowledge it.
 */
package com.cyrito.shop;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BlockTags;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ContainerHandle;
import com.cyrito.compat.ItemKey;
import com.cyrito.util.Text;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Registered as a Bukkit listener; every handler below only reads or cancels events, apart from
 * placed(), which writes the placer tag.
 */
public final class ChestShopManager implements Listener {
    private final CyritoPlugin plugin;
    private final ChestShopStore store;
    private final BlockTags blockTags;
    /**
     * placerKey tags a container with the UUID of the player who placed it; shopKey tags it with
     * the id of the shop it backs, which container() compares against the record.
     */
    private final ItemKey placerKey, shopKey;
    /**
     * Maps a location key to a shop id; isShop and at consult only this map, so every store create
     * or remove must be mirrored here.
     */
    private final Map<String, String> locations = new ConcurrentHashMap<>();

    /**
     * The location index is filled from the store only after recovery has run, so every stored
     * shop becomes clickable once construction ends.
     */
    public ChestShopManager(CyritoPlugin plugin) {
        this.plugin = plugin; this.blockTags = new BlockTags(plugin);
        store = new ChestShopStore(new File(plugin.getDataFolder(), "chest-shops.yml"));
        recoverUnstarted();
        placerKey = new ItemKey(plugin, "container_placer"); shopKey = new ItemKey(plugin, "chest_shop");
        for (ChestShopStore.Shop shop : store.shops()) locations.put(location(shop.world(), shop.x(), shop.y(), shop.z()), shop.id());
    }

    // Refunds trades that were prepared but never reached item delivery.
    private void recoverUnstarted() {
        // Only records in state "prepared" with a numeric recovery-version of 1 are refunded;
        // delivering or other records are left for staff. The record is finished only after the
        // refund succeeds, and any failure is logged and leaves it prepared, so the next startup
        // tries again.
        for (Map<String,Object> record : store.history()) { Object version = record.get("recovery-version");
            if ("prepared".equals(record.get("state")) && version instanceof Number number && number.intValue() == 1) { String id = String.valueOf(record.get("id")); try { if (!plugin.economy().refundUnstartedShop(id)) throw new IOException("Refund cannot be funded; staff review required"); store.finish(id, "recovered-refund"); plugin.economy().forgetShopPayment(id); plugin.getLogger().info("Recovered chest-shop trade " + id + ": cancelled before item delivery."); } catch (Exception ex) { plugin.getLogger().warning("Chest-shop recovery deferred for " + id + ": " + ex.getMessage()); } }
        }
    }
    /**
     * Joins the world UUID and block coordinates with colons, e.g. a block at 10, 64, -3 gives
     * "<uuid>:10:64:-3"; both overloads must build identical text or lookups miss.
     */
    private String location(UUID world, int x, int y, int z) { return world + ":" + x + ":" + y + ":" + z; }
    private String location(Block block) { return location(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ()); }
    /**
     * Resolves a block to its record through the index; a null block yields null without
     * consulting the store.
     */
    private ChestShopStore.Shop at(Block block) { return block == null ? null : store.shop(locations.get(location(block))); }
    public boolean isShop(Block block) { return block != null && locations.containsKey(location(block)); }
    private boolean enabled() { return plugin.getConfig().getBoolean("chest-shops.enabled", true); }
    /**
     * Holders of cyrito.admin pass every ownership check, so they can edit, stock and open any
     * shop.
     */
    private boolean owner(Player player, ChestShopStore.Shop shop) { return player.getUniqueId().equals(shop.owner()) || player.hasPermission("cyrito.admin"); }
    /**
     * False for any block ContainerHandle.of cannot wrap, and for containers that are not a single
     * shop container such as a double chest.
     */
    private boolean singleContainer(Block block) { ContainerHandle handle = ContainerHandle.of(block); return handle != null && handle.singleShopContainer(); }

    private ContainerHandle container(ChestShopStore.Shop shop) {
        // Shifting a block coordinate right by 4 gives its chunk, e.g. x = -17 gives chunk -2; an
        // unloaded chunk returns null rather than loading it.
        World world = Bukkit.getWorld(shop.world()); if (world == null || !world.isChunkLoaded(shop.x() >> 4, shop.z() >> 4)) return null;
        if (!plugin.platform().owns(new Location(world, shop.x(), shop.y(), shop.z()))) return null;
        Block block = world.getBlockAt(shop.x(), shop.y(), shop.z()); if (!singleContainer(block)) return null;
        // The container's shopKey tag must equal this shop's id, so a replaced or re-tagged block
        // at the same spot never serves as stock.
        ContainerHandle handle = ContainerHandle.of(block); return shop.id().equals(blockTags.get(handle, shopKey)) ? handle : null;
    }

    /**
     * Handles /chestshop subcommands: list, history and resolve need no target block; all other
     * actions use the block looked at within five blocks. IllegalArgumentException messages go to
     * the player verbatim, and any other exception goes to failure().
     */
    public void command(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { plugin.msg(sender, "&cUse chest-shop commands in game."); return; }
        try { if (args.length == 0) { plugin.dialogs().notice(player, "Player Chest Shops", "Place a chest or barrel, hold the item to trade, then use:\n/chestshop create sell [amount] [price]\n/chestshop create buy [amount] [price]\nSell: players buy your stock. Buy: you pay players for their items.\nRight-click another player's shop to confirm a trade.\n/chestshop list, info, stock, price, pause, resume, remove, history"); return; }
          String action = args[0].toLowerCase(Locale.ROOT);
          // Filters by owner only, so administrators see just their own shops here.
          if (action.equals("list")) { List<ChestShopStore.Shop> shops = store.shops().stream().filter(s -> s.owner().equals(player.getUniqueId())).toList(); plugin.msg(player, "&bYour chest shops: " + shops.size()); for (ChestShopStore.Shop shop : shops) plugin.msg(player, "&7" + shop.id() + " &f" + shop.mode() + " " + shop.amount() + "x " + shop.item().getType() + " &a" + Text.money(shop.price()) + " &7at " + shop.x() + ", " + shop.y() + ", " + shop.z()); return; }
          // Shows at most ten records in which the player is owner or customer, newest first by
          // the numeric "time" field.
          if (action.equals("history")) { store.history().stream().filter(t -> player.getUniqueId().toString().equals(t.get("owner")) || player.getUniqueId().toString().equals(t.get("customer"))).sorted((a,b)->Long.compare(((Number)b.get("time")).longValue(), ((Number)a.get("time")).longValue())).limit(10).forEach(t -> plugin.msg(player, "&7" + t.get("state") + " &f" + t.get("amount") + " items &a" + Text.money(((Number)t.get("price")).doubleValue()) + " &7trade " + t.get("id"))); return; }
          // Marks every unresolved record of the named shop id as reviewed and drops its pending
          // payment without moving items or money. Outside startup recovery, this is the only path
          // here that clears a pending record.
          if (action.equals("resolve")) { if (!player.hasPermission("cyrito.admin")) { plugin.msg(player, "&cNo permission."); return; } if (args.length == 3 && args[2].equals("acknowledge")) { int count=0; for (Map<String,Object> t : store.history()) if (args[1].equals(t.get("shop")) && ChestShopStore.unresolved(t)) { String id = String.valueOf(t.get("id")); store.finish(id, "reviewed"); plugin.economy().forgetShopPayment(id); count++; } plugin.getLogger().info(player.getName() + " acknowledged " + count + " interrupted chest-shop trades for " + args[1]); plugin.msg(player, "&aAcknowledged " + count + " reviewed trades. No items or money were replayed."); return; } plugin.msg(player, "&e/chestshop resolve <shopId> acknowledge &7after auditing its items and payment."); return; }
          Block target = BukkitCompat.target(player, 5);
          if (action.equals("create")) { create(player, target, args); return; }
          // "remove <id>" looks the shop up by id, so it can be removed even when its container is
          // unloaded or no longer targetable.
          ChestShopStore.Shop shop = action.equals("remove") && args.length == 2 ? store.shop(args[1]) : at(target);
          if (shop == null) { plugin.msg(player, "&cLook at a registered shop chest or barrel."); return; }
          if (action.equals("info")) { plugin.msg(player, "&bShop " + shop.id() + " &7Owner: " + plugin.economy().playerName(shop.owner())); plugin.msg(player, "&f" + shop.mode() + " " + shop.amount() + "x " + shop.item().getType() + " &a" + Text.money(shop.price()) + " &7per batch; " + (shop.paused() ? "paused" : "active")); return; }
          // Ownership and pending checks come after info, so anyone may inspect a shop but only
          // the owner or an admin may change it.
          if (!owner(player, shop)) { plugin.msg(player, "&cOnly the owner or an administrator can change this shop."); return; }
          // While a trade is pending every change is refused, keeping stock and terms as they were
          // recorded.
          if (store.pending(shop.id())) { plugin.msg(player, "&cThis shop has an interrupted trade requiring staff review."); return; }
          switch (action) {
            case "stock" -> { ContainerHandle handle = container(shop); if (handle == null) plugin.msg(player, "&cThe original shop container is unavailable."); else player.openInventory(handle.getInventory()); }
            // The record and index entry are dropped first; the shopKey tag is cleared only if the
            // container is still reachable, and an unloaded container keeps its tag with no record
            // behind it.
            case "remove" -> { ContainerHandle handle = container(shop); store.remove(shop.id()); locations.remove(location(shop.world(), shop.x(), shop.y(), shop.z())); if (handle != null) { blockTags.set(handle, shopKey, null); handle.update(false, false); } plugin.msg(player, "&aShop removed. Its stock stays in the container."); }
            // edit takes both price and paused flag, so a price change keeps the current paused
            // state.
            case "price" -> { if (args.length != 2) plugin.msg(player, "&e/chestshop price <total per batch>"); else { store.edit(shop.id(), price(args[1]), shop.paused()); plugin.msg(player, "&aShop price updated. Earlier confirmations are now invalid."); } }
            // Pause and resume keep the current price; the message appends "d" to the action word.
            case "pause", "resume" -> { store.edit(shop.id(), shop.price(), action.equals("pause")); plugin.msg(player, "&aShop " + action + "d."); }
            default -> plugin.msg(player, "&e/chestshop create|list|info|stock|price|pause|resume|remove|history");
          }
        } catch (IllegalArgumentException ex) { plugin.msg(player, "&c" + ex.getMessage()); }
        catch (Exception ex) { failure(player, ex); }
    }

    /**
     * Parses with BigDecimal so the decimal places are exact: "12.50" has scale 2 and passes,
     * "0.005" has scale 3 and fails, "1e3" has scale -3 and passes as 1000. The bounds 0.01 and
     * 1,000,000,000 are both inclusive, and every parse or range failure becomes one
     * IllegalArgumentException.
     */
    public static double price(String text) {
        try { BigDecimal value = new BigDecimal(text);
              if (value.scale() > 2 || value.compareTo(new BigDecimal("0.01")) < 0 || value.compareTo(new BigDecimal("1000000000")) > 0) throw new NumberFormatException();
              return value.doubleValue(); }
        catch (NumberFormatException ex) { throw new IllegalArgumentException("Price must be 0.01 to 1,000,000,000 with at most two decimal places."); }
    }

    /**
     * Checks run from cheapest to most specific: enabled, syntax, single container, not already a
     * shop or crate, unlocked, placed by this player, no viewers, per-player limit, amount, price,
     * then the held sample.
     */
    private void create(Player player, Block block, String[] args) throws Exception {
        if (!enabled()) { plugin.msg(player, "&cChest shops are disabled."); return; }
        if (args.length != 4 || (!args[1].equals("buy") && !args[1].equals("sell"))) { plugin.msg(player, "&e/chestshop create <buy|sell> <amount> <total price>"); return; }
        if (!singleContainer(block)) { plugin.msg(player, "&cLook at a single chest or barrel within five blocks. Double chests are not supported."); return; }
        if (isShop(block) || plugin.creator().isCrate(block)) { plugin.msg(player, "&cThat container already belongs to a shop or crate."); return; }
        ContainerHandle handle = ContainerHandle.of(block);
        if (handle.isLocked()) { plugin.msg(player, "&cRemove the container's existing lock first."); return; }
        // Only a container that placed() tagged with this player's UUID qualifies, unless the
        // player is an admin.
        String placer = blockTags.get(handle, placerKey); if (!player.getUniqueId().toString().equals(placer) && !player.hasPermission("cyrito.admin")) { plugin.msg(player, "&cPlace a new chest or barrel yourself before creating a shop."); return; }
        if (!handle.getInventory().getViewers().isEmpty()) { plugin.msg(player, "&cClose the container before creating a shop."); return; }
        // The configured limit is clamped into 1..1000, e.g. 0 becomes 1 and 5000 becomes 1000;
        // when unset it is 20.
        int limit = Math.max(1, Math.min(1000, plugin.getConfig().getInt("chest-shops.max-per-player", 20)));
        // Admins skip the limit, and the count scans every stored shop owned by the player.
        if (!player.hasPermission("cyrito.admin") && store.shops().stream().filter(s -> s.owner().equals(player.getUniqueId())).count() >= limit) { plugin.msg(player, "&cYou have reached your chest-shop limit of " + limit + "."); return; }
        int amount; try { amount = Integer.parseInt(args[2]); } catch (NumberFormatException ex) { throw new IllegalArgumentException("Amount must be a whole number from 1 to 2304."); }
        if (amount < 1 || amount > 2304) throw new IllegalArgumentException("Amount must be a whole number from 1 to 2304.");
        double priceValue = price(args[3]);
        // The hand stack is cloned and the clone set to one item, so the player keeps what they
        // hold and the shop stores a single item as its matching template.
        ItemStack sample = BukkitCompat.hand(player.getInventory()).clone(); if (BukkitCompat.air(sample.getType())) { plugin.msg(player, "&cHold the exact item you want this shop to trade. Your sample is kept."); return; }
        sample.setAmount(1);
        String id = UUID.randomUUID().toString();
        // A second random UUID fills the field after price, and the shop starts unpaused.
        ChestShopStore.Shop shop = new ChestShopStore.Shop(id, player.getUniqueId(), block.getWorld().getUID(), block.getX(), block.getY(), block.getZ(), args[1], sample, amount, priceValue, UUID.randomUUID().toString(), false);
        // The tag is written to the block first and creation aborts if the update fails. A failing
        // store write rolls the tag back and rethrows, and only after both succeed is the index
        // updated, so a failure never leaves a half-made shop.
        blockTags.set(handle, shopKey, id); if (!handle.update(false, false)) throw new IllegalArgumentException("The container changed. Try again."); try { store.create(shop); } catch (Exception ex) { blockTags.set(handle, shopKey, null); handle.update(false, false); throw ex; } locations.put(location(block), id);
        plugin.msg(player, "&aCreated " + args[1] + " shop: " + amount + "x " + sample.getType() + " for " + Text.money(priceValue) + " per batch."); plugin.msg(player, "&7Open your chest normally to manage stock. Other players get a purchase confirmation.");
    }

    /**
     * Shows a confirmation with the live matching-stock count; the callback carries the shop id
     * and revision captured now, so trade() rejects the click if the shop changed meanwhile.
     */
    private void offer(Player player, ChestShopStore.Shop shop) {
        ContainerHandle handle = available(player, shop); if (handle == null) return;
        // The label is from the customer's side: a "sell" shop lets the customer Buy. The shown
        // name is the item's display name when it has one, else its material name.
        String action = shop.mode().equals("sell") ? "Buy" : "Sell"; String name = shop.item().hasItemMeta() && shop.item().getItemMeta().hasDisplayName() ? shop.item().getItemMeta().getDisplayName() : shop.item().getType().name();
        plugin.dialogs().confirmItem(player, action + " at Player Shop", shop.item(), action + " " + shop.amount() + "x " + name + "\nTotal: " + Text.money(shop.price()) + "\nOwner: " + plugin.economy().playerName(shop.owner()) + "\nMatching stock: " + StockTransfer.count(BukkitCompat.storage(handle.getInventory()), shop.item()) + "\nThe price is for the complete batch. Item properties must match exactly.", () -> trade(player, shop.id(), shop.revision()));
    }

    /**
     * Gatekeeper used both when offering and again when trading, since conditions can change while
     * the dialog is open. Missing cyrito.use, being dead or being the owner return null silently;
     * every other refusal tells the player why.
     */
    private ContainerHandle available(Player player, ChestShopStore.Shop shop) {
        if (!enabled() || shop.paused()) { plugin.msg(player, "&cThis shop is paused."); return null; }
        if (!player.hasPermission("cyrito.use") || player.isDead() || player.getUniqueId().equals(shop.owner())) return null;
        if (plugin.travel().tagged(player) || plugin.duels().inDuel(player)) { plugin.msg(player, "&cChest-shop trading is blocked during combat or a duel."); return null; }
        // Distance is measured from the block centre and squared: 5 blocks away gives 25 and
        // passes, while anything past 6 blocks exceeds 36 and fails.
        ContainerHandle handle = container(shop); if (handle == null || !handle.getWorld().equals(player.getWorld()) || handle.getLocation().add(.5,.5,.5).distanceSquared(player.getLocation()) > 36) { plugin.msg(player, "&cStand close to the original shop container."); return null; }
        if (store.pending(shop.id())) { plugin.msg(player, "&cThis shop is awaiting staff review of an interrupted trade."); return null; }
        // Any open viewer, typically the owner restocking, blocks trading so the owner's edits and
        // the trade cannot interleave.
        if (!handle.getInventory().getViewers().isEmpty()) { plugin.msg(player, "&cThe owner is managing stock. Try again after they close the container."); return null; }
        return handle;
    }

    /**
     * Re-reads the shop by id, revalidates it, plans the whole item move, takes payment, then
     * writes both inventories. Each persisted state change happens before the step it guards.
     */
    private void trade(Player player, String id, String revision) {
        try {
            // A missing shop or a different revision means the confirmed terms no longer hold, so
            // nothing is charged.
            ChestShopStore.Shop shop = store.shop(id); if (shop == null || !revision.equals(shop.revision())) { plugin.msg(player, "&cThis shop offer changed. Right-click it for a new price."); return; }
            ContainerHandle handle = available(player, shop); if (handle == null) return;
            Inventory inventory = handle.getInventory(); PlayerInventory playerInventory = player.getInventory();
            boolean sellingToPlayer = shop.mode().equals("sell");
            // A sell shop moves items from the container to the player, and a buy shop moves them
            // from the player to the container. The plan's source() and destination() are written
            // back below as the two inventories' new contents, and an empty plan means the
            // complete batch cannot move.
            Optional<StockTransfer.Plan> plan = sellingToPlayer ? StockTransfer.plan(BukkitCompat.storage(inventory), BukkitCompat.storage(playerInventory), shop.item(), shop.amount()) : StockTransfer.plan(BukkitCompat.storage(playerInventory), BukkitCompat.storage(inventory), shop.item(), shop.amount());
            if (plan.isEmpty()) { plugin.msg(player, "&cNot enough matching stock or inventory space for the complete batch."); return; }
            // The customer pays in a sell shop and the owner pays in a buy shop; payee is always
            // the other side.
            UUID payer = sellingToPlayer ? player.getUniqueId() : shop.owner();
            UUID payee = sellingToPlayer ? shop.owner() : player.getUniqueId();
            // A pre-check only; payShop below still decides whether money actually moves.
            if (plugin.economy().money(payer) < shop.price()) { plugin.msg(player, "&cThe paying account does not have enough money."); return; }
            // The prepared record exists before any money moves, so a crash after payment leaves
            // something for startup recovery or staff to find.
            String transaction = store.prepare(shop, player.getUniqueId(), payer, payee);
            // A failed payment finishes the record as cancelled before any item is touched.
            if (!plugin.economy().payShop(transaction, payer, payee, shop.price())) { store.finish(transaction, "cancelled"); plugin.msg(player, "&cPayment could not be completed. No items were moved."); return; }
            // Records the current player and container contents together with their planned
            // contents, player first in both pairs, so an interrupted delivery leaves both the
            // before and after states.
            store.delivering(transaction, BukkitCompat.storage(playerInventory), BukkitCompat.storage(inventory),
                    sellingToPlayer ? plan.get().destination() : plan.get().source(),
                    sellingToPlayer ? plan.get().source() : plan.get().destination());
            // The container is written before the player inventory; both use contents from the
            // same plan, so the batch leaves one side exactly as it arrives on the other.
            BukkitCompat.storage(inventory,
                    sellingToPlayer ? plan.get().source() : plan.get().destination());
            BukkitCompat.storage(playerInventory,
                    sellingToPlayer ? plan.get().destination() : plan.get().source());
            // Player data is saved before the record is marked completed, and the pending payment
            // entry is dropped only after that.
            player.saveData(); store.finish(transaction, "completed"); plugin.economy().forgetShopPayment(transaction);
            plugin.msg(player, "&a" + (sellingToPlayer ? "Bought " : "Sold ") + shop.amount() + " items for " + Text.money(shop.price()) + "."); Player owner = Bukkit.getPlayer(shop.owner()); if (owner != null) plugin.msg(owner, "&bChest shop: &f" + player.getName() + (sellingToPlayer ? " bought " : " sold ") + shop.amount() + " items for " + Text.money(shop.price()) + ".");
        } catch (Exception ex) { failure(player, ex); }
    }

    /**
     * Logs only the exception message and gives the player a generic notice that points staff at
     * chest-shops.yml and the pending payment.
     */
    private void failure(Player player, Exception ex) { plugin.getLogger().severe("Chest shop operation failed: " + ex.getMessage()); plugin.msg(player, "&cThe shop operation could not finish. Staff can inspect chest-shops.yml and any pending shop payment before resolving it."); }

    /**
     * Owners, and admins while sneaking, fall through to normal container use unless a trade is
     * pending; everyone else has the click cancelled and the offer scheduled via
     * platform().player, rechecking that the player is still online.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void interact(PlayerInteractEvent event) {
        // The off-hand copy of the event is skipped so one click produces only one offer.
        if (BukkitCompat.offHand(event) || event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ChestShopStore.Shop shop = at(event.getClickedBlock()); if (shop == null) return;
        if (event.getPlayer().getUniqueId().equals(shop.owner()) || (event.getPlayer().hasPermission("cyrito.admin") && event.getPlayer().isSneaking())) {
            if (store.pending(shop.id())) { event.setCancelled(true); plugin.msg(event.getPlayer(), "&cThis shop needs staff review before stock can change."); }
            return;
        }
        event.setCancelled(true); plugin.platform().player(event.getPlayer(), () -> { if (event.getPlayer().isOnline()) offer(event.getPlayer(), shop); });
    }

    /**
     * A double chest is checked left side first, returning the right side's record (possibly null)
     * otherwise.
     */
    private ChestShopStore.Shop inventoryShop(Inventory inventory) {
        InventoryHolder holder = inventory.getHolder(); if (holder instanceof BlockState state) return at(state.getBlock());
        if (holder instanceof DoubleChest chest) { if (chest.getLeftSide() instanceof BlockState left && isShop(left.getBlock())) return at(left.getBlock()); if (chest.getRightSide() instanceof BlockState right) return at(right.getBlock()); }
        return null;
    }

    /**
     * Only an owner or admin may open a shop inventory, and only while no trade is pending; all
     * other viewers, including non-player entities, are refused.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void open(InventoryOpenEvent event) { ChestShopStore.Shop shop = inventoryShop(event.getInventory()); if (shop == null) return; HumanEntity human = event.getPlayer(); if (human instanceof Player player && owner(player, shop) && !store.pending(shop.id())) return; event.setCancelled(true); }

    /**
     * Blocks hoppers and similar automatic transfers into or out of any shop inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(InventoryMoveItemEvent event) { if (inventoryShop(event.getSource()) != null || inventoryShop(event.getDestination()) != null) event.setCancelled(true); }

    /**
     * Cancels a dispenser whose facing block, as reported by BukkitCompat.facing, is a shop.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void dispense(BlockDispenseEvent event) { if (isShop(event.getBlock().getRelative(BukkitCompat.facing(event.getBlock())))) event.setCancelled(true); }

    /**
     * Shops must be removed by command first, so the record and tag never outlive the block
     * unnoticed.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        if (!isShop(event.getBlock())) return;
        event.setCancelled(true); plugin.msg(event.getPlayer(), "&cRemove this shop with /chestshop remove before breaking its container.");
    }

    /**
     * Refuses a chest or trapped chest placed directly beside a shop, since it could merge into a
     * double chest and break the single-container rule.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void adjacentChest(BlockPlaceEvent event) {
        if (!event.getBlockPlaced().getType().name().equals("CHEST") && !event.getBlockPlaced().getType().name().equals("TRAPPED_CHEST")) return;
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST))
            if (isShop(event.getBlockPlaced().getRelative(face))) { event.setCancelled(true); plugin.msg(event.getPlayer(), "&cLeave a gap beside shop containers; merging them is blocked."); return; }
    }

    /**
     * Runs at MONITOR after cancellations settle: old tags at the position are cleared first, then
     * a new single container is tagged with its placer's UUID.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placed(BlockPlaceEvent event) {
        blockTags.forget(event.getBlockPlaced()); if (!singleContainer(event.getBlockPlaced())) return;
        ContainerHandle handle = ContainerHandle.of(event.getBlockPlaced()); blockTags.set(handle, placerKey, event.getPlayer().getUniqueId().toString()); handle.update(false, false);
    }

    /**
     * Shop blocks are removed from the explosion list, so the rest of the explosion still goes
     * ahead.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void explode(EntityExplodeEvent event) { event.blockList().removeIf(this::isShop); }
    /**
     * Same filtering for block-caused explosions.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void explode(BlockExplodeEvent event) { event.blockList().removeIf(this::isShop); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void burn(BlockBurnEvent event) { if (isShop(event.getBlock())) event.setCancelled(true); }
    /**
     * Any shop among the pushed blocks cancels the whole piston move.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void piston(BlockPistonExtendEvent event) { if (event.getBlocks().stream().anyMatch(this::isShop)) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void piston(BlockPistonRetractEvent event) { if (event.getBlocks().stream().anyMatch(this::isShop)) event.setCancelled(true); }
    /**
     * ignoreCancelled means only breaks that actually happen clear tags, so a shop break cancelled
     * by breakBlock keeps its tags.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void forgetBrokenOwner(BlockBreakEvent event) { blockTags.forget(event.getBlock()); }
    /**
     * Tags are cleared for every block that really explodes; shop blocks were already removed from
     * the list at HIGHEST priority.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void forgetExplodedOwners(EntityExplodeEvent event) { event.blockList().forEach(blockTags::forget); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void forgetBlockExplodedOwners(BlockExplodeEvent event) { event.blockList().forEach(blockTags::forget); }
}
