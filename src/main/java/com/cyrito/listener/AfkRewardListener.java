/*
 * Grants shard rewards once a minute and ends AFK sessions when a player moves. The reward timer
 * checks membership in the shared AfkSessions set. Move and quit events remove players from that
 * set. The join handler ensures the player's economy record exists and applies night vision.
 */
package com.cyrito.listener;

import com.cyrito.CyritoPlugin;
import com.cyrito.gui.AfkSessions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Online, premium, and AFK shard rewards, granted once per minute. */
public class AfkRewardListener implements Listener {
    private final CyritoPlugin plugin;
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second, used for both the first delay and the
     * period.
     */
    public AfkRewardListener(CyritoPlugin plugin){this.plugin=plugin; plugin.platform().globalTimer(this::rewardOnlinePlayers, 1200L, 1200L);}    
    @EventHandler public void onJoin(PlayerJoinEvent event){ plugin.economy().ensure(event.getPlayer()); plugin.menus().applyNightVision(event.getPlayer()); }
    @EventHandler public void onQuit(PlayerQuitEvent event){ AfkSessions.ACTIVE.remove(event.getPlayer().getUniqueId()); }
    /**
     * Only a change of block counts as movement, so turning the head or shifting within a block
     * keeps the session. Moving from x 10.2 to x 10.8 stays in block 10.
     */
    @EventHandler public void onMove(PlayerMoveEvent event){ if(!AfkSessions.ACTIVE.contains(event.getPlayer().getUniqueId())) return; if(event.getFrom().getBlockX() != event.getTo().getBlockX() || event.getFrom().getBlockY() != event.getTo().getBlockY() || event.getFrom().getBlockZ() != event.getTo().getBlockZ()){ AfkSessions.ACTIVE.remove(event.getPlayer().getUniqueId()); plugin.msg(event.getPlayer(), "&cAFK rewards disabled because you moved.");} }

    private void rewardOnlinePlayers(){
        // The AFK and premium amounts are read once per run, while the interval and online amount
        // are read again for each player.
        int afk=plugin.getConfig().getInt("settings.afk-shards-per-minute",1);
        int premium=plugin.getConfig().getInt("settings.premium-online-shards-per-minute",1);        
        plugin.platform().eachPlayer(player->{
            int reward=0;
            // The counter is raised before the check, so with an interval of 10 the online shards
            // arrive at minutes 10, 20 and so on.
            plugin.economy().incrementStat(player.getUniqueId(),"online-reward-minutes",1);
            // The floor of 1 keeps the modulo from dividing by zero when the setting is zero or
            // negative.
            int interval=Math.max(1, plugin.getConfig().getInt("settings.online-shards-interval-minutes",10));
            if(plugin.economy().stat(player.getUniqueId(),"online-reward-minutes")%interval==0) reward += Math.max(0, plugin.getConfig().getInt("settings.online-shards",1));
            if(AfkSessions.ACTIVE.contains(player.getUniqueId())) reward += afk;
            if(plugin.economy().premium(player)){
                reward += premium;
                // Interest is floor(shards × rate), capped. At rate 0.02, 5000 shards give 100,
                // and 20000 shards give 400, which is cut to the cap of 250. The next line drops
                // negative results.
                int interest=Math.min(plugin.getConfig().getInt("settings.premium-shard-interest-cap",250), (int)Math.floor(plugin.economy().shards(player.getUniqueId())*plugin.getConfig().getDouble("settings.premium-shard-interest",0.02)));
                reward += Math.max(0, interest);
            }
            // When the total is zero, addShards is never called.
            if(reward>0) plugin.economy().addShards(player.getUniqueId(), reward);
        });
    }
}
