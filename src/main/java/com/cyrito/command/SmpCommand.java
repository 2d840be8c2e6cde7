/*
 * Handles every plugin.yml command that CommandRegistration does not claim itself and that
 * ServerFeatures leaves alone. The label is always the configured command name, so onCommand
 * switches on it and hands each command to the manager that already implements it, after the
 * checks the command layer owns: player-only senders, cyrito.admin for the admin words, player
 * lookups, amounts through MoneyInput and the payments setting for /pay. The premium perks
 * (premiumkit, repair, feed, workbench) are implemented here. An IllegalArgumentException from a
 * parse or from Branding is shown to the sender as a red message. onTabComplete offers sub-command
 * words and online player names, filtered by what was typed.
 */
package com.cyrito.command;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.features.RtpManager;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.MoneyInput;
import com.cyrito.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SmpCommand {
    /**
     * The /smp words that are routed before the player-only check, so the console can run them
     * too; smpAdmin still demands cyrito.admin for each of them.
     */
    private static final List<String> CONSOLE_SMP = List.of("brand", "rank", "premium", "multiplier");
    /**
     * Second-word completions for /smp legacy; the same six words select a menu in smp's legacy
     * switch.
     */
    private static final List<String> LEGACY = List.of("settings", "profile", "homes", "orders", "auction", "market");
    private final CyritoPlugin plugin;

    public SmpCommand(CyritoPlugin plugin) { this.plugin = plugin; }

    /**
     * Always returns true, whatever happened, so every outcome, including wrong usage, reaches the
     * sender as a message from this class rather than as a usage line from the server.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            // The first argument is lowercased only for this lookup, so "/smp Brand Blue" from the
            // console still reaches smpAdmin.
            if (label.equals("smp") && args.length > 0 && CONSOLE_SMP.contains(args[0].toLowerCase(Locale.ROOT))) { smpAdmin(sender, args); return true; }
            if (!(sender instanceof Player p)) { plugin.msg(sender, "&cOnly players can use this command."); return true; }
            // sub is the lowercased first argument, or "" for a bare command, which the inner
            // switches treat as "open the menu"; the raw args keep their case for names and
            // prices.
            String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            switch (label) {
                case "smp" -> smp(p, sub, args);
                case "settings" -> plugin.menus().openSettings(p);
                // With no argument the sender views their own profile; a player hidden from the
                // sender by canSee gets the same "not online" reply as an absent one.
                case "profile" -> { Player t = args.length == 0 ? p : Bukkit.getPlayerExact(args[0]); if (t == null || !p.canSee(t)) plugin.msg(p, "&cThat player is not online."); else plugin.dialogs().profile(p, t); }
                case "homes" -> plugin.menus().openHomes(p);
                // setHome answers false both for a bad name and for a full home list, so the one
                // failure message states both rules with the current homeLimit.
                case "sethome" -> { if (args.length == 0) plugin.msg(p, "&eUsage: /sethome <name>"); else if (plugin.economy().setHome(p, args[0])) plugin.msg(p, "&aHome &e" + args[0] + " &aset."); else plugin.msg(p, "&cUse 1-24 letters, numbers, _ or -, within your limit of " + plugin.economy().homeLimit(p) + " homes."); }
                case "delhome" -> { if (args.length == 0) plugin.msg(p, "&eUsage: /delhome <name>"); else plugin.msg(p, plugin.economy().deleteHome(p.getUniqueId(), args[0]) ? "&aDeleted home &e" + args[0] + "&a." : "&cNo home named &e" + args[0] + "&c."); }
                case "shop" -> { if (args.length == 0) plugin.menus().openShop(p); else plugin.menus().openShopCategory(p, args[0]); }
                case "sell" -> sell(p, sub);
                // /ah works on the "auction" listing type and /market on "market"; listings uses
                // the type to rebuild the label for usage text.
                case "ah" -> listings(p, "auction", args);
                case "market" -> listings(p, "market", args);
                case "orders" -> orders(p, sub, args);
                case "prices" -> plugin.prices().open(p);
                case "pay" -> pay(p, args);
                case "bounty" -> bounty(p, sub, args);
                case "bounties" -> plugin.menus().openBounties(p);
                case "crates" -> plugin.menus().openCrates(p);
                case "kit" -> plugin.kits().command(p, args);
                case "kitadmin" -> plugin.kits().admin(p, args);
                case "premium" -> plugin.menus().openPremium(p);
                // The label doubles as the perk key, which perk uses for the cooldown id and the
                // config path.
                case "premiumkit", "repair", "feed", "workbench" -> perk(p, label);
                case "leaderboards" -> plugin.menus().openLeaderboards(p);
                case "spawners" -> plugin.spawners().openShop(p);
                case "drills" -> plugin.tools().open(p);
                case "afk" -> plugin.menus().toggleAfk(p);
                case "duel" -> duel(p, sub, args);
                case "trade" -> plugin.trades().trade(p, args);
                case "team" -> plugin.social().team(p, args);
                case "pwarp" -> plugin.social().pwarp(p, args);
                case "mod" -> plugin.moderation().command(p, args);
                case "report" -> plugin.moderation().report(p, args);
                case "rtp" -> plugin.travel().rtp().command(p, args, false);
                case "rtpqueue" -> plugin.travel().rtp().command(p, args, true);
                // getPlayerExact returns null for a name that is not online, and that null is
                // handed to travel().request as is.
                case "tpa", "tpahere" -> { if (args.length == 0) plugin.msg(p, "&eUsage: /" + label + " <player>"); else plugin.travel().request(p, Bukkit.getPlayerExact(args[0]), label.equals("tpahere")); }
                // A missing name reaches respond as "".
                case "tpaccept", "tpdeny" -> plugin.travel().respond(p, args.length == 0 ? "" : args[0], label.equals("tpaccept"));
                default -> plugin.msg(p, "&cUnknown command.");
            }
        } catch (IllegalArgumentException ex) {
            // The exception text is the whole reply, which is why whole, number and the money
            // parsers phrase their messages as sentences for players.
            plugin.msg(sender, "&c" + ex.getMessage());
        }
        return true;
    }

    private void smp(Player p, String sub, String[] a) {
        // The permission check runs before the switch, and admin() already sends "No permission.",
        // so a denied player sees only that; the bare menu and legacy menus need no permission.
        if ((sub.equals("creator") || sub.equals("drill")) && !admin(p)) return;
        switch (sub) {
            case "" -> plugin.menus().openMain(p);
            case "creator" -> plugin.creator().openHub(p);
            case "legacy" -> {
                // The second word picks a legacy menu, lowercased; with none given the legacy main
                // menu opens.
                String menu = a.length < 2 ? "" : a[1].toLowerCase(Locale.ROOT);
                switch (menu) {
                    case "" -> plugin.menus().openLegacyMain(p);
                    case "settings" -> plugin.menus().openLegacySettings(p);
                    case "profile" -> plugin.menus().openLegacyProfile(p);
                    case "homes" -> plugin.menus().openLegacyHomes(p);
                    case "orders" -> plugin.menus().openLegacyOrders(p);
                    case "auction", "market" -> plugin.menus().openLegacyListings(p, menu);
                    default -> plugin.msg(p, "&eUsage: /smp legacy [settings|profile|homes|orders|auction|market]");
                }
            }
            case "drill" -> {
                // Exactly player and tier are required, and the tier is matched
                // case-insensitively, so "/smp drill Steve MYTHIC" gives the "mythic" drill.
                if (a.length != 3 || !List.of("basic", "advanced", "mythic").contains(a[2].toLowerCase(Locale.ROOT))) { plugin.msg(p, "&eUsage: /smp drill <player> <basic|advanced|mythic>"); return; }
                // The receiver must be online because the drill goes into a live Player's
                // inventory.
                Player t = Bukkit.getPlayerExact(a[1]);
                if (t == null) { plugin.msg(p, "&cThat player is not online."); return; }
                plugin.tools().give(t, a[2].toLowerCase(Locale.ROOT));
                // Giving a drill to oneself skips this confirmation.
                if (t != p) plugin.msg(p, "&aGave a drill to &e" + t.getName() + "&a.");
            }
            default -> plugin.msg(p, "&eUsage: /smp [brand <name>|legacy [menu]|creator|rank|premium|multiplier|drill]");
        }
    }

    /** brand, rank, premium and multiplier; these also run from the console. */
    private void smpAdmin(CommandSender s, String[] a) {
        if (!admin(s)) return;
        // Lowercased again here because onCommand only lowercased it for the contains check.
        String sub = a[0].toLowerCase(Locale.ROOT);
        if (sub.equals("brand")) {
            if (a.length < 2) { plugin.msg(s, "&eUsage: /smp brand <name>"); return; }
            // Every word after "brand" is joined with single spaces, so "/smp brand Blue Sky" asks
            // for the name "Blue Sky"; the reply reads serverName() back rather than echoing the
            // input.
            plugin.renameServer(String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
            plugin.msg(s, "&aServer renamed to &e" + plugin.serverName() + "&a.");
            return;
        }
        // The usage text depends on the word: rank takes a rank and days, premium takes days, and
        // multiplier takes a value.
        String usage = sub.equals("rank") ? "<player> <legend|elite|plus|member> <days>" : sub.equals("premium") ? "<player> <days>" : "<player> <value>";
        // The argument count is checked before anything is parsed: four words for rank, three for
        // premium and multiplier.
        if (a.length != (sub.equals("rank") ? 4 : 3)) { plugin.msg(s, "&eUsage: /smp " + sub + " " + usage); return; }
        OfflinePlayer target = plugin.economy().knownPlayer(a[1]);
        if (target == null) { plugin.msg(s, "&cThat player must have joined this server before."); return; }
        UUID id = target.getUniqueId();
        // number accepts any finite value of 0 or more, so "1.5" is stored, while "-1" or "NaN"
        // throw and are shown in red.
        if (sub.equals("multiplier")) plugin.economy().setSellMultiplier(id, number(a[2]));
        else {
            // Days are always the last word: a[3] for rank and a[2] for premium. They are parsed
            // before the rank word is checked, so a bad day count is reported first.
            int days = whole(a[a.length - 1]);
            if (days < 1) throw new IllegalArgumentException("Enter a whole number of days.");
            // The long literal keeps the product in long arithmetic: 30 days is 2,592,000,000 ms,
            // which is more than an int can hold.
            if (sub.equals("premium")) plugin.economy().setPremium(id, days * 86_400_000L);
            else if (List.of("legend", "elite", "plus", "member").contains(a[2].toLowerCase(Locale.ROOT))) plugin.economy().setRank(id, a[2].toLowerCase(Locale.ROOT), days);
            else { plugin.msg(s, "&eUsage: /smp rank " + usage); return; }
        }
        // The confirmation uses the stored player name rather than the typed one.
        plugin.msg(s, "&aUpdated " + sub + " for &e" + plugin.economy().playerName(id) + "&a.");
    }

    private void sell(Player p, String sub) {
        switch (sub) {
            case "" -> plugin.dialogs().sell(p);
            case "hand" -> plugin.menus().sellHand(p);
            case "all" -> plugin.menus().sellAll(p);
            case "exact" -> {
                // sellExact shrinks the stack it is given, so the hand is written back as sellHand does.
                ItemStack item = BukkitCompat.hand(p.getInventory());
                // The return value is the money earned, and it alone decides which reply is shown.
                double total = plugin.market().sellExact(p, item);
                // A fully sold stack has amount 0 and is written back as null, so no zero-amount
                // item stays in the hand.
                BukkitCompat.hand(p.getInventory(), item.getAmount() == 0 ? null : item);
                plugin.msg(p, total > 0 ? "&aSold held items to orders for " + Text.money(total) : "&7No matching order for the held item.");
            }
            case "shulker" -> plugin.market().sellShulkerContents(p);
            case "history" -> plugin.extensions().history(p);
            default -> plugin.msg(p, "&eUsage: /sell [hand|all|exact|shulker|history]");
        }
    }

    private void listings(Player p, String type, String[] a) {
        // With no arguments the browsing menu for this listing type opens.
        if (a.length == 0) { plugin.menus().openListings(p, type); return; }
        String name = type.equals("auction") ? "ah" : "market";
        // Quick-buy exists only for /ah and only as a single word; the dialog opens with 0 and
        // null.
        if (name.equals("ah") && a.length == 1 && a[0].equalsIgnoreCase("quick")) { plugin.dialogs().quickBuy(p, 0, null); return; }
        if (a.length != 2 || !a[0].equalsIgnoreCase("list")) { plugin.msg(p, "&eUsage: /" + name + " [list <price>" + (name.equals("ah") ? "|quick]" : "]")); return; }
        // The price is parsed before the hand is checked, so a bad price is reported even when the
        // hand is empty.
        double price = MoneyInput.positiveMoney(a[1]);
        ItemStack held = BukkitCompat.hand(p.getInventory());
        if (held == null || BukkitCompat.air(held.getType())) { plugin.msg(p, "&cHold the item you want to list."); return; }
        // listItem copies the stack and leaves the hand alone, so the hand is emptied only on success.
        List<String> before = plugin.market().ownedListings(p.getUniqueId(), type).stream().map(l -> l.id()).toList();
        // On failure the held item was never removed, so nothing needs to be restored.
        if (!plugin.market().listItem(p, held, price, type)) { plugin.msg(p, "&cCould not list the item. Check your listing limit and the listing tax."); return; }
        BukkitCompat.hand(p.getInventory(), null);
        // Orders may take part or all of the stack first (listItem says so), so report the listing that stays, if any.
        plugin.market().ownedListings(p.getUniqueId(), type).stream().filter(l -> !before.contains(l.id())).findFirst()
                .ifPresent(l -> plugin.msg(p, "&aListed &e" + l.item().getAmount() + "x " + l.item().getType().name() + " &afor " + Text.money(l.price()) + "."));
    }

    private void orders(Player p, String sub, String[] a) {
        switch (sub) {
            case "" -> plugin.menus().openOrders(p);
            case "create" -> {
                if (a.length != 4) { plugin.msg(p, "&eUsage: /orders create <material> <amount> <priceEach>"); return; }
                // matchMaterial takes names such as "diamond" or "minecraft:diamond" and returns
                // null for unknown names, which the check below rejects.
                Material material = Material.matchMaterial(a[1]);
                // The amount and price are parsed before validation, so a non-number fails with
                // the parser's own message first.
                int amount = whole(a[2]);
                double price = MoneyInput.positiveMoney(a[3]);
                // Accepts only a material that is an item and not air, and 1 to 1,000,000 units;
                // for example, 0 or 1,000,001 is refused.
                if (material == null || !material.isItem() || material.isAir() || amount < 1 || amount > 1_000_000)
                    throw new IllegalArgumentException("Invalid material or quantity (1-1,000,000).");
                plugin.msg(p, plugin.market().createOrder(p, material, amount, price) ? "&aOrder created." : "&cCould not create order. Check your balance and order limit.");
            }
            case "hand" -> {
                // The held stack is the sample; the amount is not range-checked here, and
                // createExactOrder's false answer covers a bad quantity.
                if (a.length != 3) { plugin.msg(p, "&eUsage: /orders hand <amount> <priceEach>"); return; }
                ItemStack sample = BukkitCompat.hand(p.getInventory());
                if (sample == null || BukkitCompat.air(sample.getType())) { plugin.msg(p, "&cHold an item to use as the sample."); return; }
                int amount = whole(a[1]);
                double price = MoneyInput.positiveMoney(a[2]);
                plugin.msg(p, plugin.market().createExactOrder(p, sample, amount, price) ? "&aExact order created." : "&cCould not create order. Check quantity, balance and order limit.");
            }
            case "remove" -> {
                // Only admins may delete other players' orders by id.
                if (!admin(p)) return;
                if (a.length != 2) { plugin.msg(p, "&eUsage: /orders remove <id>"); return; }
                // The id is looked up first so that an unknown id gets its own reply instead of a
                // false "Removed".
                if (plugin.market().order(a[1]) == null) { plugin.msg(p, "&cNo order with that id."); return; }
                plugin.market().removeOrder(a[1]);
                plugin.msg(p, "&cRemoved order &e" + a[1] + "&c.");
            }
            default -> plugin.msg(p, "&eUsage: /orders [create <material> <amount> <priceEach>|hand <amount> <priceEach>|remove <id>]");
        }
    }

    private void pay(Player p, String[] a) {
        if (a.length != 2) { plugin.msg(p, "&eUsage: /pay <player> <amount>"); return; }
        // target has already sent the reason when it returns null: unknown player or self.
        UUID to = target(p, a[0], "&cYou cannot pay yourself.");
        if (to == null) return;
        // The recipient's payments setting is checked before the amount is parsed, so a refusing
        // player is reported even for a malformed amount.
        if (!plugin.economy().setting(to, "payments")) { plugin.msg(p, "&cThat player is not accepting payments."); return; }
        double amount = MoneyInput.positiveMoney(a[1]);
        // A false answer from exchange is reported as lack of funds.
        if (!plugin.economy().exchange(p.getUniqueId(), to, amount, 0, 0, 0)) { plugin.msg(p, "&cYou do not have enough money."); return; }
        plugin.msg(p, "&aPaid &e" + plugin.economy().playerName(to) + " &a" + Text.money(amount) + ".");
        // The recipient is looked up by UUID, so an offline recipient still gets the money but no
        // notice.
        Player online = Bukkit.getPlayer(to);
        if (online != null) plugin.msg(online, "&aYou received " + Text.money(amount) + " from &e" + p.getName() + "&a.");
    }

    private void bounty(Player p, String sub, String[] a) {
        // Only the exact form "set <player> <amount>" is accepted; any other first word falls to
        // usage.
        if (a.length != 3 || !sub.equals("set")) { plugin.msg(p, "&eUsage: /bounty set <player> <amount>"); return; }
        UUID target = target(p, a[1], "&cYou cannot set a bounty on yourself.");
        if (target == null) return;
        double amount = MoneyInput.positiveMoney(a[2]);
        // setBounty only records the reward; the issuer pays it here and a kill pays it out later.
        if (!plugin.economy().withdraw(p.getUniqueId(), amount)) { plugin.msg(p, "&cYou do not have enough money."); return; }
        // The bounty is recorded only after the withdrawal succeeded.
        plugin.economy().setBounty(target, p.getUniqueId(), amount);
        plugin.msg(p, "&aAdded a bounty of " + Text.money(amount) + " on &e" + plugin.economy().playerName(target) + "&a.");
    }

    private void duel(Player p, String sub, String[] a) {
        switch (sub) {
            case "" -> plugin.duels().open(p);
            // accept and deny take an optional name, passed as "" when it is missing.
            case "accept" -> plugin.duels().accept(p, a.length > 1 ? a[1] : "");
            case "deny" -> plugin.duels().deny(p, a.length > 1 ? a[1] : "");
            case "arena" -> {
                if (!admin(p)) return;
                // indexOf gives 0 or 1 for "1" or "2", so the spawn number becomes 1 or 2; any
                // other word gives -1 + 1 = 0.
                if (a.length == 4 && a[1].equalsIgnoreCase("set")) plugin.duels().setArenaSpawn(p, a[2], List.of("1", "2").indexOf(a[3]) + 1);
                else if (a.length == 3 && a[1].equalsIgnoreCase("delete")) plugin.duels().deleteArena(p, a[2]);
                else plugin.msg(p, "&eUsage: /duel arena set <id> <1|2> &7or &e/duel arena delete <id>");
            }
            // Any other first word is read as a player name in its typed case; getPlayerExact may
            // yield null, and an optional second word is a wager that defaults to 0.
            default -> plugin.duels().invite(p, Bukkit.getPlayerExact(a[0]), a.length > 1 ? MoneyInput.positiveMoney(a[1]) : 0);
        }
    }

    /** The four perks MenuManager's premium buttons run as commands. */
    private void perk(Player p, String perk) {
        // Premium is checked first for all four perks.
        if (!plugin.economy().premium(p)) { plugin.msg(p, "&cThis perk requires premium."); return; }
        if (perk.equals("workbench")) {
            // The workbench has no cooldown and is on unless the config turns it off;
            // openWorkbench with a null location and force true opens the crafting view without a
            // real table.
            if (!plugin.getConfig().getBoolean("settings.premium-portable-workbench", true)) plugin.msg(p, "&cThe portable workbench is disabled.");
            else p.openWorkbench(null, true);
            return;
        }
        // The cooldown is converted to milliseconds: the kit uses hours × 3,600,000 with a default
        // of 24 h, or 86,400,000 ms; repair and feed use minutes × 60,000 with defaults of 30 and
        // 5, or 1,800,000 and 300,000 ms.
        long cooldown = (long) (perk.equals("premiumkit") ? plugin.getConfig().getDouble("settings.premium-kit-cooldown-hours", 24) * 3_600_000
                : plugin.getConfig().getDouble("settings.premium-" + perk + "-cooldown-minutes", perk.equals("repair") ? 30 : 5) * 60_000);
        // Readiness is checked before the work, and markCooldown runs only after it succeeds, so a
        // failed attempt costs no cooldown.
        if (!plugin.economy().cooldownReady(p.getUniqueId(), perk, cooldown)) {
            // The remaining time is rounded up to whole minutes: 61,000 ms plus 59,999 is 120,999,
            // which divides down to 2 minutes.
            plugin.msg(p, "&c/" + perk + " is on cooldown for &e" + (plugin.economy().cooldownRemaining(p.getUniqueId(), perk, cooldown) + 59_999) / 60_000 + " minutes&c.");
            return;
        }
        switch (perk) {
            case "premiumkit" -> {
                // Config premium-kit maps MATERIAL to amount; the whole kit must fit before any of it is given.
                List<ItemStack> items = new ArrayList<>();
                ConfigurationSection kit = plugin.getConfig().getConfigurationSection("premium-kit");
                // Only top-level keys are read; a missing section leaves the list empty.
                if (kit != null) for (String key : kit.getKeys(false)) {
                    // Unknown names become AIR and are kept only if BukkitCompat.item accepts the
                    // material; a configured amount of 0 or less becomes 1.
                    Material material = ItemUtil.material(key, Material.AIR);
                    if (BukkitCompat.item(material)) items.add(new ItemStack(material, Math.max(1, kit.getInt(key, 1))));
                }
                // This return and the capacity return below come before markCooldown, so the
                // cooldown does not start.
                if (items.isEmpty()) { plugin.msg(p, "&cThe premium kit is empty."); return; }
                if (!InventoryCapacity.fitsBatch(p, items)) { plugin.msg(p, "&cMake room for the whole kit first. Your cooldown has not started."); return; }
                // The whole kit was checked with fitsBatch, so each stack is given without a
                // further space check.
                for (ItemStack item : items) InventoryCapacity.give(p, item, item.getAmount());
                plugin.msg(p, "&aClaimed the premium kit.");
            }
            case "repair" -> {
                ItemStack held = BukkitCompat.hand(p.getInventory());
                // The item must have durability (max above 0) and some damage; getDurability is
                // the damage taken, so 0 means undamaged.
                if (held == null || held.getType().getMaxDurability() <= 0 || held.getDurability() == 0) { plugin.msg(p, "&cHold a damaged item to repair."); return; }
                held.setDurability((short) 0);
                // The item is written back to the hand so the repaired stack replaces the old one.
                BukkitCompat.hand(p.getInventory(), held);
                plugin.msg(p, "&aRepaired your held item.");
            }
            // The only label left is feed, which sets the food level to 20.
            default -> { p.setFoodLevel(20); plugin.msg(p, "&aYour hunger is filled."); }
        }
        // Reached only by paths that finished; every early return above skips it.
        plugin.economy().markCooldown(p.getUniqueId(), perk);
    }

    /** A player who has joined before and is not the sender, or null after a message. */
    private UUID target(Player p, String name, String selfMessage) {
        OfflinePlayer target = plugin.economy().knownPlayer(name);
        if (target == null) { plugin.msg(p, "&cThat player must have joined this server before."); return null; }
        // The comparison is by UUID, so typing one's own name with a different case is still
        // caught.
        if (target.getUniqueId().equals(p.getUniqueId())) { plugin.msg(p, selfMessage); return null; }
        return target.getUniqueId();
    }

    /**
     * Sends the denial itself, so callers only need to return on false.
     */
    private boolean admin(CommandSender s) {
        if (s.hasPermission("cyrito.admin")) return true;
        plugin.msg(s, "&cNo permission.");
        return false;
    }

    private static int whole(String raw) {
        // parseInt rejects decimals and values outside int range, such as "1.5" or "3000000000";
        // negatives pass, and callers check the range.
        try { return Integer.parseInt(raw); } catch (NumberFormatException ex) { throw new IllegalArgumentException("Enter a whole quantity."); }
    }

    private static double number(String raw) {
        // Rejects NaN, infinities and negatives; forms such as "1e3" parse as 1000.
        try { double value = Double.parseDouble(raw); if (Double.isFinite(value) && value >= 0) return value; } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Enter a number of 0 or more.");
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the last word is matched, lowercased, and it is "" when nothing has been typed.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        if (args.length <= 1) {
            options.addAll(switch (label) {
                case "smp" -> List.of("brand", "legacy", "creator", "rank", "premium", "multiplier", "drill");
                case "sell" -> List.of("hand", "all", "exact", "shulker", "history");
                case "ah" -> List.of("list", "quick");
                case "market" -> List.of("list");
                case "orders" -> List.of("create", "hand", "remove");
                case "bounty" -> List.of("set");
                case "kitadmin" -> List.of("save", "delete");
                case "duel" -> List.of("accept", "deny", "arena");
                case "trade" -> List.of("accept", "deny", "money", "shards", "claim");
                case "team" -> List.of("create", "invite", "join", "leave", "chat", "sethome", "home", "vault", "friendlyfire", "bank");
                case "pwarp" -> List.of("set", "delete", "promote");
                case "mod" -> List.of("mute", "warn", "freeze", "vanish", "note", "chat");
                case "rtp", "rtpqueue" -> List.of("overworld", "nether", "end", "queue", "leave", "status");
                case "chestshop" -> List.of("create", "list", "info", "stock", "price", "pause", "resume", "remove", "history", "resolve");
                case "keys" -> List.of("open", "claim", "redeem", "give", "resolve");
                case "friend" -> List.of("add", "accept");
                // Shop completions are the category keys of the shops config, or none when the
                // section is missing.
                case "shop" -> { ConfigurationSection c = plugin.shops().getConfigurationSection("categories"); yield c == null ? List.<String>of() : c.getKeys(false); }
                // Home names need a player, so the console gets none.
                case "delhome" -> sender instanceof Player p ? plugin.economy().homeNames(p.getUniqueId()) : List.<String>of();
                default -> List.<String>of();
            });
            // Commands whose first argument is a player also offer names; for duel and trade these
            // follow the sub-command words.
            if (List.of("profile", "pay", "duel", "trade", "report", "tpa", "tpahere", "tpaccept", "tpdeny", "block").contains(label)) options.addAll(players(sender));
        } else if (args.length == 2) {
            // The second word is chosen by label plus the lowercased first word, for example "smp
            // rank", which offers player names.
            options.addAll(switch (label + " " + args[0].toLowerCase(Locale.ROOT)) {
                case "smp rank", "smp premium", "smp multiplier", "smp drill", "bounty set", "duel accept", "duel deny", "trade accept",
                     "team invite", "mod mute", "mod warn", "mod freeze", "mod note", "keys give", "friend add", "friend accept" -> players(sender);
                case "smp legacy" -> LEGACY;
                case "duel arena" -> List.of("set", "delete");
                case "rtp queue", "rtpqueue queue" -> RtpManager.DIMENSIONS;
                default -> List.<String>of();
            });
        }
        // Filters a fresh ArrayList, so the shared lists such as LEGACY are never changed; the
        // match ignores case, so "ste" offers "Steve".
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    private List<String> players(CommandSender sender) {
        List<String> names = new ArrayList<>();
        // The console sees every online name, while a player sees only those their canSee allows.
        for (Player online : Bukkit.getOnlinePlayers()) if (!(sender instanceof Player p) || p.canSee(online)) names.add(online.getName());
        return names;
    }
}
