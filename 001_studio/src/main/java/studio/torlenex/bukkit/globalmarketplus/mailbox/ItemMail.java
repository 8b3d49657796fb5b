/*
 * Holds one item in a player's mailbox, with its owner, where it came from, when it was sent and
 * when it expires. A mail can be picked up once into a player's inventory. Pickup flips its
 * picked-up flag and state and may log a pickup record through the Recorder. serialize and
 * deserialize turn mails into JSON and back: optional fields are written only when they differ
 * from their defaults, and are restored through setters after construction. Mailbox lists are
 * ordered through compareTo, which picks a comparison by the name of an ItemMailSort.
 */
package studio.torlenex.bukkit.globalmarketplus.mailbox;

import com.bradavan.lib.json.JSONObject;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MailPickupRecord;
import studio.torlenex.bukkit.globalmarketplus.category.NamedItem;
import studio.torlenex.bukkit.globalmarketplus.category.Sortable;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class ItemMail
extends Sortable
implements Serializable {
	
	private final long mailUID;
	private final long sendingTime;
	private final UUID ownerUUID;
	private final String ownerName;
	private final ItemStack item;
	private final ItemMailType mailType;
	/**
	 * isExpired checks for -1 before it looks at the clock, so passing -1 to the constructor, or
	 * reading ExpireTime -1 from JSON, keeps the mail open forever.
	 */
	private long expireTime = -1; // Never expires by default
	/**
	 * Only pickUp or setPickedUp change this; serialize writes PickedUp only when it is true, so a
	 * missing key means the mail was not picked up.
	 */
	private boolean pickedUp = false;
	
	/**
	 * The sender fields stay null unless set after construction; serialize leaves them out when
	 * null, and deserialize restores them only when the keys exist.
	 */
	private UUID senderUUID = null;
	private String senderName = null;
	/**
	 * Kept alongside pickedUp: pickUp updates both, but setPickedUp alone leaves this state as it
	 * was.
	 */
	private ItemMailState itemMailState = ItemMailState.NORMAL;
	
	public ItemMail(long mailUID, UUID ownerUUID, String ownerName, ItemMailType mailType, long sendingTime, long expireTime, ItemStack item) {
		this.mailUID = mailUID;
		this.ownerUUID = ownerUUID;
		this.ownerName = ownerName;
		this.mailType = mailType;
		this.sendingTime = sendingTime;
		this.expireTime = expireTime;
		this.item = item;
	}
	
	/**
	 * Times are compared in epoch milliseconds, so an expireTime of 1000 counts as expired once
	 * the clock reads 1000 or more.
	 */
	public boolean isExpired() {
		if (expireTime != -1 && System.currentTimeMillis() >= expireTime) {
			return true;
		}
		return false;
	}
	
	/**
	 * Ranks a mail for the state sort: not expired and not picked up gives 3, picked up gives 2,
	 * and expired but not picked up gives 1. Pickup is checked before expiry, so a picked-up mail
	 * that has also expired still ranks 2.
	 */
	public int compareLevel() {
		if (!isExpired() && !isPickedUp()) {
			return 3;
		}
		if (isPickedUp()) {
			return 2;
		}
		if (isExpired()) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Chooses the comparison by matching the sort's name against the five names defined in
	 * ItemMailSort. Each branch returns 1 only when this mail's key is strictly greater, so equal
	 * keys give -1, and so does an unknown name.
	 */
	public int compareTo(ItemMail mail, ItemMailSort sort) {
		switch (sort.getName()) {
			case "ACCORDING_TO_THE_STATE":
				// For example, a fresh mail (level 3) compared against a picked-up mail (level 2)
				// returns 1.
				return compareLevel() > mail.compareLevel() ? 1 : -1;
			case "ACCORDING_TO_SENDING_TIME":
				return sendingTime > mail.getSendingTime() ? 1 : -1;
			case "ACCORDING_TO_EXPIRE_TIME":
				return expireTime > mail.getExpireTime() ? 1 : -1;
			case "ACCORDING_TO_ITEM_AMOUNT":
				return item.getAmount() > mail.getItem().getAmount() ? 1 : -1;
			// A new Random is created on every call, so the result for the same pair can change
			// between calls.
			case "RANDOM":
				Random random = new Random();
				return random.nextInt(10) > random.nextInt(10) ? 1 : -1;
			default:
				return -1;
		}
	}
	
	public JSONObject serialize() {
		return serialize(this);
	}

	/**
	 * Uses the sort named by the mailbox configuration, through ItemMailSort.getDefaultSort; a
	 * non-mail object compares as -1.
	 */
	@Override
	public int compareTo(Sortable o) {
		if (o instanceof ItemMail) {
			return compareTo((ItemMail) o, ItemMailSort.getDefaultSort());
		} else {
			return -1;
		}
	}

	/**
	 * Passes on to the named-sort comparison when the sort is an ItemMailSort; any other NamedItem
	 * gives -1.
	 */
	@Override
	public int compareTo(Sortable o, NamedItem sort) {
		if (sort instanceof ItemMailSort) {
			return compareTo((ItemMail) o, (ItemMailSort) sort);
		} else {
			return -1;
		}
	}
	
	/**
	 * Gives the same JSON text that serialize builds, so logging a mail shows its stored form.
	 */
	@Override
	public String toString() {
		return serialize().toJSONString();
	}
	
	/**
	 * Pickup needs a non-null player with at least one empty inventory slot (firstEmpty is -1 when
	 * the inventory is full), and a mail that is neither expired nor already picked up. Otherwise
	 * it returns null and changes nothing. On success it returns a new ItemStack built from the
	 * stored one; this method does not put it into the inventory itself.
	 */
	public ItemStack pickUp(Player player) {
		if (player != null && player.getInventory().firstEmpty() != -1 && !isExpired() && !isPickedUp()) {
			// The flag and state are set before the record is built, so both already show the
			// pickup when this mail is handed to MailPickupRecord.
			this.pickedUp = true;
			this.itemMailState = ItemMailState.PICKED_UP;
			if (Recorder.isRecorderEnabled() && Recorder.isRecordTypeEnabled(RecordType.MAIL_PICKUP_RECORD)) {
				Recorder recorder = Recorder.getRecorder();
				MailPickupRecord record = new MailPickupRecord(System.currentTimeMillis(), player.getUniqueId(), player.getName(), this);
				// A failed log does not undo the pickup; it only sends the record's JSON to the
				// console with the CreateRecordFailed message.
				if (!recorder.logRecord(record)) {
					Map placeholders = MessageUtil.getDefaultPlaceholders();
					placeholders.put("{record}", record.getJSONObject().toJSONString());
					Messages.sendConsoleFormattedMessage("CreateRecordFailed", placeholders);
				}
			}
			return new ItemStack(item);
		} else {
			return null;
		}
	}
	
	/**
	 * UID, owner, mail type, times and item are written every time. PickedUp, the sender fields
	 * and a non-NORMAL ItemMailState are written only when set, and deserialize treats a missing
	 * key as the default.
	 */
	public static JSONObject serialize(ItemMail mail) {
		JSONObject json = new JSONObject();
		json.put("UID", mail.mailUID);
		json.put("OwnerUUID", mail.ownerUUID.toString());
		json.put("OwnerName", mail.ownerName);
		json.put("MailType", mail.mailType.name());
		json.put("SendingTime", mail.sendingTime);
		json.put("ExpireTime", mail.expireTime);
		json.put("Item", MessageSender.serializeItem(mail.item));
		if (mail.isPickedUp()) {
			json.put("PickedUp", true);
		}
		if (mail.senderUUID != null) {
			json.put("SenderUUID", mail.senderUUID.toString());
		}
		if (mail.senderName != null) {
			json.put("SenderName", mail.senderName);
		}
		if (!mail.itemMailState.equals(ItemMailState.NORMAL)) {
			json.put("ItemMailState", mail.itemMailState.name());
		}
		return json;
	}
	
	/**
	 * Because every Throwable is caught, this returns null instead of throwing when the item
	 * cannot be rebuilt or when any key read, UUID parse or enum lookup fails. Callers must check
	 * for null.
	 */
	public static ItemMail deserialize(JSONObject json) {
		try {
			ItemStack item = MessageSender.deserializeItem(json.getString("Item"));
			if (item == null) {
				return null;
			}
			ItemMail itemMail = new ItemMail(
					json.getLong("UID"),
					UUID.fromString(json.getString("OwnerUUID")), 
					json.getString("OwnerName"),
					ItemMailType.valueOf(json.getString("MailType")),
					json.getLong("SendingTime"), 
					json.getLong("ExpireTime"), 
					item
			);
			// Optional fields go through setters after construction, matching the keys that
			// serialize writes only when they are set.
			if (json.containsKey("PickedUp")) {
				itemMail.setPickedUp(json.getBoolean("PickedUp"));
			}
			if (json.containsKey("SenderUUID")) {
				itemMail.setSenderUUID(UUID.fromString(json.getString("SenderUUID")));
			}
			if (json.containsKey("SenderName")) {
				itemMail.setSenderName(json.getString("SenderName"));
			}
			if (json.containsKey("ItemMailState")) {
				itemMail.setItemMailState(ItemMailState.valueOf(json.getString("ItemMailState")));
			}
			return itemMail;
		} catch (Throwable t) {
			return null;
		}
	}
	
	public long getMailUID() {
		return mailUID;
	}
	
	public long getSendingTime() {
		return sendingTime;
	}

	public UUID getOwnerUUID() {
		return ownerUUID;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public ItemStack getItem() {
		return item;
	}

	public ItemMailType getMailType() {
		return mailType;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public boolean isPickedUp() {
		return pickedUp;
	}
	
	public void setPickedUp(boolean pickUp) {
		pickedUp = pickUp;
	}

	public UUID getSenderUUID() {
		return senderUUID;
	}

	public void setSenderUUID(UUID senderUUID) {
		this.senderUUID = senderUUID;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public ItemMailState getItemMailState() {
		return itemMailState;
	}
	
	public void setItemMailState(ItemMailState state) {
		itemMailState = state;
	}
	
}
