/*
 * Represents one item waiting in a player's mailbox, along with when it was sent, when it expires,
 * who sent it and whether it has been picked up. `serialize` and `deserialize` convert a mail to
 * and from JSON; the item itself is stored as a YAML string. Sorting goes through the `Sortable`
 * overrides, which hand off to `compareTo(ItemMail, ItemMailSort)` and pick the key by the sort's
 * name. `pickUp` checks the mail, marks it picked up, optionally writes a pickup record, and
 * returns a copy of the item.
 */
package studio.torlenex.bukkit.globalmarketplus.mailbox;

import com.bradavan.lib.json.JSONObject;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.core.records.MailPickupRecord;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.support.Named;
import studio.torlenex.bukkit.globalmarketplus.support.Sortable;

public class ItemMail extends Sortable implements Serializable {
    
    private final long mailUID;
    private final long sendingTime;
    private final UUID ownerUUID;
    private final String ownerName;
    private final ItemStack item;
    private final ItemMailType mailType;
    
    private long expireTime = -1;
    /**
     * Stays -1 until `deserialize` stamps it with the load time, so it marks mails that were
     * rebuilt from JSON.
     */
    private long deserializeTime = -1;
    private boolean pickedUp = false;
    private UUID senderUUID = null;
    private String senderName = null;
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
    
    public boolean isExpired() {
        // 过期时间为-1 表示邮件永远不过期
        return expireTime != -1 && System.currentTimeMillis() >= expireTime;
    }
    
    /**
     * Ranks a mail by state: 3 for an active mail, 2 for picked up, 1 for expired only. Picked up
     * wins over expired, so a mail that is both scores 2.
     */
    public int compareLevel() {
        if (isExpired() || isPickedUp()) {
            if (isPickedUp()) {
                return 2;
            }
            if (isExpired()) {
                return 1;
            }
            return 0;
        }
        return 3;
    }
    
    /**
     * Returns 1 when this mail's key is greater than the other's and -1 otherwise. For example,
     * sending times 5000 and 3000 give 1. Because a never-expiring mail stores -1, it ranks lowest
     * under the expire-time sort.
     */
    public int compareTo(ItemMail mail, ItemMailSort sort) {
        switch (sort.getName()) {
            case "ACCORDING_TO_THE_STATE":
                return compareLevel() > mail.compareLevel() ? 1 : -1;
            case "ACCORDING_TO_SENDING_TIME":
                return sendingTime > mail.getSendingTime() ? 1 : -1;
            case "ACCORDING_TO_EXPIRE_TIME":
                return expireTime > mail.getExpireTime() ? 1 : -1;
            case "ACCORDING_TO_ITEM_AMOUNT":
                return item.getAmount() > mail.getItem().getAmount() ? 1 : -1;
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
     * Uses the configured default sort. Any `Sortable` that is not an `ItemMail` gets -1.
     */
    @Override
    public int compareTo(Sortable sortable) {
        if (sortable instanceof ItemMail) {
            return compareTo((ItemMail)sortable, ItemMailSort.getDefaultSort());
        }
        return -1;
    }

    @Override
    public int compareTo(Sortable sortable, Named sort) {
        // A sort that is not an `ItemMailSort` gets -1 without comparing anything.
        if (sort instanceof ItemMailSort) {
            return compareTo((ItemMail)sortable, (ItemMailSort)sort);
        }
        return -1;
    }
    
    @Override
    public String toString() {
        return serialize().toJSONString();
    }
    
    public ItemStack pickUp(Player player) {
        // Every check must pass before any state changes: a non-null player, room in that player's
        // inventory, the owner's mailbox accepting this mail, not expired, and not already picked
        // up. If any check fails, the result is null and the mail is untouched.
        if (player != null && MarketUtils.canFitItem(player, item) && Mailbox.getMailbox(ownerUUID).verifyItemMail(this) && !isExpired() && !isPickedUp()) {
            // Both the flag and the state are set here, so the serialized form writes both
            // `PickedUp` and `ItemMailState`.
            pickedUp = true;
            itemMailState = ItemMailState.PICKED_UP;
            if (Recorder.isRecorderEnabled() && Recorder.isRecordEnabled(RecordType.MAIL_PICKUP_RECORD)) {
                Recorder recorder = Recorder.getRecorder();
                MailPickupRecord mailPickupRecord = new MailPickupRecord(
                        System.currentTimeMillis(),
                        player.getUniqueId(),
                        player.getName(),
                        this);
                // A failed record only triggers the `CreateRecordFailed` message with the record's
                // JSON under `{record}`. The pickup still succeeds and the item is still returned.
                if (!recorder.record(mailPickupRecord)) {
                    Map placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{record}", mailPickupRecord.toJson().toJSONString());
                    MessageSender.sendMessage("CreateRecordFailed", placeholders);
                }
            }
            // Returns a copy made with `cloneWithNBT`, so the mail's own stored stack is not the
            // object handed back.
            return MarketUtils.cloneWithNBT(item);
        }
        return null;
    }
    
    public static JSONObject serialize(ItemMail mail) {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("UID", mail.mailUID);
        jSONObject.put("OwnerUUID", mail.ownerUUID.toString());
        jSONObject.put("OwnerName", mail.ownerName);
        jSONObject.put("MailType", mail.mailType.name());
        jSONObject.put("SendingTime", mail.sendingTime);
        jSONObject.put("ExpireTime", mail.expireTime);
        jSONObject.put("Item", MarketUtils.serializeItemToYaml(mail.item));
        // Optional fields are written only when they differ from their defaults (not picked up, no
        // sender, `NORMAL` state). `deserialize` treats a missing key as that default.
        if (mail.isPickedUp()) {
            jSONObject.put("PickedUp", true);
        }
        if (mail.senderUUID != null) {
            jSONObject.put("SenderUUID", mail.senderUUID.toString());
        }
        if (mail.senderName != null) {
            jSONObject.put("SenderName", mail.senderName);
        }
        if (!mail.itemMailState.equals(ItemMailState.NORMAL)) {
            jSONObject.put("ItemMailState", mail.itemMailState.name());
        }
        // When the Unicode-Parser setting for Mailbox is on, the object passes through
        // `decodeObject`. `deserialize` checks the same setting and calls `encodeObject`, so both
        // directions depend on one config value.
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Mailbox") ? MarketUtils.decodeObject(jSONObject) : jSONObject;
    }
    
    public static ItemMail deserialize(JSONObject jSONObject) {
        // Any exception, such as a missing key, a bad UUID or an unknown enum name, makes this
        // return null instead of throwing.
        try {
            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Mailbox")) {
                jSONObject = MarketUtils.encodeObject(jSONObject);
            }
            ItemStack item = MarketUtils.deserializeItem(jSONObject.getString("Item"));
            // If the item cannot be deserialized, the whole mail yields null.
            if (item != null) {
                ItemMail mail = new ItemMail(
                        jSONObject.getLong("UID"),
                        UUID.fromString(jSONObject.getString("OwnerUUID")),
                        jSONObject.getString("OwnerName"),
                        ItemMailType.valueOf(jSONObject.getString("MailType")),
                        jSONObject.getLong("SendingTime"),
                        jSONObject.getLong("ExpireTime"),
                        item);
                if (jSONObject.containsKey("PickedUp")) {
                    mail.setPickedUp(jSONObject.getBoolean("PickedUp"));
                }
                if (jSONObject.containsKey("SenderUUID")) {
                    mail.setSenderUUID(UUID.fromString(jSONObject.getString("SenderUUID")));
                }
                if (jSONObject.containsKey("SenderName")) {
                    mail.setSenderName(jSONObject.getString("SenderName"));
                }
                if (jSONObject.containsKey("ItemMailState")) {
                    mail.setItemMailState(ItemMailState.valueOf(jSONObject.getString("ItemMailState")));
                }
                // Records when this instance was loaded, which sets it apart from mails built
                // directly by the constructor.
                mail.deserializeTime = System.currentTimeMillis();
                return mail;
            }
        } catch (Throwable t) { }
        return null;
    }
    
    public long getMailUID() {
        return mailUID;
    }

    public long getSendingTime() {
        return sendingTime;
    }

    /**
     * Get owner UUID of the mail
     */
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

    public long getDeserializeTime() {
        return deserializeTime;
    }

    public boolean isPickedUp() {
        return pickedUp;
    }
    
    public void setPickedUp(boolean pickedUp) {
        this.pickedUp = pickedUp;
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

    public void setItemMailState(ItemMailState itemMailState) {
        this.itemMailState = itemMailState;
    }
}
