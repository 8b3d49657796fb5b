package studio.torlenex.bukkit.globalmarketplus.configuration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.nms.Messages;

/**
 * Records what the plugin reads that is in no file: a key neither the user's file nor the bundled file holds
 * (ProtectedConfig then hands the reader null, 0 or false), a console message the language properties lack, and
 * the exceptions printed (but the failed CraftBukkit/NMS lookups the plugin falls back from). Call watch() before
 * a GmpHost boots; it stays for the JVM. Reads with a default and get() (which callers use to ask if a key is
 * there) are not counted.
 */
public class ConfigWatch {

    /**
     * Synchronized because the plugin's threads record faults too.
     */
    private static final List<String> faults = Collections.synchronizedList(new ArrayList<>());
    /**
     * The swap below happens once per JVM; later calls only clear the faults.
     */
    private static boolean watching = false;

    private static class WatchedConfig extends ProtectedConfig {

        private final ConfigFile file;

        WatchedConfig(ConfigFile file) {
            super(file);
            this.file = file;
        }

        private void check(String path) {
            // Null means neither the user's nor the bundled file holds the key; getters taking a
            // default are not overridden, so they never count.
            if (get(path) == null) {
                faults.add(file.getFileName() + " lacks " + path);
            }
        }

        @Override
        public String getString(String path) {
            check(path);
            return super.getString(path);
        }

        @Override
        public boolean getBoolean(String path) {
            check(path);
            return super.getBoolean(path);
        }

        @Override
        public int getInt(String path) {
            check(path);
            return super.getInt(path);
        }

        @Override
        public double getDouble(String path) {
            check(path);
            return super.getDouble(path);
        }

        @Override
        public List<String> getStringList(String path) {
            check(path);
            return super.getStringList(path);
        }

        @Override
        public ConfigurationSection getConfigurationSection(String path) {
            check(path);
            return super.getConfigurationSection(path);
        }

        @Override
        public ItemStack getItemStack(String path) {
            check(path);
            return super.getItemStack(path);
        }
    }

    /** Starts watching, or forgets the faults seen so far. */
    public static synchronized void watch() throws ReflectiveOperationException {
        faults.clear();
        if (watching) {
            return;
        }
        watching = true;
        // ConfigFile constants live for the JVM, so every later host reads through the watched
        // configs.
        Field field = ConfigFile.class.getDeclaredField("protectedConfig");
        field.setAccessible(true);
        for (ConfigFile file : ConfigFile.values()) {
            field.set(file, new WatchedConfig(file));
        }
        Messages.messages = new Properties() {
            @Override
            public boolean containsKey(Object key) {
                // Records the miss and still answers false, so the plugin's own fallback runs
                // unchanged.
                if (!super.containsKey(key)) {
                    faults.add("the language properties lack " + key);
                    return false;
                }
                return true;
            }

            @Override
            public String getProperty(String key) {
                // Properties.getProperty does not go through containsKey, so the lookup is checked
                // explicitly.
                containsKey(key);
                return super.getProperty(key);
            }
        };
        PrintStream err = System.err;
        // Autoflush flushes on each println, so every printed line is scanned; one flush may hold
        // several lines.
        System.setErr(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                for (String line : toString().split("\n")) {
                    // Matches "Exception in ..." or a qualified throwable such as
                    // "java.lang.IllegalStateException: x"; indented stack frames never match.
                    // Class-not-found for CraftBukkit or net.minecraft is the expected fallback
                    // and skipped.
                    if (line.matches("(Exception in .*|[\\w.$]+(Exception|Error)\\b.*)") && !line.matches(".*NotFoundException: (org\\.bukkit\\.craftbukkit|net\\.minecraft)\\..*")) {
                        faults.add(line);
                    }
                }
                // Forwarded to the real stderr, then reset so no line is scanned twice.
                err.print(toString());
                reset();
            }
        }, true));
    }

    /** The faults seen since the last call. */
    public static List<String> faults() {
        // Copy and clear under the list's lock so a fault added in between is not lost.
        synchronized (faults) {
            List<String> seen = new ArrayList<>(faults);
            faults.clear();
            return seen;
        }
    }
}
