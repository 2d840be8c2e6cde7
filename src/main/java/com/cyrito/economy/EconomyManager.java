/*
 * Keeps each player's money, shards, ranks, settings, stats, cooldowns, homes and vault in one
 * YAML document loaded from players.yml, plus shared sections for reward receipts, shop receipts,
 * duel escrows and bounties. Every balance change goes through synchronized methods that check the
 * input first, apply the change in memory and then save. If the save fails, the old values are put
 * back, so memory and disk stay in step. Receipt entries keyed by a transaction id make reward and
 * shop payments safe to repeat. Duel wagers are held in escrow entries until they are settled. The
 * other settings are written with the plain save, which only logs a failure.
 */
package com.cyrito.economy;

import com.cyrito.CyritoPlugin;
import com.cyrito.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EconomyManager {
    private final CyritoPlugin plugin;
    private final File file;
    /**
     * Replaced as a whole by reload(). All readers and writers work on this in-memory tree, which
     * is written out only by save, commitMoney or exchange.
     */
    private FileConfiguration data;

    public EconomyManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "players.yml");
        reload();
        // Any escrow still on disk at startup belongs to a duel that never settled. It is refunded
        // to both players, and a failed refund stops construction so the wagers are not lost.
        ConfigurationSection escrows = data.getConfigurationSection("duel-escrows");
        // The keys are copied first because settleDuel removes each escrow section while the loop
        // is still running.
        if (escrows != null) for (String id : new ArrayList<>(escrows.getKeys(false)))
            if (!settleDuel(UUID.fromString(id), null)) throw new IllegalStateException("Could not refund interrupted duel " + id);
    }

    public void reload() { this.data = SafeYaml.load(file); }

    /**
     * Returns the online player with this exact name if there is one. Otherwise it scans stored
     * account names, ignoring case, and skips account keys that are not valid UUIDs. It returns
     * null when nothing matches.
     */
    public OfflinePlayer knownPlayer(String name) {
        Player online = Bukkit.getPlayerExact(name); if (online != null) return online;
        ConfigurationSection accounts = data.getConfigurationSection("players");
        if (accounts != null) for (String id : accounts.getKeys(false)) {
            if (name.equalsIgnoreCase(accounts.getString(id + ".name", ""))) try { return Bukkit.getOfflinePlayer(UUID.fromString(id)); } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /**
     * Failures are only logged, so callers of the non-monetary setters cannot tell whether the
     * write reached disk.
     */
    public void save() {
        try { SafeYaml.save(data, file); }
        catch (IOException e) { plugin.getLogger().warning("Could not save players.yml: " + e.getMessage()); }
    }

    /**
     * A missing money entry marks a new account, which gets starting values from the config. An
     * existing account without settings.public_chat only has its missing setting keys filled in.
     * Each branch saves on its own.
     */
    public void ensure(Player player) {
        String path = playerPath(player.getUniqueId());
        if (!data.contains(path + ".money")) {
            data.set(path + ".name", player.getName());
            data.set(path + ".money", plugin.getConfig().getDouble("settings.starting-money", 1000));
            data.set(path + ".shards", plugin.getConfig().getInt("settings.starting-shards", 0));
            data.set(path + ".sell-multiplier", 1.0);
            seedDefaultSettings(player.getUniqueId());
            save();
        }
        if (!data.contains(path + ".settings.public_chat")) {
            seedDefaultSettings(player.getUniqueId());
            save();
        }
    }

    /**
     * When an account has no stored value, the configured starting amount is returned, so reads
     * work before ensure has run.
     */
    public double money(UUID uuid) { return data.getDouble(playerPath(uuid) + ".money", plugin.getConfig().getDouble("settings.starting-money", 1000)); }
    public int shards(UUID uuid) { return data.getInt(playerPath(uuid) + ".shards", plugin.getConfig().getInt("settings.starting-shards", 0)); }
    /**
     * Clamped so a negative stored multiplier reads as 0.
     */
    public double sellMultiplier(UUID uuid) { return Math.max(0D, data.getDouble(playerPath(uuid) + ".sell-multiplier", 1.0D)); }
    /** Sell multiplier including the premium bonus. */
    public double effectiveSellMultiplier(Player player) {
        double value = sellMultiplier(player.getUniqueId());
        // For example, a stored 1.2 with the default premium factor 1.25 gives 1.5.
        if (premium(player)) value *= plugin.getConfig().getDouble("settings.premium-sell-multiplier", 1.25D);
        return value;
    }
    public void setSellMultiplier(UUID uuid, double value) {
        // NaN, infinite and negative values are silently ignored.
        if (Double.isFinite(value) && value >= 0D) { data.set(playerPath(uuid) + ".sell-multiplier", value); save(); }
    }
    public synchronized void deposit(UUID uuid, double amount) {
        // Invalid or overflowing credits are silently dropped. Only a save failure is reported, by
        // throwing after commitMoney has rolled back.
        if (!Double.isFinite(amount) || amount < 0 || !Double.isFinite(money(uuid) + amount)) return;
        if (!commitMoney(Map.of(playerPath(uuid) + ".money", money(uuid) + amount))) throw new IllegalStateException("Money credit could not be saved");
    }
    public synchronized boolean withdraw(UUID uuid, double amount) {
        // Rejects a balance that is already non-finite as well as overdrafts. A false result means
        // nothing changed, either because validation failed or because the save was rolled back.
        if (!Double.isFinite(amount) || amount < 0 || !Double.isFinite(money(uuid)) || money(uuid) < amount) return false;
        return commitMoney(Map.of(playerPath(uuid) + ".money", money(uuid) - amount));
    }
    public synchronized void addShards(UUID uuid, int amount) {
        // The sum is computed as a long so an int overflow is rejected instead of wrapping.
        if (amount < 0 || (long) shards(uuid) + amount > Integer.MAX_VALUE) return;
        if (!commitMoney(Map.of(playerPath(uuid) + ".shards", shards(uuid) + amount))) throw new IllegalStateException("Shard credit could not be saved");
    }

    public synchronized boolean takeShards(UUID uuid, int amount) {
        if (amount < 0 || shards(uuid) < amount) return false;
        return commitMoney(Map.of(playerPath(uuid) + ".shards", shards(uuid) - amount));
    }

    /** Idempotently credits a reward by its receipt identifier. */
    public synchronized boolean creditReward(String transactionId, UUID uuid, double money, int shards) {
        // The id must be exactly 36 lowercase hex digits or dashes, which is also what keeps it
        // usable as a single path segment in the YAML tree.
        if (transactionId == null || !transactionId.matches("[0-9a-f-]{36}") || !Double.isFinite(money) || money < 0 || shards < 0) return false;
        String key = "reward-payments." + transactionId; ConfigurationSection existing = data.getConfigurationSection(key);
        // A repeated call with the same receipt returns true without crediting again, but only if
        // player, money and shards all match. A mismatched replay returns false.
        if (existing != null) return uuid.toString().equals(existing.getString("player")) && money == existing.getDouble("money") && shards == existing.getInt("shards");
        if (!Double.isFinite(money(uuid) + money) || (long) shards(uuid) + shards > Integer.MAX_VALUE) return false;
        // Both balances and the receipt are written in one commit, so a failed save rolls all
        // three back together.
        return commitMoney(Map.of(playerPath(uuid) + ".money", money(uuid) + money, playerPath(uuid) + ".shards", shards(uuid) + shards,
                key, Map.of("player", uuid.toString(), "money", money, "shards", shards)));
    }

    /** Removes only a reward receipt entry. Balances are untouched. */
    public synchronized boolean forgetRewardPayment(String transactionId) {
        if (transactionId == null || !transactionId.matches("[0-9a-f-]{36}")) return false;
        // A LinkedHashMap is used here because Map.of rejects null values, and a null value is
        // what removes the path.
        Map<String, Object> removal = new LinkedHashMap<>();
        removal.put("reward-payments." + transactionId, null);
        return commitMoney(removal);
    }

    /** Non-idempotent crediting without a receipt identifier. */
    public synchronized boolean creditReward(UUID uuid, double money, int shards) {
        // Same limits as the receipt version, but each call credits again, so repeating it pays
        // twice.
        if (!Double.isFinite(money) || money < 0 || shards < 0 || !Double.isFinite(money(uuid) + money)
                || (long) shards(uuid) + shards > Integer.MAX_VALUE) return false;
        return commitMoney(Map.of(playerPath(uuid) + ".money", money(uuid) + money,
                playerPath(uuid) + ".shards", shards(uuid) + shards));
    }

    /** Idempotent shop payment debited by the buyer and credited to the seller. */
    public synchronized boolean payShop(String transactionId, UUID payer, UUID payee, double amount) {
        // Self-payments, zero or negative amounts and amounts above one billion are refused before
        // any state is read.
        if (transactionId == null || !transactionId.matches("[0-9a-f-]{36}") || payer.equals(payee)
                || !Double.isFinite(amount) || amount <= 0 || amount > 1_000_000_000D) return false;
        String key = "shop-payments." + transactionId; ConfigurationSection existing = data.getConfigurationSection(key);
        // A replay succeeds only if the receipt is not refunded and payer, payee and amount all
        // match. A refunded receipt makes any replay return false.
        if (existing != null) return !existing.getBoolean("refunded") && payer.toString().equals(existing.getString("payer"))
                && payee.toString().equals(existing.getString("payee")) && amount == existing.getDouble("amount");
        double from = money(payer), to = money(payee);
        // The buyer must cover the amount, and the seller's new balance must stay finite.
        if (!Double.isFinite(from) || !Double.isFinite(to) || from < amount || !Double.isFinite(to + amount)) return false;
        return commitMoney(Map.of(playerPath(payer) + ".money", from - amount, playerPath(payee) + ".money", to + amount,
                key, Map.of("payer", payer.toString(), "payee", payee.toString(), "amount", amount)));
    }

    /** Removes only a shop receipt entry. */
    public synchronized boolean forgetShopPayment(String transactionId) {
        if (transactionId == null || !transactionId.matches("[0-9a-f-]{36}")) return false;
        Map<String, Object> removal = new LinkedHashMap<>();
        removal.put("shop-payments." + transactionId, null); return commitMoney(removal);
    }

    /** Reverses a recorded shop payment unless it was already refunded. */
    public synchronized boolean refundUnstartedShop(String transactionId) {
        if (transactionId == null || !transactionId.matches("[0-9a-f-]{36}")) return false;
        String key = "shop-payments." + transactionId; ConfigurationSection receipt = data.getConfigurationSection(key);
        // A missing or already refunded receipt counts as success, so repeated refund calls are
        // harmless.
        if (receipt == null || receipt.getBoolean("refunded")) return true;
        UUID payer = UUID.fromString(receipt.getString("payer")), payee = UUID.fromString(receipt.getString("payee")); double amount = receipt.getDouble("amount");
        // The refund needs the payee to still hold the full amount. Otherwise it returns false and
        // the receipt stays unrefunded.
        if (!Double.isFinite(amount) || amount <= 0 || !Double.isFinite(money(payee)) || money(payee) < amount || !Double.isFinite(money(payer) + amount)) return false;
        // Setting refunded, instead of deleting the receipt, keeps a later payShop replay of the
        // same id from paying again.
        return commitMoney(Map.of(playerPath(payer) + ".money", money(payer) + amount, playerPath(payee) + ".money", money(payee) - amount, key + ".refunded", true));
    }

    public synchronized boolean exchange(UUID a, UUID b, double offeredA, double offeredB, int shardsA, int shardsB) {
        // Validate everything before the first mutation.
        if (a.equals(b) || !Double.isFinite(offeredA) || !Double.isFinite(offeredB) || offeredA < 0 || offeredB < 0
                || shardsA < 0 || shardsB < 0) return false;
        double ma = money(a), mb = money(b); int sa = shards(a), sb = shards(b);
        if (!Double.isFinite(ma) || !Double.isFinite(mb) || ma < offeredA || mb < offeredB || sa < shardsA || sb < shardsB) return false;
        // Each side gives its offer and receives the other's. For example, ma 500, offeredA 100
        // and offeredB 30 give na 430 and nb = mb + 70. The shard totals are computed as longs to
        // catch overflow.
        double na = ma - offeredA + offeredB, nb = mb - offeredB + offeredA; long nsa = (long) sa - shardsA + shardsB, nsb = (long) sb - shardsB + shardsA;
        if (!Double.isFinite(na) || !Double.isFinite(nb) || nsa > Integer.MAX_VALUE || nsb > Integer.MAX_VALUE) return false;
        Map<String, Object> previous = new LinkedHashMap<>();
        // The four old values are recorded before mutation so the catch block can restore them if
        // writing fails.
        for (String path : List.of(playerPath(a) + ".money", playerPath(b) + ".money", playerPath(a) + ".shards", playerPath(b) + ".shards")) previous.put(path, data.get(path));
        data.set(playerPath(a) + ".money", na); data.set(playerPath(b) + ".money", nb);
        data.set(playerPath(a) + ".shards", (int) nsa); data.set(playerPath(b) + ".shards", (int) nsb);
        try {
            Path destination = file.toPath();
            // The random suffix together with CREATE_NEW keeps concurrent or leftover temporary
            // files from being reused.
            Files.createDirectories(destination.getParent()); Path temporary = destination.resolveSibling("players.yml.trade-" + UUID.randomUUID());
            try {
                Files.writeString(temporary, data.saveToString(), java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE_NEW);
                // Prefers an atomic replace of players.yml and falls back to a plain replace when
                // the file system cannot move atomically.
                try { Files.move(temporary, destination, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
                catch (AtomicMoveNotSupportedException unsupported) { Files.move(temporary, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(temporary); }
            return true;
        } catch (IOException e) { previous.forEach(data::set); plugin.getLogger().warning("Trade payment could not be saved: " + e.getMessage()); return false; }
    }

    /** Reserves both players' wager in an escrow entry that is settled once. */
    public synchronized boolean reserveDuel(UUID id, UUID a, UUID b, double wager) {
        // Wagers are capped at one trillion, and an id that already has an escrow is refused so
        // one duel cannot reserve twice. A zero wager is allowed.
        if (a.equals(b) || !Double.isFinite(wager) || wager < 0 || wager > 1_000_000_000_000D
                || data.contains("duel-escrows." + id)) return false;
        double ma = money(a), mb = money(b);
        if (!Double.isFinite(ma) || !Double.isFinite(mb) || ma < wager || mb < wager) return false;
        Map<String, Object> changes = new LinkedHashMap<>();
        // Both stakes leave the balances and the escrow entry is created in one commit, so either
        // all three are saved or none are.
        changes.put(playerPath(a) + ".money", ma - wager); changes.put(playerPath(b) + ".money", mb - wager);
        changes.put("duel-escrows." + id, Map.of("a", a.toString(), "b", b.toString(), "wager", wager));
        return commitMoney(changes);
    }

    public synchronized boolean settleDuel(UUID id, UUID winner) {
        String key = "duel-escrows." + id; ConfigurationSection escrow = data.getConfigurationSection(key);
        // A missing escrow is treated as already settled, which makes settling idempotent.
        if (escrow == null) return true;
        UUID a = UUID.fromString(escrow.getString("a")), b = UUID.fromString(escrow.getString("b"));
        double wager = escrow.getDouble("wager");
        // A winner who is neither participant is refused and the escrow stays in place.
        if (winner != null && !winner.equals(a) && !winner.equals(b)) return false;
        // With a null winner each player gets their wager back. Otherwise the winner gets both
        // wagers. For example, a wager of 100 won by a adds 200 to a and 0 to b.
        double na = money(a) + (winner == null ? wager : winner.equals(a) ? wager * 2D : 0D);
        double nb = money(b) + (winner == null ? wager : winner.equals(b) ? wager * 2D : 0D);
        if (!Double.isFinite(wager) || wager < 0 || !Double.isFinite(na) || !Double.isFinite(nb)) return false;
        Map<String, Object> changes = new LinkedHashMap<>(); changes.put(playerPath(a) + ".money", na);
        // The escrow removal is committed together with the payouts, so a failed save keeps the
        // escrow for a later retry or for the startup refund.
        changes.put(playerPath(b) + ".money", nb); changes.put(key, null); return commitMoney(changes);
    }

    private boolean commitMoney(Map<String, Object> changes) {
        Map<String, Object> previous = new LinkedHashMap<>();
        changes.forEach((path, value) -> { Object old = data.get(path);
            // A section's direct values are copied into a map because the section object itself is
            // replaced when a map is assigned. A null old value makes the rollback delete a path
            // that was newly created.
            previous.put(path, old instanceof ConfigurationSection section ? new LinkedHashMap<>(section.getValues(false)) : old);
            assignMoneyValue(path, value); });
        try { SafeYaml.save(data, file); return true; }
        catch (IOException e) {
            // Rolls back by writing the saved old values into the same paths the changes touched.
            previous.forEach(this::assignMoneyValue);
            plugin.getLogger().severe("Economy transaction could not be saved: " + e.getMessage()); return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void assignMoneyValue(String path, Object value) {
        // Map values become real subsections, which is how receipt and escrow entries become
        // readable through getConfigurationSection.
        if (value instanceof Map<?, ?> map) data.createSection(path, (Map<String, Object>) map); else data.set(path, value);
    }

    public boolean premium(Player player) { return !rank(player).equals("member"); }

    /** Highest rank from permissions or an active saved rank. */
    public String rank(Player player) {
        // A saved rank counts only while rank-until lies in the future. After it expires the
        // player reads as member unless permissions say otherwise.
        String saved = data.getLong(playerPath(player.getUniqueId()) + ".rank-until", 0) > System.currentTimeMillis() ? data.getString(playerPath(player.getUniqueId()) + ".rank", "member") : "member";
        // Ranks are checked from highest to lowest, so the first match from a permission or the
        // saved rank wins.
        for (String rank : List.of("legend", "elite", "plus"))
            if (player.hasPermission("cyrito.rank." + rank) || saved.equals(rank)) return rank;
        // Falls back to plus for the premium permission or an unexpired premium-until, and to
        // member otherwise.
        return player.hasPermission("cyrito.premium") || data.getLong(playerPath(player.getUniqueId()) + ".premium-until", 0) > System.currentTimeMillis() ? "plus" : "member";
    }
    public void setRank(UUID player, String rank, int days) {
        // The day count is multiplied by a long literal, so the product is a long. For example, 7
        // days gives 604,800,000 ms from now, and it replaces any earlier expiry.
        data.set(playerPath(player) + ".rank", rank); data.set(playerPath(player) + ".rank-until", System.currentTimeMillis() + days * 86_400_000L); save();
    }
    public long premiumUntil(UUID uuid) { return data.getLong(playerPath(uuid) + ".premium-until", 0); }

    /** Adds a timed premium period; repeated calls extend it instead of overwriting it. */
    public void setPremium(UUID uuid, long duration) {
        // If the stored expiry is already in the past, the new period starts from now instead of
        // from the old expiry.
        long current = Math.max(System.currentTimeMillis(), data.getLong(playerPath(uuid) + ".premium-until", 0));
        data.set(playerPath(uuid) + ".premium-until", current + duration); save();
    }

    public int homeLimit(Player player) {
        int limit = plugin.getConfig().getInt("settings.default-home-limit", 2);
        // The per-rank home-bonus wins when it is configured. Otherwise the premium bonus applies,
        // so with the defaults a premium player gets 2 + 3 = 5 homes.
        if (premium(player)) limit += plugin.getConfig().getInt("ranks." + rank(player) + ".home-bonus", plugin.getConfig().getInt("settings.premium-home-bonus", 3));
        return limit;
    }
    /**
     * A stored choice wins. Otherwise the config default is used, and an unknown key reads as
     * true.
     */
    public boolean setting(UUID uuid, String key) { return data.getBoolean(playerPath(uuid) + ".settings." + key, plugin.getConfig().getBoolean("player-settings." + key, true)); }
    public boolean toggleSetting(UUID uuid, String key) { boolean next=!setting(uuid,key); data.set(playerPath(uuid)+".settings."+key,next); save(); if (plugin.extensions()!=null) plugin.extensions().refresh(uuid); return next; }
    public void setSettings(UUID uuid, Map<String, Boolean> values) { values.forEach((key, value) -> data.set(playerPath(uuid)+".settings."+key, value)); save(); if (plugin.extensions()!=null) plugin.extensions().refresh(uuid); }
    /**
     * Only keys listed under player-settings in the config are returned, in config order. Extra
     * keys stored for the player are left out.
     */
    public Map<String,Boolean> settings(UUID uuid) { Map<String,Boolean> out=new LinkedHashMap<>(); ConfigurationSection section=plugin.getConfig().getConfigurationSection("player-settings");
        if (section!=null) for (String key:section.getKeys(false)) out.put(key, setting(uuid,key)); return out; }
    public void incrementStat(UUID uuid, String key, int amount) { data.set(playerPath(uuid)+".stats."+key, stat(uuid,key)+amount); save(); }
    public int stat(UUID uuid,String key){ return data.getInt(playerPath(uuid)+".stats."+key,0); }
    /**
     * The stored name wins, then the server's known name, then the first eight characters of the
     * UUID.
     */
    public String playerName(UUID uuid){ return data.getString(playerPath(uuid)+".name", Bukkit.getOfflinePlayer(uuid).getName()==null?uuid.toString().substring(0,8):Bukkit.getOfflinePlayer(uuid).getName()); }
    public Map<UUID,Double> topMoney(int limit){ return topDouble("money", limit); }
    public Map<UUID,Double> topShards(int limit){ return topDouble("shards", limit); }
    /**
     * Ranks account keys that parse as UUIDs by the named stat, highest first, with missing stats
     * counted as 0.
     */
    public Map<UUID,Double> topStat(String key,int limit){ Map<UUID,Double> out=new LinkedHashMap<>(); ConfigurationSection section=data.getConfigurationSection("players"); if(section==null)return out; section.getKeys(false).stream().map(this::uuidOrNull).filter(java.util.Objects::nonNull).sorted(Comparator.<UUID>comparingDouble(id->stat(id,key)).reversed()).limit(limit).forEach(id->out.put(id,(double)stat(id,key))); return out; }
    /**
     * Ready once the limit in millis has passed since the last markCooldown. A key that was never
     * marked reads as time 0 and is therefore ready.
     */
    public boolean cooldownReady(UUID uuid,String key,long millis){ return System.currentTimeMillis() >= data.getLong(playerPath(uuid)+".cooldowns."+key,0)+millis; }
    /**
     * For example, a mark at 10,000 with millis 5,000 and the time now at 12,000 leaves 3,000. The
     * result never goes below 0.
     */
    public long cooldownRemaining(UUID uuid,String key,long millis){ return Math.max(0,data.getLong(playerPath(uuid)+".cooldowns."+key,0)+millis-System.currentTimeMillis()); }
    public void markCooldown(UUID uuid,String key){ data.set(playerPath(uuid)+".cooldowns."+key,System.currentTimeMillis()); save(); }
    /**
     * Same ordering as topStat, but reads a stored numeric field from each account. Keys that are
     * not UUIDs are skipped.
     */
    private Map<UUID,Double> topDouble(String key,int limit){ Map<UUID,Double> out=new LinkedHashMap<>(); ConfigurationSection section=data.getConfigurationSection("players"); if(section==null)return out; section.getKeys(false).stream().map(this::uuidOrNull).filter(java.util.Objects::nonNull).sorted(Comparator.<UUID>comparingDouble(id->data.getDouble(playerPath(id)+"."+key,0)).reversed()).limit(limit).forEach(id->out.put(id,data.getDouble(playerPath(id)+"."+key,0))); return out; }
    private UUID uuidOrNull(String raw){ try{return UUID.fromString(raw);}catch(IllegalArgumentException ex){return null;}}

    /** Premium players pay the smaller listing tax. */
    public double listingTaxPercent(Player player) {
        return premium(player) ? plugin.getConfig().getDouble("settings.premium-listing-tax-percent", 0.5D)
                : plugin.getConfig().getDouble("settings.listing-tax-percent", 2.5D);
    }
    public int listingLimit(Player player, String type) {
        int base = plugin.getConfig().getInt(type.equals("auction") ? "settings.max-auction-listings" : "settings.max-market-listings", 18);
        // With the defaults a premium player can list 18 + 18 = 36. A per-rank listing-bonus
        // replaces the premium bonus when it is set.
        return premium(player) ? base + plugin.getConfig().getInt("ranks." + rank(player) + ".listing-bonus", plugin.getConfig().getInt("settings.premium-listing-bonus", 18)) : base;
    }
    @SuppressWarnings("unchecked")
    public List<ItemStack> vault(UUID uuid) { List<?> raw = data.getList(playerPath(uuid)+".premium-vault", List.of()); List<ItemStack> out = new ArrayList<>(); for (Object o : raw) out.add(o instanceof ItemStack item ? item : null); return out; }
    public void setVault(UUID uuid, ItemStack[] contents) { data.set(playerPath(uuid)+".premium-vault", new ArrayList<>(java.util.Arrays.asList(contents))); save(); }
    public Set<String> homeNames(UUID uuid) {
        ConfigurationSection section = data.getConfigurationSection(playerPath(uuid) + ".homes");
        return section == null ? Set.of() : section.getKeys(false);
    }

    public boolean setHome(Player player, String name) {
        name = cleanHome(name);
        if (name.isBlank() || name.length() > 24) return false;
        // Overwriting an existing home is always allowed. A new name is allowed only while the
        // count is below homeLimit.
        if (!homeNames(player.getUniqueId()).contains(name) && homeNames(player.getUniqueId()).size() >= homeLimit(player)) return false;
        Location loc = player.getLocation();
        // The name was already cleaned above. Cleaning it again changes nothing because the
        // cleaned form contains only allowed characters.
        String path = playerPath(player.getUniqueId()) + ".homes." + cleanHome(name);
        data.set(path + ".world", loc.getWorld().getName());
        data.set(path + ".x", loc.getX());
        data.set(path + ".y", loc.getY());
        data.set(path + ".z", loc.getZ());
        data.set(path + ".yaw", loc.getYaw());
        data.set(path + ".pitch", loc.getPitch());
        save();
        return true;
    }

    public boolean deleteHome(UUID uuid, String name) {
        String path = playerPath(uuid) + ".homes." + cleanHome(name);
        if (!data.contains(path)) return false;
        data.set(path, null); save();
        return true;
    }

    public Location home(UUID uuid, String name) {
        String path = playerPath(uuid) + ".homes." + cleanHome(name);
        String world = data.getString(path + ".world");
        // Returns null when the home does not exist or its world is not currently loaded.
        if (world == null || Bukkit.getWorld(world) == null) return null;
        return new Location(Bukkit.getWorld(world), data.getDouble(path + ".x"), data.getDouble(path + ".y"),
                data.getDouble(path + ".z"), (float) data.getDouble(path + ".yaw"), (float) data.getDouble(path + ".pitch"));
    }

    public void setBounty(UUID target, UUID issuer, double amount) {
        String path = "bounties." + target;
        data.set(path + ".issuer", issuer.toString());
        // Amounts add up across calls, while issuer and target name are overwritten by the latest
        // call.
        data.set(path + ".amount", data.getDouble(path + ".amount", 0) + amount);
        OfflinePlayer offline = Bukkit.getOfflinePlayer(target);
        data.set(path + ".target-name", offline.getName() == null ? target.toString() : offline.getName());
        save();
    }
    public double bounty(UUID target) { return data.getDouble("bounties." + target + ".amount", 0); }
    public void clearBounty(UUID target) { data.set("bounties." + target, null); save(); }
    /**
     * Lists only positive bounties and skips keys that are not valid UUIDs.
     */
    public Map<UUID,Double> bounties(){ Map<UUID,Double> out=new LinkedHashMap<>(); ConfigurationSection section=data.getConfigurationSection("bounties"); if(section==null)return out; for(String id:section.getKeys(false))try{UUID uuid=UUID.fromString(id); double amount=section.getDouble(id+".amount",0); if(amount>0)out.put(uuid,amount);}catch(IllegalArgumentException ignored){} return out; }
    public String bountyName(UUID target){ return data.getString("bounties."+target+".target-name", target.toString()); }

    private void seedDefaultSettings(UUID uuid){
        ConfigurationSection section=plugin.getConfig().getConfigurationSection("player-settings"); if(section==null)return;
        // Only missing keys are filled, so values the player has already chosen are kept.
        String path=playerPath(uuid)+".settings."; for(String key:section.getKeys(false)) if(!data.contains(path+key)) data.set(path+key,section.getBoolean(key));
    }
    /**
     * Lowercases the name and removes every character outside a-z, 0-9, underscore and dash, so
     * dots cannot split the YAML path. A null name becomes "home".
     */
    private String cleanHome(String input) { return input == null ? "home" : input.toLowerCase().replaceAll("[^a-z0-9_-]", ""); }
    private String playerPath(UUID uuid) { return "players." + uuid; }
}
