// Stand-in for the Bukkit API's OfflinePlayer, written from the plugins' calls; not Bukkit's code.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    Player getPlayer();
}
