// Stand-in for the Bukkit API's JavaPlugin, written from the plugins' calls; not Bukkit's code.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import host.standin.bukkit.server.StandInServer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {

    private PluginDescriptionFile description;
    private URL root;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    public final void init(PluginDescriptionFile pluginYml, URL resourceRoot) {
        description = pluginYml;
        root = resourceRoot;
        dataFolder = new File("plugins", pluginYml.getName());
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                String thrown = record.getThrown() == null ? "" : " " + record.getThrown();
                StandInServer.get().print("[console] ", "[" + getName() + "] " + level + new SimpleFormatter().formatMessage(record) + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return null;
    }

    public final void setEnabled(boolean enable) {
        if (enabled == enable) {
            return;
        }
        enabled = enable;
        try {
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error while " + (enable ? "enabling" : "disabling"), e);
            e.printStackTrace();
            if (enable) {
                getServer().getPluginManager().disablePlugin(this);
            }
        }
    }

    public final void markEnabled() {
        enabled = true;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final StandInServer getServer() {
        return StandInServer.get();
    }

    public final PluginCommand getCommand(String name) {
        return getServer().getPluginCommand(this, name);
    }

    public final InputStream getResource(String path) {
        try {
            URLConnection connection = new URL(root, path).openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Bukkit rejects a null or empty path with IllegalArgumentException and turns backslashes into
     * slashes before the lookup; this stub does neither.
     */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("Plugin " + getName() + " holds no resource " + path);
            }
            // When the file already exists and replace is false, Bukkit logs a warning that it
            // could not be saved; this stub returns without logging anything.
            if (target.exists() && !replace) {
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path, e);
        }
    }
}
