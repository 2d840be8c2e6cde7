/*
 * Stand-in for the Paper server: a connected player. It keeps what the player is sent, its
 * inventory, open view and cursor, the dialog shown, its scoreboard, health and position, and
 * prints what the player sees through the server's output. The console drives it with the public
 * methods below (chat, give, click, press, place...), each firing the events a real client's
 * action would.
 */
package standin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.dialog.StandInDialog;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.ItemDialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.damage.StandInDamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.StandInInventory;
import org.bukkit.inventory.StandInInventoryView;
import org.bukkit.inventory.StandInPlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.StandInDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.StandInObjective;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StandInPlayer implements Player {
    /**
     * Max health is fixed here; on Paper it follows the max-health attribute, which plugins can
     * change.
     */
    private static final double MAX_HEALTH = 20;
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final long joinTick;
    private final List<String> messages = new ArrayList<>();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final InventoryView ownView = new StandInInventoryView(new StandInInventory(this, 5, "Crafting"), inventory, this, "Crafting");
    private final StandInDataContainer data = new StandInDataContainer();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Set<UUID> hidden = new HashSet<>(), shown = new HashSet<>();
    private boolean visibleByDefault = true;
    private Location location;
    private InventoryView view;
    private List<String> shownSlots = List.of();
    private ItemStack cursor;
    private StandInDialog dialog;
    private Scoreboard scoreboard;
    private List<String> shownSidebar = List.of();
    private String header = "", footer = "", shownHeader = "", shownFooter = "";
    private double health = MAX_HEALTH;
    private int food = 20, exp;
    private boolean dead, sneaking;
    private Player killer;
    private String customName;
    private EntityScheduler scheduler;

    public StandInPlayer(StandInServer server, String name, UUID id, boolean op) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
        this.joinTick = server.currentTick();
        this.location = server.getWorld("world").getSpawnLocation().clone();
    }

    // what the player is sent

    private void out(String line) {
        server.out(name + " " + line);
    }

    private void receive(String text) {
        for (String line : text.split("\n", -1)) {
            messages.add(line);
            out("< " + line);
        }
    }

    /** Every message line this player received, as plain text. */
    public List<String> messages() { return List.copyOf(messages); }

    @Override public void sendMessage(String message) { receive(StandInText.plain(message)); }
    @Override public void sendMessage(Component message) { receive(StandInText.plain(message)); }

    @Override public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = StandInText.plain(header);
        this.footer = StandInText.plain(footer);
    }

    @Override public void setPlayerListHeaderFooter(String header, String footer) {
        this.header = StandInText.plain(header);
        this.footer = StandInText.plain(footer);
    }

    /**
     * Sounds are dropped here; Paper sends them to the player's client.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    /** Prints what changed on screen since the last flush: the open inventory, the sidebar, the tab list. */
    public void flush() {
        if (view != null && !slots(view.getTopInventory()).equals(shownSlots)) printView("sees");
        List<String> sidebar = sidebar();
        if (!sidebar.equals(shownSidebar)) {
            shownSidebar = sidebar;
            if (sidebar.isEmpty()) out("sidebar: (none)");
            else {
                out("sidebar: " + sidebar.get(0));
                for (String line : sidebar.subList(1, sidebar.size())) server.out("  " + line);
            }
        }
        if (!header.equals(shownHeader) || !footer.equals(shownFooter)) {
            shownHeader = header;
            shownFooter = footer;
            out("tab header: " + header.replace("\n", " | "));
            out("tab footer: " + footer.replace("\n", " | "));
        }
    }

    private List<String> sidebar() {
        if (!(getScoreboard().getObjective(DisplaySlot.SIDEBAR) instanceof StandInObjective objective)) return List.of();
        List<String> lines = new ArrayList<>();
        lines.add(StandInText.plain(objective.getDisplayName()));
        objective.getScores().entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> lines.add(StandInText.plain(e.getKey())));
        return lines;
    }

    // chat and commands

    public void chat(String text) {
        if (text.startsWith("/")) {
            performCommand(text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, text);
        server.callEvent(event);
        // Fired on the calling thread, with format and recipients ignored: every online player
        // gets "<name> message", where Paper uses the event's format and sends only to its
        // recipients.
        if (!event.isCancelled()) for (Player player : server.getOnlinePlayers()) player.sendMessage("<" + name + "> " + event.getMessage());
    }

    @Override public boolean performCommand(String command) {
        // Fires the preprocess event even for plugin calls; on Paper performCommand dispatches
        // straight away and only typed commands pass through that event.
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, "/" + command);
        server.callEvent(event);
        if (event.isCancelled()) return false;
        String line = event.getMessage();
        return server.dispatch(this, line.startsWith("/") ? line.substring(1) : line);
    }

    @Override public boolean hasPermission(String node) { return server.allows(op, node); }
    @Override public boolean isOp() { return op; }

    // inventory

    @Override public StandInPlayerInventory getInventory() { return inventory; }

    public void give(Material material, int amount) {
        Map<Integer, ItemStack> left = inventory.addItem(new ItemStack(material, amount));
        for (ItemStack item : left.values()) out("could not fit " + describe(item));
    }

    public void hold(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slots are 0-8");
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(this, inventory.getHeldItemSlot(), slot);
        server.callEvent(event);
        if (event.isCancelled()) return;
        inventory.setHeldItemSlot(slot);
        ItemStack held = inventory.getItem(slot);
        out("holds slot " + slot + (held == null ? " (empty)" : ": " + describe(held)));
    }

    public void printInventory() {
        out("inventory (holding slot " + inventory.getHeldItemSlot() + "):");
        List<String> lines = slots(inventory);
        lines.forEach(server::out);
        if (lines.isEmpty()) server.out("  (empty)");
        if (cursor != null) server.out("  cursor: " + describe(cursor));
    }

    /** amount x MATERIAL "name" | lore lines */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getAmount() + " x " + item.getType());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) text.append(" \"").append(StandInText.plain(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore()) for (String line : meta.getLore()) text.append(" | ").append(StandInText.plain(line));
        return text.toString();
    }

    /** Each non-empty slot; a run of neighbouring slots holding the same thing shows once, as [first-last]. */
    private static List<String> slots(Inventory inventory) {
        List<String> lines = new ArrayList<>();
        String last = null;
        int first = 0;
        for (int i = 0; i <= inventory.getSize(); i++) {
            ItemStack item = i < inventory.getSize() ? inventory.getItem(i) : null;
            String text = item != null && !item.getType().isAir() && item.getAmount() > 0 ? describe(item) : null;
            if (text != null && text.equals(last)) continue;
            if (last != null) lines.add("  [" + (first == i - 1 ? first : first + "-" + (i - 1)) + "] " + last);
            last = text;
            first = i;
        }
        return lines;
    }

    private void printView(String verb) {
        shownSlots = slots(view.getTopInventory());
        out(verb + " " + StandInText.plain(view.getTitle()));
        shownSlots.forEach(server::out);
    }

    @Override public InventoryView getOpenInventory() { return view == null ? ownView : view; }

    /** A crafting table's nine grid slots and its result slot. */
    @Override public InventoryView openWorkbench(Location location, boolean force) {
        // Location and force are ignored; Paper, unless forced, opens the grid only at a crafting
        // table and otherwise returns null.
        return openInventory(new StandInInventory(null, 10, "Crafting"));
    }

    @Override public InventoryView openInventory(Inventory top) {
        closeInventory();
        dialog = null;
        String title = top instanceof StandInInventory s && s.getTitle() != null ? s.getTitle() : "Container";
        InventoryView opened = new StandInInventoryView(top, inventory, this, title);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.callEvent(event);
        if (event.isCancelled()) return null;
        view = opened;
        if (top instanceof StandInInventory s) s.addViewer(this);
        printView("opened");
        return view;
    }

    @Override public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) return;
        // Cleared before the close event, so a listener calling getOpenInventory gets the player's
        // own view; on Paper it still gets the closing one.
        view = null;
        server.callEvent(new InventoryCloseEvent(closing));
        if (closing.getTopInventory() instanceof StandInInventory s) s.removeViewer(this);
        out("closed " + StandInText.plain(closing.getTitle()));
        if (cursor != null) {
            for (ItemStack rest : inventory.addItem(cursor).values()) location.getWorld().dropItemNaturally(location.clone(), rest);
            cursor = null;
        }
    }

    /** A click on a raw slot of the open view (or the player's own inventory), as a client would send it. */
    public void click(int rawSlot, ClickType type) {
        InventoryView clicked = getOpenInventory();
        InventoryClickEvent probe = new InventoryClickEvent(clicked, rawSlot, type, InventoryAction.NOTHING, cursor);
        Inventory where = probe.getClickedInventory();
        int slot = probe.getSlot();
        ItemStack current = where == null ? null : where.getItem(slot);
        InventoryAction action = action(type, current);
        InventoryClickEvent event = new InventoryClickEvent(clicked, rawSlot, type, action, cursor);
        server.callEvent(event);
        // A click outside both inventories does nothing; a real client clicking outside with an
        // item on the cursor drops it.
        if (event.isCancelled() || action == InventoryAction.NOTHING || where == null) return;
        current = where.getItem(slot);
        switch (action) {
            case PICKUP_ALL -> {
                cursor = current.clone();
                where.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                cursor = current.clone();
                cursor.setAmount(take);
                current.setAmount(current.getAmount() - take);
                where.setItem(slot, current);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int room = current == null ? cursor.getMaxStackSize() : current.getMaxStackSize() - current.getAmount();
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
                ItemStack placed = (current == null ? cursor : current).clone();
                placed.setAmount((current == null ? 0 : current.getAmount()) + moved);
                where.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                if (cursor.getAmount() <= 0) cursor = null;
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack taken = current.clone();
                where.setItem(slot, cursor);
                cursor = taken;
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = where == clicked.getTopInventory() ? clicked.getBottomInventory() : clicked.getTopInventory();
                // Shift-clicks within the player's own inventory do nothing here; a real server
                // moves the item between hotbar and main inventory or onto armour.
                if (clicked == ownView) return;
                Map<Integer, ItemStack> left = other.addItem(current.clone());
                where.setItem(slot, left.isEmpty() ? null : left.get(0));
                return;
            }
            default -> { return; }
        }
        out("cursor: " + (cursor == null ? "empty" : describe(cursor)));
    }

    private InventoryAction action(ClickType type, ItemStack current) {
        if (type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT)
            return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        // Click types other than shift and RIGHT act as a left click here; for a real client a
        // number key swaps with the hotbar and the drop key throws the item.
        boolean right = type == ClickType.RIGHT;
        if (cursor == null) return current == null ? InventoryAction.NOTHING : right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        if (current == null) return right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        if (!current.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        if (current.getAmount() >= current.getMaxStackSize()) return InventoryAction.NOTHING;
        return right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
    }

    // dialogs

    @Override public void showDialog(DialogLike shown) {
        if (!(shown instanceof StandInDialog d)) {
            out("dialog: (not a built dialog)");
            return;
        }
        dialog = d;
        out("dialog: " + StandInText.plain(d.base().title()));
        for (DialogBody body : d.base().body()) {
            if (body instanceof PlainMessageDialogBody text)
                for (String line : StandInText.plain(text.contents()).split("\n")) server.out("  " + line);
            else if (body instanceof ItemDialogBody item) server.out("  " + describe(item.item()));
        }
        for (DialogInput input : d.base().inputs()) {
            if (input instanceof BooleanDialogInput bool) server.out("  " + bool.key() + ": " + StandInText.plain(bool.label()) + " [" + bool.initial() + "]");
            else if (input instanceof TextDialogInput text) server.out("  " + text.key() + ": " + StandInText.plain(text.label()) + " []");
        }
        List<ActionButton> buttons = buttons(d);
        for (int i = 0; i < buttons.size(); i++) server.out("  [" + (i + 1) + "] " + StandInText.plain(buttons.get(i).label()));
    }

    private static List<ActionButton> buttons(StandInDialog dialog) {
        List<ActionButton> buttons = new ArrayList<>();
        // Only multi-action dialogs get buttons; a Paper notice or confirmation dialog has one or
        // two, but here shows none and cannot be pressed.
        if (dialog.type() instanceof MultiActionType multi) {
            buttons.addAll(multi.actions());
            if (multi.exitAction() != null) buttons.add(multi.exitAction());
        }
        return buttons;
    }

    @Override public void closeDialog() {
        if (dialog == null) return;
        dialog = null;
        out("closed the dialog");
    }

    /** The dialog this player is shown, or null. */
    public StandInDialog dialog() { return dialog; }

    /** Presses button n (from 1) of the shown dialog with the typed input values. */
    public void press(int n, Map<String, String> typed) {
        StandInDialog pressed = dialog;
        if (pressed == null) {
            out("has no dialog open");
            return;
        }
        List<ActionButton> buttons = buttons(pressed);
        if (n < 1 || n > buttons.size()) {
            out("has no button " + n);
            return;
        }
        // Any press closes the dialog here; on Paper the base's after-action can keep it open or
        // wait for a response.
        dialog = null;
        // Only custom-click actions do anything; on Paper a static action runs its click event and
        // a command template runs its command.
        if (!(buttons.get(n - 1).action() instanceof DialogAction.CustomClickAction action)) return;
        if (action.callback() != null) {
            DialogResponseView response = new DialogResponseView() {
                @Override public String getText(String key) {
                    DialogInput input = input(pressed, key);
                    // An untyped text input answers an empty string, not the initial text a client
                    // would send.
                    return input instanceof TextDialogInput ? typed.getOrDefault(key, "") : null;
                }
                @Override public Boolean getBoolean(String key) {
                    if (!(input(pressed, key) instanceof BooleanDialogInput bool)) return null;
                    String value = typed.get(key);
                    if (value == null) return bool.initial();
                    return value.equalsIgnoreCase("true") ? Boolean.TRUE : value.equalsIgnoreCase("false") ? Boolean.FALSE : null;
                }
            };
            server.guard("dialog button", () -> action.callback().accept(response, this));
        } else if (action.id() != null) {
            PlayerGameConnection connection = () -> this;
            server.callEvent(new PlayerCustomClickEvent(action.id(), connection));
        }
    }

    private static DialogInput input(StandInDialog dialog, String key) {
        for (DialogInput input : dialog.base().inputs()) if (input.key().equals(key)) return input;
        return null;
    }

    /** Opens the pause screen: shows the dialog the server adds to it, if any. */
    public void pause() {
        List<String> keys = server.dialogTags().getOrDefault("minecraft:pause_screen_additions", List.of());
        for (String key : keys) {
            if (server.dialogs().get(key) != null) {
                showDialog(server.dialogs().get(key));
                return;
            }
        }
        out("pause screen: no additions");
    }

    // scoreboard

    @Override public Scoreboard getScoreboard() {
        return scoreboard == null ? server.getScoreboardManager().getMainScoreboard() : scoreboard;
    }

    /**
     * A null scoreboard throws NullPointerException here, where Paper throws
     * IllegalArgumentException.
     */
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = Objects.requireNonNull(scoreboard, "scoreboard"); }

    // position

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        arrive(event.getTo());
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) { return teleportAsync(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    @Override public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(to, cause));
    }

    public void moveTo(double x, double y, double z) {
        Location to = new Location(location.getWorld(), x, y, z, location.getYaw(), location.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to);
        server.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) out("could not move");
        else arrive(event.getTo());
    }

    private void arrive(Location to) {
        location = to.clone();
        out(String.format(Locale.ROOT, "is at %s %.1f %.1f %.1f", location.getWorld().getName(), location.getX(), location.getY(), location.getZ()));
    }

    // blocks

    private ItemStack held() {
        ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
        return held == null || held.getType().isAir() ? null : held;
    }

    public void place(Material material, int x, int y, int z) {
        if (!material.isBlock()) {
            out("cannot place " + material);
            return;
        }
        Block block = getWorld().getBlockAt(x, y, z);
        Material old = block.getType();
        ItemStack held = held();
        boolean fromHand = held != null && held.getType() == material;
        // A real client places only what it holds; here the block goes down anyway, with a fresh
        // one-item stack in the event and nothing spent.
        ItemStack item = fromHand ? held : new ItemStack(material);
        block.setType(material);
        // A shulker box placed from an item keeps the item's contents.
        if (item.getItemMeta() instanceof BlockStateMeta meta && meta.getBlockState() instanceof InventoryHolder box
                && block.getState() instanceof InventoryHolder tile) tile.getInventory().setContents(box.getInventory().getContents());
        BlockPlaceEvent event = new BlockPlaceEvent(block, item, this);
        server.callEvent(event);
        if (event.isCancelled()) {
            block.setType(old);
            out("could not place " + material);
            return;
        }
        ItemStack now = held();
        if (fromHand && now != null && now.getType() == material) {
            now.setAmount(now.getAmount() - 1);
            inventory.setItem(inventory.getHeldItemSlot(), now.getAmount() > 0 ? now : null);
        }
    }

    public void breakBlockAt(int x, int y, int z) {
        if (!breakBlock(getWorld().getBlockAt(x, y, z))) out("could not break the block at " + x + " " + y + " " + z);
    }

    @Override public boolean breakBlock(Block block) {
        Material type = block.getType();
        if (type.isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.callEvent(event);
        if (event.isCancelled()) return false;
        BlockState state = block.getState();
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        Inventory contents = state instanceof StandInBlockState.Container c ? c.getBlockInventory() : state instanceof InventoryHolder h ? h.getInventory() : null;
        // Always the block's own item, whatever the tool; on Paper the loot table decides, so
        // stone gives cobblestone.
        ItemStack drop = new ItemStack(type);
        // A shulker box drops as one item that keeps its contents.
        if (drop.getItemMeta() instanceof BlockStateMeta meta && meta.getBlockState() != null && contents != null) {
            meta.setBlockState(state);
            drop.setItemMeta(meta);
            contents = null;
        }
        if (event.isDropItems() && type.isItem()) block.getWorld().dropItemNaturally(at.clone(), drop);
        if (contents != null) for (ItemStack item : contents.getContents()) if (item != null) block.getWorld().dropItemNaturally(at.clone(), item.clone());
        block.setType(Material.AIR);
        return true;
    }

    /** Right-clicks the block at x y z with what is held, sneaking if asked. */
    public void use(int x, int y, int z, boolean sneak) {
        Block block = getWorld().getBlockAt(x, y, z);
        ItemStack item = held();
        boolean air = block.getType().isAir();
        sneaking = sneak;
        try {
            PlayerInteractEvent event = new PlayerInteractEvent(this, air ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, item, air ? null : block, EquipmentSlot.HAND);
            server.callEvent(event);
            if (air || event.useInteractedBlock() == Event.Result.DENY || sneak && item != null) return;
            if (block.getState() instanceof InventoryHolder holder && holder.getInventory() != null) openInventory(holder.getInventory());
        } finally {
            sneaking = false;
        }
    }

    /**
     * True only while use runs its event with sneak asked for; a real player stays sneaking while
     * the key is held.
     */
    @Override public boolean isSneaking() { return sneaking; }

    @Override public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult hit = rayTraceBlocks(maxDistance);
        return hit == null ? null : hit.getHitBlock();
    }

    @Override public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        RayTraceResult hit = trace(maxDistance, type -> transparent == null ? !type.isAir() : !transparent.contains(type));
        if (hit != null) return hit.getHitBlock();
        double[] d = direction();
        Location end = eye().add(d[0] * maxDistance, d[1] * maxDistance, d[2] * maxDistance);
        return getWorld().getBlockAt(end.getBlockX(), end.getBlockY(), end.getBlockZ());
    }

    @Override public RayTraceResult rayTraceBlocks(double maxDistance) { return trace(maxDistance, type -> !type.isAir()); }

    private Location eye() { return getLocation().add(0, 1.62, 0); }

    private double[] direction() {
        double yaw = Math.toRadians(location.getYaw()), pitch = Math.toRadians(location.getPitch());
        return new double[]{-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
    }

    /** Walks from the eye along the facing and returns the first block whose type stops the walk. */
    private RayTraceResult trace(double range, Predicate<Material> stops) {
        Location eye = eye();
        double[] d = direction();
        World world = getWorld();
        int[] last = null;
        // Samples the line every 0.05 blocks, so a block only grazed between samples is missed and
        // the hit point is the sample, not the exact face crossing Paper reports.
        for (double t = 0; t <= range; t += 0.05) {
            double x = eye.getX() + d[0] * t, y = eye.getY() + d[1] * t, z = eye.getZ() + d[2] * t;
            int[] at = {(int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)};
            if (last != null && at[0] == last[0] && at[1] == last[1] && at[2] == last[2]) continue;
            if (at[1] >= world.getMinHeight() && at[1] < world.getMaxHeight()) {
                Block block = world.getBlockAt(at[0], at[1], at[2]);
                if (stops.test(block.getType())) return new RayTraceResult(new Vector(x, y, z), block, face(at, last));
            }
            last = at;
        }
        return null;
    }

    private static BlockFace face(int[] at, int[] from) {
        if (from == null) return BlockFace.SELF;
        if (from[0] != at[0]) return from[0] < at[0] ? BlockFace.WEST : BlockFace.EAST;
        if (from[1] != at[1]) return from[1] < at[1] ? BlockFace.DOWN : BlockFace.UP;
        return from[2] < at[2] ? BlockFace.NORTH : BlockFace.SOUTH;
    }

    // health and combat

    public void damage(double amount, StandInPlayer by) {
        if (dead) return;
        EntityDamageEvent event = by == null ? new EntityDamageEvent(this, new StandInDamageSource(null), amount)
                : new EntityDamageByEntityEvent(by, this, new StandInDamageSource(by), amount);
        server.callEvent(event);
        if (event.isCancelled()) {
            out("was not hurt");
            return;
        }
        if (by != null) killer = by;
        // Damage comes straight off health, with no armour, resistance or hurt cooldown as on
        // Paper.
        health = Math.max(0, health - event.getDamage());
        out(String.format(Locale.ROOT, "took %.1f damage (health %.1f)", event.getDamage(), health));
        if (health <= 0) die();
    }

    public void kill(StandInPlayer by) {
        damage(health, by);
    }

    private void die() {
        dead = true;
        health = 0;
        PlayerDeathEvent event = new PlayerDeathEvent(this);
        // The event's outcome is ignored: nothing drops, the inventory stays and no death message
        // goes out, unlike Paper.
        server.callEvent(event);
        out(killer == null ? "died" : "was killed by " + killer.getName());
    }

    public void respawn() {
        if (!dead) {
            out("is not dead");
            return;
        }
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.getWorld("world").getSpawnLocation().clone());
        server.callEvent(event);
        dead = false;
        killer = null;
        health = MAX_HEALTH;
        food = 20;
        arrive(event.getRespawnLocation());
    }

    @Override public boolean isDead() { return dead; }
    @Override public Player getKiller() { return killer; }
    @Override public double getMaxHealth() { return MAX_HEALTH; }
    public double getHealth() { return health; }

    @Override public void setHealth(double health) {
        if (health < 0 || health > MAX_HEALTH) throw new IllegalArgumentException("Health must be between 0 and " + MAX_HEALTH + ", not " + health);
        this.health = health;
        if (health <= 0 && !dead) die();
    }

    @Override public void setFoodLevel(int level) { food = level; }
    public int getFoodLevel() { return food; }

    @Override public void giveExp(int amount) {
        exp += amount;
        out("gained " + amount + " experience (total " + exp + ")");
    }

    public int getTotalExperience() { return exp; }

    /**
     * Effects never run down here; they stay until removed.
     */
    @Override public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

    // visibility

    /** What this player has hidden stays hidden; an entity that is not visible by default shows only once shown. */
    private boolean sees(UUID id, boolean byDefault) { return !hidden.contains(id) && (byDefault || shown.contains(id)); }
    @Override public boolean canSee(Player player) { return sees(player.getUniqueId(), ((StandInPlayer) player).visibleByDefault); }
    public boolean canSee(Entity entity) { return sees(entity.getUniqueId(), !(entity instanceof StandInEntity e) || e.isVisibleByDefault()); }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    @Override public void showPlayer(Player player) { hidden.remove(player.getUniqueId()); shown.add(player.getUniqueId()); }
    @Override public void hidePlayer(Player player) { hidden.add(player.getUniqueId()); shown.remove(player.getUniqueId()); }
    /**
     * The plugin is ignored: one show undoes every hide, where Paper keeps a player hidden until
     * each plugin that hid them shows them again.
     */
    @Override public void showPlayer(Plugin plugin, Player player) { showPlayer(player); }
    @Override public void hidePlayer(Plugin plugin, Player player) { hidePlayer(player); }
    @Override public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); shown.add(entity.getUniqueId()); }
    @Override public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); shown.remove(entity.getUniqueId()); }

    // the rest of the entity and offline player

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return server.getPlayer(id) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }

    @Override public int getStatistic(Statistic statistic) {
        // Counts ticks since this join only, and other statistics are 0; Paper counts play time
        // over every session and keeps the rest.
        return statistic == Statistic.PLAY_ONE_MINUTE ? (int) (server.currentTick() - joinTick) : 0;
    }

    @Override public EntityScheduler getScheduler() {
        return scheduler == null ? scheduler = server.entityScheduler(this::isOnline) : scheduler;
    }

    @Override public StandInDataContainer getPersistentDataContainer() { return data; }
    @Override public void saveData() {}
    @Override public void remove() {}
    @Override public void setCustomName(String name) { customName = name; }
    public String getCustomName() { return customName; }
    @Override public void setCustomNameVisible(boolean visible) {}
    /**
     * Ignored for players here; on Paper it makes the player glow.
     */
    @Override public void setGlowing(boolean glowing) {}
    @Override public void setPersistent(boolean persistent) {}

    @Override public boolean equals(Object o) { return o instanceof Player p && id.equals(p.getUniqueId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
