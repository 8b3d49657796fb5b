/*
 * Records each player's latest join or quit event by UUID, and checks through reflection whether a
 * player's network connection has closed. loadCraftPlayerClass must run after
 * NmsVersion.initialize; without the loaded class, every check answers not disconnected. Each
 * check also removes recorded events of players who are no longer online.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerConnectionTracker implements Listener {
    /**
     * Maps a player UUID to that player's most recent PlayerJoinEvent or PlayerQuitEvent.
     */
    public static Map quitJoinEvents = new HashMap();
    public static Class craftPlayerClass;

    /**
     * Does nothing when the version is unknown; a load failure is printed and leaves the class
     * null.
     */
    public static void loadCraftPlayerClass() {
        if (NmsVersion.nmsVersion != null) {
            try {
                craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + NmsVersion.nmsVersion + ".entity.CraftPlayer");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pruning runs before the reflection guard, so it happens on every call. Iterating over a copy
     * of the key set allows entries to be removed from the map during the pass.
     */
    public static boolean isPlayerDisconnected(Player p) {
        List onlinePlayers = (List) ((List) Bukkit.getOnlinePlayers().stream().map(pl -> pl.getUniqueId()).collect(Collectors.toList()));
        // Drop tracked events of players who are no longer online
        new HashSet(quitJoinEvents.keySet()).stream().filter(uuid -> !onlinePlayers.contains(uuid)).forEach(uuid -> quitJoinEvents.remove(uuid));
        // Without reflection, the player is treated as still connected.
        if (NmsVersion.nmsVersion == null || craftPlayerClass == null) {
            return false;
        }
        try {
            Object craftPlayer = PlayerConnectionTracker.craftPlayerClass.getMethod("getHandle", new Class[0]).invoke(PlayerConnectionTracker.craftPlayerClass.cast(p), new Object[0]);
            Field playerConnectionField = (Field) Arrays.stream(craftPlayer.getClass().getFields()).filter(method -> method.getType().getSimpleName().equals("PlayerConnection")).findFirst().orElse(null);
            // A missing PlayerConnection field counts as disconnected.
            if (playerConnectionField == null) {
                return true;
            }
            Object playerConnection = playerConnectionField.get(craftPlayer);
            // Calls the connection's public isDisconnected() and unboxes its answer.
            return (Boolean) playerConnection.getClass().getMethod("isDisconnected", new Class[0]).invoke(playerConnection, new Object[0]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Quit and join both write the same key, so the entry holds whichever event happened last.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent e) {
        quitJoinEvents.put(e.getPlayer().getUniqueId(), e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent e) {
        quitJoinEvents.put(e.getPlayer().getUniqueId(), e);
    }
}
