/*
 * Records the latest join or quit event for each player UUID in a shared map, and offers a
 * reflective check of whether a player's network connection has closed. The check first prunes map
 * entries for players who are no longer online. It then reaches the server player's handle through
 * craftPlayerClass, which loadCraftPlayerClass must set before the check is used.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class Starter implements Listener {

    /**
     * Keyed by player UUID and holds the last PlayerJoinEvent or PlayerQuitEvent seen; a later
     * event replaces the earlier one.
     */
    public static Map playerEvents = new HashMap<>();
    public static Class craftPlayerClass = null;

    public static void loadCraftPlayerClass() {
        try {
            // The name is built from the package suffix, so the suffix ".X." gives
            // org.bukkit.craftbukkit.X.entity.CraftPlayer. On failure the field stays null.
            craftPlayerClass = Class.forName("org.bukkit.craftbukkit" + Initializer.getNmsPackageSuffix() + "entity.CraftPlayer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isConnectionClosed(Player player) {
        // Drop recorded events of players who are no longer online
        List<UUID> onlineUUIDs = Bukkit.getOnlinePlayers().stream().map(p -> p.getUniqueId()).collect(Collectors.toList());
        // Copies the key set first, so the map is not changed while its own key view is being
        // streamed.
        new HashSet<>(playerEvents.keySet()).stream().filter(uuid -> !onlineUUIDs.contains(uuid)).forEach(uuid -> {
            Event event = (Event) playerEvents.remove(uuid);
        });
        try {
            // On versions whose string starts with 1.7 or 1.16, the answer is false and no
            // reflection is done.
            if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.16")) {
                return false;
            }
            Object handle = craftPlayerClass.getMethod("getHandle").invoke(craftPlayerClass.cast(player));
            // Takes the first public field whose type is named PlayerConnection or
            // ServerGamePacketListenerImpl; if none is found, the connection counts as closed.
            Field playerConnection = Arrays.stream(handle.getClass().getFields()).filter(field -> field.getType().getSimpleName().equals("PlayerConnection") || field.getType().getSimpleName().equals("ServerGamePacketListenerImpl")).findFirst().orElse(null);
            if (playerConnection == null) {
                return true;
            }
            Object networkManager = playerConnection.get(handle);
            return (boolean) networkManager.getClass().getMethod("isDisconnected").invoke(networkManager);
        } catch (Exception e) {
            // Any reflective failure, such as a null craftPlayerClass, is also treated as a closed
            // connection.
            e.printStackTrace();
            return true;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        playerEvents.put(event.getPlayer().getUniqueId(), event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        playerEvents.put(event.getPlayer().getUniqueId(), event);
    }
}
