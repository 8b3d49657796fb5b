/*
 * Maps each of the four permission categories to the ConfigFile that holds its permissions.
 */
package studio.torlenex.bukkit.globalmarketplus.permission;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;

public enum PermissionCategory {
    
    COMMANDS,
    MERCHANDISE,
    PROFILE,
    OTHERS;

    public static ConfigFile getConfig(PermissionCategory category) {
        switch (category) {
            case COMMANDS:
                return ConfigFile.PERMISSION_COMMANDS;
            case MERCHANDISE:
                return ConfigFile.PERMISSION_MERCHANDISE;
            case PROFILE:
                return ConfigFile.PERMISSION_PROFILE;
            case OTHERS:
                return ConfigFile.PERMISSION_OTHER;
            // Reached only by a constant added without its own case. A null category throws in the
            // switch instead.
            default:
                return null;
        }
    }
}
