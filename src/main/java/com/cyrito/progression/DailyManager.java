/*
 * Pays the daily login reward. The first join of a day credits the config's daily.money and
 * daily.shards through an economy reward receipt whose id is made of the player and the day, so a
 * repeat never pays twice. The day of each player's last reward is kept in daily.yml under
 * players.<uuid>, as the server's local date.
 */
package com.cyrito.progression;

import com.cyrito.CyritoPlugin;
import com.cyrito.util.SafeYaml;
import com.cyrito.util.Text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class DailyManager implements Listener {
    private final CyritoPlugin plugin;
    private final File file;
    private FileConfiguration data;

    public DailyManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "daily.yml");
        this.data = SafeYaml.load(file);
    }

    public void reload() {
        data = SafeYaml.load(file);
    }

    public void save() {
        try { SafeYaml.save(data, file); }
        catch (IOException ex) { plugin.getLogger().warning("Could not save daily.yml: " + ex.getMessage()); }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String today = LocalDate.now().toString();
        String last = data.getString("players." + uuid);
        if (today.equals(last)) return;
        // Explicit defaults skip the bundled config's defaults, so without a daily section in
        // config.yml both amounts are 0 and nothing is paid.
        double money = plugin.getConfig().getDouble("daily.money", 0);
        int shards = plugin.getConfig().getInt("daily.shards", 0);
        if (money <= 0 && shards <= 0) return;
        // This listener runs before the one that creates the account, and a credit to a missing
        // account would make it look already created.
        plugin.economy().ensure(player);
        // A refused credit (negative amounts, a failed save) leaves the day unrecorded, so the
        // next join tries again.
        if (!plugin.economy().creditReward(receipt(uuid, today), uuid, money, shards)) return;
        // Only today's receipt is needed from now on; dropping the previous one keeps players.yml
        // from growing by one receipt per player and day.
        if (last != null) plugin.economy().forgetRewardPayment(receipt(uuid, last));
        data.set("players." + uuid, today);
        save();
        plugin.msg(player, "&aDaily reward: &e" + Text.money(money) + "&a and &e" + shards + " shards&a.");
    }

    /** A name-based UUID string, the 36-character form creditReward accepts as a receipt id. */
    private static String receipt(UUID uuid, String day) {
        return UUID.nameUUIDFromBytes(("daily:" + uuid + ":" + day).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
