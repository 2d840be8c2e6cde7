/*
 * On a player death, counts the death. When another player did the killing, it also credits the
 * kill, pays kill shards, pays out and clears any bounty on the victim, and sends radar alerts.
 */
package com.cyrito.listener;

import com.cyrito.CyritoPlugin;
import com.cyrito.util.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Death and kill stats, kill shards, bounty payouts and premium bounty radar alerts. */
public class CombatRewardListener implements Listener {
    private final CyritoPlugin plugin;
    public CombatRewardListener(CyritoPlugin plugin){this.plugin=plugin;}
    @EventHandler public void onDeath(PlayerDeathEvent event){
        Player victim=event.getEntity(); plugin.economy().incrementStat(victim.getUniqueId(),"deaths",1);
        // Deaths with no killer, or where the victims killed themselves, still count but earn
        // nothing further.
        Player killer=victim.getKiller(); if(killer==null || killer.equals(victim)) return;
        plugin.economy().incrementStat(killer.getUniqueId(),"kills",1);
        // A kill-shards setting of zero or less skips both the payment and the message.
        int shards=plugin.getConfig().getInt("settings.kill-shards",10); if(shards>0){ plugin.economy().addShards(killer.getUniqueId(),shards); plugin.msg(killer,"&d+"+shards+" shards &7for defeating &e"+victim.getName()+"&7."); }
        // The bounty is cleared right after being paid, so a later death does not pay it again.
        double bounty=plugin.economy().bounty(victim.getUniqueId()); if(bounty>0){ plugin.economy().deposit(killer.getUniqueId(),bounty); plugin.economy().clearBounty(victim.getUniqueId()); plugin.msg(killer,"&aClaimed bounty on &e"+victim.getName()+"&a for "+Text.money(bounty)+"."); }
        // Alerts go to premium viewers with bounty_alerts on, other than the killer and victim,
        // for every player kill, whether or not a bounty was claimed.
        if(plugin.getConfig().getBoolean("settings.premium-bounty-radar",true)) for(Player viewer : plugin.getServer().getOnlinePlayers()) if(!viewer.equals(killer)&&!viewer.equals(victim)&&plugin.economy().premium(viewer)&&plugin.economy().setting(viewer.getUniqueId(),"bounty_alerts")) plugin.msg(viewer,"&cBounty radar: &e"+killer.getName()+" &7defeated &f"+victim.getName()+"&7.");
    }
}
