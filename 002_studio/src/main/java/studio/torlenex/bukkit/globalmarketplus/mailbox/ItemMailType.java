/*
 * Lists where a mailed item came from, each tied to a suffix of the message key
 * `Mail-Source-Type.<path>`. `getInformation` returns that message, and the overload fills in the
 * sender's details first.
 */
package studio.torlenex.bukkit.globalmarketplus.mailbox;

import java.util.Map;
import java.util.UUID;

import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public enum ItemMailType {
    FROM_GIFT("From-Gift"),
    FROM_TRANSACTION("From-Transaction"),
    FROM_AUCTION("From-Auction"),
    FROM_EXPIRE("From-Expire"),
    FROM_REMOVE("From-Removed"),
    FROM_FORCED_REMOVE("From-Forced-Removed"),
    FROM_MIGRATE("From-Migrate"),
    FROM_RETURNED("From-Returned"),
    OTHER_SOURCE("Other-Source");
    
    private final String configPath;
    
    private ItemMailType(String configPath) {
        this.configPath = configPath;
    }
    
    public String getInformation() {
        return MessageManager.getProtectedMessage("Mail-Source-Type." + configPath);
    }
    
    public String getInformation(UUID senderUUID, String senderName) {
        // The sender's name fills both `{sender}` and `{trader}`, and the UUID fills both UUID
        // placeholders. A missing value becomes the literal text "null".
        Map placeholders = MessageManager.getPlaceholders();
        placeholders.put("{sender}", (senderName != null ? senderName : "null"));
        placeholders.put("{trader}", (senderName != null ? senderName : "null"));
        placeholders.put("{senderUUID}", (senderUUID != null ? senderUUID.toString() : "null"));
        placeholders.put("{traderUUID}", (senderUUID != null ? senderUUID.toString() : "null"));
        return MessageManager.format(getInformation(), placeholders);
    }
    
    public static ItemMailType getType(String name) {
        try {
            // `valueOf` throws for an unknown or null name; both cases are caught here and return
            // null.
            return valueOf(name);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getConfigPath() {
        return configPath;
    }
}
