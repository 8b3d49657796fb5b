// Stand-in for the Bukkit API's ConfigurationSection, written from the plugins' calls; not Bukkit's code.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCurrentPath() {
        return parent == null ? "" : parent.parent == null ? name : parent.getCurrentPath() + "." + name;
    }

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((k, v) -> values.put(key + "." + k, v));
            }
        });
        return values;
    }

    /**
     * This section holds no defaults, so contains and isSet give the same answer; in Bukkit,
     * contains also counts values from the defaults.
     */
    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection holder = holder(path, false);
        Object value = holder == null ? null : holder.map.get(lastKey(path));
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        if (value instanceof Map<?, ?> values) {
            createSection(path, values);
            return;
        }
        ConfigurationSection holder = holder(path, value != null);
        if (holder == null) {
            return;
        }
        if (value == null) {
            holder.map.remove(lastKey(path));
        } else {
            holder.map.put(lastKey(path), value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection holder = holder(path, true);
        ConfigurationSection section = new ConfigurationSection(holder, lastKey(path));
        holder.map.put(lastKey(path), section);
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((key, value) -> section.set(String.valueOf(key), value));
        return section;
    }

    private ConfigurationSection holder(String path, boolean create) {
        ConfigurationSection section = this;
        // Splits on a fixed '.', where Bukkit reads the path separator from the root
        // configuration's options.
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (!create) {
                    return null;
                }
                child = section.createSection(keys[i]);
            }
            section = (ConfigurationSection) child;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean || element instanceof Character) {
                    strings.add(element.toString());
                }
            }
        }
        return strings;
    }

    /**
     * Characters are skipped and strings are trimmed before the digit check, whereas Bukkit
     * converts characters to their code and parses strings without trimming.
     */
    public List<Integer> getIntegerList(String path) {
        List<Integer> integers = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Number number) {
                    integers.add(number.intValue());
                } else if (element instanceof String text && text.trim().matches("-?\\d+")) {
                    integers.add(Integer.valueOf(text.trim()));
                }
            }
        }
        return integers;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }
}
