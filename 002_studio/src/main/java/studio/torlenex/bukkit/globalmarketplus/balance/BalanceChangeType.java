/*
 * Enumerates the kinds of balance change, and each constant keeps a fixed key that picks its
 * display text from the messages config.
 */
package studio.torlenex.bukkit.globalmarketplus.balance;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public enum BalanceChangeType {

    TRANSACTION("Transaction"),
    DEPOSIT("Deposit"),
    BIDDING("Bidding"),
    TAX("Tax"),
    TRANSFER("Transfer"),
    REFUND("Refund"),
    OPERATION("Operation"),
    PROFILE_TASK("Profile-Task");

    private final String name;

    private BalanceChangeType(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        // Appends the raw key to a fixed message path, so PROFILE_TASK looks up
        // "...Type-Info.Profile-Task"; getName returns that same key without the lookup.
        return MessageManager.getMessage(ConfigFile.MESSAGES, "Command-Messages.Admin.Recorder.Balance-Change.Type-Info." + this.name);
    }

    public String getName() {
        return name;
    }

}
