/*
 * Names where a mail came from and ties each source to a message path. The source text is built
 * from that path with the sender placeholders filled in.
 */
package studio.torlenex.bukkit.globalmarketplus.mailbox;

import java.util.Map;
import java.util.UUID;

import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public enum ItemMailType {

	FROM_GIFT("From-Gift"),
	FROM_TRANSACTION("From-Transaction"),
	FROM_AUCTION("From-Auction"),
	FROM_EXPIRE("From-Expire"),
	FROM_REMOVE("From-Removed"),
	FROM_FORCED_REMOVE("From-Forced-Removed"),
	FROM_MIGRATE("From-Migrate"),
	FROM_RETURNED("From-Returned");
	
	/**
	 * The key suffix under Mail-Source-Type. It is not always the constant name: FROM_REMOVE, for
	 * example, uses From-Removed.
	 */
	private final String configPath;

	ItemMailType(String configPath) {
		this.configPath = configPath;
	}
	
	public String getInformation() {
		return MessageUtil.getProtectedMessage("Mail-Source-Type." + configPath);
	}
	
	public String getInformation(UUID senderUUID, String senderName) {
		Map ph = MessageUtil.getDefaultPlaceholders();
		// The same sender name fills both {sender} and {trader}, and the UUID fills both
		// {senderUUID} and {traderUUID}, so a template can use either pair. A null value is shown
		// as the text null.
		ph.put("{sender}", (senderName != null ? senderName : "null"));
		ph.put("{trader}", (senderName != null ? senderName : "null"));
		ph.put("{senderUUID}", (senderUUID != null ? senderUUID.toString() : "null"));
		ph.put("{traderUUID}", (senderUUID != null ? senderUUID.toString() : "null"));
		return MessageUtil.applyPlaceholders(getInformation(), ph);
	}
	
	public String getConfigPath() {
		return configPath;
	}
	
}
