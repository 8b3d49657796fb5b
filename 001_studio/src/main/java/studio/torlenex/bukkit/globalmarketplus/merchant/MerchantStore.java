/*
 * Keeps one merchant's store settings (a closed flag, an optional custom name and a description
 * list) together with nested running totals in Statistics, and converts both to and from JSON. The
 * display getters fall back to the templates from MerchantParameter when no custom name is set or
 * the description is empty. serialize writes only values that differ from those defaults.
 * deserialize first builds a store with defaults and then overrides just the keys present, so an
 * omitted value comes back as whatever the default is at load time. Each Statistics keeps a
 * reference to the store it belongs to.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;

public class MerchantStore {
    
    private final UUID ownerUUID;
    private final Merchant merchant;
    private boolean storeClosed;
    private String storeName;
    private Statistics statistics;
    

    /**
     * Raw list; an empty list means there is no custom description, and getDisplayStoredescription
     * then shows the default lines instead.
     */
    private List storeDescription;
    
    /**
     * With setDefaultOption false the store starts open; with true the closed flag is copied from
     * MerchantParameter.STORE_CLOSED. Statistics start at zero and point back at this store.
     */
    public MerchantStore(UUID ownerUUID, Merchant merchant, boolean setDefaultOption) {
        this.storeClosed = false;
        this.storeName = null;
        this.statistics = new Statistics(this);
        this.storeDescription = new ArrayList();
        this.ownerUUID = ownerUUID;
        this.merchant = merchant;
        if (setDefaultOption) {
            this.storeClosed = MerchantParameter.STORE_CLOSED.getBoolean();
        }
    }
    
    /**
     * STORE_CLOSED goes through Boolean.valueOf(value.toString()), so only the text "true" in any
     * letter case closes the store and anything else opens it. A null value throws
     * NullPointerException for STORE_CLOSED and STORE_NAME. Parameters without a case here are
     * ignored.
     */
    public void setOptionValue(MerchantParameter parameter, Object value, boolean updateMarketItem) {
        switch (parameter) {
            case STORE_CLOSED:
                storeClosed = Boolean.valueOf(value.toString());
                break;
            case STORE_DESCRIPTION:
                // The value must already be a List, otherwise a ClassCastException is thrown; the
                // list is kept as given.
                storeDescription = (List) value; 
                break;
            case STORE_NAME:
                storeName = value.toString();
                break;
        }
    }
    
    /**
     * The closed flag comes back as a boxed Boolean; a parameter without a case returns null.
     */
    public Object getOptionValue(MerchantParameter parameter) {
        switch (parameter) {
            case STORE_NAME:
                return storeName;
            case STORE_CLOSED:
                return storeClosed;
            case STORE_DESCRIPTION:
                return storeDescription;
        }
        return null;
    }
    
    /**
     * With no custom name, {player} in the STORE_NAME template is filled in order of preference:
     * the owner's name if online, otherwise the merchant's stored player name, otherwise the
     * "Unknown" message. So an offline owner with a recorded name still gets that name, and one
     * without gets the Unknown text. A custom name is returned unchanged.
     */
    public String getDisplayStoreName() {
        if (storeName == null) {
            Map placeholders = new HashMap();
            placeholders.put("{player}", 
                    Bukkit.getPlayer(ownerUUID) != null
                    ? Bukkit.getPlayer(ownerUUID).getName()
                    : (merchant.getPlayerName() != null
                    ? merchant.getPlayerName()
                    : Messages.getMessage("Unknown")));
            return MessageUtil.applyPlaceholders(MerchantParameter.STORE_NAME.getString(), placeholders);
        } else {
            return storeName;
        }
    }
    
    public JSONObject serialize() {
        return serialize(this);
    }
    
    /**
     * When the list has entries, the stored list itself is returned, not a copy, so a caller that
     * changes it changes the store.
     */
    public List<String> getDisplayStoredescription() {
        return storeDescription.isEmpty() ? MerchantParameter.STORE_DESCRIPTION.getStringList() : storeDescription;
    }

    
    /**
     * OwnerUUID is always written, and Statistics whenever present. StoreName is skipped when
     * unset or equal to the default template, StoreDescription when empty or equal to the default
     * lines, and StoreClosed when it matches the default flag. For example, with a default of
     * false an open store writes no StoreClosed key.
     */
    public static JSONObject serialize(MerchantStore store) {
        JSONObject json = new JSONObject();
        json.put("OwnerUUID", store.ownerUUID.toString());
        if (store.statistics != null) json.put("Statistics", store.statistics.serialize());
        if (store.storeName != null && !store.storeName.equals(MerchantParameter.STORE_NAME.getString())) json.put("StoreName", store.storeName);
        if (!store.storeDescription.isEmpty() && !store.storeDescription.equals(MerchantParameter.STORE_DESCRIPTION.getStringList())) json.put("StoreDescription", store.storeDescription);
        if (store.storeClosed != MerchantParameter.STORE_CLOSED.getBoolean()) json.put("StoreClosed", store.storeClosed);
        return json;
    }
    
    /**
     * A malformed OwnerUUID string makes UUID.fromString throw IllegalArgumentException. Passing
     * true seeds the closed flag from the default, which is exactly what an omitted StoreClosed
     * key meant when it was written.
     */
    public static MerchantStore deserialize(JSONObject json, Merchant merchant) {
        MerchantStore store = new MerchantStore(UUID.fromString(json.getString("OwnerUUID")), merchant, true);
        // The new Statistics is given this store so its back-reference is correct; without the
        // key, the zeroed Statistics from the constructor stays.
        if (json.containsKey("Statistics"))
            store.setStatistics(Statistics.deserialize(json.getJSONObject("Statistics"), store));
        if (json.containsKey("StoreClosed"))
            store.setStoreClosed(json.getBoolean("StoreClosed"));
        if (json.containsKey("StoreName"))
            store.setStoreName(json.getString("StoreName"));
        if (json.containsKey("StoreDescription"))
            store.setStoreDescription(json.getJSONArray("StoreDescription"));
        return store;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public boolean isStoreClosed() {
        return storeClosed;
    }

    public void setStoreClosed(boolean storeClosed) {
        this.storeClosed = storeClosed;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    public List getStoreDescription() {
        return storeDescription;
    }

    public void setStoreDescription(List storeDescription) {
        this.storeDescription = storeDescription;
    }

    /**
     * Running totals for one store, four whole-number counts and two money amounts, all starting
     * at zero.
     */
    public static class Statistics {

        private final MerchantStore store;
        private int totalTransactionsNumber;
        private int totalSoldNumber;
        private int totalPurchasedItems;
        private int totalAuctionNumber;
        private double totalEarnedMoney;
        private double totalPaidMoney;

        public Statistics(final MerchantStore store) {
            this.totalTransactionsNumber = 0;
            this.totalSoldNumber = 0;
            this.totalPurchasedItems = 0;
            this.totalAuctionNumber = 0;
            this.totalEarnedMoney = 0.0;
            this.totalPaidMoney = 0.0;
            this.store = store;
        }

        public JSONObject serialize() {
            return serialize(this);
        }

        /**
         * All six values are written every time, zeros included.
         */
        public static JSONObject serialize(final Statistics statistics) {
            final JSONObject json = new JSONObject();
            json.put("TotalTransactionsNumber", statistics.getTotalTransactionsNumber());
            json.put("TotalSoldNumber", statistics.getTotalSoldNumber());
            json.put("TotalPurchasedItems", statistics.getTotalPurchasedItems());
            json.put("TotalAuctionNumber", statistics.getTotalAuctionNumber());
            json.put("TotalEarnedMoney", statistics.getTotalEarnedMoney());
            json.put("TotalPaidMoney", statistics.getTotalPaidMoney());
            return json;
        }

        /**
         * Each key is read only when present, so a missing key leaves that total at zero.
         */
        public static Statistics deserialize(final JSONObject json, final MerchantStore store) {
            final Statistics statistics = new Statistics(store);
            if (json.get("TotalTransactionsNumber") != null) {
                statistics.setTotalTransactionsNumber(json.getInt("TotalTransactionsNumber"));
            }
            if (json.get("TotalSoldNumber") != null) {
                statistics.setTotalSoldNumber(json.getInt("TotalSoldNumber"));
            }
            if (json.get("TotalPurchasedItems") != null) {
                statistics.setTotalPurchasedItems(json.getInt("TotalPurchasedItems"));
            }
            if (json.get("TotalAuctionNumber") != null) {
                statistics.setTotalAuctionNumber(json.getInt("TotalAuctionNumber"));
            }
            if (json.get("TotalEarnedMoney") != null) {
                statistics.setTotalEarnedMoney(json.getDouble("TotalEarnedMoney"));
            }
            if (json.get("TotalPaidMoney") != null) {
                statistics.setTotalPaidMoney(json.getDouble("TotalPaidMoney"));
            }
            return statistics;
        }

        public MerchantStore getStore() {
            return this.store;
        }

        public int getTotalTransactionsNumber() {
            return this.totalTransactionsNumber;
        }

        public void setTotalTransactionsNumber(final int totalTransactionsNumber) {
            this.totalTransactionsNumber = totalTransactionsNumber;
        }

        public int getTotalSoldNumber() {
            return this.totalSoldNumber;
        }

        public void setTotalSoldNumber(final int totalSoldNumber) {
            this.totalSoldNumber = totalSoldNumber;
        }

        public int getTotalPurchasedItems() {
            return this.totalPurchasedItems;
        }

        public void setTotalPurchasedItems(final int totalPurchasedItems) {
            this.totalPurchasedItems = totalPurchasedItems;
        }

        public int getTotalAuctionNumber() {
            return this.totalAuctionNumber;
        }

        public void setTotalAuctionNumber(final int totalAuctionNumber) {
            this.totalAuctionNumber = totalAuctionNumber;
        }

        public double getTotalEarnedMoney() {
            return this.totalEarnedMoney;
        }

        public void setTotalEarnedMoney(final double totalEarnedMoney) {
            this.totalEarnedMoney = totalEarnedMoney;
        }

        public double getTotalPaidMoney() {
            return this.totalPaidMoney;
        }

        public void setTotalPaidMoney(final double totalPaidMoney) {
            this.totalPaidMoney = totalPaidMoney;
        }
    }
}
