// Stand-in for the Bukkit API's PluginManager, written from the plugins' calls; not Bukkit's code.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import host.standin.bukkit.server.StandInServer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        plugin.getDescription().getPermissions().forEach((name, value) ->
                permissionDefaults.put(name, String.valueOf(value == null ? "op" : value.getOrDefault("default", "op"))));
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public boolean isPluginEnabled(String name) {
        JavaPlugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public boolean isGrantedByDefault(String permission) {
        String value = permission == null ? null : permissionDefaults.get(permission);
        return "true".equalsIgnoreCase(value) || "not op".equalsIgnoreCase(value) || "notop".equalsIgnoreCase(value);
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /**
     * Bukkit's disable also unregisters the plugin's services and plugin channels; this stub only
     * drops its event handlers and cancels its tasks, so ServicesManager and Messenger entries
     * stay behind.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.setEnabled(false);
            HandlerList.unregisterAll(plugin);
            StandInServer.get().getScheduler().cancelTasks(plugin);
        }
    }

    /**
     * Bukkit throws IllegalPluginAccessException when a plugin that is not enabled registers
     * listeners; this stub has no such check and registers the handlers anyway.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    HandlerList.forEventClass(method.getParameterTypes()[0])
                            .register(new HandlerList.Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
                }
            }
        }
    }

    /**
     * Bukkit throws IllegalStateException when an asynchronous event is fired on the main thread
     * or a synchronous one off it; this stub makes no thread check.
     */
    public void callEvent(Event event) {
        for (HandlerList.Handler handler : event.getHandlers().getHandlers()) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                StandInServer.get().print("[console] ", "Could not pass " + event.getEventName() + " to " + handler.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
