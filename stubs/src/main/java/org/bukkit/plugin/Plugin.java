// Stand-in for the Bukkit API's Plugin, written from the plugins' and bStats' calls; not Bukkit's code.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();
}
