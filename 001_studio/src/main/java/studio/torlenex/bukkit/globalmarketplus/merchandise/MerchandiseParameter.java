/*
 * Names the editable merchandise settings, each tied to a key under Default-Parameters in the
 * global market config and to a permission option path. getBooleanValue and getStringValue read
 * that key's default from the config on every call, and hasPermission checks the sender through
 * MessageSender.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public enum MerchandiseParameter {
    EDIT_ALL("Edit-All", "Edit-All"),
    REPRICING("Repricing-Time", "Parameters.Change-Price"),
    RETAIL_PRICE_REPRICING("Retail-Price-Repricing-Time", "Parameters.Change-Retail-Price"),
    HIDDEN_MERCHANDISE("Hide-Merchandise", "Parameters.Hide-Merchandise"),
    HIDDEN_MERCHANT_NAME("Hide-Merchant-Name", "Parameters.Hide-Merchant-Name"),
    NEVER_EXPIRE("Never-Expire", "Parameters.Never-Expire"),
    UNLIMITED("Unlimited", "Parameters.Unlimited");

    private final String paramaterConfigPath;
    private final String permissionOptionConfigPath;

    private MerchandiseParameter(String paramaterConfigPath, String permissionOptionConfigPath) {
        this.paramaterConfigPath = paramaterConfigPath;
        this.permissionOptionConfigPath = permissionOptionConfigPath;
    }

    // The Edit-All permission grants every parameter.
    public boolean hasPermission(CommandSender sender) {
        // EDIT_ALL is checked first, and the constant's own permission only if that fails, so for
        // EDIT_ALL itself the same check runs twice.
        return MessageSender.checkMerchandisePermission(sender, EDIT_ALL, false)
                ? true : MessageSender.checkMerchandisePermission(sender, this, false);
    }

    /**
     * Example: NEVER_EXPIRE reads Default-Parameters.Never-Expire; the value is fetched fresh on
     * each call rather than cached.
     */
    public boolean getBooleanValue() {
        return ConfigFile.GLOBAL_MARKET.getProtectedConfig()
                .getBoolean("Default-Parameters." + paramaterConfigPath);
    }

    public String getStringValue() {
        return ConfigFile.GLOBAL_MARKET.getProtectedConfig()
                .getString("Default-Parameters." + paramaterConfigPath);
    }

    public String getParamaterConfigPath() {
        return paramaterConfigPath;
    }

    public String getPermissionOptionConfigPath() {
        return permissionOptionConfigPath;
    }
}
