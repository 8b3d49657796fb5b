/*
 * Holds one merchant's per-owner display and sorting preferences (hidden name, hidden merchandise,
 * mailbox lock, category, sort orders, head item, group, store style) plus JSON arrays of notices
 * and tasks, and converts them to and from JSON. serialize writes only values that differ from the
 * MerchantParameter defaults or are set, and deserialize rebuilds through the constructor with
 * useDefaults true, so missing keys fall back to those defaults. setOptionValue and getOptionValue
 * give generic access by MerchantParameter, while the typed sort and category getters add
 * fallbacks when a field is null. Changing either hidden flag through setOptionValue can also
 * rewrite every merchandise the owner has in the GlobalMarket.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant;

import com.bradavan.lib.json.JSONArray;
import com.bradavan.lib.json.JSONObject;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailSort;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseSort;
import studio.torlenex.bukkit.globalmarketplus.support.Category;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public final class MerchantProfile {
    
    private final UUID ownerUUID;
    private final Merchant merchant;
    private boolean hiddenMerchantName = false;
    private boolean hiddenMerchandises = false;
    private boolean mailboxLocked = false;
    private Category category = null;
    private MerchandiseSort merchandiseSort = null;
    private ItemMailSort itemMailSort = null;
    private ItemStack head = null;
    private String groupName = null;
    private String storeStyle = null;
    
    /**
     * Both arrays are final and handed out live by getNotices and getTasks, so callers change them
     * in place; deserialize appends stored entries to them.
     */
    private final JSONArray notices = new JSONArray();
    private final JSONArray tasks = new JSONArray();

    /**
     * With useDefaults true the head becomes a fresh player head and the three flags take the
     * MerchantParameter defaults; with false the flags stay false and head stays null until
     * setHead.
     */
    public MerchantProfile(UUID ownerUUID, Merchant merchant, boolean useDefaults) {
        this.ownerUUID = ownerUUID;
        this.merchant = merchant;
        if (useDefaults) {
            this.head = MarketUtils.createPlayerHead();
            this.mailboxLocked = MerchantParameter.MAILBOX_LOCKED.getBoolean();
            this.hiddenMerchantName = MerchantParameter.HIDDEN_MERCHANT_NAME.getBoolean();
            this.hiddenMerchandises = MerchantParameter.HIDDEN_MERCHANDISES.getBoolean();
        }
    }
    
    /**
     * Parameters not listed in the switch are ignored. value must be non-null because every case
     * calls toString on it, and applyToMarket only matters for the two hidden flags.
     */
    public void setOptionValue(MerchantParameter parameter, Object value, boolean applyToMarket) {
        switch (parameter) {
            case HIDDEN_MERCHANDISES: {
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // text, such as "yes", sets the flag to false.
                boolean booleanValue = Boolean.valueOf(value.toString());
                if (applyToMarket) {
                    GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                    // The market is reloaded before the owner's merchandise is listed, so the loop
                    // works on current entries.
                    MarketUtils.reloadGlobalMarket(globalMarket, true);
                    globalMarket.getMerchandises(ownerUUID).forEach((merchandise) -> {
                        merchandise.getMerchandiseOption().setHiddenMerchandise(booleanValue);
                        // Each merchandise is saved with a new random UUID string as the second
                        // argument; if a save reports failure, the whole market is reloaded and
                        // the loop goes on with the next item.
                        if (!globalMarket.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString())) {
                            globalMarket.reloadMarket();
                        }
                    });
                }
                // The profile field is set after the market loop and is set even when
                // applyToMarket is false.
                hiddenMerchandises = booleanValue;
                break;
            }
            case HIDDEN_MERCHANT_NAME: {
                boolean booleanValue = Boolean.valueOf(value.toString());
                if (applyToMarket) {
                    GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                    MarketUtils.reloadGlobalMarket(globalMarket, true);
                    globalMarket.getMerchandises(ownerUUID).forEach((merchandise) -> {
                        merchandise.getMerchandiseOption().setHiddenMerchantName(booleanValue);
                        if (!globalMarket.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString())) {
                            globalMarket.reloadMarket();
                        }
                    });
                }
                hiddenMerchantName = booleanValue;
                break;
            }
            case MAILBOX_LOCKED:
                mailboxLocked = Boolean.valueOf(value.toString());
                break;
            case MERCHANDISE_SORT:
                // If getSort finds no match and returns null, the field goes back to null, and
                // getMerchandiseSort then falls back to the default sort.
                merchandiseSort = MerchandiseSort.getSort(value.toString());
                break;
            case ITEM_MAIL_SORT:
                itemMailSort = ItemMailSort.getSort(value.toString());
                break;
        }
    }
    
    /**
     * Returns the raw fields, so the sort entries can be null here even though the typed getters
     * never return null for them; parameters without a case return null.
     */
    public Object getOptionValue(MerchantParameter parameter) {
        switch (parameter) {
            case HIDDEN_MERCHANDISES:
                return hiddenMerchandises;
            case HIDDEN_MERCHANT_NAME:
                return hiddenMerchantName;
            case MAILBOX_LOCKED:
                return mailboxLocked;
            case MERCHANDISE_SORT:
                return merchandiseSort;
            case ITEM_MAIL_SORT:
                return itemMailSort;
        }
        return null;
    }
    
    /**
     * A null category means none was chosen, and Category.getDefault() is returned instead of
     * null.
     */
    public Category getCategory() {
        return this.category != null ? this.category : Category.getDefault();
    }
    
    /**
     * Resolves in three steps: the profile's own sort, then MerchandiseSort.getDefaultSort(), and
     * only if that is also null the upload-time order.
     */
    public MerchandiseSort getMerchandiseSort() {
        if (merchandiseSort != null) {
            return merchandiseSort;
        }
        MerchandiseSort defaultSort = MerchandiseSort.getDefaultSort();
        if (defaultSort != null) {
            return defaultSort;
        }
        // The InvalidMerchandiseSort message is sent on every call that reaches this fallback, not
        // just once.
        MessageSender.sendMessage("InvalidMerchandiseSort", MessageManager.getPlaceholders());
        return MerchandiseSort.ACCORDING_TO_UPLOAD_TIME;
    }
    
    public ItemMailSort getItemMailSort() {
        if (itemMailSort != null) {
            return itemMailSort;
        }
        ItemMailSort defaultSort = ItemMailSort.getDefaultSort();
        if (defaultSort != null) {
            return defaultSort;
        }
        // Same fallback pattern as getMerchandiseSort: with no own sort and no default,
        // InvalidItemMailSort is reported and the state-based order is used.
        MessageSender.sendMessage("InvalidItemMailSort", MessageManager.getPlaceholders());
        return ItemMailSort.ACCORDING_TO_THE_STATE;
    }
    
    /**
     * Sets the head's skull owner to this profile's owner and returns this so calls can be
     * chained. It does nothing on 1.7 servers or when no head is set.
     */
    public MerchantProfile refreshHead() {
        if (Bukkit.getBukkitVersion().startsWith("1.7") || head == null) {
            return this;
        }
        try {
            SkullMeta itemMeta = (SkullMeta) head.getItemMeta();
            // Servers whose version starts with 1.8 to 1.11 set the owner by player name; later
            // versions pass the OfflinePlayer object through setOwningPlayer.
            if (Bukkit.getBukkitVersion().startsWith("1.8") || Bukkit.getBukkitVersion().startsWith("1.9") || Bukkit.getBukkitVersion().startsWith("1.10") || Bukkit.getBukkitVersion().startsWith("1.11")) {
                itemMeta.setOwner(Bukkit.getOfflinePlayer(ownerUUID).getName());
            } else {
                itemMeta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerUUID));
            }
            head.setItemMeta(itemMeta);
        } catch (Exception e) {
            Map map = MessageManager.getPlaceholders();
            map.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
            MessageSender.sendMessage("GetPlayerHeadFailed", map);
        }
        return this;
    }
    
    public JSONObject serialize() {
        return MerchantProfile.serialize(this);
    }
    
    /**
     * Keys are written only when they carry information: unset fields are skipped, and each
     * boolean is written only when it differs from its MerchantParameter default.
     */
    public static JSONObject serialize(MerchantProfile merchantProfile) {
        JSONObject object = new JSONObject();
        object.put("OwnerUUID", merchantProfile.getOwnerUUID().toString());
        if (merchantProfile.head != null) {
            // The head is stored as its skull texture value, and it is left out if MarketUtils
            // cannot extract one.
            String s = MarketUtils.getSkullTextureValue(merchantProfile.head);
            if (s != null) {
                object.put("Head", s);
            }
        }
        // When getPlayer() returns null, the stored groupName field is written; otherwise the
        // group name comes from MerchantGroup's lookup for this merchant, and the key is left out
        // if that lookup returns null.
        if (merchantProfile.getMerchant().getPlayer() == null) {
            if (merchantProfile.groupName != null) {
                object.put("GroupName", merchantProfile.groupName);
            }
        } else if (MerchantGroup.getMerchantGroup(merchantProfile.merchant) != null) {
            object.put("GroupName", MerchantGroup.getMerchantGroup(merchantProfile.merchant).getGroupName());
        }
        if (merchantProfile.storeStyle != null) {
            object.put("StoreStyle", merchantProfile.storeStyle);
        }
        if (merchantProfile.category != null){
            object.put("Category", merchantProfile.category.getName());
        }
        if (merchantProfile.merchandiseSort != null) {
            object.put("MerchandiseSort", merchantProfile.merchandiseSort.getName());
        }
        if (merchantProfile.itemMailSort != null) {
            object.put("ItemMailSort", merchantProfile.itemMailSort.getName());
        }
        // Example: if the MAILBOX_LOCKED default is false and the profile is unlocked, no key is
        // written, and deserialize later restores false from the same default.
        if (merchantProfile.mailboxLocked != MerchantParameter.MAILBOX_LOCKED.getBoolean()) {
            object.put("MailboxLocked", merchantProfile.mailboxLocked);
        }
        if (merchantProfile.hiddenMerchantName != MerchantParameter.HIDDEN_MERCHANT_NAME.getBoolean()) {
            object.put("HiddenMerchantName", merchantProfile.hiddenMerchantName);
        }
        if (merchantProfile.hiddenMerchandises != MerchantParameter.HIDDEN_MERCHANDISES.getBoolean()) {
            object.put("HiddenMerchandises", merchantProfile.hiddenMerchandises);
        }
        // Notices and tasks are left out when they are empty or when MarketUtils.isOperator
        // reports the owner as an operator.
        if (!merchantProfile.notices.isEmpty() && !MarketUtils.isOperator(merchantProfile.ownerUUID)) {
            object.put("Notices", merchantProfile.notices);
        }
        if (!merchantProfile.tasks.isEmpty() && !MarketUtils.isOperator(merchantProfile.ownerUUID)) {
            object.put("Tasks", merchantProfile.tasks);
        }
        return object;
    }
    
    /**
     * OwnerUUID must be present and a valid UUID string, or UUID.fromString throws. Every other
     * key is optional and is applied over the defaults set by the constructor.
     */
    public static MerchantProfile deserialize(JSONObject object, Merchant merchant) {
        MerchantProfile merchantProfile = new MerchantProfile(UUID.fromString(object.getString("OwnerUUID")), merchant, true);
        if (object.containsKey("Head")) {
            merchantProfile.setHead(MarketUtils.createSkullItem(object.getString("Head")));
        } else {
            // With no stored texture, a new player head replaces the one the constructor already
            // made.
            merchantProfile.setHead(MarketUtils.createPlayerHead());
        }
        if (object.containsKey("GroupName")) {
            merchantProfile.setGroupName(object.getString("GroupName"));
        }
        if (object.containsKey("StoreStyle")) {
            merchantProfile.setStoreStyle(object.getString("StoreStyle"));
        }
        if (object.containsKey("Category")) {
            // An unknown category name is replaced with the default category, which is then stored
            // explicitly and will be written on the next serialize.
            merchantProfile.setCategory(Category.getByName(object.getString("Category")) != null ? Category.getByName(object.getString("Category")) : Category.getDefault());
        }
        if (object.containsKey("MerchandiseSort")) {
            // An unknown sort name falls back to getDefaultSort(), which can itself be null; in
            // that case the getter's own fallback applies later.
            merchantProfile.setMerchandiseSort(MerchandiseSort.getSort(object.getString("MerchandiseSort")) != null ? MerchandiseSort.getSort(object.getString("MerchandiseSort")) : MerchandiseSort.getDefaultSort());
        }
        if (object.containsKey("ItemMailSort")) {
            merchantProfile.setItemMailSort(ItemMailSort.getSort(object.getString("ItemMailSort")) != null ? ItemMailSort.getSort(object.getString("ItemMailSort")) : ItemMailSort.getDefaultSort());
        }
        if (object.containsKey("HiddenMerchantName")) {
            merchantProfile.setHiddenMerchantName(object.getBoolean("HiddenMerchantName"));
        }
        if (object.containsKey("HiddenMerchandises")) {
            merchantProfile.setHiddenMerchandises(object.getBoolean("HiddenMerchandises"));
        }
        if (object.containsKey("MailboxLocked")) {
            merchantProfile.setMailboxLocked(object.getBoolean("MailboxLocked"));
        }
        if (object.containsKey("Notices")) {
            // Stored entries are appended to the final arrays instead of replacing them, so the
            // references handed out by getNotices and getTasks stay valid.
            merchantProfile.notices.addAll(object.getJSONArray("Notices"));
        }
        if (object.containsKey("Tasks")) {
            merchantProfile.tasks.addAll(object.getJSONArray("Tasks"));
        }
        return merchantProfile;
    }
    
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public boolean isHiddenMerchantName() {
        return hiddenMerchantName;
    }

    public void setHiddenMerchantName(boolean hiddenMerchantName) {
        this.hiddenMerchantName = hiddenMerchantName;
    }

    public boolean isHiddenMerchandises() {
        return hiddenMerchandises;
    }

    public void setHiddenMerchandises(boolean hiddenMerchandises) {
        this.hiddenMerchandises = hiddenMerchandises;
    }

    public boolean isMailboxLocked() {
        return mailboxLocked;
    }

    public void setMailboxLocked(boolean mailboxLocked) {
        this.mailboxLocked = mailboxLocked;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setMerchandiseSort(MerchandiseSort merchandiseSort) {
        this.merchandiseSort = merchandiseSort;
    }

    public void setItemMailSort(ItemMailSort itemMailSort) {
        this.itemMailSort = itemMailSort;
    }

    /**
     * This may be null for a profile built with useDefaults false, which is why refreshHead and
     * serialize both check for null.
     */
    public ItemStack getHead() {
        return head;
    }

    public void setHead(ItemStack head) {
        this.head = head;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getStoreStyle() {
        return storeStyle;
    }

    public void setStoreStyle(String storeStyle) {
        this.storeStyle = storeStyle;
    }

    /**
     * Returns the live array, so additions here are saved by the next serialize, subject to the
     * operator and empty checks.
     */
    public JSONArray getNotices() {
        return notices;
    }

    public JSONArray getTasks() {
        return tasks;
    }
    
}
