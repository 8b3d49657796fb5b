package studio.torlenex.bukkit.globalmarketplus.message;

import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;

// The JSON text of one component of the MessageConfigs/JSONComponents files (MessagePlaceholders keeps its placeholder).
public class PlaceholderValue {

    private final String json;

    public PlaceholderValue(YamlConfiguration config, String path) {
        this.json = config.getString(path + ".JSON");
        if (json == null) {
            throw new IllegalArgumentException("No JSON at " + path);
        }
        // A component that does not parse is reported by MessagePlaceholders when the file is loaded
        ComponentSerializer.parse(json);
    }

    public String getJson() {
        return json;
    }

    public String formatJson(Map<String, String> replace) {
        return MessageUtil.applyPlaceholders(json, replace);
    }

    public BaseComponent toComponent(Map replacements) {
        return new TextComponent(ComponentSerializer.parse(formatJson(replacements)));
    }

}
