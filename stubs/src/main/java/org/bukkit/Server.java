// Stand-in for the Bukkit API's Server, written from the plugins' calls; not Bukkit's code.
package org.bukkit;

import org.bukkit.plugin.ServicesManager;

public interface Server {

    ServicesManager getServicesManager();
}
