// Stand-in for a Bukkit server: a small in-memory host behind org.bukkit.Bukkit; part of the stand-in host, not Bukkit's code.
package host.standin.bukkit.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.TickScheduler;

/**
 * The host: its folder is the working directory, plugins keep their data in {@code plugins/<name>/}.
 * Everything sent to players and to the console is collected in {@link #getOutput()} as
 * {@code [to NAME] text} and {@code [console] text} lines, colour codes removed.
 */
public class StandInServer implements Server {

    private static volatile StandInServer current;

    private final List<String> output = new CopyOnWriteArrayList<>();
    private volatile Consumer<String> echo = line -> {
    };
    private final CommandSender console = new Console();
    private final PluginManager pluginManager = new PluginManager();
    private final TickScheduler scheduler = new TickScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<String, Player> known = new ConcurrentHashMap<>();
    private final List<JavaPlugin> toEnable = new ArrayList<>();
    private volatile boolean stopRequested;
    private volatile boolean stopped;

    public static StandInServer get() {
        return current;
    }

    /** Starts a fresh server in the working directory (stopping the previous one) and makes it Bukkit's. */
    public static StandInServer start() {
        if (current != null) {
            current.stop();
        }
        StandInServer server = new StandInServer();
        current = server;
        Bukkit.setServer(server);
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            server.worlds.put(name, new World(name));
        }
        for (String name : List.of("PlaceholderAPI", "Vault", "PlayerPoints")) {
            JavaPlugin standIn = name.equals("PlayerPoints") ? new PlayerPoints() : new JavaPlugin();
            standIn.init(new PluginDescriptionFile("name: " + name + "\nversion: stand-in\nmain: none\n"), null);
            server.pluginManager.addPlugin(standIn);
            standIn.markEnabled();
        }
        server.servicesManager.register(Economy.class, server.economy);
        server.commandMap.register("stop", "minecraft", new Command("stop") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!sender.isOp()) {
                    sender.sendMessage("You do not have permission to stop the server.");
                    return false;
                }
                server.stopRequested = true;
                return true;
            }
        });
        return server;
    }

    /** Loads a plugin from a jar, or from a classes directory on the class path (tests): not enabled yet. */
    public JavaPlugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        URL root;
        ClassLoader loader;
        File absolute = file.getAbsoluteFile();
        if (absolute.isDirectory()) {
            root = absolute.toURI().toURL();
            loader = Thread.currentThread().getContextClassLoader();
        } else {
            root = new URL("jar:" + absolute.toURI() + "!/");
            loader = new URLClassLoader(new URL[] {absolute.toURI().toURL()}, StandInServer.class.getClassLoader());
        }
        URLConnection connection = new URL(root, "plugin.yml").openConnection();
        connection.setUseCaches(false);
        PluginDescriptionFile description;
        try (InputStream in = connection.getInputStream()) {
            description = new PluginDescriptionFile(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, root);
        String prefix = description.getName().toLowerCase();
        description.getCommands().forEach((name, settings) -> {
            Map<String, Object> values = settings == null ? Map.of() : settings;
            PluginCommand command = new PluginCommand(name, plugin, Objects.toString(values.get("usage"), null),
                    Objects.toString(values.get("permission"), null));
            commandMap.register(name, prefix, command);
            Object aliases = values.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commandMap.register(String.valueOf(alias), prefix, command);
            }
        });
        pluginManager.addPlugin(plugin);
        toEnable.add(plugin);
        return plugin;
    }

    /** Enables the plugins loaded since the last call, in loading order. */
    public void enablePlugins() {
        for (JavaPlugin plugin : toEnable) {
            print("[console] ", "Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            pluginManager.enablePlugin(plugin);
        }
        toEnable.clear();
    }

    /** Runs one tick of the main loop; a requested stop happens here. */
    public void tick() {
        scheduler.tick();
        if (stopRequested) {
            stop();
        }
    }

    /** Disables every plugin (last loaded first); the server stays stopped. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
        HandlerList.unregisterAll();
    }

    public boolean isStopped() {
        return stopped;
    }

    public void print(String prefix, String text) {
        synchronized (output) {
            for (String line : String.valueOf(text).split("\n")) {
                String clean = prefix + line.replaceAll("§.?", "");
                output.add(clean);
                echo.accept(clean);
            }
        }
    }

    /** Every line printed so far (safe to stream while the plugins print); synchronize on it to read several lines at once. */
    public List<String> getOutput() {
        return output;
    }

    public void setEcho(Consumer<String> echo) {
        this.echo = echo;
    }

    public Player join(String name, boolean op) {
        Player player = known.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
        player.setOp(op);
        if (!online.contains(player)) {
            online.add(player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    public void quit(Player player) {
        if (online.contains(player)) {
            player.closeInventory();
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(player);
        }
    }

    /** A BungeeCord Connect message: the proxy takes the player to another server, so the player leaves this one. */
    public void moveToOtherServer(Player player, String serverName) {
        print("[bungee] ", player.getName() + " -> " + serverName);
        scheduler.runTask(null, () -> quit(player));
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
        } catch (RuntimeException e) {
            print("[console] ", "Unhandled exception executing '" + commandLine + "': " + e);
            e.printStackTrace();
            return false;
        }
        sender.sendMessage("Unknown command: " + commandLine.split(" ")[0]);
        return false;
    }

    public PluginCommand getPluginCommand(JavaPlugin plugin, String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command && command.getPlugin() == plugin ? command : null;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public TickScheduler getScheduler() {
        return scheduler;
    }

    public MemoryEconomy getEconomy() {
        return economy;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    /**
     * Only an exact, case-insensitive name matches here, while a Bukkit server also falls back to
     * the online player whose name starts with the given text, taking the shortest such name.
     */
    public Player getPlayer(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uuid) {
        return online.stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /**
     * An unknown name gets a new entry cached under its lower-case form, so later calls in any
     * letter case return that same object, and no profile lookup is made as a Bukkit server may
     * do.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        return known.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return known.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElseGet(() -> new Player(null, uuid));
    }
}
