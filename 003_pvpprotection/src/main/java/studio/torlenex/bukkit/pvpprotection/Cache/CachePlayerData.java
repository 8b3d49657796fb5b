/*
 * Keeps an in-memory PvP flag for each player, keyed by UUID in a static map, plus a second static
 * map holding the time each player last toggled, so that a configured delay can be enforced.
 * getPlayer returns the cached entry or builds one, taking the flag from the players file when
 * storage is on and an entry exists, and from the configured default otherwise. A toggle writes
 * the new flag back to that file when storage is on, and stamps the time unless the player has the
 * bypass permission. getCooldown and isCooldown read that stamp and drop it once it has expired.
 */
package studio.torlenex.bukkit.pvpprotection.Cache;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.pvpprotection.Main;
import studio.torlenex.bukkit.pvpprotection.Utils.PluginControl;

public class CachePlayerData {

    /**
     * Shared cache of every player's entry; entries are created on demand by getPlayer.
     */
    public static Map<UUID, CachePlayerData> playerdata = new HashMap<>();
    /**
     * Epoch milliseconds of each player's last toggle; no entry means no cooldown is running.
     */
    public static Map<UUID, Long> time = new HashMap<>();
    private boolean pvp;
    private final UUID uuid;

    @Deprecated
    public CachePlayerData(UUID uuid) {
        this.uuid = uuid;
        // The stored value is used only when the key exists; otherwise getBoolean would give false
        // instead of the configured default.
        if (PluginControl.storagePlayerSettings() && Main.players.get("Players." + uuid) != null) {
            pvp = Main.players.getBoolean("Players." + uuid);
        }else {
            pvp = Main.config.getBoolean("PvP-Status.Default-Enabled");
        }
    }

    /**
     * 判断玩家是否启用PvP
     * @return boolean PvP状态
     */
    public boolean enabledPvP() {
        return pvp;
    }

    /**
     * 返回玩家当前PvP操作的冷却时间
     * @return double 冷却时间
     */
    public double getCooldown() {
        long now = System.currentTimeMillis();
        if (time.get(uuid) == null) {
            return 0.0;
        }else if (time.get(uuid) + (Main.config.getDouble("PvP-Status.Toggle-delay") * 1000) - now <= 0.0) {
            time.remove(uuid);
            return 0.0;
        }
        if (time.get(uuid) != null) {
            // Example: stamp 10000, delay 5, now 12340 gives 2660 ms, so 2.66 s, formatted "2.7"
            // and parsed back to 2.7; Locale.ROOT keeps the dot separator that Double.valueOf
            // needs.
            return Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((time.get(uuid) + (Main.config.getDouble("PvP-Status.Toggle-delay") * 1000) - now) / 1000));
        }else {
            return 0.0;
        }
    }

    /**
     * 判断玩家是否在PvP操作冷却中
     * @return 是否在冷却中
     */
    public boolean isCooldown() {
        if (time.get(uuid) != null) {
            long now = System.currentTimeMillis();
            if (time.get(uuid) + (Main.config.getDouble("PvP-Status.Toggle-delay") * 1000) - now <= 0.0) {
                time.remove(uuid);
                return false;
            }else {
                // The rounded value is checked, so less than 0.05 s left formats as ".0", parses
                // to 0.0 and counts as no cooldown.
                return getCooldown() != 0.0;
            }
        }
        return false;
    }

    /**
     * 切换玩家PvP状态为指定状态
     */
    public void switchPvPStatus(boolean status) {
        pvp = status;
        if (PluginControl.storagePlayerSettings()) {
            // The player is looked up through Bukkit.getPlayer, so they must be online when
            // toggling.
            Main.players.set("Players." + Bukkit.getPlayer(uuid).getUniqueId(), pvp);
        }
        if (!Bukkit.getPlayer(uuid).hasPermission(Main.config.getString("Permissions.Cooldown-bypass"))) {
            // Start the cooldown from now; bypass holders never get a stamp, so isCooldown stays
            // false for them.
            time.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * 切换玩家PvP状态为相反状态
     */
    public void switchPvPStatus() {
        pvp = !pvp;
        if (PluginControl.storagePlayerSettings()) {
            Main.players.set("Players." + Bukkit.getPlayer(uuid).getUniqueId(), pvp);
        }
        if (!Bukkit.getPlayer(uuid).hasPermission(Main.config.getString("Permissions.Cooldown-bypass"))) {
            time.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * Lazily creates and caches the entry, so later calls for the same UUID return the same object
     * and its flag.
     */
    public static CachePlayerData getPlayer(Player player) {
        CachePlayerData cpdata = playerdata.get(player.getUniqueId());
        if (cpdata != null) {
            return cpdata;
        }
        cpdata = new CachePlayerData(player.getUniqueId());
        playerdata.put(player.getUniqueId(), cpdata);
        return cpdata;
    }

}
