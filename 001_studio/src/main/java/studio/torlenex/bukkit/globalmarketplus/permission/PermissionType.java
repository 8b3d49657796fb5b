/*
 * Names the three permission areas and maps each one to its own permission config file. getConfig
 * returns null only for a value its switch does not cover, and every current constant is covered.
 */
package studio.torlenex.bukkit.globalmarketplus.permission;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;

public enum PermissionType {
    
    COMMANDS,
    MERCHANDISE,
    PROFILE;

    public static ConfigFile getConfig(PermissionType type) {
        switch (type) {
            case COMMANDS:
                return ConfigFile.PERMISSION_COMMANDS;

            case MERCHANDISE:
                return ConfigFile.PERMISSION_MERCHANDISE;

            case PROFILE:
                return ConfigFile.PERMISSION_PROFILE;

            default:
                break;
        }
        return null;
    }
    
}
