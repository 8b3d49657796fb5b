/*
 * Decides whether a command sender may do something by reading one key's section of a permission
 * config file. A true Default lets everyone through. Otherwise the sender needs the configured
 * permission node. A player who lacks the node may still pass if their merchant group name is in
 * that key's Allowed-Groups list.
 */
package studio.torlenex.bukkit.globalmarketplus.permission;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;

public class PermissionChecker {

    public static boolean hasPermission(CommandSender sender, PermissionType permissionType, String key) {
        // Resolves the enum to its config file. All three current PermissionType constants are
        // mapped, so none of them yields null here.
        return hasPermission(sender, PermissionType.getConfig(permissionType), key);
    }

    public static boolean hasPermission(CommandSender sender, ConfigFile permissionFile, String key) {
        ProtectedConfig permissionConfig = permissionFile.getProtectedConfig();
        if (permissionConfig.getBoolean(key + ".Default")) {
            return true;
        } else {
            boolean hasPermission = sender.hasPermission(permissionConfig.getString(key + ".Permission"));
            // Players without the permission node may still be allowed through their merchant group
            if (!hasPermission && sender instanceof Player && permissionConfig.get(key + ".Allowed-Groups") != null) {
                Merchant merchant = Merchant.getMerchant((Player) sender);
                // The group name must match a list entry exactly, with the same case, because
                // List.contains compares strings with equals.
                hasPermission = permissionConfig.getStringList(key + ".Allowed-Groups").contains(merchant.getGroup().getGroupName());
            }
            return hasPermission;
        }
    }
    
}
