// Stand-in for the PlayerPoints plugin, written from GlobalMarketPlus's reflective calls: getAPI() and each player's points in memory; part of the stand-in host, not PlayerPoints' code.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class PlayerPoints extends JavaPlugin {

    private final Points api = new Points();

    public Points getAPI() {
        return api;
    }

    public static class Points {

        private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

        public int look(UUID player) {
            return points.getOrDefault(player, 0);
        }

        public synchronized boolean give(UUID player, int amount) {
            if (amount < 0) {
                return false;
            }
            points.merge(player, amount, Integer::sum);
            return true;
        }

        public synchronized boolean take(UUID player, int amount) {
            if (amount < 0 || look(player) < amount) {
                return false;
            }
            points.merge(player, -amount, Integer::sum);
            return true;
        }

        public boolean set(UUID player, int amount) {
            if (amount < 0) {
                return false;
            }
            points.put(player, amount);
            return true;
        }
    }
}
