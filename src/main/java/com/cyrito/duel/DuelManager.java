/*
 * Runs one-on-one player duels with optional wagers. An invite is held in memory under the
 * target's UUID, and accepting it picks the first free arena that has both spawns set. Starting a
 * duel reserves each player's stake through the economy's duel escrow, saves both return locations
 * to duels.yml and only then teleports the two players. On Folia the start is asynchronous, and
 * the entering sets hold the players and the arena until both snapshots and both moves have
 * finished. A death, a forfeit or a quit calls finish, which settles the escrow and sends players
 * back; join and respawn also use any saved return location.
 */
package com.cyrito.duel;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.Materials;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.util.SafeYaml;
import com.cyrito.util.Text;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class DuelManager implements Listener {
/**
 * data is the YAML loaded from file and is replaced on each reload; arena spawns are stored under
 * "arenas.<id>.spawn1/2" and return points under "returns.<uuid>".
 */
private final CyritoPlugin plugin; private final ItemKey actionKey; private final java.io.File file; private FileConfiguration data;
/**
 * invites is keyed by the target, so a target holds at most one pending invite and a newer one
 * overwrites the older. active maps both duelists to the same ActiveDuel instance, and later code
 * relies on that identity (==) and removes both keys together.
 */
private final Map<UUID,DuelInvite> invites=new ConcurrentHashMap<>(); private final Map<UUID,ActiveDuel> active=new ConcurrentHashMap<>();
/**
 * These sets are filled only during the Folia start. While a player is in entering, inDuel is true
 * and their PvP damage is cancelled; while an arena is in enteringArenas, occupied reports it as
 * busy.
 */
private final Set<UUID> entering=ConcurrentHashMap.newKeySet(); private final Set<String> enteringArenas=ConcurrentHashMap.newKeySet();
private final Map<UUID,Location> expectedTransfers=new ConcurrentHashMap<>();
/**
 * True only when the target equals the destination of a duel teleport still in flight for this
 * player, compared with Location.equals.
 */
public boolean expectedTeleport(Player p,Location to){return to!=null&&to.equals(expectedTransfers.get(p.getUniqueId()));}
private record DuelInvite(UUID challenger,UUID target,double wager,long createdAt){}
/**
 * opponent and returnFor assume the player is a or b; any other player gets a or returnB.
 */
private record ActiveDuel(UUID id,UUID a,UUID b,Location returnA,Location returnB,double pot,String arena){UUID opponent(UUID player){return player.equals(a)?b:a;}Location returnFor(UUID player){return player.equals(a)?returnA:returnB;}}
/**
 * reload must run before the timer starts. The timer drops expired invites every 100 ticks, so an
 * invite can outlive its timeout by up to one sweep, but accept checks expiry itself.
 */
public DuelManager(CyritoPlugin plugin){this.plugin=plugin;this.actionKey=new ItemKey(plugin,"duel_action");this.file=new java.io.File(plugin.getDataFolder(),"duels.yml");reload();plugin.platform().globalTimer(()->invites.values().removeIf(this::expired),100L,100L);}
public void reload(){data= SafeYaml.load(file);}
public void save(){try{SafeYaml.save(data,file);}catch(IOException e){plugin.getLogger().warning("Could not save duels.yml: "+e.getMessage());}}
/**
 * Gray panes fill every slot first and are then overwritten. Arena buttons go in slots 37 to 43,
 * so at most seven arenas are shown. Every button carries the "NONE" action, and onClick cancels
 * clicks in this menu.
 */
public void open(Player p){Inventory inv=plugin.inventory(54,"SMP | Duels",false);fill(inv);inv.setItem(4,button(Material.DIAMOND_SWORD,"&c&lDuels",List.of("&7Challenge players, accept pending duels,","&7and fight in configured arena spawns."),"NONE"));inv.setItem(20,button(Materials.WRITABLE_BOOK,"&aHow To Challenge",List.of("&f/duel <player> [wager]","&7Wager is optional and paid to the winner."),"NONE"));inv.setItem(22,button(Material.EMERALD,"&ePending Invites",List.of("&7Invites sent to you: &e"+incoming(p),"&7Use &f/duel accept <player>&7."),"NONE"));inv.setItem(24,button(Material.IRON_SWORD,"&bArenas",List.of("&7Ready arenas: &e"+readyArenaCount(),"&7Admins: &f/duel arena set <id> 1|2"),"NONE"));int slot=37;for(String arena:arenas()){inv.setItem(slot++,button(Material.BEACON,"&f"+arena,List.of(readyArena(arena)?"&aReady":"&cNeeds spawn 1 and spawn 2","&7Admin delete: &f/duel arena delete "+arena),"NONE"));if(slot>=44)break;}p.openInventory(inv);}
public void invite(Player challenger,Player target,double wager){
// The wager must be finite and between 0 and 1e12, and a positive wager also needs
// duels.allow-wagers. For example, NaN, -5 and 2e12 are all rejected.
if(!Double.isFinite(wager)||wager<0||wager>1_000_000_000_000D||(wager>0&&!plugin.getConfig().getBoolean("duels.allow-wagers",true))){plugin.msg(challenger,"&cInvalid or disabled wager.");return;}
if(target==null||!challenger.canSee(target)||plugin.extensions().blocks(target.getUniqueId(),challenger.getUniqueId())){plugin.msg(challenger,"&cPlayer unavailable.");return;}
if(challenger.equals(target)){plugin.msg(challenger,"&cYou cannot duel yourself.");return;}
if(inDuel(challenger)||inDuel(target)){plugin.msg(challenger,"&cOne of those players is already in a duel.");return;}
if(!plugin.economy().setting(target.getUniqueId(),"duel_requests")){plugin.msg(challenger,"&cThat player is not accepting duel requests.");return;}
// This balance check is advisory; the stake is actually taken when reserveDuel runs at start, and
// that call can still fail.
if(wager>plugin.economy().money(challenger.getUniqueId())){plugin.msg(challenger,"&cYou do not have enough money for that wager.");return;}
// put replaces any invite the target already has pending, from any challenger.
invites.put(target.getUniqueId(),new DuelInvite(challenger.getUniqueId(),target.getUniqueId(),wager,System.currentTimeMillis()));plugin.msg(challenger,"&aSent duel request to &e"+target.getName()+"&a for &e"+Text.money(wager)+"&a.");plugin.msg(target,"&e"+challenger.getName()+" &ahas challenged you to a duel for &e"+Text.money(wager)+"&a.");plugin.msg(target,"&7Use &f/duel accept "+challenger.getName()+" &7or &f/duel deny "+challenger.getName()+"&7.");plugin.platform().playerNow(target,()->BukkitCompat.pling(target));}
/**
 * The pot is twice the wager because each side stakes it: a 50 wager gives a pot of 100, and start
 * reserves 100/2 = 50 from each player. The challenger's death check is skipped on Folia, where
 * the region start checks it on the player's own task. The invite is removed after start returns,
 * even if start cancelled, and on Folia before the asynchronous start has finished.
 */
public void accept(Player target,String challengerName){DuelInvite invite=invites.get(target.getUniqueId());Player challenger=challengerName==null||challengerName.isBlank()?null:Bukkit.getPlayerExact(challengerName);if(invite==null||challenger==null||!invite.challenger().equals(challenger.getUniqueId())){plugin.msg(target,"&cNo matching duel invite.");return;}if(expired(invite)){invites.remove(target.getUniqueId());plugin.msg(target,"&cThat duel invite expired.");return;}if(inDuel(challenger)||inDuel(target)||(!plugin.platform().folia()&&challenger.isDead())||target.isDead()||plugin.travel().tagged(challenger)||plugin.travel().tagged(target)){plugin.msg(target,"&cBoth players must be alive, out of combat and outside a duel.");return;}String arena=firstReadyArena();if(arena==null){plugin.msg(target,"&cNo free duel arena is ready. Ask an admin to set one.");return;}start(challenger,target,arena,invite.wager()*2D);invites.remove(target.getUniqueId());}
/**
 * The challenger name is optional; if one is given, it must be an online player who matches the
 * stored challenger.
 */
public void deny(Player target,String challengerName){DuelInvite invite=invites.get(target.getUniqueId());if(invite==null){plugin.msg(target,"&cNo duel invite to deny.");return;}if(challengerName!=null&&!challengerName.isBlank()){Player named=Bukkit.getPlayerExact(challengerName);if(named==null||!named.getUniqueId().equals(invite.challenger())){plugin.msg(target,"&cNo matching duel invite.");return;}}invites.remove(target.getUniqueId());Player challenger=Bukkit.getPlayer(invite.challenger());if(challenger!=null)plugin.msg(challenger,"&c"+target.getName()+" denied your duel request.");plugin.msg(target,"&cDenied duel request.");}
/**
 * The caller always loses. If the opponent is offline, winner is null and finish settles with no
 * winner.
 */
public void leave(Player p){ActiveDuel d=active.get(p.getUniqueId());if(d==null){plugin.msg(p,"&cYou are not in a duel.");return;}Player other=Bukkit.getPlayer(d.opponent(p.getUniqueId()));finish(other,p,"forfeit");}
/**
 * clean lowercases the name and strips anything outside a-z, 0-9, _ and -, so "My Arena!" becomes
 * "myarena"; a name that is empty after cleaning is rejected. Spawns of an arena in use cannot be
 * changed.
 */
public void setArenaSpawn(Player p,String arena,int point){arena=clean(arena);if(arena.isBlank()||arena.length()>32||occupied(arena)){plugin.msg(p,"&cInvalid or occupied arena.");return;}if(point!=1&&point!=2){plugin.msg(p,"&cArena point must be 1 or 2.");return;}writeLocation("arenas."+arena+".spawn"+point,p.getLocation());save();plugin.msg(p,"&aSet duel arena &e"+arena+" &aspawn &e"+point+"&a.");}
/**
 * Setting the section to null removes the arena's whole subtree, both spawns included.
 */
public void deleteArena(Player p,String arena){arena=clean(arena);if(arena.isBlank()||occupied(arena)){plugin.msg(p,"&cInvalid or occupied arena.");return;}data.set("arenas."+arena,null);save();plugin.msg(p,"&cDeleted duel arena &e"+arena+"&c.");}
/**
 * Outside Folia the whole start runs synchronously on the calling thread.
 */
private void start(Player a,Player b,String arena,double pot){if(plugin.platform().folia()){startRegionDuel(a,b,arena,pot);return;}
// Funds are reserved before any return location is written, so a failed reservation leaves nothing
// on disk.
Location spawn1=readLocation("arenas."+arena+".spawn1"),spawn2=readLocation("arenas."+arena+".spawn2");if(spawn1==null||spawn2==null)return;ActiveDuel duel=new ActiveDuel(UUID.randomUUID(),a.getUniqueId(),b.getUniqueId(),a.getLocation(),b.getLocation(),pot,arena);if(!plugin.economy().reserveDuel(duel.id(),duel.a(),duel.b(),pot/2D)){plugin.msg(a,"&cDuel cancelled: both players must afford the wager and payment must save.");plugin.msg(b,"&cDuel cancelled: both players must afford the wager and payment must save.");return;}
// Return points are saved before the teleport so that returnPlayer, onJoin and onRespawn can
// restore them later. If either teleport fails, the escrow is settled with no winner and both
// players are returned; returnPlayer does nothing for a player with no saved point.
writeLocation("returns."+duel.a(),duel.returnA());writeLocation("returns."+duel.b(),duel.returnB());save();if(a.teleport(spawn1)&&b.teleport(spawn2)){active.put(a.getUniqueId(),duel);active.put(b.getUniqueId(),duel);a.setHealth(Math.min(a.getMaxHealth(),20D));b.setHealth(Math.min(b.getMaxHealth(),20D));a.setFoodLevel(20);b.setFoodLevel(20);plugin.msg(a,"&cDuel started against &e"+b.getName()+"&c.");plugin.msg(b,"&cDuel started against &e"+a.getName()+"&c.");}else{plugin.economy().settleDuel(duel.id(),null);returnPlayer(a);returnPlayer(b);plugin.msg(a,"&cDuel cancelled because a teleport was blocked.");plugin.msg(b,"&cDuel cancelled because a teleport was blocked.");}
}

/** Region-safe Folia start. Each player's origin is captured on their
 * owning region. Both moves must succeed before either duelist becomes
 * active; otherwise the escrow is settled without a winner and both players
 * are sent back. */
private void startRegionDuel(Player a, Player b, String arena, double pot) {
    // A player or an arena already held by another region start makes this call return at once,
    // with no message.
    if (entering.contains(a.getUniqueId()) || entering.contains(b.getUniqueId()) || enteringArenas.contains(arena)) return;
    final Location spawn1 = readLocation("arenas." + arena + ".spawn1"), spawn2 = readLocation("arenas." + arena + ".spawn2");
    if (spawn1 == null || spawn2 == null) return;
    // The players and the arena are claimed before any asynchronous work, so a second accept
    // cannot pick this arena or these players meanwhile.
    entering.add(a.getUniqueId()); entering.add(b.getUniqueId()); enteringArenas.add(arena);

    // An origin is recorded only for a player who is online, alive and not combat-tagged on their
    // own region, so a size of 2 means both qualified.
    Map<UUID, Location> origins = new ConcurrentHashMap<>();
    CompletableFuture<Boolean> snapA = plugin.platform().onPlayer(a, () -> {
        if (a.isOnline() && !a.isDead() && !plugin.travel().tagged(a)) origins.put(a.getUniqueId(), a.getLocation());
    });
    CompletableFuture<Boolean> snapB = plugin.platform().onPlayer(b, () -> {
        if (b.isOnline() && !b.isDead() && !plugin.travel().tagged(b)) origins.put(b.getUniqueId(), b.getLocation());
    });
    // Both snapshot callbacks finish on the global scheduler, where the shared maps and sets are
    // read and written.
    CompletableFuture.allOf(snapA, snapB).whenComplete((ignored, error) -> plugin.platform().global(() -> {
        // If entering no longer holds both players, onQuit removed one of them while the snapshots
        // ran, so the start is abandoned.
        if (error != null || origins.size() != 2 || !entering.containsAll(List.of(a.getUniqueId(), b.getUniqueId()))) {
            endEntry(a, b, arena);
            plugin.msg(a, "&cDuel cancelled: a player became unavailable.");
            plugin.msg(b, "&cDuel cancelled: a player became unavailable.");
            return;
        }
        ActiveDuel duel = new ActiveDuel(UUID.randomUUID(), a.getUniqueId(), b.getUniqueId(), origins.get(a.getUniqueId()), origins.get(b.getUniqueId()), pot, arena);
        if (!plugin.economy().reserveDuel(duel.id(), duel.a(), duel.b(), pot / 2D)) {
            endEntry(a, b, arena);
            plugin.msg(a, "&cDuel funding failed.");
            plugin.msg(b, "&cDuel funding failed.");
            return;
        }
        // As in the synchronous path, the origins are saved before either move so that a later
        // join or respawn can restore them.
        writeLocation("returns." + duel.a(), duel.returnA());
        writeLocation("returns." + duel.b(), duel.returnB());
        save();

        CompletableFuture<Boolean> moveA = moveForDuel(a, spawn1);
        CompletableFuture<Boolean> moveB = moveForDuel(b, spawn2);
        CompletableFuture.allOf(moveA, moveB).whenComplete((ignoredMove, moveError) -> plugin.platform().global(() -> {
            // allOf has completed, so getNow returns each move's real result; the false default
            // cannot apply here. Each player must also still be in entering.
            boolean ok = moveError == null && Boolean.TRUE.equals(moveA.getNow(false)) && Boolean.TRUE.equals(moveB.getNow(false))
                && entering.containsAll(List.of(duel.a(), duel.b()));
            // The entry claims are released before the branch, so both success and failure free
            // the players and the arena.
            endEntry(a, b, arena);
            if (!ok) {
                plugin.economy().settleDuel(duel.id(), null);
                // Each return runs on that player's own region, and only for a living, online
                // player; a dead player is sent back by onRespawn.
                plugin.platform().player(a, () -> { if (a.isOnline() && !a.isDead()) returnPlayer(a); });
                plugin.platform().player(b, () -> { if (b.isOnline() && !b.isDead()) returnPlayer(b); });
                plugin.msg(a, "&cDuel cancelled because a teleport was blocked.");
                plugin.msg(b, "&cDuel cancelled because a teleport was blocked.");
                return;
            }
            // The duel becomes active before the per-player tasks run, so they can check it by
            // identity.
            active.put(duel.a(), duel);
            active.put(duel.b(), duel);
            for (Player player : List.of(a, b)) {
                plugin.platform().player(player, () -> {
                    // A player who went offline or died between the move and this task forfeits
                    // through leave. The identity check skips healing if the duel already ended or
                    // was replaced.
                    if (player.isOnline() && !player.isDead()) {
                        if (active.get(player.getUniqueId()) == duel) {
                            player.setHealth(Math.min(player.getMaxHealth(), 20D));
                            player.setFoodLevel(20);
                            plugin.msg(player, "&cDuel started.");
                        }
                    } else leave(player);
                });
            }
        }));
    }));
}

/**
 * Completes result with true only when this player's teleport succeeds. Every failure path
 * completes it with false, and later complete calls are ignored, so the first outcome stands.
 */
private CompletableFuture<Boolean> moveForDuel(Player player, Location destination) {
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    plugin.platform().onPlayer(player, () -> {
        // These checks repeat on the player's own region because their state may have changed
        // since the snapshot, including removal from entering by onQuit.
        if (!player.isOnline() || player.isDead() || plugin.travel().tagged(player)
            || !entering.contains(player.getUniqueId())) {
            result.complete(false);
            return;
        }
        // The destination is recorded before teleporting so that expectedTeleport can recognise
        // the move. The two-argument remove clears it only if it still maps to this destination.
        expectedTransfers.put(player.getUniqueId(), destination);
        try {
            plugin.platform().teleport(player, destination).whenComplete((ok, error) -> plugin.platform().global(() -> {
                expectedTransfers.remove(player.getUniqueId(), destination);
                result.complete(error == null && Boolean.TRUE.equals(ok));
            }));
        } catch (RuntimeException ex) {
            expectedTransfers.remove(player.getUniqueId());
            result.complete(false);
        }
    }).whenComplete((ran, error) -> { if (error != null || !Boolean.TRUE.equals(ran)) result.complete(false); });
    return result;
}

private void endEntry(Player a, Player b, String arena) {
    entering.remove(a.getUniqueId()); entering.remove(b.getUniqueId()); enteringArenas.remove(arena);
}
/**
 * The first remove looks the duel up; removing both players' keys makes a second call for the same
 * duel return early, for example a death followed by a quit. If settling fails, the escrow stays,
 * but the stats and messages still go out.
 */
private void finish(Player winner,Player loser,String reason){if(winner==null&&loser==null)return;UUID key=winner!=null?winner.getUniqueId():loser.getUniqueId();ActiveDuel duel=active.remove(key);if(duel==null)return;active.remove(duel.a());active.remove(duel.b());if(!plugin.economy().settleDuel(duel.id(),winner==null?null:winner.getUniqueId())){plugin.getLogger().severe("Duel "+duel.id()+" could not settle. Its escrow remains for recovery.");if(winner!=null)plugin.msg(winner,"&cYour wager payment could not be saved. Contact staff; the escrow is retained.");}if(winner!=null)plugin.travel().clearCombat(winner);if(loser!=null)plugin.travel().clearCombat(loser);if(winner!=null){plugin.economy().incrementStat(winner.getUniqueId(),"duel_wins",1);plugin.msg(winner,"&aYou won the duel by &e"+reason+"&a. Pot: &e"+Text.money(duel.pot())+"&a.");}if(loser!=null){plugin.economy().incrementStat(loser.getUniqueId(),"duel_losses",1);plugin.msg(loser,"&cYou lost the duel by &e"+reason+"&c.");}
// Players are sent back after 40 ticks, each on their own region and only while alive; a dead
// loser gets the return point through onRespawn.
plugin.platform().globalLater(()->{if(winner!=null)plugin.platform().player(winner,()->{if(winner.isOnline()&&!winner.isDead())returnPlayer(winner);});if(loser!=null)plugin.platform().player(loser,()->{if(loser.isOnline()&&!loser.isDead())returnPlayer(loser);});},40L);}
/**
 * Only player-on-player damage is handled. Damage involving anyone in entering is always
 * cancelled. Fights where neither side is a duelist pass unchanged; a duelist can only hit, and be
 * hit by, their own opponent.
 */
@EventHandler public void onDamage(EntityDamageByEntityEvent e){if(!(e.getEntity() instanceof Player victim)||!(BukkitCompat.attacker(e) instanceof Player attacker))return;if(entering.contains(victim.getUniqueId())||entering.contains(attacker.getUniqueId())){e.setCancelled(true);return;}ActiveDuel victimDuel=active.get(victim.getUniqueId());ActiveDuel attackerDuel=active.get(attacker.getUniqueId());if(victimDuel==null&&attackerDuel==null)return;if(victimDuel==null||attackerDuel==null||victimDuel!=attackerDuel||!victimDuel.opponent(attacker.getUniqueId()).equals(victim.getUniqueId())){e.setCancelled(true);plugin.msg(attacker,"&cThat player is not your duel opponent.");}}
/**
 * If the opponent is offline, winner is null and the escrow is settled with no winner.
 */
@EventHandler public void onDeath(PlayerDeathEvent e){Player loser=e.getEntity();ActiveDuel duel=active.get(loser.getUniqueId());if(duel==null)return;Player winner=Bukkit.getPlayer(duel.opponent(loser.getUniqueId()));finish(winner,loser,"kill");}
/**
 * Removing the player from entering makes the pending region start fail its containsAll checks and
 * cancel. Invites they sent or received are dropped, and an active duel counts as a forfeit.
 */
@EventHandler public void onQuit(PlayerQuitEvent e){entering.remove(e.getPlayer().getUniqueId());invites.values().removeIf(i->i.challenger().equals(e.getPlayer().getUniqueId())||i.target().equals(e.getPlayer().getUniqueId()));if(active.containsKey(e.getPlayer().getUniqueId()))leave(e.getPlayer());}
/**
 * Sends back players who still have a saved return point, for example after quitting mid-duel or a
 * shutdown.
 */
@EventHandler public void onJoin(PlayerJoinEvent e){plugin.platform().player(e.getPlayer(),()->{if(e.getPlayer().isOnline())returnPlayer(e.getPlayer());});}
/**
 * The saved return point becomes the respawn location and is cleared at once, before the respawn
 * happens.
 */
@EventHandler public void onRespawn(PlayerRespawnEvent e){Location loc=readLocation("returns."+e.getPlayer().getUniqueId());if(loc!=null){e.setRespawnLocation(loc);data.set("returns."+e.getPlayer().getUniqueId(),null);save();}}
/**
 * The stored entry is cleared only after a successful teleport. On Folia it is also cleared only
 * if the stored location still equals the one used, so an entry rewritten in the meantime
 * survives.
 */
private void returnPlayer(Player p){String key="returns."+p.getUniqueId();Location loc=readLocation(key);if(loc==null)return;if(plugin.platform().folia())plugin.platform().teleport(p,loc).whenComplete((ok,err)->plugin.platform().global(()->{if(err==null&&Boolean.TRUE.equals(ok)&&loc.equals(readLocation(key))){data.set(key,null);save();}}));
else if(p.teleport(loc)){data.set(key,null);save();}}

public void shutdown(){
 // Copying the values into a set visits each duel once, although it appears under two keys, and
 // lets the loop remove from active. Every duel is settled with no winner. On Folia nobody is
 // teleported here, so saved return points stay for onJoin or onRespawn.
 for(ActiveDuel d:new HashSet<>(active.values())){active.remove(d.a());active.remove(d.b());plugin.economy().settleDuel(d.id(),null);for(UUID id:List.of(d.a(),d.b())){Player p=Bukkit.getPlayer(id);if(!plugin.platform().folia()&&p!=null&&!p.isDead()){plugin.travel().clearCombat(p);returnPlayer(p);}}}invites.clear();save();}
/**
 * Only clicks on owned menu buttons whose view title is the duel menu are cancelled.
 */
@EventHandler public void onClick(InventoryClickEvent e){if(!OwnedInventory.buttonClick(e))return;if(!OwnedInventory.title(e.getView()).equals("SMP | Duels"))return;e.setCancelled(true);}
/**
 * The timeout is clamped to 1 to 600 seconds (default 60), so a setting of 0 gives 1 s and 900
 * gives 600 s.
 */
private boolean expired(DuelInvite invite){long timeout=Math.max(1,Math.min(600,plugin.getConfig().getLong("duels.invite-timeout-seconds",60)));return System.currentTimeMillis()-invite.createdAt()>timeout*1000L;}
/**
 * Always 0 or 1, since each target holds at most one invite.
 */
private int incoming(Player p){return invites.containsKey(p.getUniqueId())?1:0;}
/**
 * Players still in entering already count as in a duel, so they cannot be invited or accept a
 * second duel.
 */
public boolean inDuel(Player p){return active.containsKey(p.getUniqueId())||entering.contains(p.getUniqueId());}public boolean opponents(Player a,Player b){ActiveDuel d=active.get(a.getUniqueId());return d!=null&&d.opponent(a.getUniqueId()).equals(b.getUniqueId());}
/**
 * firstReadyArena follows the key order of the arenas section and skips arenas that are entering
 * or have an active duel.
 */
private List<String> arenas(){var sec=data.getConfigurationSection("arenas");return sec==null?List.of():List.copyOf(sec.getKeys(false));}private int readyArenaCount(){int n=0;for(String arena:arenas())if(readyArena(arena))n++;return n;}private String firstReadyArena(){for(String arena:arenas())if(readyArena(arena)&&!occupied(arena))return arena;return null;}private boolean readyArena(String arena){return readLocation("arenas."+arena+".spawn1")!=null&&readLocation("arenas."+arena+".spawn2")!=null;}private boolean occupied(String arena){return enteringArenas.contains(arena)||active.values().stream().anyMatch(d->d.arena().equals(arena));}private void writeLocation(String path,Location loc){data.set(path+".world",loc.getWorld().getName());data.set(path+".x",loc.getX());data.set(path+".y",loc.getY());data.set(path+".z",loc.getZ());data.set(path+".yaw",loc.getYaw());data.set(path+".pitch",loc.getPitch());}
/**
 * A missing world name, or a world not loaded now, makes the location null, which marks an arena
 * as not ready and makes returnPlayer do nothing. Missing coordinates read as 0.
 */
private Location readLocation(String path){String world=data.getString(path+".world");if(world==null||Bukkit.getWorld(world)==null)return null;return new Location(Bukkit.getWorld(world),data.getDouble(path+".x"),data.getDouble(path+".y"),data.getDouble(path+".z"),(float)data.getDouble(path+".yaw"),(float)data.getDouble(path+".pitch"));}
/**
 * clean maps a null name to "arena".
 */
private void fill(Inventory inv){ItemStack pane=button(Materials.GRAY_STAINED_GLASS_PANE," ",List.of(),"NONE");for(int i=0;i<inv.getSize();i++)inv.setItem(i,pane);}private ItemStack button(Material material,String name,List<String>lore,String action){return plugin.button(material,name,lore,actionKey,action);}private String clean(String s){return s==null?"arena":s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]","");}}
