/*
 * Builds a new map from placeholder to chat component on each call, using the JSON components kept
 * by MessagePlaceholders.
 */
package studio.torlenex.bukkit.globalmarketplus.message;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;

// The JSON components (MessagePlaceholders) as handlers of a message: placeholder -> component.
public class MessageHandlers {

    public static Map<String, BaseComponent> getHandlers() {
        return resolveHandlers(MessageUtil.getDefaultPlaceholders());
    }

    public static Map<String, BaseComponent> resolveHandlers(Map placeholders) {
        Map<String, BaseComponent> handlers = new HashMap<>();
        // Every component is parsed again with the given placeholders, so changing the returned
        // map does not affect the stored components.
        MessagePlaceholders.getComponentsByPlaceholder().forEach((placeholder, value) -> handlers.put(placeholder, value.toComponent(placeholders)));
        return handlers;
    }

}
