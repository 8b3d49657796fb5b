// Stand-in for the Bukkit API's InvalidConfigurationException, written from the plugins' calls; not Bukkit's code.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
