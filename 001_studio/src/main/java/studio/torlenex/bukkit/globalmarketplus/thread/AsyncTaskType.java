/*
 * Maps each async-task kind to its config path and decides from that config whether a command or
 * event should be handled off the main thread. The Global-Async-Task flag overrides both lists.
 */
package studio.torlenex.bukkit.globalmarketplus.thread;

import org.bukkit.event.Event;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;

public enum AsyncTaskType {
    
    GLOBAL_ASYNC("Global-Async-Task"),
    COMMANDS("Commands"),
    LISTENER("Listener");
    
    private final String configPath;
    
    /**
     * For example, COMMANDS resolves to "Async-Thread-Settings.Async-Task-Settings.Commands".
     */
    AsyncTaskType(String configSection) {
        this.configPath = "Async-Thread-Settings.Async-Task-Settings." + configSection;
    }
    
    /**
     * Joins the arguments with single spaces and tests case-insensitive prefixes.
     * ["market","sell","10"] becomes "market sell 10", which matches a configured line "Market
     * Sell". An empty array becomes "", which only an empty configured line matches.
     */
    public static boolean isAsyncCommand(String[] command) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        
        if (config.getBoolean(GLOBAL_ASYNC.getConfigPath())) return true;
        
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < command.length; i++) {
            builder.append(command[i]);
            if (i < command.length - 1) builder.append(" ");
        }
        
        return config.getStringList(COMMANDS.getConfigPath()).stream().anyMatch(line -> builder.toString().toLowerCase().startsWith(line.toLowerCase()));
    }
    
    public static boolean isAsyncEvent(Event event) {
        return isAsyncEvent(event.getEventName());
    }
    
    /**
     * Event names must match a configured line exactly, ignoring case.
     */
    public static boolean isAsyncEvent(String eventName) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        
        if (config.getBoolean(GLOBAL_ASYNC.getConfigPath())) return true;
        
        return config.getStringList(LISTENER.getConfigPath()).stream().anyMatch(line -> line.equalsIgnoreCase(eventName));
    }

    public String getConfigPath() {
        return configPath;
    }
    
}
