// Stand-in for the Bukkit API's Messenger (plugin channels), written from the plugins' calls; not Bukkit's code.
package org.bukkit.plugin.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {

    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(plugin.getName() + " " + channel);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + " " + channel);
    }
}
