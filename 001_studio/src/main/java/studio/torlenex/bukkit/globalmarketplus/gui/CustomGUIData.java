/*
 * Holds the settings of one custom GUI: its config file name, display name, optional permission
 * and loaded YAML. It creates a new CustomGUI for a player on each call of createGUI.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

import com.bradavan.lib.json.JSONObject;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class CustomGUIData {

    private final String configPath;    // 配置文件名
    private final String name;
    private final String permission;
    private final YamlConfiguration config;

    public CustomGUIData(String configPath, String name, String permission, YamlConfiguration config) {
        this.configPath = configPath;
        this.name = name;
        this.permission = permission;
        this.config = config;
    }

    public boolean hasPermission(CommandSender sender) {
        // A missing permission, or the word "false" in any case, means anyone may open the GUI.
        // Otherwise the sender needs exactly that permission.
        if (permission == null || permission.equalsIgnoreCase("false")) {
            return true;
        }
        return sender.hasPermission(permission);
    }

    public CustomGUI createGUI(Player player, JSONObject extraData) {
        // Each call builds a new CustomGUI linked to this data. Nothing is cached.
        return new CustomGUI(this, player, extraData);
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getName() {
        return name;
    }

    public YamlConfiguration getConfig() {
        return config;
    }
}
