// Stand-in for the Bukkit API's YamlConfiguration, written from the plugins' calls; not Bukkit's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final String TYPE_KEY = "==";

    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException e) {
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            // The failure goes to the console sender as one message here, while Bukkit logs it at
            // SEVERE level with the exception.
            Bukkit.getConsoleSender().sendMessage("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    void copyDefaults() {
        defaults.forEach((path, value) -> {
            if (!isSet(path)) {
                set(path, value);
            }
        });
    }

    @Override
    public String saveToString() {
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        return header + (map.isEmpty() ? "" : yaml().dump(toYaml(this)));
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        map.clear();
        if (loaded != null) {
            fill(this, (Map<?, ?>) loaded);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) throws InvalidConfigurationException {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey(TYPE_KEY)) {
                fill(section.createSection(key), child);
            } else if (entry.getValue() != null) {
                section.set(key, fromYaml(entry.getValue()));
            }
        }
    }

    private static Object fromYaml(Object value) throws InvalidConfigurationException {
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            for (Object element : list) {
                result.add(fromYaml(element));
            }
            return result;
        }
        if (value instanceof Map<?, ?> values && values.containsKey(TYPE_KEY)) {
            try {
                // The == value must be a full class name with a static deserialize(Map), whereas
                // Bukkit also accepts registered aliases, a static valueOf(Map) and a constructor
                // taking a Map.
                return Class.forName(String.valueOf(values.get(TYPE_KEY))).getMethod("deserialize", Map.class).invoke(null, values);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidConfigurationException("Cannot deserialize " + values.get(TYPE_KEY), e);
            }
        }
        return value;
    }

    private static Object toYaml(Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof ConfigurationSection section) {
            section.getValues(false).forEach((key, child) -> result.put(key, toYaml(child)));
        } else if (value instanceof ConfigurationSerializable serializable) {
            // Always the full class name here, while Bukkit writes the alias from @SerializableAs
            // when the class declares one.
            result.put(TYPE_KEY, value.getClass().getName());
            serializable.serialize().forEach((key, child) -> result.put(key, toYaml(child)));
        } else if (value instanceof Map<?, ?> values) {
            values.forEach((key, child) -> result.put(String.valueOf(key), toYaml(child)));
        } else if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::toYaml).toList();
        } else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        } else {
            return value.toString();
        }
        return result;
    }
}
