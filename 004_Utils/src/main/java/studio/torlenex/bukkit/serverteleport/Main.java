/*
 * Plugin entry point that on enable stores itself for getInstance, copies the bundled Config.yml
 * and Messages.yml into the data folder only when they are absent, loads both into the static
 * config and messages fields, and registers the outgoing BungeeCord channel. Those fields and
 * getInstance give null until onEnable has run.
 */
package studio.torlenex.bukkit.serverteleport;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    private static Main instance;
    public static FileConfiguration config;
    public static FileConfiguration messages;

    @Override
    public void onEnable() {
        instance = this;
        if (!new File(this.getDataFolder(), "Config.yml").exists()) {
            this.saveResource("Config.yml", true);
        }
        if (!new File(this.getDataFolder(), "Messages.yml").exists()) {
            this.saveResource("Messages.yml", true);
        }
        config = YamlConfiguration.loadConfiguration(new File(this.getDataFolder(), "Config.yml"));
        messages = YamlConfiguration.loadConfiguration(new File(this.getDataFolder(), "Messages.yml"));
        this.getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
    }

    public static Main getInstance() {
        return instance;
    }
}
