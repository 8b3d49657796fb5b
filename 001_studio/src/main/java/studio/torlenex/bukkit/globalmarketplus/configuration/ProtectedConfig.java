/*
 * Keeps one YAML file of plugins/GlobalMarketPlus in memory and answers reads from it, falling
 * back to the bundled language copy key by key. reload first copies the bundled file for the
 * current locale when the file is absent, then parses it with the charset the messages name, and
 * save writes the in-memory tree back. Each getter asks source which tree holds the path, so a key
 * present in the user's file wins and any other key is answered by LanguageConfigLoader. The
 * readFailed flag links reload and save: after a failed parse, save does nothing.
 */
package studio.torlenex.bukkit.globalmarketplus.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.message.LocaleLanguage;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;

// One file of the data folder; a key the user's file lacks is read from the bundled file of the language
public class ProtectedConfig {

    private final ConfigFile configFile;
    private final File file;
    /**
     * volatile, so the object that reload swaps in is visible to other threads reading through
     * source.
     */
    private volatile YamlConfiguration config = new YamlConfiguration();
    /**
     * Set when the last reload could not read or parse the file, and cleared by the next reload
     * that succeeds.
     */
    private volatile boolean readFailed;

    public ProtectedConfig(ConfigFile configFile) {
        this.configFile = configFile;
        // A relative path, so it resolves against the working directory of the server process.
        this.file = new File("plugins/GlobalMarketPlus/", configFile.getFileName());
    }

    public void reload() {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // The bundled default is copied only when the user has no file, so an existing file is
            // never replaced by it.
            try (InputStream inputStream = Main.class.getResourceAsStream("/Languages/" + LocaleLanguage.getLocaleLanguage().getFolderName() + "/" + configFile.getLocalFilePath())) {
                Files.copy(inputStream, file.toPath());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The file is parsed into a fresh object, and config is assigned only on success, so a
        // failed read leaves the previous tree in place for the getters.
        YamlConfiguration loaded = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Messages.getMessage("Charset"))) {
            loaded.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            ex.printStackTrace();
            readFailed = true;
            return;
        }
        readFailed = false;
        config = loaded;
    }

    public void save() {
        // After a failed read, the in-memory tree does not match the file, and writing it would
        // replace what the user wrote, so nothing is saved until a reload succeeds.
        if (readFailed) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Messages.getMessage("Charset"))) {
            writer.write(config.saveToString());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The user's tree is used when it holds any non-null value at the path, otherwise the bundled
     * tree. For example, a key deleted from the file is read from the default, while a key set to
     * false is read from the file.
     */
    private ConfigurationSection source(String path) {
        return config.get(path) != null ? config : LanguageConfigLoader.getConfiguration(configFile);
    }

    public Object get(String path) {
        return source(path).get(path);
    }

    public Object getObject(String path) {
        return get(path);
    }

    public String getString(String path) {
        return source(path).getString(path);
    }

    public boolean getBoolean(String path) {
        return source(path).getBoolean(path);
    }

    public boolean getBoolean(String path, boolean def) {
        return source(path).getBoolean(path, def);
    }

    public int getInt(String path) {
        return source(path).getInt(path);
    }

    public double getDouble(String path) {
        return source(path).getDouble(path);
    }

    public double getDouble(String path, double def) {
        return source(path).getDouble(path, def);
    }

    public List<String> getStringList(String path) {
        return source(path).getStringList(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return source(path).getConfigurationSection(path);
    }

    public ConfigurationSection getSection(String path) {
        return getConfigurationSection(path);
    }

    public ItemStack getItemStack(String path) {
        return source(path).getItemStack(path);
    }

    /**
     * Writes only to the in-memory tree. The value reaches disk on save and is lost if a reload
     * runs first.
     */
    public void set(String path, Object value) {
        config.set(path, value);
    }

    public YamlConfiguration getConfig() {
        return config;
    }

}
