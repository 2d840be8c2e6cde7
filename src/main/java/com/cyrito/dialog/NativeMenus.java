/*
 * Builds the player-facing Paper dialog menus: main menu, settings categories, random teleport,
 * profiles, homes, friends, market listings, quick buy, bulk orders and selling. Each menu asks
 * start for a fresh token, and every button built by action carries that token, so a press acts
 * only when sessions.consume accepts it for the same player. Button presses run through
 * plugin.platform().player, repeat the online and permission checks there, and show any
 * IllegalArgumentException from input parsing as a red chat message. reload must succeed before
 * any menu opens, because layout text and categories come from the validated dialogs.yml. Paged
 * lists show eight entries per page.
 */
package com.cyrito.dialog;

import com.cyrito.CyritoPlugin;
import com.cyrito.config.Branding;
import com.cyrito.config.Customization;
import com.cyrito.features.RtpManager;
import com.cyrito.features.ServerFeatures;
import com.cyrito.market.BulkOrder;
import com.cyrito.market.MarketListing;
import com.cyrito.util.Text;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Also listens for custom click events and player quits, so the same instance keeps per-player
 * click timestamps and tokens.
 */
public final class NativeMenus implements PlayerMenus {
    private final CyritoPlugin plugin;
    /**
     * Issues a token each time a menu opens and checks it when a button is pressed; cleared on
     * reload and shutdown, and per player on quit.
     */
    private final SessionGate sessions = new SessionGate();
    /**
     * Only replaced by reload after the new file has loaded and passed validation, so a broken
     * file leaves the previous layout in use.
     */
    private YamlConfiguration config;
    /**
     * Time in milliseconds of each player's last accepted open/ click, used by pauseClick to
     * ignore repeats within 250 ms; entries are removed on quit.
     */
    private final Map<UUID, Long> opens = new ConcurrentHashMap<>();
    /**
     * Order here is the button order in settings, and these are also the only extra names route
     * accepts; each must exist as a section in dialogs.yml.
     */
    private static final List<String> CATEGORIES = List.of("chat", "notifications", "pvp", "visuals", "privacy", "scoreboard");

    /**
     * Loads the config immediately so config is never null when a menu opens; an invalid
     * dialogs.yml makes construction throw.
     */
    public NativeMenus(CyritoPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    @Override
    public void reload() {
        File file = new File(plugin.getDataFolder(), "dialogs.yml");
        // Copies the bundled default only when no file exists; the false flag never overwrites an
        // edited file.
        if (!file.exists()) plugin.saveResource("dialogs.yml", false);
        // Loads into a new object so a parse failure leaves the current config untouched.
        YamlConfiguration next = new YamlConfiguration();
        try {
            next.load(file);
        } catch (Exception ex) {
            // Any load error, I/O or YAML syntax, is rethrown as IllegalArgumentException carrying
            // the original message.
            throw new IllegalArgumentException("Invalid dialogs.yml: " + ex.getMessage(), ex);
        }
        // Every category must have a section, and every key listed under its settings must be in
        // ServerFeatures.SETTINGS; a misspelled key fails the whole reload with that key in the
        // message.
        for (String category : CATEGORIES) {
            if (!next.isConfigurationSection("categories." + category))
                throw new IllegalArgumentException("Missing dialog category: " + category);
            for (String key : next.getStringList("categories." + category + ".settings"))
                if (!ServerFeatures.SETTINGS.contains(key))
                    throw new IllegalArgumentException("Unknown player setting: " + key);
        }
        // The swap happens only after all checks pass; sessions are then cleared, discarding
        // tokens issued under the previous layout.
        config = next;
        sessions.clear();
    }

    /**
     * Used for titles, button labels and body messages: customized menu text goes through
     * Branding.dialogTitle and NativeText with the server name, so markup tags are parsed.
     */
    private Component text(String raw) {
        return NativeText.component(plugin.customization().menuText(Branding.dialogTitle(raw)), plugin.serverName());
    }

    /**
     * Builds a literal Component, so markup tags are not parsed; used for input labels, item
     * captions and the Close button.
     */
    private Component plainText(String raw) {
        return Component.text(Branding.expand(plugin.customization().menuText(raw), plugin.getConfig()));
    }

    private int width() {
        // Clamps button-width to 150..400, default 300; for example 500 gives 400 and 100 gives
        // 150.
        return Math.max(150, Math.min(400, config.getInt("button-width", 300)));
    }

    /**
     * All buttons of one menu share the token returned here; nested forms call start again for
     * their own token.
     */
    private UUID start(Player player) {
        return sessions.open(player.getUniqueId());
    }

    /**
     * The click callback first ignores any audience that is not the owning player and any press
     * after the plugin is disabled. The callback may fire any number of times for five minutes;
     * whether a press acts is decided by the token check. Validation errors thrown by run are
     * caught and sent to the player instead of propagating.
     */
    private ActionButton action(Player player, UUID token, String label, Consumer<DialogResponseView> run) {
        UUID owner = player.getUniqueId();
        return ActionButton.builder(text(label)).width(width()).action(DialogAction.customClick((response, audience) -> {
            if (!(audience instanceof Player actor) || !actor.getUniqueId().equals(owner) || !plugin.isEnabled()) return;
            // Work is deferred through plugin.platform().player, and online state, permission and
            // the token are checked again there because they can change between the click and the
            // scheduled run.
            plugin.platform().player(actor, () -> {
                if (actor.isOnline() && actor.hasPermission("cyrito.use") && sessions.consume(owner, actor.getUniqueId(), token))
                    try { run.accept(response); } catch (IllegalArgumentException ex) { plugin.msg(actor, "&c" + ex.getMessage()); }
            });
        }, ClickCallback.Options.builder().uses(-1).lifetime(Duration.ofMinutes(5)).build())).build();
    }

    /**
     * Central renderer for every menu; callers must pass non-null lists, and columns controls both
     * the dialog grid and button widths.
     */
    private void show(Player player, String title, List<DialogBody> body, List<DialogInput> inputs, List<ActionButton> buttons, int columns) {
        // Checked on open as well as on every press, so a player without cyrito.use never sees a
        // menu.
        if (!player.hasPermission("cyrito.use")) {
            plugin.msg(player, "&cNo permission.");
            return;
        }
        player.closeInventory();
        // With more than one column each button is rebuilt at width() / columns, at least 100;
        // width 300 with 2 columns gives 150, width 150 with 2 columns gives 75, raised to 100.
        List<ActionButton> fitted = columns > 1 ? buttons.stream().map(button -> ActionButton.create(button.label(), button.tooltip(), Math.max(100, width() / columns), button.action())).toList() : buttons;
        // afterAction CLOSE closes the dialog after any button, which is why handlers that keep
        // the player in the menus call another menu method to reopen one.
        player.showDialog(Dialog.create(builder -> builder.empty().base(DialogBase.builder(text(title)).canCloseWithEscape(true).pause(false).afterAction(DialogBase.DialogAfterAction.CLOSE).body(body).inputs(inputs).build())
            .type(DialogType.multiAction(fitted).columns(columns)
                .exitAction(ActionButton.builder(plainText("Close")).width(width()).build()).build())));
        // The click sound is played only when the player's menu_sounds setting is on.
        if (plugin.economy().setting(player.getUniqueId(), "menu_sounds"))
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.25F, 1.1F);
    }

    private List<DialogBody> body(String message) {
        // Body text is wrapped at width 400 regardless of the configured button width.
        return List.of(DialogBody.plainMessage(text(message), 400));
    }

    @Override
    public void notice(Player player, String title, String message) {
        UUID token = start(player);
        show(player, title, body(message), List.of(), List.of(action(player, token, "Back", r -> main(player))), 1);
    }

    @Override
    public void confirm(Player player, String title, String detail, Runnable yes, Runnable no) {
        UUID token = start(player);
        show(player, title, body(detail), List.of(),
                List.of(action(player, token, "<green>Confirm", r -> yes.run()),
                        action(player, token, "Cancel", r -> no.run())), 1);
    }

    @Override
    public void confirmItem(Player player, String title, ItemStack item, String detail, Runnable yes) {
        UUID token = start(player);
        show(player, title, List.of(DialogBody.item(item.clone()).build(), DialogBody.plainMessage(plainText(detail))),
            List.of(), List.of(action(player, token, "<green>Confirm", r -> yes.run()),
                action(player, token, "Cancel", r -> {})), 1);
    }

    /**
     * Maps route names from open/ click identifiers to menus; auction opens page 0 with no search,
     * orders opens all orders, and any unknown name is ignored.
     */
    public void route(Player player, String route) {
        switch (route) {
            case "main" -> main(player); case "settings" -> settings(player);
            case "auction" -> listings(player, "auction", "", 0, false); case "orders" -> orders(player, 0, false);
            case "homes" -> homes(player); case "friends" -> friends(player);
            default -> {
                if (CATEGORIES.contains(route)) category(player, route);
            }
        }
    }

    @EventHandler
    public void pauseClick(PlayerCustomClickEvent event) {
        if (!event.getIdentifier().namespace().equals("cyrito") || !event.getIdentifier().value().startsWith("open/")) return;
        // Clicks from connections that are not in the game phase have no Player, so they are
        // dropped.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) return;
        Player player = connection.getPlayer();
        plugin.platform().player(player, () -> {
            long now = System.currentTimeMillis();
            // Debounces opens per player; with no entry the default 0 lets the first click
            // through, and a second click 100 ms later is ignored.
            if (!player.isOnline() || now - opens.getOrDefault(player.getUniqueId(), 0L) < 250) return;
            opens.put(player.getUniqueId(), now);
            route(player, event.getIdentifier().value().substring(5));
        });
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        sessions.close(event.getPlayer().getUniqueId());
        opens.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public void shutdown() {
        sessions.clear();
        if (plugin.platform().folia()) return;
        for (Player player : Bukkit.getOnlinePlayers()) player.closeDialog();
    }

    @Override
    public void main(Player player) {
        UUID token = start(player);
        List<ActionButton> buttons = new ArrayList<>();
        for (Customization.Button button : plugin.customization().buttons()) {
            if (!button.visible(player)) continue;
            buttons.add(action(player, token, button.label(), r -> {
                // Visibility may change between opening the dialog and pressing its button.
                if (button.visible(player))
                    player.performCommand(button.command().replace("%player%", player.getName()));
            }));
        }
        // Default title is "<gold>%server%</gold>"; the %server% placeholder is resolved by text
        // through the server name.
        show(player, config.getString("title", "<gold>%server%</gold>"), body(plugin.customization().summary(Text.money(plugin.economy().money(player.getUniqueId())), plugin.economy().shards(player.getUniqueId()))), List.of(), buttons, plugin.customization().columns());
    }

    @Override public void settings(Player player) {
        // One button per category in CATEGORIES order; the label falls back to the category key
        // when dialogs.yml gives none.
        UUID token = start(player);
        List<ActionButton> buttons = CATEGORIES.stream().map(category -> action(player, token, config.getString("categories." + category + ".label", category), r -> category(player, category))).toList();
        show(player, config.getString("settings-title", "Settings"), List.of(), List.of(), buttons, 1);
    }

    @Override public void travel(Player player) {
        // For each dimension with a configured world, adds a solo button and, when
        // travel.queue.enabled (default true) and cyrito.rtp.queue both allow it, a partner-queue
        // button; the cancel button is always present.
        UUID token = start(player);
        List<ActionButton> buttons = new ArrayList<>();
        for (String dimension : RtpManager.DIMENSIONS) {
            if (plugin.travel().rtp().world(dimension) == null) continue;
            // Capitalizes only the first letter, so "nether" becomes "Nether"; a dimension name
            // must be non-empty for substring(0, 1).
            String label = dimension.substring(0, 1).toUpperCase(Locale.ROOT) + dimension.substring(1);
            buttons.add(action(player, token, label + " - Solo", r -> plugin.travel().rtp().solo(player, dimension)));
            if (plugin.getConfig().getBoolean("travel.queue.enabled", true) && player.hasPermission("cyrito.rtp.queue"))
                buttons.add(action(player, token, label + " - Find a partner", r -> plugin.travel().rtp().join(player, dimension)));
        }
        buttons.add(action(player, token, "Leave RTP queue / cancel", r -> plugin.travel().rtp().cancel(player.getUniqueId(), "RTP cancelled.")));
        show(player, "Random Teleport", body("<gray>" + plugin.travel().rtp().status(player) + "\nFind a partner sends two players to nearby wilderness locations. PvP may be enabled there."), List.of(), buttons, 1);
    }

    @Override public void category(Player player, String category) {
        // Builds one checkbox per configured key, started at the player's current value;
        // night_vision is shown only to premium players.
        UUID token = start(player);
        List<String> keys = config.getStringList("categories." + category + ".settings");
        List<DialogInput> inputs = keys.stream().filter(key -> !key.equals("night_vision") || plugin.economy().premium(player))
                .map(key -> DialogInput.bool(key, text(config.getString("labels." + key, key)))
                .initial(plugin.economy().setting(player.getUniqueId(), key)).build()).toList();
        show(player, config.getString("categories." + category + ".label", category), body(config.getString("categories." + category + ".description", "")), inputs,
                List.of(action(player, token, "<green>Save", response -> {
                    // Values are collected first and saved together, so one unreadable checkbox
                    // aborts the save without changing anything.
                    Map<String, Boolean> changes = new HashMap<>();
                    for (DialogInput input : inputs) {
                        // Premium is checked again on press because it may have lapsed while the
                        // dialog was open; in that case night_vision is left unchanged.
                        if (input.key().equals("night_vision") && !plugin.economy().premium(player)) continue;
                        Boolean value = response.getBoolean(input.key());
                        if (value == null) throw new IllegalArgumentException("Invalid setting value. Reopen /settings.");
                        changes.put(input.key(), value);
                    }
                    // After saving, night vision is reapplied so a changed night_vision takes
                    // effect at once, then the settings menu reopens.
                    plugin.economy().setSettings(player.getUniqueId(), changes);
                    plugin.menus().applyNightVision(player);
                    plugin.msg(player, "&aSettings saved.");
                    settings(player);
                }), action(player, token, "Back", r -> settings(player))), 1);
    }

    @Override public void profile(Player viewer, Player target) {
        // Another player's profile is shown only when the target's public_profile setting is on;
        // viewing oneself always works.
        if (!viewer.equals(target) && !plugin.economy().setting(target.getUniqueId(), "public_profile")) {
            notice(viewer, "Private profile", "This player keeps their statistics private.");
            return;
        }
        UUID id = target.getUniqueId();
        notice(viewer, target.getName(), "<gray>Money: <green>" + Text.money(plugin.economy().money(id)) +
                "\n<gray>Shards: <light_purple>" + plugin.economy().shards(id) +
                "\n<gray>Kills: <white>" + plugin.economy().stat(id, "kills") +
                "\n<gray>Deaths: <white>" + plugin.economy().stat(id, "deaths") +
                "\n<gray>Playtime: <white>" + target.getStatistic(Statistic.PLAY_ONE_MINUTE) / 72_000 + " hours" +
                "\n<gray>Rank: <gold>" + plugin.economy().rank(target));
    }

    @Override public void homes(Player player) {
        // Home buttons are sorted by name and capped at 100, while the body count uses the full
        // home list against the player's limit.
        UUID token = start(player);
        List<ActionButton> buttons = new ArrayList<>();
        for (String name : plugin.economy().homeNames(player.getUniqueId()).stream().sorted().limit(100).toList())
            buttons.add(action(player, token, name, r -> homeDetail(player, name)));
        buttons.add(action(player, token, "<green>Set a home", r -> {
            // The Set Home form gets its own token, separate from the Homes menu.
            UUID next = start(player);
            show(player, "Set Home", body("Save your current location."), List.of(DialogInput.text("name", plainText("Home name")).maxLength(24).build()),
                List.of(action(player, next, "Save", response -> {
                    String homeName = required(response, "name");
                    // Allows 1 to 24 letters, digits, underscore or hyphen; "my home" is rejected
                    // because of the space. A false from setHome is reported as the home limit,
                    // and the Homes menu reopens either way.
                    if (!homeName.matches("[a-zA-Z0-9_-]{1,24}")) throw new IllegalArgumentException("Use 1-24 letters, numbers, _ or -.");
                    if (!plugin.economy().setHome(player, homeName)) plugin.msg(player, "&cHome limit reached.");
                    homes(player);
                }), action(player, next, "Back", response -> homes(player))), 1);
        }));
        buttons.add(action(player, token, "Back", r -> main(player)));
        show(player, "Homes", body("<gray>Saved " + plugin.economy().homeNames(player.getUniqueId()).size() + " / " + plugin.economy().homeLimit(player)), List.of(), buttons, 1);
    }

    private void homeDetail(Player player, String name) {
        // Teleport looks up the home when pressed; Delete goes through confirm, and both of its
        // outcomes return to Homes.
        UUID token = start(player);
        show(player, name, List.of(), List.of(), List.of(
            action(player, token, "Teleport", r -> plugin.travel().teleport(player, plugin.economy().home(player.getUniqueId(), name))),
            action(player, token, "<red>Delete", r -> confirm(player, "Delete home?", name, () -> { plugin.economy().deleteHome(player.getUniqueId(), name); homes(player); }, () -> homes(player))),
            action(player, token, "Back", r -> homes(player))), 1);
    }

    @Override public void friends(Player player) {
        // Each friend becomes a remove button after confirmation; pending requests become accept
        // buttons that pass accept and the sender's name to the friend handler.
        UUID token = start(player);
        List<ActionButton> buttons = new ArrayList<>();
        for (UUID id : plugin.extensions().friends(player.getUniqueId())) {
            String name = plugin.economy().playerName(id);
            Player online = Bukkit.getPlayer(id);
            // Green only when the friend is online and visible to the viewer, so hidden players
            // appear gray like offline ones.
            buttons.add(action(player, token, (online != null && player.canSee(online) ? "<green>" : "<gray>") + name,
                r -> confirm(player, "Remove friend?", name, () -> { plugin.extensions().removeFriend(player, id); friends(player); }, () -> friends(player))));
        }
        for (Player from : plugin.extensions().friendRequests(player))
            buttons.add(action(player, token, "Accept " + from.getName(), r -> { plugin.extensions().friend(player, new String[]{"accept", from.getName()}); friends(player); }));
        buttons.add(action(player, token, "Add Friend", r -> {
            UUID next = start(player);
            // The Add Friend form has only Send Request; leaving it without sending uses the
            // dialog's Close button.
            show(player, "Add Friend", List.of(), List.of(DialogInput.text("name", plainText("Online player")).maxLength(16).build()),
                List.of(action(player, next, "Send Request", response -> { plugin.extensions().friend(player, new String[]{"add", required(response, "name")}); friends(player); })), 1);
        }));
        buttons.add(action(player, token, "Back", r -> main(player)));
        show(player, "Friends", body("<gray>Friend chat: /fc <message>"), List.of(), buttons, 1);
    }

    @Override
    public void listings(Player player, String type, String search, int page, boolean mine) {
        UUID token = start(player);
        List<MarketListing> all = (mine ? plugin.market().ownedListings(player.getUniqueId(), type) : plugin.market().listings(type)).stream()
                .filter(l -> l.item().getType().name().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparingDouble(l -> l.price() / l.item().getAmount())).toList();
        // Clamps the page into range: 17 listings give a last page of 16 / 8 = 2, so page 5
        // becomes 2; with 0 listings (0 - 1) / 8 is 0 in integer division, so the page is 0.
        int index = Math.min(Math.max(0, page), Math.max(0, (all.size() - 1) / 8));
        List<ActionButton> buttons = new ArrayList<>();
        for (MarketListing listing : all.stream().skip(index * 8L).limit(8).toList())
            buttons.add(action(player, token, listing.item().getAmount() + "x " + pretty(listing.item().getType()) + " \u2022 " + Text.money(listing.price()),
                r -> listingDetail(player, listing, type, search, index, mine)));
        if (index > 0) buttons.add(action(player, token, "Previous", r -> listings(player, type, search, index - 1, mine)));
        // Next appears only when entries remain past this page: at index 1 with 17 listings, 16 <
        // 17 shows it.
        if ((index + 1) * 8 < all.size()) buttons.add(action(player, token, "Next", r -> listings(player, type, search, index + 1, mine)));
        buttons.add(action(player, token, "Search", r -> search(player, type)));
        // Toggling between all and own listings resets the search and page.
        buttons.add(action(player, token, mine ? "All Listings" : "My Listings / Returns", r -> listings(player, type, "", 0, !mine)));
        buttons.add(action(player, token, "List Held Item", r -> listForm(player, type)));
        buttons.add(action(player, token, "Shard Shop", r -> plugin.menus().openShardShop(player)));
        buttons.add(action(player, token, "Back", r -> main(player)));
        show(player, type.equals("auction") ? "Auction House" : "Player Market", body("<gray>" + all.size() + " listings \u2022 page " + (index + 1) + " \u2022 lowest unit price first"), List.of(), buttons, 2);
    }

    private void listingDetail(Player player, MarketListing listing, String type, String query, int page, boolean mine) {
        // Normal entry from a listing page, without the combat check that Quick Buy adds.
        listingDetail(player, listing, type, query, page, mine, false);
    }

    private void listingDetail(Player player, MarketListing listing, String type, String query, int page, boolean mine, boolean quickBuy) {
        UUID token = start(player);
        // The owner gets reclaim instead of purchase; the listing shown is captured when the menu
        // opens, and actions pass its id. Either action returns to the same type, query, page and
        // mode.
        boolean own = listing.owner().equals(player.getUniqueId());
        List<DialogBody> body = List.of(DialogBody.item(listing.item().clone()).build(), DialogBody.plainMessage(plainText("Seller: " + listing.ownerName()
                + "\nTotal: " + Text.money(listing.price()) + "\nPer item: " + Text.money(listing.price() / listing.item().getAmount()))));
        show(player, "Listing", body, List.of(), List.of(action(player, token, own ? "Cancel / Reclaim" : "<green>Confirm Purchase", r -> {
            // A Quick Buy may have been opened out of combat. Do not let a stale
            // menu spend money in the middle of a fight or purchase while tagged.
            if (quickBuy && plugin.travel().tagged(player)) { plugin.msg(player, "&cQuick Buy is unavailable during combat."); return; }
            // The purchase or reclaim runs before the list reopens, so the reopened page reflects
            // it.
            if (own) plugin.market().reclaim(player, listing.id()); else plugin.menus().buyListing(player, listing.id());
            listings(player, type, query, page, mine);
        }), action(player, token, "Back", r -> listings(player, type, query, page, mine))), 1);
    }

    private void search(Player player, String type) {
        // The query is trimmed, a missing value becomes empty, and results always start at page 0
        // of all listings.
        UUID token = start(player);
        show(player, "Search", List.of(), List.of(DialogInput.text("query", plainText("Material name")).maxLength(64).build()),
                List.of(action(player, token, "Search", r -> listings(player, type, Objects.requireNonNullElse(r.getText("query"), "").trim(), 0, false))), 1);
    }

    @Override
    public void quickBuy(Player player, int page, ItemStack match) {
        if (plugin.travel().tagged(player)) { plugin.msg(player, "&cQuick Buy is unavailable during combat."); return; }
        UUID token = start(player);
        // Takes auction offers from other players only; without a match only items with no item
        // meta qualify, otherwise offers must be isSimilar to the held sample, then ascending unit
        // price.
        List<MarketListing> offers = plugin.market().listings("auction").stream()
                .filter(offer -> !offer.owner().equals(player.getUniqueId()))
                .filter(offer -> match == null ? !offer.item().hasItemMeta() : offer.item().isSimilar(match))
                .sorted(Comparator.comparingDouble(offer -> offer.price() / offer.item().getAmount())).toList();
        // Keeps the first and therefore cheapest offer per material in price order; diamonds at 10
        // and 12 per item keep only the 10 offer. Paging then counts materials, not offers.
        Map<Material, MarketListing> cheapest = new LinkedHashMap<>();
        offers.forEach(offer -> cheapest.putIfAbsent(offer.item().getType(), offer));
        int index = Math.min(Math.max(page, 0), Math.max(0, (cheapest.size() - 1) / 8));
        List<ActionButton> buttons = new ArrayList<>();
        for (MarketListing listing : cheapest.values().stream().skip(index * 8L).limit(8).toList())
            buttons.add(action(player, token, pretty(listing.item().getType()) + " \u2022 " + Text.money(listing.price() / listing.item().getAmount()) + "/item",
                    r -> { if (plugin.travel().tagged(player)) { plugin.msg(player, "&cQuick Buy is unavailable during combat."); return; } listingDetail(player, listing, "auction", "", 0, false, true); }));
        if (index > 0) buttons.add(action(player, token, "Previous", r -> quickBuy(player, index - 1, match)));
        if ((index + 1) * 8 < cheapest.size()) buttons.add(action(player, token, "Next", r -> quickBuy(player, index + 1, match)));
        buttons.add(action(player, token, "Match Held Item Exactly", r -> {
            // The held stack is cloned so later inventory changes do not alter the match filter;
            // an empty hand shows a notice instead.
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held.getType().isAir()) notice(player, "Quick Buy", "Hold an item to find an exact match, including enchantments and damage.");
            else quickBuy(player, 0, held.clone());
        }));
        buttons.add(action(player, token, "Back", r -> main(player)));
        show(player, "Quick Buy", body("Cheapest live offers \u2022 confirm the complete stack before buying.\n" + (match == null ? "Plain items. Use Match Held Item for enchanted or custom items." : "Exact matches for your held item.")), List.of(), buttons, 1);
    }

    private void listForm(Player player, String type) {
        UUID token = start(player);
        // Snapshot of the held item taken when the form opens; it is shown and later compared
        // against the hand.
        ItemStack preview = player.getInventory().getItemInMainHand().clone();
        if (preview.getType().isAir()) { notice(player, "List item", "Hold the item you want to list."); return; }
        show(player, "List Held Item", List.of(DialogBody.item(preview).build(), DialogBody.plainMessage(plainText("Listing fee: " + plugin.economy().listingTaxPercent(player) + "%"))),
                List.of(DialogInput.text("price", plainText("Total asking price")).maxLength(16).build()),
                List.of(action(player, token, "Create Listing", response -> {
            double price = positiveMoney(required(response, "price"));
            // ItemStack equality covers amount and meta, so swapping or splitting the stack after
            // opening rejects the submission.
            if (!preview.equals(player.getInventory().getItemInMainHand())) throw new IllegalArgumentException("Your held item changed; reopen this form.");
            // The parsed price is appended using Java's double-to-string form, so 1500 becomes "ah
            // list 1500.0" or "market list 1500.0", run as the player.
            player.performCommand((type.equals("auction") ? "ah" : "market") + " list " + price);
        })), 1);
    }

    @Override
    public void orders(Player player, int page, boolean mine) {
        UUID token = start(player);
        // My orders include every order the player owns regardless of state; the public view shows
        // only orders with remaining demand that have not expired, highest price each first.
        List<BulkOrder> all = plugin.market().orders().stream()
                .filter(o -> mine ? o.owner().equals(player.getUniqueId()) : o.remaining() > 0 && o.expiresAt() > System.currentTimeMillis())
                .sorted(Comparator.comparingDouble(BulkOrder::priceEach).reversed()).toList();
        int index = Math.min(Math.max(page, 0), Math.max(0, (all.size() - 1) / 8));
        List<ActionButton> buttons = new ArrayList<>();
        for (BulkOrder order : all.stream().skip(index * 8L).limit(8).toList())
            buttons.add(action(player, token, pretty(order.material()) + (order.exact() ? " (exact)" : "") + " \u2022 " + Text.money(order.priceEach()) + " each", r -> {
                boolean own = order.owner().equals(player.getUniqueId());
                // The order detail gets a new token; owners close and claim, others deliver, and
                // both return to the same page and mode.
                UUID detail = start(player);
                show(player, own ? "Close & Claim Order" : "Deliver Items",
                    List.of(DialogBody.item(order.item()).build(), DialogBody.plainMessage(plainText("Requested: " + order.requested()
                        + "\nDelivered: " + order.delivered() + "\nRemaining: " + order.remaining()
                        + "\nPrice each: " + Text.money(order.priceEach()) + (own ? "\nCloses this order and refunds unfilled demand."
                            : order.exact() ? "\nOnly identical items qualify, including name, enchantments, damage and custom data."
                            : "\nDelivers matching plain items from your inventory.")))), List.of(),
                    List.of(action(player, detail, "Confirm", response -> {
                        if (own) plugin.menus().claimOrder(player, order.id());
                        else plugin.menus().deliverOrder(player, order.id());
                        orders(player, index, mine);
                    }), action(player, detail, "Back", response -> orders(player, index, mine))), 1);
            }));
        if (index > 0) buttons.add(action(player, token, "Previous", r -> orders(player, index - 1, mine)));
        if ((index + 1) * 8 < all.size()) buttons.add(action(player, token, "Next", r -> orders(player, index + 1, mine)));
        buttons.add(action(player, token, "Create Order", r -> createOrder(player)));
        buttons.add(action(player, token, "Order Held Item Exactly", r -> exactOrder(player)));
        buttons.add(action(player, token, mine ? "All Orders" : "My Orders / Claims", r -> orders(player, 0, !mine)));
        buttons.add(action(player, token, "Shard Shop", r -> plugin.menus().openShardShop(player)));
        buttons.add(action(player, token, "Back", r -> main(player)));
        show(player, "Orders", body("<gray>" + all.size() + " orders \u2022 page " + (index + 1)), List.of(), buttons, 2);
    }

    private void exactOrder(Player player) {
        // The sample is cloned and set to amount 1, so the form never refers to the player's live
        // stack.
        ItemStack sample = player.getInventory().getItemInMainHand().clone();
        if (sample.getType().isAir()) { notice(player, "Exact Item Order", "Hold an item to use as the sample."); return; }
        sample.setAmount(1);
        UUID token = start(player);
        show(player, "Exact Item Order", List.of(DialogBody.item(sample).build(), DialogBody.plainMessage(plainText("Your sample is kept. Only identical items qualify, including spawner type, enchantments, damage, name and custom data. Funds are held in escrow."))),
                List.of(DialogInput.text("amount", plainText("Quantity")).maxLength(7).build(), DialogInput.text("price", plainText("Maximum price per item")).maxLength(16).build()),
                List.of(action(player, token, "Create Order", response -> {
                    int amount;
                    // The quantity must parse as an int; any parse failure, including overflow,
                    // becomes a readable message. A false from createExactOrder is reported, and
                    // the player's own orders open either way.
                    try { amount = Integer.parseInt(required(response, "amount")); } catch (NumberFormatException ex) { throw new IllegalArgumentException("Enter a whole quantity."); }
                    double price = positiveMoney(required(response, "price"));
                    if (!plugin.market().createExactOrder(player, sample, amount, price)) plugin.msg(player, "&cCould not create order. Check quantity, balance and order limit.");
                    orders(player, 0, true);
                }), action(player, token, "Back", response -> orders(player, 0, false))), 1);
    }

    private void createOrder(Player player) {
        UUID token = start(player);
        show(player, "Create Order", body("Funds are held in escrow. Plain, unmodified items only."), List.of(
                DialogInput.text("material", plainText("Material (e.g. IRON_INGOT)")).maxLength(64).build(),
                DialogInput.text("amount", plainText("Quantity")).maxLength(7).build(),
                DialogInput.text("price", plainText("Price per item")).maxLength(16).build()),
                List.of(action(player, token, "Create Order", r -> {
                    // Fields are checked in order: blank fields, quantity parse, price, then
                    // material and range, so an invalid price is reported before an unknown
                    // material.
                    Material material = Material.matchMaterial(required(r, "material"));
                    int amount;
                    try { amount = Integer.parseInt(required(r, "amount")); } catch (NumberFormatException ex) { throw new IllegalArgumentException("Enter a whole quantity."); }
                    double price = positiveMoney(required(r, "price"));
                    // Quantity must be 1..1,000,000 and the material a real non-air item;
                    // matchMaterial returns null for unknown names.
                    if (material == null || !material.isItem() || material.isAir() || amount < 1 || amount > 1_000_000)
                        throw new IllegalArgumentException("Invalid material or quantity (1-1,000,000).");
                    if (!plugin.market().createOrder(player, material, amount, price)) plugin.msg(player, "&cCould not create order. Check your balance and order limit.");
                    orders(player, 0, true);
                })), 1);
    }

    @Override public void sell(Player player) {
        // Held-item and inventory sales reopen this menu afterwards; inventory selling asks for
        // confirmation first, and the exact and shulker options go through sellHeldConfirmation.
        UUID token = start(player);
        show(player, "Sell", body("Sell plain items at the best available order price or server price. Named, enchanted and custom items are protected."), List.of(), List.of(
            action(player, token, "Sell Held Item", r -> { plugin.menus().sellHand(player); sell(player); }),
            action(player, token, "Sell Inventory", r -> confirm(player, "Sell Inventory?", "This sells supported plain items in your storage slots.", () -> { plugin.menus().sellAll(player); sell(player); }, () -> sell(player))),
            action(player, token, "Sell Exact Held Item", r -> sellHeldConfirmation(player, false)),
            action(player, token, "Sell Shulker Contents", r -> sellHeldConfirmation(player, true)),
            action(player, token, "Sell History", r -> plugin.extensions().history(player)),
            action(player, token, "Back", r -> main(player))), 1);
    }

    /**
     * Final menu-level guard for custom sell items. State can change while the
     * dialog is open, so the consequence summary is repeated immediately before
     * the command is allowed to mutate the inventory.
     */
    private void sellHeldConfirmation(Player player, boolean shulker) {
        // Cloned snapshot that the Confirm handler compares with the current hand before running
        // the sell command.
        ItemStack preview = player.getInventory().getItemInMainHand().clone();
        if (preview.getType().isAir()) { notice(player, "Sell", "Hold the item you want to sell."); return; }
        UUID token = start(player);
        show(player, shulker ? "Sell Shulker Contents?" : "Sell Exact Held Item?",
                List.of(DialogBody.item(preview).build(), DialogBody.plainMessage(plainText(shulker
                    ? "Sells supported plain contents. Keeps the box and all custom items."
                    : "Sells this item only to matching orders. Names, enchantments, damage and custom data must match. Unsold items stay with you."))),
                List.of(), List.of(action(player, token, "Confirm", response -> {
                    // Any difference in type, amount or meta cancels the sale with a message
                    // instead of selling a different stack.
                    if (!preview.equals(player.getInventory().getItemInMainHand()))
                        throw new IllegalArgumentException("Your held item changed; reopen the confirmation.");
                    player.performCommand(shulker ? "sell shulker" : "sell exact");
                    sell(player);
                }), action(player, token, "Cancel", response -> sell(player))), 1);
    }

    /**
     * Accepts values greater than 0 and at most one trillion; "NaN" and "Infinity" parse but fail
     * isFinite, "0" fails, and "1e3" passes as 1000. Every rejection raises the same message.
     */
    public static double positiveMoney(String value) {
        try {
            double amount = Double.parseDouble(value);
            if (Double.isFinite(amount) && amount > 0 && amount <= 1_000_000_000_000D) return amount;
        } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Enter a finite price between 0 and 1 trillion.");
    }

    /**
     * Missing or blank input throws a message naming the key, such as "Fill in price."; otherwise
     * the trimmed text is returned.
     */
    private static String required(DialogResponseView response, String key) {
        String value = response.getText(key);
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Fill in " + key + ".");
        return value.trim();
    }

    /**
     * Turns an enum name into lower-case words, so IRON_INGOT becomes "iron ingot".
     */
    private String pretty(Material material) { return material.name().toLowerCase(Locale.ROOT).replace('_', ' '); }
}
