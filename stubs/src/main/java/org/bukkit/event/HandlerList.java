// Stand-in for the Bukkit API's HandlerList, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class HandlerList {

    public record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private static final Map<Class<?>, HandlerList> BY_CLASS = new ConcurrentHashMap<>();
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    static HandlerList of(Class<?> eventClass) {
        return BY_CLASS.computeIfAbsent(eventClass, c -> new HandlerList());
    }

    public static HandlerList forEventClass(Class<?> eventClass) {
        try {
            return (HandlerList) eventClass.getMethod("getHandlerList").invoke(null);
        } catch (ReflectiveOperationException e) {
            // An event class without a static getHandlerList gets a shared list here instead of
            // the error Bukkit raises on registration.
            return of(eventClass);
        }
    }

    public void register(Handler handler) {
        handlers.add(handler);
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public List<Handler> getHandlers() {
        return handlers;
    }

    public static void unregisterAll() {
        ALL.forEach(list -> list.handlers.clear());
    }

    public static void unregisterAll(JavaPlugin plugin) {
        ALL.forEach(list -> list.handlers.removeIf(handler -> handler.plugin() == plugin));
    }
}
