/*
 * Keeps each player's tablist header and footer and an optional sidebar filled from config
 * templates with placeholders. A timer runs updateAll every 100 ticks after 20 ticks, and join
 * triggers an immediate update. The boards map holds the sidebar scoreboard made for each player,
 * and previous holds the scoreboard they had before, which is restored when the sidebar is
 * switched off. Both maps are cleared on quit.
 */
package com.cyrito.listener;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/** Branded tablist and optional scoreboard. */
public class BrandingListener implements Listener {
    private final CyritoPlugin plugin;
    private final Map<UUID,Scoreboard> boards=new HashMap<>();
    private final Map<UUID,Scoreboard> previous=new HashMap<>();
    public BrandingListener(CyritoPlugin plugin){this.plugin=plugin; plugin.platform().globalTimer(this::updateAll, 20L, 100L);}    
    @EventHandler public void onJoin(PlayerJoinEvent e){ updatePlayer(e.getPlayer()); }
    /**
     * Each player's update is handed to platform().player rather than run directly inside the
     * timer.
     */
    private void updateAll(){ for(Player online : Bukkit.getOnlinePlayers()) plugin.platform().player(online, ()->updatePlayer(online)); }
    private void updatePlayer(Player p){
        if(plugin.getConfig().getBoolean("branding.tablist.enabled",true)) BukkitCompat.tab(p, replace(p,plugin.getConfig().getString("branding.tablist.header","&6&l%server%")), replace(p,plugin.getConfig().getString("branding.tablist.footer","&7/shop &8| &7/ah &8| &7/bounties")));
        // Scoreboards are not managed on Folia.
        if(plugin.platform().folia()) return; 
        // The disable branch only acts when the player's current board carries the smp_sidebar
        // objective. It then falls back to the main scoreboard if no earlier board was recorded.
        if(plugin.getConfig().getBoolean("branding.scoreboard.enabled",true) && plugin.economy().setting(p.getUniqueId(),"scoreboard")) updateScoreboard(p); else if(p.getScoreboard().getObjective("smp_sidebar") != null){ p.setScoreboard(previous.getOrDefault(p.getUniqueId(), Bukkit.getScoreboardManager().getMainScoreboard())); boards.remove(p.getUniqueId()); previous.remove(p.getUniqueId()); }
    }
    private void updateScoreboard(Player p){
        // getScoreboardManager can return null before the first world has loaded.
        ScoreboardManager manager=Bukkit.getScoreboardManager(); if(manager==null) return;
        Scoreboard current=p.getScoreboard();
        // A sidebar already shown on a board the plugin did not create is left alone.
        if(current.getObjective(DisplaySlot.SIDEBAR)!=null && current!=boards.get(p.getUniqueId())) return;
        // The previous board is recorded only when the plugin board is first made, so it holds the
        // board the player had before.
        Scoreboard board=boards.computeIfAbsent(p.getUniqueId(), id->{previous.put(id,current); return manager.getNewScoreboard();});
        Objective objective=board.getObjective("smp_sidebar"); if(objective==null) objective=board.registerNewObjective("smp_sidebar","dummy");
        objective.setDisplayName(BukkitCompat.scoreTitle(replace(p,plugin.getConfig().getString("branding.scoreboard.title","&6&l%server%"))));
        // Every entry is wiped on each refresh so lines that were removed or have changed do not
        // linger.
        board.getEntries().forEach(board::resetScores); plugin.platform().blankScores(objective); objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        List<String> lines=plugin.getConfig().getStringList("branding.scoreboard.lines");
        if(lines.isEmpty()) lines=List.of("&7Money: &a%money%","&7Shards: &d%shards%","&7Kills: &c%kills%","&7Bounty: &6%bounty%","&8/smp");
        // The list is copied because List.of and config lists may not allow the removeIf and add
        // calls below.
        lines=new ArrayList<>(lines);
        if(!plugin.economy().setting(p.getUniqueId(),"scoreboard_balance")) lines.removeIf(l->l.contains("%money%")||l.contains("%shards%"));
        // Coordinates are appended last, so they are dropped when 15 lines already exist.
        if(plugin.economy().setting(p.getUniqueId(),"scoreboard_coordinates")){ Location l=p.getLocation(); lines.add("&7XYZ: &f"+l.getBlockX()+" "+l.getBlockY()+" "+l.getBlockZ()); }
        // Scores count down from the line count, capped at 15, so the first line sits at the top.
        // With 5 lines the scores are 5, 4, 3, 2, 1.
        int score=Math.min(15,lines.size()), suffix=0;
        for(String raw : lines.stream().limit(15).toList()) {
            String row = BukkitCompat.scoreLine(replace(p, raw));
            // Scoreboard entries must be unique, so duplicates get an invisible color suffix.
            while(board.getEntries().contains(row)) row += ChatColor.values()[suffix++%ChatColor.values().length];
            objective.getScore(row).setScore(score--);
        }
        // The scoreboard is reassigned only when the player is not already showing this board.
        if(p.getScoreboard()!=board) p.setScoreboard(board);
    }
    /**
     * Nothing is restored on quit. The stored boards are simply forgotten.
     */
    @EventHandler public void quit(PlayerQuitEvent e){boards.remove(e.getPlayer().getUniqueId()); previous.remove(e.getPlayer().getUniqueId());}
    /**
     * Each placeholder value is looked up on every call, even when the template does not use it.
     */
    private String replace(Player p,String template){return Text.color(template.replace("%server%",plugin.serverName()).replace("%player%",p.getName()).replace("%money%",Text.money(plugin.economy().money(p.getUniqueId()))).replace("%shards%",String.valueOf(plugin.economy().shards(p.getUniqueId()))).replace("%kills%",String.valueOf(plugin.economy().stat(p.getUniqueId(),"kills"))).replace("%deaths%",String.valueOf(plugin.economy().stat(p.getUniqueId(),"deaths"))).replace("%bounty%",Text.money(plugin.economy().bounty(p.getUniqueId()))).replace("%online%",String.valueOf(Bukkit.getOnlinePlayers().size())));}    
}
