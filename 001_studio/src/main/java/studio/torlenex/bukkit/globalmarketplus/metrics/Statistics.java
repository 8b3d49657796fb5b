/*
 * bStats metrics for a plugin, registered under the given numeric plugin id.
 */
package studio.torlenex.bukkit.globalmarketplus.metrics;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

public class Statistics extends Metrics {

    public Statistics(JavaPlugin plugin, int pluginId) {
        super(plugin, pluginId);
    }

}
