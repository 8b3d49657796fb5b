/*
 * Plugin entry point. On enable it sets the shared instance and loads Config.yml and Messages.yml
 * from a fixed path. It then hands off to PluginControl for the remaining files and commands, and
 * registers the two listeners. If PlaceholderAPI is running, it also registers a placeholder
 * expansion. On disable it asks PluginControl to save player data. Other classes read the static
 * configuration fields directly, so those fields are only valid once onEnable has run.
 */
package studio.torlenex.bukkit.pvpprotection;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;

import studio.torlenex.bukkit.pvpprotection.Events.PvP;
import studio.torlenex.bukkit.pvpprotection.Events.Select;
import studio.torlenex.bukkit.pvpprotection.Placeholders.PlaceholderAPIHook;
import studio.torlenex.bukkit.pvpprotection.Utils.PluginControl;

public class Main extends JavaPlugin {

    private static Main instance;
    /**
     * Shared statically, so any class reads settings and permission nodes without a plugin
     * reference.
     */
    public static FileConfiguration config;
    public static FileConfiguration messages;
    public static FileConfiguration players;
    public static FileConfiguration regions;

    @Override
    public void onEnable() {
        // Compares the name declared in the plugin description with a fixed expected name.
        if (!this.getDescription().getName().equals("PvPProtection")) {
            this.getServer().getConsoleSender().sendMessage("§c您不可以私自修改我们插件的名字。");
            try {
                Bukkit.getPluginManager().disablePlugin(this);
            } catch (UnknownDependencyException e) { }
        }
        // Set before the setup calls below, so code that reaches getInstance during setup gets
        // this plugin.
        instance = this;
        // These paths resolve against the server's working directory, not the plugin's data
        // folder.
        config = YamlConfiguration.loadConfiguration(new File("plugins/PvPProtection/Config.yml"));
        messages = YamlConfiguration.loadConfiguration(new File("plugins/PvPProtection/Messages.yml"));
        PluginControl.reloadFile();
        PluginControl.InitializationCommand();
        Bukkit.getPluginManager().registerEvents(new PvP(), this);
        Bukkit.getPluginManager().registerEvents(new Select(), this);
        // The hook is built only when PlaceholderAPI is enabled, so its classes are not touched
        // when that plugin is absent.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderAPIHook().register();
        }
    }

    @Override
    public void onDisable() {
        PluginControl.savePlayers();
    }

    public static Main getInstance() {
        return instance;
    }
}
