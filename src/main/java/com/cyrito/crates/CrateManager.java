/*
 * Manages crate keys, which are either account balances in a KeyLedger backed by keys.yml or
 * physical key items, depending on config, along with a seven-choice reward flow. open builds
 * weighted reward snapshots and passes seven picks to ledger.open. showPending renders the saved
 * choices in a 27-slot menu recorded per player in sessions. A left click on slots 10–16 schedules
 * claim on the player's thread, and claim runs limit checks, marks the claim begun, delivers the
 * reward, then finishes the ledger entry. Interrupted account rewards are recovered at startup, in
 * showPending, or through admin resolve, and a repeating timer drives scheduled key-all grants.
 */
package com.cyrito.crates;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.Materials;
import com.cyrito.compat.Views;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.RandomBounded;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class CrateManager implements Listener {
    /**
     * Pairs the menu this manager built with the draw id it shows, so a click counts only in that
     * exact inventory and only claims that draw.
     */
    private record Session(Inventory inventory, String drawId) {}
    /**
     * sessions is keyed by player UUID and cleared on quit or after a claim. retryKeyAllAfter is a
     * wall-clock millisecond time before which tick does nothing after a failed scheduled key-all.
     */
    private final CyritoPlugin plugin; private final KeyLedger ledger; private final Map<UUID, Session> sessions = new ConcurrentHashMap<>(); private long retryKeyAllAfter;
    public CrateManager(CyritoPlugin plugin) {
        this.plugin = plugin; this.ledger = new KeyLedger(new File(plugin.getDataFolder(), "keys.yml"));
        // Recovery runs before the timer is registered, so interrupted account rewards are settled
        // before any scheduled key-all can touch the ledger.
        recoverAccounts();
        // tick reads wall-clock time itself, so the timer only has to fire regularly, not at the
        // key-all interval.
        plugin.platform().globalTimer(this::tick, 20L, 20L);
    }

    public boolean accountMode() {
        // An unset option means account keys are on.
        return plugin.getConfig().getBoolean("crate-system.account-keys", true);
    }

    public boolean known(String type) {
        // A crate type is usable only if the ledger accepts the name and the config has a
        // crates.<type> section; a ledger-valid name with no config section is rejected.
        return KeyLedger.validType(type)
            && plugin.getConfig().isConfigurationSection("crates." + type);
    }
    public long balance(UUID player, String type) { return ledger.balance(player, type); }
    public boolean hasPending(UUID player) { return !ledger.pending(player).isEmpty(); }

    /**
     * Returns false without granting when the type is unknown or the amount is outside 1 to
     * 1,000,000. In physical mode the whole amount must fit first, so a player never gets part of
     * a grant. Any exception is reported through failure and also yields false.
     */
    public boolean grant(Player p, String type, int amount) {
        if (!known(type) || amount < 1 || amount > 1_000_000) { return false; }
        try {
            if (accountMode()) {
                ledger.grant(List.of(p.getUniqueId()), type, amount); return true;
            }
            ItemStack key = plugin.menus().keyItem(type, 1);
            if (!InventoryCapacity.fits(p, key, amount)) { return false; }
            int left = amount;
            // Splits the amount into full stacks, e.g. 150 keys with a max stack of 64 are added
            // as 64, 64 and 22.
            while (left > 0) { ItemStack stack = key.clone(); int count = Math.min(left, stack.getMaxStackSize()); stack.setAmount(count); p.getInventory().addItem(stack); left -= count; }
            return true;
        } catch (Exception e) { failure(p, e); return false; }
    }

    /**
     * Admin subcommands (keyall, give, resolve) are checked before the Player test, so the console
     * can run them. The IllegalArgumentException handler also catches NumberFormatException from
     * amount, so text such as "abc" gets the range message.
     */
    public void command(CommandSender sender, String label, String[] args) {
        try {
        if (label.equals("keyall")) { if (!admin(sender)) return; if (args.length != 2 || !known(args[0])) { plugin.msg(sender,"&e/keyall <crate> <amount>"); return; }
            // The amount is parsed before the mode check, so a bad amount is reported even when
            // key-all would be refused anyway.
            int amount=amount(args[1]); if (!accountMode()) { plugin.msg(sender, "&cKey-all requires account keys to be enabled."); return; }
            // A null next time is passed, unlike tick, which passes the next scheduled run.
            int count=keyAll(args[0],amount,null); plugin.msg(sender,"&aGranted "+amount+" "+args[0]+" keys to "+count+" online players."); return; }
        if (args.length>0 && args[0].equalsIgnoreCase("give")) { if (!admin(sender)) return; if (args.length != 4 || !known(args[2])) { plugin.msg(sender,"&e/keys give <player> <crate> <amount>"); return; }
            int amount=amount(args[3]); OfflinePlayer off=knownPlayer(args[1]); if (off==null) { plugin.msg(sender,"&cThat player must have joined this server before."); return; }
            if (accountMode()) ledger.grant(List.of(off.getUniqueId()),args[2],amount);
            else {
                // On Folia the physical grant runs on the receiver's own scheduler and reports
                // from there. It returns early so the generic "Gave" message below is not sent
                // before the grant has actually run.
                if (off.getPlayer()!=null && plugin.platform().folia()) { Player receiver=off.getPlayer(); plugin.platform().onPlayer(receiver, ()->{ boolean ok=grant(receiver,args[2],amount); plugin.msg(sender, ok ? "&aPhysical keys granted." : "&cPhysical keys need inventory space."); }); return; }
                // Physical keys cannot be queued for an offline player, so an offline target or a
                // full inventory ends the command with an error.
                if (off.getPlayer() == null || !grant(off.getPlayer(), args[2], amount)) {
                    plugin.msg(sender, "&cPhysical keys need an online player with inventory space."); return;
                }
            }
            plugin.msg(sender,"&aGave "+amount+" "+args[2]+" keys to "+off.getName()+"."); return; }
        if (args.length>0 && args[0].equalsIgnoreCase("resolve")) { if (!admin(sender)) return; if (args.length != 3 || (!args[2].equals("refund") && !args[2].equals("complete"))) { plugin.msg(sender,"&e/keys resolve <player> <refund|complete> &7after checking an interrupted delivery."); return; }
            // When an account reward is saved for the player, it is recovered and the
            // refund/complete argument is ignored, so no key is returned in that case.
            OfflinePlayer off=knownPlayer(args[1]); if (off != null && !ledger.accountReward(off.getUniqueId()).isEmpty()) {
                recoverAccount(off.getUniqueId()); plugin.msg(sender, "&aRecovered the saved account reward. No key refund was issued."); return;
            }
            // ledger.resolve receives true for refund and false for complete; a false result or an
            // unknown player means there was nothing to resolve.
            if (off==null || !ledger.resolve(off.getUniqueId(),args[2].equals("refund"))) { plugin.msg(sender,"&cNo interrupted delivery to resolve."); return; }
            plugin.getLogger().info(sender.getName()+" resolved interrupted crate delivery for "+off.getUniqueId()+": "+args[2]);
            plugin.msg(sender,"&aInterrupted delivery resolved: "+args[2]+"."); return; }
        if (!(sender instanceof Player p)) { plugin.msg(sender,"&e/keys give <player> <crate> <amount> or /keyall <crate> <amount>"); return; }
        if (args.length==2 && args[0].equalsIgnoreCase("open")) plugin.menus().openCrate(p,args[1]);
        else if (args.length==1 && args[0].equalsIgnoreCase("claim")) showPending(p);
        else if (args.length==1 && args[0].equalsIgnoreCase("redeem")) redeem(p);
        else if (args.length==0) { ConfigurationSection crates=plugin.getConfig().getConfigurationSection("crates"); if(crates!=null)for(String type:crates.getKeys(false)) plugin.msg(p,"&b"+type+": &f"+balance(p.getUniqueId(),type)+" account keys"); if (hasPending(p.getUniqueId())) plugin.msg(p,"&eYou have a saved reward choice. Use /keys claim."); }
        else plugin.msg(sender,"&e/keys [open <crate>|claim|redeem]");
        } catch (IllegalArgumentException e) { plugin.msg(sender,"&cInvalid type, amount or key balance limit. Amount must be 1 to 1,000,000."); }
        catch (Exception e) { failure(sender, e); }
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric or int-overflowing text. "0"
     * or "2000000" parse but fail the range check and throw as well.
     */
    private int amount(String raw) {
        int amount = Integer.parseInt(raw);
        if (amount < 1 || amount > 1_000_000) { throw new IllegalArgumentException(); }
        return amount;
    }
    private boolean admin(CommandSender sender) { if (sender.hasPermission("cyrito.admin")) return true; plugin.msg(sender,"&cNo permission."); return false; }
    private OfflinePlayer knownPlayer(String name) {
        // An exact online name is tried first; otherwise the economy's lookup is used, which the
        // callers treat as null for a never-seen player.
        Player online = Bukkit.getPlayerExact(name);
        return online != null ? online : plugin.economy().knownPlayer(name);
    }

    /**
     * Converts the entire held stack. The ledger is credited before the hand is cleared, and
     * saveData then writes the emptied hand to the player file.
     */
    private void redeem(Player p) throws Exception {
        if (!accountMode()) { plugin.msg(p, "&cAccount keys are disabled."); return; }
        ItemStack hand = BukkitCompat.hand(p.getInventory());
        String type = plugin.menus().physicalKeyType(hand);
        if (!known(type)) { plugin.msg(p, "&cHold a valid physical crate key to redeem it."); return; }
        int amount = hand.getAmount();
        ledger.grant(List.of(p.getUniqueId()), type, amount);
        BukkitCompat.hand(p.getInventory(), null); p.saveData();
        plugin.msg(p, "&aRedeemed " + amount + " " + type + " account keys.");
    }

    public void open(Player p,String type) {
        try {
        // A saved choice or an interrupted delivery always takes precedence, so no new draw can
        // start while one exists.
        if (hasPending(p.getUniqueId())) { showPending(p); return; }
        if (!accountMode() || !known(type)) { plugin.msg(p,"&cUnknown crate or account keys are disabled."); return; }
        if (balance(p.getUniqueId(),type) < 1) { plugin.msg(p,"&cYou need a " + type + " account key. Hold an old physical key and use /keys redeem to convert it."); return; }
        ConfigurationSection rs=plugin.getConfig().getConfigurationSection("crates."+type+".rewards");
        if(rs==null||rs.getKeys(false).isEmpty()){plugin.msg(p,"&cThis crate has no rewards configured.");return;}
        List<Map<String, Object>> rewards=new ArrayList<>();
        // An invalid reward section throws and aborts the open through failure, while a reward
        // whose material is unavailable comes back null and is just skipped.
        for(String name:rs.getKeys(false)) { Map<String, Object> reward=snapshot(name,rs.getConfigurationSection(name)); if(reward!=null) rewards.add(reward); }
        if(rewards.isEmpty()){plugin.msg(p,"&cThis crate has no rewards available on this server version. Your key was kept.");return;}
        // Seven independent weighted picks, so the same reward can appear more than once.
        List<Map<String, Object>> choices=new ArrayList<>(); for(int i=0;i<7;i++) choices.add(pick(rewards));
        if(ledger.open(p.getUniqueId(),type,choices)) showPending(p);
        } catch (Exception e) { failure(p, e); }
    }
    /**
     * Builds a plain map copy of one reward section with its limits checked. The kind is chosen in
     * this order: key-type, then spawner-type, then an item only when money and shards are both
     * zero; otherwise it is a currency-only reward.
     */
    private Map<String, Object> snapshot(String name, ConfigurationSection section) {
        if (section == null) { throw new IllegalArgumentException("Invalid reward " + name); }
        Map<String, Object> reward = new LinkedHashMap<>();
        double money = section.getDouble("money");
        int shards = section.getInt("shards"), amount = section.getInt("amount", 1);
        if (!Double.isFinite(money) || money < 0 || money > 1_000_000_000_000D || shards < 0 || shards > 1_000_000 || amount < 1 || amount > 2304) {
            throw new IllegalArgumentException("Invalid reward " + name);
        }
        reward.put("name", name); reward.put("money", money); reward.put("shards", shards);
        // Weight is clamped to 1..1,000,000, so an unset or 0 weight becomes 1 and 5,000,000
        // becomes 1,000,000.
        reward.put("weight", Math.max(1, Math.min(1_000_000, section.getInt("weight", 1))));
        String key = section.getString("key-type"), spawner = section.getString("spawner-type"); Material icon = Material.GOLD_INGOT;
        if (key != null) {
            if (!known(key)) { throw new IllegalArgumentException("Unknown key reward"); }
            reward.put("key-type", key); reward.put("key-amount", amount); icon = Material.TRIPWIRE_HOOK;
        } else if (spawner != null) {
            if (!plugin.getConfig().isConfigurationSection("custom-spawners.types." + spawner)) { throw new IllegalArgumentException("Unknown spawner reward"); }
            ItemStack item = plugin.spawners().spawnerItem(spawner, 1);
            reward.put("item", item); reward.put("amount", amount); icon = item.getType();
        } else if (money == 0 && shards == 0) {
            ItemStack item = Materials.stack(section.getString("material", "DIAMOND"), 1);
            // A null stack drops this one reward instead of failing the whole crate.
            if (item == null) { return null; }
            reward.put("item", item); reward.put("amount", amount); icon = item.getType();
        } else if (money == 0) icon = Materials.AMETHYST_SHARD;
        reward.put("icon", icon.name());
        return reward;
    }
    /**
     * Subtracts weights in list order until the roll drops below zero. For example, with weights 3
     * and 1 (total 4), a roll of 0–2 picks the first and a roll of 3 leaves 0 after the first,
     * then -1, which picks the second. A copy is returned, so the seven choices are separate maps.
     */
    private Map<String, Object> pick(List<Map<String, Object>> rewards) {
        long total = rewards.stream().mapToLong(r -> ((Number) r.get("weight")).longValue()).sum();
        long roll = RandomBounded.nextLong(ThreadLocalRandom.current(), total);
        for (Map<String, Object> reward : rewards) {
            roll -= ((Number) reward.get("weight")).longValue();
            if (roll < 0) return new LinkedHashMap<>(reward);
        }
        // Reached only if the roll is not below the summed weights.
        throw new IllegalStateException("No reward selected");
    }

    @SuppressWarnings("unchecked")
    public void showPending(Player p) {
        try {
            if (recoverAccount(p.getUniqueId())) { plugin.msg(p, "&aRecovered your interrupted account reward."); return; }
        } catch (Exception e) { failure(p, e); return; }
        Map<String, Object> pending=ledger.pending(p.getUniqueId());
        if(pending.isEmpty()){plugin.msg(p,"&eNo saved choice. Open a crate using /crates.");return;}
        if(!"choice".equals(pending.get("state"))){
            plugin.msg(p,"&cYour previous reward delivery was interrupted. Ask staff to review it before opening another crate."); return;
        }
        Inventory inv=plugin.inventory(27,"SMP | Choose a Crate Reward",false);
        List<?> choices = (List<?>) pending.get("choices");
        for(int i=0;i<choices.size();i++){
            Map<?, ?> choice=(Map<?, ?>) choices.get(i); List<String> lore=new ArrayList<>(); if(((Number)choice.get("money")).doubleValue()>0)lore.add("&7Money: &a"+choice.get("money")); if(((Number)choice.get("shards")).intValue()>0)lore.add("&7Shards: &d"+choice.get("shards")); if(choice.containsKey("key-type"))lore.add("&7Keys: "+choice.get("key-amount")+" "+choice.get("key-type")); if(choice.containsKey("amount"))lore.add("&7Amount: "+choice.get("amount")); lore.add("&aChoose this reward. You receive ONE choice.");
            // The icon name was stored by snapshot from a Material, so valueOf turns it back into
            // the same constant.
            inv.setItem(10+i,ItemUtil.named(Material.valueOf(String.valueOf(choice.get("icon"))),1,"&e"+choice.get("name"),lore));
        }
        inv.setItem(22,ItemUtil.named(Material.BOOK,1,"&bChoose one of seven",List.of("&7Your key was spent once.","&7Close and resume with /keys claim.","&7Repeated rewards are possible.")));
        // The session holds the draw id seen now, so a click later claims exactly this draw even
        // if the ledger changes in between.
        sessions.put(p.getUniqueId(), new Session(inv, String.valueOf(pending.get("id")))); p.openInventory(inv);
    }
    /**
     * Every click in the tracked menu is cancelled. Raw slots 10–16 map to indexes 0–6, and only
     * left clicks count. The claim runs on the player's scheduler and checks again that the same
     * menu is still open, because the player may have closed it or quit by then.
     */
    @EventHandler public void click(InventoryClickEvent e){ if (e.getWhoClicked() instanceof Player p) { Session session=sessions.get(p.getUniqueId()); if (session!=null && Views.same(session.inventory(), Views.top(e.getView()))) { e.setCancelled(true); int index=e.getRawSlot()-10; if(index>=0&&index<=6&&e.isLeftClick()) plugin.platform().player(p, ()->{ if(p.isOnline()&&Views.same(Views.top(p.getOpenInventory()), session.inventory())) claim(p,session.drawId(),index); }); } } }
    /**
     * Only the menu tracking is dropped; the pending choice stays in the ledger for /keys claim.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { sessions.remove(event.getPlayer().getUniqueId()); }
    /**
     * All limit checks run before beginClaim, so any refusal leaves the choice saved. A click for
     * a draw id that no longer matches, or for a draw no longer in the choice state, returns
     * silently.
     */
    @SuppressWarnings("unchecked") private void claim(Player p,String drawId,int index){
        try {
        Map<String, Object> pending=ledger.pending(p.getUniqueId());
        if(!drawId.equals(pending.get("id"))||!"choice".equals(pending.get("state"))) return;
        List<?> choices = (List<?>) pending.get("choices"); if(index>=choices.size())return;
        Map<?, ?> reward=(Map<?, ?>) choices.get(index);
        ItemStack item=(ItemStack)reward.get("item"); int amount=reward.get("amount") instanceof Number n ? n.intValue() : 0;
        if(item!=null&&!InventoryCapacity.fits(p,item,amount)){plugin.msg(p,"&cMake inventory space first. Your choices are saved.");return;}
        String keyType = (String) reward.get("key-type"); int keyAmount = reward.get("key-amount") instanceof Number ka ? ka.intValue() : 0;
        // Keeps the key balance at or below 1,000,000,000, e.g. balance 999,999,990 with 20 keys
        // gives 999,999,990 > 999,999,980, so the reward is refused.
        if (keyType != null && balance(p.getUniqueId(), keyType) > KeyLedger.MAX_KEYS - keyAmount) { plugin.msg(p, "&cYour key balance is full. Choose another reward or use some keys first."); return; }
        double money = ((Number) reward.get("money")).doubleValue(); int shards = ((Number) reward.get("shards")).intValue();
        // Shards are summed as a long so the sum itself cannot overflow before it is compared with
        // Integer.MAX_VALUE.
        if (!Double.isFinite(plugin.economy().money(p.getUniqueId()) + money) || (long) plugin.economy().shards(p.getUniqueId()) + shards > Integer.MAX_VALUE) {
            plugin.msg(p, "&cThis reward would exceed your balance limit. Your choice is still saved."); return; }
        if (!ledger.beginClaim(p.getUniqueId(), drawId, index)) return;
        // Rewards without an item are delivered through recoverAccount. If it reports nothing to
        // recover, the exception leaves the pending record in place for review.
        if (item == null) { if (!recoverAccount(p.getUniqueId())) throw new IOException("Account reward is pending recovery"); sessions.remove(p.getUniqueId()); p.closeInventory(); plugin.msg(p, "&aClaimed crate reward: " + reward.get("name") + "."); return; }
        if ((money > 0 || shards > 0) && !plugin.economy().creditReward(p.getUniqueId(), money, shards)) throw new IOException("Could not commit reward currencies; pending delivery retained for review");
        if(keyType!=null) ledger.grant(List.of(p.getUniqueId()), keyType, keyAmount);
        if(item!=null){ int left=amount; while(left>0){ ItemStack stack=item.clone(); int count=Math.min(left,item.getMaxStackSize()); stack.setAmount(count); p.getInventory().addItem(stack); left-=count; } }
        // The ledger entry is finished only after currency, keys and items have been delivered and
        // the player data is saved.
        p.saveData(); ledger.finish(p.getUniqueId(), drawId); sessions.remove(p.getUniqueId()); p.closeInventory(); plugin.msg(p,"&aClaimed crate reward: "+reward.get("name")+".");
        } catch (Exception e) { failure(p, e); }
    }

    /**
     * The pending draw id is used as the payment id for creditReward. The payment record is
     * forgotten only after the ledger has finished the account reward, and any failed step throws
     * with the claim still pending.
     */
    private boolean recoverAccount(UUID id) throws Exception {
        Map<?, ?> reward = ledger.accountReward(id); if (reward.isEmpty()) return false;
        String recoveryId = String.valueOf(ledger.pending(id).get("id")); double money = ((Number) reward.get("money")).doubleValue(); int shards = ((Number) reward.get("shards")).intValue();
        if (!plugin.economy().creditReward(recoveryId, id, money, shards)) throw new IOException("Could not save reward payment " + recoveryId + "; claim remains pending");
        if (!ledger.finishAccountReward(id, recoveryId)) throw new IOException("Could not finish account reward " + recoveryId);
        plugin.economy().forgetRewardPayment(recoveryId); return true;
    }

    /**
     * Runs once at construction; a failure for one player is logged and the loop goes on with the
     * rest.
     */
    private void recoverAccounts() {
        int recovered = 0;
        for (UUID id : ledger.recoverableClaims()) {
            try { if (recoverAccount(id)) recovered++; }
            catch (Exception exception) { plugin.getLogger().warning("Account reward recovery deferred for " + id + ": " + exception.getMessage()); }
        }
        if (recovered > 0) plugin.getLogger().info("Recovered " + recovered + " interrupted account crate rewards.");
    }

    /**
     * Grants in one ledger call to a snapshot of the online UUIDs, then messages everyone online
     * and returns how many were granted.
     */
    private int keyAll(String type,int amount,Long next) throws Exception { List<UUID>ids=Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).toList(); ledger.grant(ids,type,amount,next); for(Player p:Bukkit.getOnlinePlayers()) plugin.msg(p,"&bKey-all! &fYou received "+amount+" "+type+" keys."); return ids.size(); }
    /**
     * The interval is clamped to 60..604,800 seconds and converted to milliseconds, e.g. 3600
     * gives 3,600,000 and 30 gives 60,000. A nextKeyAll of 0 only schedules the first run one
     * interval ahead, without granting. The amount is checked by passing it through amount. Any
     * failure sets a 60-second pause.
     */
    private void tick(){ if(!accountMode()||!plugin.getConfig().getBoolean("crate-system.keyall.enabled",false))return; if(System.currentTimeMillis()<retryKeyAllAfter)return; try { long interval=Math.max(60L,Math.min(604800L,plugin.getConfig().getLong("crate-system.keyall.interval-seconds",3600)))*1000L,now=System.currentTimeMillis(); if(ledger.nextKeyAll()==0){ledger.schedule(now+interval);return;} if(now<ledger.nextKeyAll())return; String type=plugin.getConfig().getString("crate-system.keyall.type","common"); int amount=amount(String.valueOf(plugin.getConfig().getInt("crate-system.keyall.amount",1))); if (!known(type)) throw new IllegalArgumentException("Unknown scheduled key-all crate"); keyAll(type,amount,now+interval);} catch(Exception e){retryKeyAllAfter=System.currentTimeMillis()+60000L; plugin.getLogger().warning("Scheduled key-all could not run: "+e.getMessage());} }
    /**
     * Full details go only to the log; the sender gets a general message pointing staff there.
     */
    private void failure(CommandSender sender, Exception e) { plugin.getLogger().warning("Crate operation failed: " + e.getMessage()); plugin.msg(sender, "&cCould not complete the crate operation. Your saved choice may need staff review; check the server log."); }
}
