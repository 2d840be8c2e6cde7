/*
 * Runs two-player trades over one shared 45-slot inventory. `/trade <name>` records an invite
 * keyed by the target. Accepting it creates a TradeSession stored under both UUIDs and opens the
 * same inventory for both players. Each player may place items only in their own 3x3 grid, and any
 * item, money or shard change clears both confirmations. When both confirm, the economy exchanges
 * money and shards and each grid is handed to the other player. Closing, quitting, teleporting or
 * shutdown cancels the session, returning items directly or through TradeReturns. The `closing`
 * set keeps onClose from reacting while close() itself shuts the views.
 */
package com.cyrito.trade;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.compat.Materials;
import com.cyrito.compat.Views;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.util.Text;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class TradeManager implements Listener {
    // Prefix of every session title ("SMP | Trade | A & B"); onClick uses it as a quick filter
    // before looking up the session.
    private static final String TITLE = "SMP | Trade";
    private final CyritoPlugin plugin;
    private final TradeReturns returns;
    private final ItemKey actionKey;
    // Maps invited player to inviter, so each target holds one pending invite and a newer invite
    // overwrites the older one.
    private final Map<UUID, UUID> invites = new HashMap<>();
    // Both participants map to the same TradeSession instance; close() removes both entries
    // together.
    private final Map<UUID, TradeSession> sessions = new HashMap<>();
    private final Set<UUID> closing = new HashSet<>();
    // Player A's offer grid: three rows of three left of the divider column (4, 13, 22, 31, 40)
    // that render fills.
    private final Set<Integer> leftSlots = Set.of(10, 11, 12, 19, 20, 21, 28, 29, 30);
    // Player B's offer grid, mirrored right of the divider.
    private final Set<Integer> rightSlots = Set.of(14, 15, 16, 23, 24, 25, 32, 33, 34);

    public TradeManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.returns = new TradeReturns(plugin);
        this.actionKey = new ItemKey(plugin, "trade_action");
    }

    public void trade(Player p, String[] args) {
        if (args.length == 0) {
            plugin.msg(p, "&eUsage: /trade <player|accept|deny|money|shards>");
            return;
        }
        switch (args[0].toLowerCase()) {
            case "claim":
                returns.claim(p);
                break;
            case "accept":
                // A missing name becomes an empty string, which matches no online player, so
                // accept reports no matching request.
                accept(p, args.length >= 2 ? args[1] : "");
                break;
            case "deny":
                deny(p);
                break;
            case "money":
                // -1 is the sentinel for missing or unparsable amounts; setMoney rejects it as
                // negative.
                setMoney(p, args.length >= 2 ? parse(args[1]) : -1);
                break;
            case "shards":
                double shards = args.length >= 2 ? parse(args[1]) : -1;
                // Only whole, non-negative values that fit an int pass, so the cast below is
                // exact: 2.5 fails the floor check and 3e9 exceeds Integer.MAX_VALUE.
                if (!Double.isFinite(shards) || shards < 0 || shards > Integer.MAX_VALUE || shards != Math.floor(shards)) {
                    plugin.msg(p, "&cShards must be a whole number between 0 and 2147483647.");
                    return;
                }
                setShards(p, (int) shards);
                break;
            default:
                // Any other first word is taken as a player name; an unknown name gives null,
                // which invite reports as invalid.
                Player target = Bukkit.getPlayerExact(args[0]);
                invite(p, target);
        }
    }

    private void invite(Player p, Player target) {
        if (target == null || target.equals(p)) {
            plugin.msg(p, "&cInvalid player.");
            return;
        }
        if (sessions.containsKey(p.getUniqueId()) || sessions.containsKey(target.getUniqueId())) {
            plugin.msg(p, "&cA player is already trading.");
            return;
        }
        // Keyed by target so accept can find who invited the accepting player.
        invites.put(target.getUniqueId(), p.getUniqueId());
        plugin.msg(p, inviteSentMessage(target.getName()));
        plugin.msg(target, inviteReceivedMessage(p.getName(), p.getName()));
    }

    private void accept(Player b, String inviterName) {
        Player pa = Bukkit.getPlayerExact(inviterName);
        // The named player must be exactly the inviter stored for b. The invite remains until a
        // session opens or deny/quit removes it.
        if (pa == null || !pa.getUniqueId().equals(invites.get(b.getUniqueId()))) {
            plugin.msg(b, "&cNo matching trade request.");
            return;
        }
        // The platform must own the inviter from the acceptor's context, otherwise no session is
        // created.
        if (!plugin.platform().owns(pa)) {
            plugin.msg(b, "&eMeet the other player nearby before opening a trade on Folia.");
            return;
        }
        // Rechecked because either player may have joined another session since the invite was
        // sent.
        if (sessions.containsKey(b.getUniqueId()) || sessions.containsKey(pa.getUniqueId())) {
            plugin.msg(b, "&cA player is already trading.");
            return;
        }
        // The inviter becomes side A (left grid) and the acceptor side B (right grid).
        TradeSession session = new TradeSession(pa.getUniqueId(), b.getUniqueId(), plugin.inventory(45, sessionTitle(pa.getName(), b.getName()), true));
        sessions.put(pa.getUniqueId(), session);
        sessions.put(b.getUniqueId(), session);
        invites.remove(b.getUniqueId());
        // Rendered before opening so both players first see the filled header and buttons.
        render(session);
        pa.openInventory(session.inv);
        b.openInventory(session.inv);
    }

    private void deny(Player b) {
        invites.remove(b.getUniqueId());
        plugin.msg(b, "&cDenied trade request.");
    }

    private void setMoney(Player p, double amount) {
        TradeSession s = sessions.get(p.getUniqueId());
        if (s == null || !Double.isFinite(amount) || amount < 0) {
            plugin.msg(p, "&eUsage during trade: /trade money <amount>");
            return;
        }

        // The amount goes to whichever side p is on. Clearing both confirmations means neither
        // player stays confirmed on an offer that has since changed.
        if (s.a.equals(p.getUniqueId())) {
            s.moneyA = amount;
        } else {
            s.moneyB = amount;
        }
        s.confirmA = s.confirmB = false;
        render(s);
    }

    private void setShards(Player p, int amount) {
        TradeSession s = sessions.get(p.getUniqueId());
        if (s == null || !Double.isFinite(amount) || amount < 0) {
            plugin.msg(p, "&eUsage during trade: /trade shards <amount>");
            return;
        }

        if (s.a.equals(p.getUniqueId())) {
            s.shardsA = amount;
        } else {
            s.shardsB = amount;
        }
        s.confirmA = s.confirmB = false;
        render(s);
    }

    // Rebuilds only the divider, the two summary heads and the confirm buttons; the offer grids
    // are never written here, so offered items survive every rerender.
    private void render(TradeSession s) {
        for (int slot : List.of(4, 13, 22, 31, 40)) {
            // Divider panes carry the "NONE" action, so a click on them falls through to the
            // not-own-slot cancel in onClick.
            s.inv.setItem(slot, button(Materials.BLACK_STAINED_GLASS_PANE, " ", List.of(), "NONE"));
        }

        // An offline participant is shown with a placeholder name instead of failing.
        Player a = Bukkit.getPlayer(s.a), b = Bukkit.getPlayer(s.b);
        s.inv.setItem(0, button(Materials.PLAYER_HEAD, leftNameLine(a == null ? "Player A" : a.getName()),
                List.of(moneyLine(Text.money(s.moneyA)), shardsLine(s.shardsA), s.confirmA ? "&aConfirmed" : "&cNot confirmed"), "NONE"));
        s.inv.setItem(8, button(Materials.PLAYER_HEAD, rightNameLine(b == null ? "Player B" : b.getName()),
                List.of(moneyLine(Text.money(s.moneyB)), shardsLine(s.shardsB), s.confirmB ? "&aConfirmed" : "&cNot confirmed"), "NONE"));
        s.inv.setItem(36, button(s.confirmA ? Materials.LIME_DYE : Materials.GRAY_DYE, "&aLeft Confirm",
                List.of("&7Left player confirm."), "CONFIRM:A"));
        s.inv.setItem(44, button(s.confirmB ? Materials.LIME_DYE : Materials.GRAY_DYE, "&aRight Confirm",
                List.of("&7Right player confirm."), "CONFIRM:B"));
    }


    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }
        Player p = (Player) e.getWhoClicked();
        if (!OwnedInventory.title(e.getView()).startsWith(TITLE)) {
            return;
        }
        TradeSession s = sessions.get(p.getUniqueId());
        // The top view must be this player's own session inventory; clicks in other trades or
        // unrelated menus pass through untouched.
        if (s == null || Views.top(e.getView()) != s.inv) {
            return;
        }

        // Click kinds that can move items to or from slots other than the clicked one (shift,
        // double-click collect, hotbar number, offhand swap) are always cancelled.
        if (e.isShiftClick() || e.getClick() == ClickType.DOUBLE_CLICK || e.getClick() == ClickType.NUMBER_KEY
                || e.getClick().name().equals("SWAP_OFFHAND") || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
            return;
        }

        int slot = e.getRawSlot();
        // Raw slots at or above the top size are in the player's own inventory, where clicks
        // proceed normally.
        if (slot < 0 || slot >= e.getInventory().getSize()) {
            return;
        }

        boolean left = s.a.equals(p.getUniqueId());
        boolean own = left ? leftSlots.contains(slot) : rightSlots.contains(slot);

        ItemStack current = e.getCurrentItem();
        // Items without meta give a null action; only items carrying the actionKey tag, like those
        // made by button(), yield one.
        String action = current == null || !current.hasItemMeta() ? null : ItemTags.getString(current.getItemMeta(), actionKey);

        if (action != null && action.startsWith("CONFIRM:")) {
            e.setCancelled(true);
            // Each side may toggle only its own button; clicking the partner's button is cancelled
            // with no change.
            if (left && action.equals("CONFIRM:A") || !left && action.equals("CONFIRM:B")) {
                if (left) {
                    s.confirmA = !s.confirmA;
                } else {
                    s.confirmB = !s.confirmB;
                }
                render(s);
                // Completion runs inside the click that sets the second confirmation.
                if (s.confirmA && s.confirmB) {
                    complete(s);
                }
            }
            return;
        }

        if (!own) {
            e.setCancelled(true);
            return;
        }

        // An allowed click in the player's own grid clears both confirmations. The rerender goes
        // through the platform's player scheduling, and the finished check skips it if the session
        // ended before it runs.
        s.confirmA = s.confirmB = false;
        plugin.platform().player(p, () -> {
            if (!s.finished) {
                render(s);
            }
        });
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        TradeSession s = sessions.get(e.getWhoClicked().getUniqueId());
        // Any drag touching a top-inventory slot is cancelled, even within the player's own grid;
        // drags confined to the player's inventory are allowed.
        if (s != null && Views.top(e.getView()) == s.inv && e.getRawSlots().stream().anyMatch(slot -> slot < s.inv.getSize())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getInventory().getHolder() instanceof OwnedInventory)) {
            return;
        }
        // Closes triggered by close() are ignored so they do not re-enter cancel.
        if (closing.contains(e.getPlayer().getUniqueId())) {
            return;
        }
        TradeSession s = sessions.get(e.getPlayer().getUniqueId());
        // Either player closing the view ends the trade for both.
        if (s != null && e.getInventory() == s.inv) {
            cancel(s);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Drops invites both to and from the quitting player.
        invites.remove(id);
        invites.values().removeIf(id::equals);
        TradeSession s = sessions.get(id);
        if (s != null) {
            cancel(s);
        }
    }

    public void shutdown() {
        // Copied into a set because each session appears twice in values() and cancel removes map
        // entries while looping.
        for (TradeSession s : new HashSet<>(sessions.values())) {
            cancel(s);
        }
        invites.clear();
    }

    private void cancel(TradeSession s) {
        // The finished guard ensures items are returned only once, even when close, quit and
        // teleport events all fire for one session.
        if (s.finished) {
            return;
        }
        s.finished = true;
        returnItems(s);
        close(s);
    }

    private void complete(TradeSession s) {
        Player a = Bukkit.getPlayer(s.a), b = Bukkit.getPlayer(s.b);
        if (s.finished) {
            return;
        }
        if (a == null || b == null) {
            cancel(s);
            return;
        }
        // Both players must still be owned by the current platform context, otherwise the trade is
        // cancelled and items are returned.
        if (!plugin.platform().owns(a) || !plugin.platform().owns(b)) {
            plugin.msg(a, "&eTrade cancelled because players left the same region.");
            cancel(s);
            return;
        }
        // Money and shards move in a single exchange call. If it returns false, cancel hands every
        // offered item back to its owner.
        if (!plugin.economy().exchange(s.a, s.b, s.moneyA, s.moneyB, s.shardsA, s.shardsB)) {
            plugin.msg(a, "&cTrade failed: insufficient funds, invalid amount, or saving failed. No payment was taken.");
            plugin.msg(b, "&cTrade failed: insufficient funds, invalid amount, or saving failed. No payment was taken.");
            cancel(s);
            return;
        }

        // Set before handing out items, so later close or quit events cannot return the same items
        // again.
        s.finished = true;
        // A's left grid goes to B and B's right grid to A; each slot is cleared so the inventory
        // keeps no copy.
        for (int slot : leftSlots) {
            give(b, s.inv.getItem(slot));
            s.inv.setItem(slot, null);
        }
        for (int slot : rightSlots) {
            give(a, s.inv.getItem(slot));
            s.inv.setItem(slot, null);
        }
        plugin.msg(a, "&aTrade completed.");
        plugin.msg(b, "&aTrade completed.");
        close(s);
    }

    private void close(TradeSession s) {
        // Marked first so the InventoryCloseEvents fired by closeInventory below are ignored by
        // onClose.
        closing.add(s.a);
        closing.add(s.b);
        sessions.remove(s.a);
        sessions.remove(s.b);
        Player a = Bukkit.getPlayer(s.a), b = Bukkit.getPlayer(s.b);
        if (a != null) {
            plugin.platform().playerNow(a, () -> {
                // Closes only if the player still views this session's inventory, leaving anyone
                // who opened another menu alone.
                if (Views.top(a.getOpenInventory()) == s.inv) {
                    a.closeInventory();
                }
            });
        }
        if (b != null) {
            plugin.platform().playerNow(b, () -> {
                if (Views.top(b.getOpenInventory()) == s.inv) {
                    b.closeInventory();
                }
            });
        }
        closing.remove(s.a);
        closing.remove(s.b);
    }

    private void returnItems(TradeSession s) {
        Player a = Bukkit.getPlayer(s.a), b = Bukkit.getPlayer(s.b);
        for (int slot : leftSlots) {
            returnItem(s.a, a, s.inv.getItem(slot));
            s.inv.setItem(slot, null);
        }
        for (int slot : rightSlots) {
            returnItem(s.b, b, s.inv.getItem(slot));
            s.inv.setItem(slot, null);
        }
    }

    private void returnItem(UUID id, Player p, ItemStack item) {
        // Delivered directly only when the owner is online, owned by the current platform context
        // and the plugin still enabled; otherwise the item is persisted for later claim.
        if (p != null && plugin.platform().owns(p) && plugin.isEnabled()) {
            give(p, item);
        } else {
            returns.enqueue(id, item);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Pending returns are offered again on each join.
        plugin.platform().player(e.getPlayer(), () -> returns.claim(e.getPlayer()));
    }

    // With ignoreCancelled at MONITOR priority, only teleports that actually go ahead end the
    // trade.
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent e) {
        TradeSession session = sessions.get(e.getPlayer().getUniqueId());
        if (session != null) {
            cancel(session);
        }
    }

    private void give(Player p, ItemStack item) {
        if (item == null || BukkitCompat.air(item.getType())) {
            return;
        }
        // Adds a clone; whatever addItem cannot fit is dropped at the player's location, so a full
        // inventory loses nothing.
        p.getInventory().addItem(item.clone()).values().forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
    }

    private ItemStack button(Material material, String name, List<String> lore, String action) {
        return plugin.button(material, name, lore, actionKey, action);
    }

    // Returns -1 for unparsable, NaN or infinite input, so callers need check only for a negative
    // value.
    private double parse(String s) {
        try {
            double parsed = Double.parseDouble(s);
            return Double.isFinite(parsed) ? parsed : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // Mutable state of one trade shared by both players: a is the inviter and left side, b the
    // acceptor and right side. Once set, finished is never cleared, and it blocks rerendering,
    // completion and a second return.
    static class TradeSession {
        final UUID a, b;
        final Inventory inv;
        double moneyA, moneyB;
        int shardsA, shardsB;
        boolean confirmA, confirmB, finished;

        TradeSession(UUID a, UUID b, Inventory inv) {
            this.a = a;
            this.b = b;
            this.inv = inv;
        }
    }

    private static String inviteSentMessage(String targetName) {
        return "&aSent trade request to &e" + targetName + "&a.";
    }

    private static String inviteReceivedMessage(String senderName, String acceptName) {
        return "&e" + senderName + " &awants to trade. Use &f/trade accept " + acceptName + "&a.";
    }

    private static String sessionTitle(String playerAName, String playerBName) {
        return "SMP | Trade | " + playerAName + " & " + playerBName;
    }

    private static String leftNameLine(String playerName) {
        return "&a" + playerName;
    }

    private static String moneyLine(String money) {
        return "&7Money: &a" + money;
    }

    private static String shardsLine(int shards) {
        return "&7Shards: &d" + shards;
    }

    private static String rightNameLine(String playerName) {
        return "&b" + playerName;
    }
}
