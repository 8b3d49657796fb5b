// Stand-in for the Bukkit API's YamlConfigurationOptions, written from bStats' calls; not Bukkit's code.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private final YamlConfiguration config;
    String header;

    YamlConfigurationOptions(YamlConfiguration config) {
        this.config = config;
    }

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copy) {
        if (copy) {
            config.copyDefaults();
        }
        return this;
    }
}
