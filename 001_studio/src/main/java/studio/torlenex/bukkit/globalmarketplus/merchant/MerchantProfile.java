/*
 * Holds one merchant's market settings (visibility flags, mailbox lock, sort choices, category,
 * head item, group name) plus two queues of pending JSON records: notices to show the player and
 * tasks such as balance additions. executeTasks drains both queues on the server's main thread
 * once the player is online, firing a cancellable event before each queue and saving the merchant
 * if any queue was processed. serialize writes only keys that are set or differ from the
 * configured defaults, and deserialize rebuilds a profile by filling missing keys from the current
 * MerchantParameter defaults, so the two must be changed together.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant;

import com.bradavan.lib.json.JSONArray;
import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.ProcessMerchantNoticesEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.ProcessMerchantTasksEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.category.Category;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailSort;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseSort;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.NmsVersion;

/**
 * One instance per merchant, bound to its owner UUID and its Merchant for life; the mutable
 * settings are read and written through the option methods, the typed getters and setters, and the
 * JSON round trip.
 */
public final class MerchantProfile {
    
    /**
     * Identity of the owning player; used to pick which market merchandises belong to this
     * merchant and as the target of every notice sent.
     */
    private final UUID ownerUUID;
    /**
     * Back reference used for the online check, balance changes, events and saving after tasks
     * run.
     */
    private final Merchant merchant;
    
    private boolean hiddenMerchantName = false;
    private boolean hiddenMerchandises = false;
    private boolean mailboxLocked = false;
    /**
     * Null means none chosen; getCategory then falls back to Category.getDefault() and serialize
     * leaves the key out.
     */
    private Category category = null;
    /**
     * Null means none chosen; getMerchandiseSort falls back to the configured default, while
     * getOptionValue returns the raw null.
     */
    private MerchandiseSort merchandiseSort = null;
    private ItemMailSort itemMailSort = null;
    /**
     * Skull item shown for this merchant; refreshHead needs it non-null and serialize stores it as
     * a texture string.
     */
    private ItemStack head = null;
    /**
     * Only set from deserialize or setGroupName and only written back when non-null.
     */
    private String groupName = null;
    
    /**
     * Queue of notice objects, each with a "Type" key and type-specific fields; emptied by
     * executeTasks after all of them have been sent.
     */
    private final JSONArray notices = new JSONArray();
    /**
     * Queue of task objects; an "AddBalance" task is removed only when its balance change
     * succeeds, so failed ones stay for a later run.
     */
    private final JSONArray tasks = new JSONArray();
    
    /**
     * isNewMerchant true gives a fresh head and the three flags from the configured defaults;
     * false leaves them false and the head null, as deserialize sets every one of them right
     * after.
     */
    public MerchantProfile(
            final UUID ownerUUID,
            final Merchant merchant,
            final boolean isNewMerchant) {
        this.ownerUUID = ownerUUID;
        this.merchant = merchant;
        if (isNewMerchant) {
            head = MessageSender.createPlayerHead();
            mailboxLocked = MerchantParameter.MAILBOX_LOCKED.getBoolean();
            hiddenMerchantName = MerchantParameter.HIDDEN_MERCHANT_NAME.getBoolean();
            hiddenMerchandises = MerchantParameter.HIDDEN_MERCHANDISES.getBoolean();
        }
    }
    
    /**
     * Parses booleans with Boolean.valueOf(value.toString()), so "true" in any case gives true and
     * any other text gives false; a null value throws. Sorts go through getSort by name. Options
     * missing from the switch are ignored.
     */
    public void setOptionValue(final MerchantParameter option, final Object value, final boolean updateMerchandises) {
        switch (option) {
            case HIDDEN_MERCHANT_NAME:
                // Kept in a final local so the lambda below can use it.
                final boolean finalHiddenMerchantName = Boolean.valueOf(value.toString());
                // With updateMerchandises the flag is also copied onto every listing this owner
                // has on the market, after a reload so the list is current; the profile field is
                // set afterwards either way.
                if (updateMerchandises) {
                    final GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                    MessageSender.reloadGlobalMarket(globalMarket, true);
                    globalMarket.getMerchandises().stream().filter((merchandise) -> (merchandise.getOwnerUUID().equals(ownerUUID))).forEach((merchandise) -> {
                        merchandise.getMerchandiseOption().setHiddenMerchantName(finalHiddenMerchantName);
                        // Each listing is saved on its own; a failed save triggers a full market
                        // reload and the loop goes on with the next listing.
                        if (!globalMarket.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString())) {
                            globalMarket.reloadMarket();
                        }
                    });
                }
                hiddenMerchantName = finalHiddenMerchantName;
                break;
            case HIDDEN_MERCHANDISES:
                // Same flow as HIDDEN_MERCHANT_NAME, but sets the hidden-merchandise flag on each
                // of the owner's listings.
                final boolean finalHiddenMerchandises = Boolean.valueOf(value.toString());
                if (updateMerchandises) {
                    final GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                    MessageSender.reloadGlobalMarket(globalMarket, true);
                    globalMarket.getMerchandises().stream().filter((merchandise) -> (merchandise.getOwnerUUID().equals(ownerUUID))).forEach((merchandise) -> {
                        merchandise.getMerchandiseOption().setHiddenMerchandise(finalHiddenMerchandises);
                        if (!globalMarket.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString())) {
                            globalMarket.reloadMarket();
                        }
                    });
                }
                hiddenMerchandises = finalHiddenMerchandises;
                break;
            case MAILBOX_LOCKED: mailboxLocked = Boolean.valueOf(value.toString()); break;
            // getSort may return null for an unknown name, which the typed getter later replaces
            // with the default sort.
            case MERCHANDISE_SORT: merchandiseSort = MerchandiseSort.getSort(value.toString()); break;
            case ITEM_MAIL_SORT: itemMailSort = ItemMailSort.getSort(value.toString()); break;
        }
    }
    
    /**
     * Schedules the work for the next tick on the main thread and returns at once. With force
     * false both queues are always attempted; with force true each queue runs only if its
     * "Automatic-Processing-of-Offline-Tasks" switch is on, and no balance summary is sent to the
     * player.
     */
    public void executeTasks(boolean force) {
        Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
            // Set when either queue was processed, so one save at the end covers both.
            boolean updateData = false;
            
            // Evaluated as config OR not forced: for example force=true with Notices=false skips
            // notices, while force=false runs them whatever the config says.
            if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Automatic-Processing-of-Offline-Tasks.Notices") || !force) {
                final ProcessMerchantNoticesEvent processMerchantNoticesEvent = new ProcessMerchantNoticesEvent(merchant);
                Bukkit.getPluginManager().callEvent(processMerchantNoticesEvent);
                // A listener cancelling the event leaves the notices queued for a later call.
                if (!processMerchantNoticesEvent.isCancelled()) {
                    // Needs the player online; the JSONArray is cast to a list of JSONObject so
                    // each notice can be switched on its "Type" string. A notice whose fields fail
                    // to read is caught and skipped, and unknown types do nothing.
                    if (!notices.isEmpty() && merchant.getPlayer() != null) {
                        ((java.util.List<JSONObject>) notices).stream().forEach((notice) -> {
                            try {
                                switch (notice.getString("Type")) {
                                    case "NewMail": MessageSender.sendNewMailNotice(ownerUUID, ItemMail.deserialize(notice.getJSONObject("ItemMail"))); break;
                                    case "DepositRefund-Retail": MessageSender.sendDepositRefundRetail(ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), notice.getDouble("BackMoney")); 
                                        break;
                                    case "DepositRefund-Wholesale": MessageSender.sendDepositRefundWholesale(ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), notice.getDouble("BackRetailMoney")); 
                                        break;
                                    case "MailExpired": MessageSender.sendMailExpiredNotice(ownerUUID, ItemMail.deserialize(notice.getJSONObject("ItemMail"))); break;
                                    case "BiddingOverride_Merchant": MessageSender.sendBiddingOverrideToMerchant(ownerUUID, 
                                            notice.getLong("UID"), notice.getString("TopBidder"), 
                                            notice.getDouble("Price"), notice.getDouble("BiddingPrice"), 
                                            MessageSender.deserializeItem(notice.getString("ItemStack"))); 
                                        break;
                                    case "BiddingOverride_OriginalBidder": MessageSender.sendBiddingOverrideToOriginalBidder(ownerUUID, 
                                            notice.getLong("UID"), notice.getString("TopBidder"), 
                                            notice.getDouble("Price"), notice.getDouble("BiddingPrice"), 
                                            MessageSender.deserializeItem(notice.getString("ItemStack"))); 
                                        break;
                                    case "AuctionConfirm_Merchant": MessageSender.sendAuctionConfirmToMerchant(ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), notice.getString("TopBidder"), 
                                            notice.getDouble("Price"), notice.getDouble("Taxed")); 
                                        break;
                                    case "AuctionConfirm_TopBidder": MessageSender.sendAuctionConfirmToTopBidder(ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), notice.getString("TopBidder"), 
                                            notice.getDouble("Price"), notice.getDouble("Taxed")); 
                                        break;
                                    case "AuctionConfirm_Participants": MessageSender.sendAuctionConfirmToParticipants(ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), notice.getString("TopBidder"), 
                                            notice.getDouble("Price"), notice.getDouble("Taxed")); 
                                        break;
                                    case "MerchandiseExpired_Selling": MessageSender.sendMerchandiseExpiredSellingNotice(ownerUUID, ItemMail.deserialize(notice.getJSONObject("ItemMail"))); break;
                                    case "MerchandiseExpired_Purchasing": MessageSender.sendMerchandiseExpiredPurchasingNotice(ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), 
                                            notice.getDouble("BackMoney"), 
                                            notice.getDouble("BackRetailMoney")); 
                                        break;
                                    case "MerchandiseExpired_Bidding": MessageSender.sendMerchandiseExpiredBiddingNotice(ownerUUID, ItemMail.deserialize(notice.getJSONObject("ItemMail"))); break;
                                    case "MerchandiseTransactionNormal_Selling": MessageSender.sendTransactionNormalSellingNotice(notice.getString("Trader"), ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), 
                                            notice.getDouble("Money")); 
                                        break;
                                    case "MerchandiseTransactionNormal_Purchasing": MessageSender.sendTransactionNormalPurchasingNotice(notice.getString("Trader"), ownerUUID, 
                                            ItemMail.deserialize(notice.getJSONObject("ItemMail")), 
                                            notice.getDouble("Money")); 
                                        break;
                                    case "MerchandiseTransactionRetail_Selling": MessageSender.sendTransactionRetailSellingNotice(notice.getString("Trader"), ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), 
                                            notice.getDouble("Money"), notice.getInt("Amount")); 
                                        break;
                                    case "MerchandiseTransactionRetail_Purchasing": MessageSender.sendTransactionRetailPurchasingNotice(notice.getString("Trader"), ownerUUID, 
                                            ItemMail.deserialize(notice.getJSONObject("ItemMail")), 
                                            notice.getDouble("Money"), notice.getInt("Amount")); 
                                        break;
                                    case "MerchandiseRemoved_Selling": MessageSender.sendMerchandiseRemovedSellingNotice(notice.getString("OperatorName"), ownerUUID, 
                                            ItemMail.deserialize(notice.getJSONObject("ItemMail"))); 
                                        break;
                                    case "MerchandiseRemoved_Purchasing": MessageSender.sendMerchandiseRemovedPurchasingNotice(notice.getString("OperatorName"), ownerUUID, 
                                            MessageSender.deserializeItem(notice.getString("ItemStack")), 
                                            notice.getDouble("BackMoney"), notice.getDouble("BackRetailMoney")); 
                                        break;
                                    case "MerchandiseRemoved_Bidding": MessageSender.sendMerchandiseRemovedBiddingNotice(notice.getString("OperatorName"), ownerUUID, 
                                            ItemMail.deserialize(notice.getJSONObject("ItemMail"))); 
                                        break;
                                }
                            } catch (Throwable ex) {
                            }
                        });
                        // Clears every notice after the loop, including ones that were skipped by
                        // the catch.
                        notices.clear();
                        updateData = true;
                    }
                }
            }
            // Same config-or-not-forced rule as for notices, using the "Change-Balance" switch.
            if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Automatic-Processing-of-Offline-Tasks.Change-Balance") || !force) {
                final ProcessMerchantTasksEvent processMerchantTasksEvent = new ProcessMerchantTasksEvent(merchant);
                Bukkit.getPluginManager().callEvent(processMerchantTasksEvent);
                if (!processMerchantTasksEvent.isCancelled()) {
                    // Gated on the player being online like the notices; the map collects
                    // per-currency totals for the summary sent afterwards.
                    if (!tasks.isEmpty() && merchant.getPlayer() != null) {
                        final Map<Currency, Double> balanceInformation = new HashMap<>();
                        // Iterate over a copy so finished tasks can be removed from the list
                        new ArrayList<JSONObject>(tasks).stream().forEach((task) -> {
                            try {
                                switch (task.getString("Type")) {
                                    case "AddBalance":
                                        // With a single currency the task's "Currency" key is
                                        // ignored and the system currency is used.
                                        final Currency currency = Currency.useMultipleCurrency() ? Currency.valueOf(task.getString("Currency")) : Currency.getSystemCurrency();
                                        // Adds the task amount to the current balance; only a
                                        // successful set counts the amount and removes the task.
                                        if (merchant.setBalance(currency, merchant.getBalance(currency) + task.getDouble("Amount"))) {
                                            if (!force) {
                                                // Sums amounts per currency, e.g. tasks of 5.0 and
                                                // 7.0 in one currency give 12.0 and one message
                                                // "+12.0"; left empty on forced runs.
                                                if (balanceInformation.get(currency) != null) {
                                                    balanceInformation.put(currency, balanceInformation.get(currency) + task.getDouble("Amount"));
                                                } else {
                                                    balanceInformation.put(currency, task.getDouble("Amount"));
                                                }
                                            }
                                            tasks.remove(task);
                                        } else {
                                            final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                                            placeholders.put("{player}", merchant.getPlayerName());
                                            Messages.sendConsoleFormattedMessage("SetBalanceFailed", placeholders);
                                        }
                                        break;
                                }
                            } catch (Throwable ex) {
                            }
                        });
                        // One message per currency that changed, showing the new balance after all
                        // tasks and the summed change.
                        balanceInformation.keySet().stream().forEach((currency) -> {
                            final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                            placeholders.put("{currency}", MessageSender.getCurrencyDisplayName(currency));
                            placeholders.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                            placeholders.put("{changed}", "+" + balanceInformation.get(currency));
                            MessageUtil.sendFormattedCommandMessage(merchant.getPlayer(), "Profile.Tasks.Balance-Information", placeholders);
                        });
                        // Set even if every task failed, so the merchant is saved whenever this
                        // branch ran.
                        updateData = true;
                    }
                }
            }
            if (updateData) {
                // Saved once per run; a random id string is passed as the saveData argument.
                merchant.saveData(UUID.randomUUID().toString());
            }
        });
    }
    
    /**
     * Returns the raw stored values: booleans boxed, sorts possibly null without the default
     * fallback of the typed getters; an option outside the switch yields null.
     */
    public Object getOptionValue(final MerchantParameter option) {
        switch (option) {
            case HIDDEN_MERCHANT_NAME: return hiddenMerchantName;
            case HIDDEN_MERCHANDISES: return hiddenMerchandises;
            case MAILBOX_LOCKED: return mailboxLocked;
            case MERCHANDISE_SORT: return merchandiseSort;
            case ITEM_MAIL_SORT: return itemMailSort;
        }
        return null;
    }
    
    public Category getCategory() {
        return category != null ? category : Category.getDefault();
    }
    
    /**
     * Resolution order: the merchant's own choice, then the configured default, then a console
     * warning and upload-time order.
     */
    public MerchandiseSort getMerchandiseSort() {
        if (merchandiseSort != null) {
            return merchandiseSort;
        }
        MerchandiseSort defaultSort = MerchandiseSort.getDefaultSort();
        if (defaultSort != null) {
            return defaultSort;
        }
        Messages.sendConsoleFormattedMessage("InvalidMerchandiseSort", MessageUtil.getDefaultPlaceholders());
        return MerchandiseSort.ACCORDING_TO_UPLOAD_TIME;
    }
    
    /**
     * Same three-step fallback as getMerchandiseSort, ending at state order with an
     * "InvalidItemMailSort" warning.
     */
    public ItemMailSort getItemMailSort() {
        if (itemMailSort != null) {
            return itemMailSort;
        }
        ItemMailSort defaultSort = ItemMailSort.getDefaultSort();
        if (defaultSort != null) {
            return defaultSort;
        }
        Messages.sendConsoleFormattedMessage("InvalidItemMailSort", MessageUtil.getDefaultPlaceholders());
        return ItemMailSort.ACCORDING_TO_THE_STATE;
    }
    
    /**
     * Skipped when the server version is unknown, 1.7, or there is no head. Versions 1.8 to 1.11
     * set the owner by player name, later ones by the OfflinePlayer; any exception is logged to
     * the console and the head is left as it was. Returns this for chaining either way.
     */
    public MerchantProfile refreshHead() {
        if (NmsVersion.nmsVersion != null && !NmsVersion.nmsVersion.startsWith("v1_7") && head != null) {
            try {
                final SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
                if (NmsVersion.nmsVersion.startsWith("v1_8") || NmsVersion.nmsVersion.startsWith("v1_9") || NmsVersion.nmsVersion.startsWith("v1_10") || NmsVersion.nmsVersion.startsWith("v1_11")) {
                    skullMeta.setOwner(Bukkit.getOfflinePlayer(ownerUUID).getName());
                } else {
                    skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerUUID));
                }
                head.setItemMeta(skullMeta);
            } catch (Exception ex) {
                final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                Messages.sendConsoleFormattedMessage("GetPlayerHeadFailed", placeholders);
            }
            return this;
        }
        return this;
    }
    
    /**
     * Instance shortcut for the static serializer.
     */
    public JSONObject serialize() {
        return serialize(this);
    }
    
    /**
     * Writes OwnerUUID always and other keys only when set or non-default; e.g. with a
     * MAILBOX_LOCKED default of false, a locked mailbox writes "MailboxLocked": true and an
     * unlocked one writes nothing.
     */
    public static JSONObject serialize(final MerchantProfile merchantProfile) {
        final JSONObject serializedMerchantProfile = new JSONObject();
        serializedMerchantProfile.put("OwnerUUID", merchantProfile.getOwnerUUID().toString());
        if (merchantProfile.head != null) {
            // A head whose texture cannot be read is left out, and deserialize then builds a fresh
            // player head.
            String head = MessageSender.getSkullTexture(merchantProfile.head);
            if (head != null) {
                serializedMerchantProfile.put("Head", head);
            }
        }
        if (merchantProfile.groupName != null) {
            serializedMerchantProfile.put("GroupName", merchantProfile.groupName);
        }
        if (merchantProfile.category != null) {
            serializedMerchantProfile.put("Category", merchantProfile.category.getName());
        }
        if (merchantProfile.merchandiseSort != null) {
            serializedMerchantProfile.put("MerchandiseSort", merchantProfile.merchandiseSort.getName());
        }
        if (merchantProfile.itemMailSort != null) {
            serializedMerchantProfile.put("ItemMailSort", merchantProfile.itemMailSort.getName());
        }
        // Booleans equal to the current default are left out, so if the configured default changes
        // later, those profiles follow the new default when loaded.
        if (merchantProfile.mailboxLocked != MerchantParameter.MAILBOX_LOCKED.getBoolean()) {
            serializedMerchantProfile.put("MailboxLocked", merchantProfile.mailboxLocked);
        }
        if (merchantProfile.hiddenMerchantName != MerchantParameter.HIDDEN_MERCHANT_NAME.getBoolean()) {
            serializedMerchantProfile.put("HiddenMerchantName", merchantProfile.hiddenMerchantName);
        }
        if (merchantProfile.hiddenMerchandises != MerchantParameter.HIDDEN_MERCHANDISES.getBoolean()) {
            serializedMerchantProfile.put("HiddenMerchandises", merchantProfile.hiddenMerchandises);
        }
        // Empty queues are left out; deserialize treats a missing key as an empty queue.
        if (!merchantProfile.notices.isEmpty()) {
            serializedMerchantProfile.put("Notices", merchantProfile.notices);
        }
        if (!merchantProfile.tasks.isEmpty()) {
            serializedMerchantProfile.put("Tasks", merchantProfile.tasks);
        }
        return serializedMerchantProfile;
    }
    
    /**
     * Throws if "OwnerUUID" is missing or is not a valid UUID. Category and sort names that no
     * longer resolve fall back to their defaults, and missing booleans take the current defaults,
     * mirroring what serialize leaves out.
     */
    public static MerchantProfile deserialize(final JSONObject serializedMerchantProfile, final Merchant merchant) {
        // false so the constructor skips the defaults; every one of those fields is set below.
        final MerchantProfile merchantProfile = new MerchantProfile(UUID.fromString(serializedMerchantProfile.getString("OwnerUUID")), merchant, false);
        if (serializedMerchantProfile.containsKey("Head")) {
            merchantProfile.setHead(MessageSender.createSkullWithTexture(serializedMerchantProfile.getString("Head")));
        } else {
            merchantProfile.setHead(MessageSender.createPlayerHead());
        }
        if (serializedMerchantProfile.containsKey("GroupName")) {
            merchantProfile.setGroupName(serializedMerchantProfile.getString("GroupName"));
        }
        // A missing key leaves the category null, which getCategory also turns into the default.
        if (serializedMerchantProfile.containsKey("Category")) {
            merchantProfile.setCategory(Category.getByName(serializedMerchantProfile.getString("Category")) != null 
                    ? Category.getByName(serializedMerchantProfile.getString("Category")) : Category.getDefault());
        }
        if (serializedMerchantProfile.containsKey("MerchandiseSort")) {
            merchantProfile.setMerchandiseSort(MerchandiseSort.getSort(serializedMerchantProfile.getString("MerchandiseSort")) != null 
                    ? MerchandiseSort.getSort(serializedMerchantProfile.getString("MerchandiseSort")) : MerchandiseSort.getDefaultSort());
        }
        if (serializedMerchantProfile.containsKey("ItemMailSort")) {
            merchantProfile.setItemMailSort(ItemMailSort.getSort(serializedMerchantProfile.getString("ItemMailSort")) != null 
                    ? ItemMailSort.getSort(serializedMerchantProfile.getString("ItemMailSort")) : ItemMailSort.getDefaultSort());
        }
        if (serializedMerchantProfile.containsKey("HiddenMerchantName")) {
            merchantProfile.setHiddenMerchantName(serializedMerchantProfile.getBoolean("HiddenMerchantName"));
        } else {
            merchantProfile.setHiddenMerchantName(MerchantParameter.HIDDEN_MERCHANT_NAME.getBoolean());
        }
        if (serializedMerchantProfile.containsKey("HiddenMerchandises")) {
            merchantProfile.setHiddenMerchandises(serializedMerchantProfile.getBoolean("HiddenMerchandises"));
        } else {
            merchantProfile.setHiddenMerchandises(MerchantParameter.HIDDEN_MERCHANDISES.getBoolean());
        }
        if (serializedMerchantProfile.containsKey("MailboxLocked")) {
            merchantProfile.setMailboxLocked(serializedMerchantProfile.getBoolean("MailboxLocked"));
        } else {
            merchantProfile.setMailboxLocked(MerchantParameter.MAILBOX_LOCKED.getBoolean());
        }
        // Stored notices and tasks are appended to the empty queues created with the instance.
        if (serializedMerchantProfile.containsKey("Notices")) {
            merchantProfile.notices.addAll(serializedMerchantProfile.getJSONArray("Notices"));
        }
        if (serializedMerchantProfile.containsKey("Tasks")) {
            merchantProfile.tasks.addAll(serializedMerchantProfile.getJSONArray("Tasks"));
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
    
    public void setHiddenMerchantName(final boolean hiddenMerchantName) {
        this.hiddenMerchantName = hiddenMerchantName;
    }
    
    public boolean isHiddenMerchandises() {
        return hiddenMerchandises;
    }
    
    public void setHiddenMerchandises(final boolean hiddenMerchandises) {
        this.hiddenMerchandises = hiddenMerchandises;
    }
    
    public boolean isMailboxLocked() {
        return mailboxLocked;
    }
    
    public void setMailboxLocked(final boolean mailboxLocked) {
        this.mailboxLocked = mailboxLocked;
    }
    
    public void setCategory(final Category category) {
        this.category = category;
    }
    
    public void setMerchandiseSort(final MerchandiseSort merchandiseSort) {
        this.merchandiseSort = merchandiseSort;
    }
    
    public void setItemMailSort(final ItemMailSort itemMailSort) {
        this.itemMailSort = itemMailSort;
    }
    
    public ItemStack getHead() {
        return head;
    }
    
    public void setHead(final ItemStack head) {
        this.head = head;
    }
    
    public String getGroupName() {
        return groupName;
    }
    
    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }
    
    /**
     * Returns the queue itself, so callers can add notices for executeTasks and serialize to pick
     * up.
     */
    public JSONArray getNotices() {
        return notices;
    }
    
    /**
     * Returns the queue itself; tasks added here are applied by the next executeTasks run while
     * the player is online.
     */
    public JSONArray getTasks() {
        return tasks;
    }
    
}
