/*
 * Lists the plugin's switchable modules, each tied to a display name that also forms its config
 * key.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;

public enum PluginModule {

    GLOBALMARKET("GlobalMarket"),
    MAILBOX("Mailbox"),
    PROFILE("Profile"),
    RECORDER("Recorder"),
    MONEY("Money"),
    CUSTOM_GUI("Custom-GUI"),
    SIGN_STORE("Sign-Store");

    private final String displayName;

    PluginModule(String displayName) {
        this.displayName = displayName;
    }

    public boolean isEnabled() {
        // Reads Module-Switches.<displayName>, for example Module-Switches.Custom-GUI for
        // CUSTOM_GUI, and does so fresh on each call.
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Module-Switches." + displayName);
    }

    public String getDisplayName() {
        return displayName;
    }
}
