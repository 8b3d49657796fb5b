/*
 * Names the plugin's switchable modules, each turned on or off by a boolean under Module-Switches
 * in the protected config.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;

public enum ModuleSwitch {

    GLOBALMARKET("GlobalMarket"),
    MAILBOX("Mailbox"),
    PROFILE("Profile"),
    RECORDER("Recorder"),
    MONEY("Money"),
    CUSTOM_GUI("Custom-GUI"),
    SIGN_STORE("Sign-Store");

    private final String displayName;

    private ModuleSwitch(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Read from the loaded config on every call; for example, CUSTOM_GUI reads
     * Module-Switches.Custom-GUI.
     */
    public boolean isEnabled() {
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Module-Switches." + displayName);
    }

    public String getDisplayName() {
        return displayName;
    }

}
