/*
 * Lists the per-merchant settings. Each constant pairs a key under "Default-Parameters." in the
 * MERCHANT configuration with a path used for permission checks. hasPermission passes when the
 * sender passes either the EDIT_ALL check or the constant's own check. The getters read the
 * configured default value each time they are called.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant;

import java.util.List;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public enum MerchantParameter {
    
    /**
     * Unlike the other constants, EDIT_ALL's permission path has no "Parameters." prefix.
     * hasPermission treats it as a grant that covers every parameter.
     */
    EDIT_ALL("Edit-All", "Edit-All"),
    HIDDEN_MERCHANDISES("Hide-Merchandises", "Parameters.Hide-Merchandises"),
    HIDDEN_MERCHANT_NAME("Hide-Merchant-Name", "Parameters.Hide-Merchant-Name"),
    MERCHANDISE_SORT("Merchandise-Sort", "Parameters.Merchandise-Sort"),
    ITEM_MAIL_SORT("Item-Mail-Sort", "Parameters.Item-Mail-Sort"),
    STORE_CLOSED("Store-Closed", "Parameters.Store-Closed"),
    MAILBOX_LOCKED("Mailbox-Locked", "Parameters.Mailbox-Locked"),
    STORE_NAME("Store-Name", "Parameters.Store-Name"),
    STORE_DESCRIPTION("Store-Description", "Parameters.Store-Description");
    
    private final String paramaterConfigPath;
    private final String permissionOptionConfigPath;
    
    private MerchantParameter(String paramaterConfigPath, String permissionOptionConfigPath) {
        this.paramaterConfigPath = paramaterConfigPath;
        this.permissionOptionConfigPath = permissionOptionConfigPath;
    }
    
    public boolean hasPermission(CommandSender sender) {
        // EDIT_ALL is checked first, so holding it is enough for any parameter. For EDIT_ALL
        // itself, both checks test the same constant.
        return MessageSender.checkProfilePermission(sender, EDIT_ALL, false) ? true : MessageSender.checkProfilePermission(sender, this, false);
    }
    
    /**
     * For example, STORE_CLOSED reads "Default-Parameters.Store-Closed". Nothing is cached, so
     * each call reflects the current config.
     */
    public boolean getBoolean() {
        return ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Default-Parameters." + paramaterConfigPath);
    }
    
    public String getString() {
        return ConfigFile.MERCHANT.getProtectedConfig().getString("Default-Parameters." + paramaterConfigPath);
    }
    
    public List getStringList() {
        return ConfigFile.MERCHANT.getProtectedConfig().getStringList("Default-Parameters." + paramaterConfigPath);
    }

    public String getParamaterConfigPath() {
        return paramaterConfigPath;
    }

    public String getPermissionOptionConfigPath() {
        return permissionOptionConfigPath;
    }
}
