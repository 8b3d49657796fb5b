/*
 * Keeps a merchant's store-level settings (closed flag, custom name, description lines) and a
 * nested Statistics object of trade counters and money totals, and converts them to and from JSON.
 * As in the profile, serialize leaves out values that match the MerchantParameter defaults or
 * templates, and deserialize starts from those defaults through the constructor with useDefaults
 * true. The display getters fill in the unset name and an empty description from the parameter
 * templates. Statistics keeps a back-reference to its store and adds per-currency money maps keyed
 * by Currency.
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
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public class MerchantStore {
    
    private final UUID ownerUUID;
    private final Merchant merchant;
    private boolean storeClosed = false;
    private String storeName = null;
    /**
     * The field initializer passes this, so every store starts with zeroed statistics tied to
     * itself; deserialize may replace it.
     */
    private Statistics statistics = new Statistics(this);
    /**
     * An empty description means "use the default lines". serialize and getDisplayStoredescription
     * call isEmpty on it, so it must not be set to null.
     */
    private List storeDescription = new ArrayList();

    /**
     * Only the closed flag has a parameter default to load; the name stays null and the
     * description stays empty.
     */
    public MerchantStore(UUID ownerUUID, Merchant merchant, boolean useDefaults) {
        this.ownerUUID = ownerUUID;
        this.merchant = merchant;
        if (useDefaults) {
            this.storeClosed = MerchantParameter.STORE_CLOSED.getBoolean();
        }
    }
    
    /**
     * applyToMarket has no effect here. For STORE_DESCRIPTION, value must already be a List, since
     * it is cast and stored as is rather than copied.
     */
    public void setOptionValue(MerchantParameter parameter, Object value, boolean applyToMarket) {
        switch (parameter) {
            case STORE_CLOSED:
                storeClosed = Boolean.valueOf(value.toString());
                break;
            case STORE_NAME:
                storeName = value.toString();
                break;
            case STORE_DESCRIPTION:
                storeDescription = (List)value;
                break;
        }
    }
    
    /**
     * Returns the stored values, so the name may be null and the description empty; use the
     * display getters for what players see.
     */
    public Object getOptionValue(MerchantParameter parameter) {
        switch (parameter) {
            case STORE_CLOSED:
                return storeClosed;
            case STORE_NAME:
                return storeName;
            case STORE_DESCRIPTION:
                return storeDescription;
        }
        return null;
    }
    
    /**
     * A null name is built from the STORE_NAME template with {player} replaced. Example: with a
     * template of "{player}'s store", an online owner named Alex gives "Alex's store". An offline
     * owner falls back to merchant.getPlayerName(), and if that is also null, to the "Unknown"
     * message.
     */
    public String getDisplayStoreName() {
        if (storeName == null) {
            Map map = new HashMap();
            map.put("{player}", Bukkit.getPlayer(ownerUUID) != null ? Bukkit.getPlayer(ownerUUID).getName() : (merchant.getPlayerName() != null ? merchant.getPlayerName() : MessageSender.getMessage("Unknown")));
            return MessageManager.format(MerchantParameter.STORE_NAME.getString(), map);
        }
        return storeName;
    }
    
    public JSONObject serialize() {
        return MerchantStore.serialize(this);
    }
    
    /**
     * Returns the stored list, or the STORE_DESCRIPTION default lines when the stored list is
     * empty.
     */
    public List getDisplayStoredescription() {
        return storeDescription.isEmpty() ? MerchantParameter.STORE_DESCRIPTION.getStringList() : storeDescription;
    }
    
    /**
     * OwnerUUID is always written. The other fields are written only when they differ from the
     * parameter defaults, so unchanged settings keep following later changes to those defaults.
     */
    public static JSONObject serialize(MerchantStore merchantStore) {
        JSONObject object = new JSONObject();
        object.put("OwnerUUID", merchantStore.ownerUUID.toString());
        if (merchantStore.statistics != null) {
            object.put("Statistics", merchantStore.statistics.serialize());
        }
        // A name equal to the raw template is not written, so after a reload storeName is null and
        // getDisplayStoreName formats the template instead.
        if (merchantStore.storeName != null && !merchantStore.storeName.equals(MerchantParameter.STORE_NAME.getString())) {
            object.put("StoreName", merchantStore.storeName);
        }
        // A description equal to the default lines is also left out, and after a reload it comes
        // back empty and displays those defaults.
        if (!merchantStore.storeDescription.isEmpty() && !merchantStore.storeDescription.equals(MerchantParameter.STORE_DESCRIPTION.getStringList())) {
            object.put("StoreDescription", merchantStore.storeDescription);
        }
        if (merchantStore.storeClosed != MerchantParameter.STORE_CLOSED.getBoolean()) {
            object.put("StoreClosed", merchantStore.storeClosed);
        }
        return object;
    }
    
    /**
     * OwnerUUID must be a valid UUID string. Statistics are built with a back-reference to the
     * store being made, and a missing Statistics key keeps the zeroed object from the field
     * initializer.
     */
    public static MerchantStore deserialize(JSONObject object, Merchant merchant) {
        MerchantStore merchantStore = new MerchantStore(UUID.fromString(object.getString("OwnerUUID")), merchant, true);
        if (object.containsKey("Statistics")) {
            merchantStore.setStatistics(Statistics.deserialize(object.getJSONObject("Statistics"), merchantStore));
        }
        if (object.containsKey("StoreClosed")) {
            merchantStore.setStoreClosed(object.getBoolean("StoreClosed"));
        }
        if (object.containsKey("StoreName")) {
            merchantStore.setStoreName(object.getString("StoreName"));
        }
        if (object.containsKey("StoreDescription")) {
            // The JSONArray is stored directly as the description list.
            merchantStore.setStoreDescription(object.getJSONArray("StoreDescription"));
        }
        return merchantStore;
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
     * Holds running totals for one store: four integer counters, two overall money totals, and two
     * maps from Currency to a Double total.
     */
    public static class Statistics {
        
        private final MerchantStore store;
        private int totalTransactionsNumber = 0;
        private int totalAuctionNumber = 0;
        private int totalSoldNumber = 0;
        private int totalPurchasedItems = 0;
        private double totalEarnedMoney = 0;
        private double totalPaidMoney = 0;
        /**
         * Raw maps whose values are read back with a cast to double, so anything put in them must
         * be a Double.
         */
        private Map totalEarnedMoney_Currencies = new HashMap();
        private Map totalPaidMoney_Currencies = new HashMap();

        public Statistics(MerchantStore store) {
            this.store = store;
        }
        
        /**
         * A currency that is missing is first added with 0.0. Even reading a total therefore adds
         * an entry, and the next serialize writes that currency with a value of zero.
         */
        public double getTotalEarnedMoneyOfCurrency(Currency currency) {
            if (!totalEarnedMoney_Currencies.containsKey(currency)) {
                totalEarnedMoney_Currencies.put(currency, 0d);
            }
            return (double) totalEarnedMoney_Currencies.get(currency);
        }
        
        /**
         * Same lazy zero entry as for earned money, on the paid map.
         */
        public double getTotalPaidMoneyOfCurrency(Currency currency) {
            if (!totalPaidMoney_Currencies.containsKey(currency)) {
                totalPaidMoney_Currencies.put(currency, 0d);
            }
            return (double) totalPaidMoney_Currencies.get(currency);
        }
        
        public JSONObject serialize() {
            return Statistics.serialize(this);
        }
        
        /**
         * The six scalar totals are always written, even when zero. Each currency map is written
         * as a nested object keyed by Currency.name() and only when it is not empty.
         */
        public static JSONObject serialize(Statistics statistics) {
            JSONObject object = new JSONObject();
            object.put("TotalTransactionsNumber", statistics.getTotalTransactionsNumber());
            object.put("TotalSoldNumber", statistics.getTotalSoldNumber());
            object.put("TotalPurchasedItems", statistics.getTotalPurchasedItems());
            object.put("TotalAuctionNumber", statistics.getTotalAuctionNumber());
            object.put("TotalEarnedMoney", statistics.getTotalEarnedMoney());
            object.put("TotalPaidMoney", statistics.getTotalPaidMoney());
            if (!statistics.getTotalEarnedMoney_Currencies().isEmpty()){
                JSONObject object1 = new JSONObject();
                statistics.getTotalEarnedMoney_Currencies().keySet().stream().forEach(currency -> {
                    object1.put(((Currency)currency).name(), statistics.getTotalEarnedMoney_Currencies().get(currency));
                });
                object.put("TotalEarnedMoneyOfCurrencies", object1);
            }
            if (!statistics.getTotalPaidMoney_Currencies().isEmpty()) {
                JSONObject object1 = new JSONObject();
                statistics.getTotalPaidMoney_Currencies().keySet().stream().forEach(currency -> {
                    object1.put(((Currency)currency).name(), statistics.getTotalPaidMoney_Currencies().get(currency));
                });
                object.put("TotalPaidMoneyOfCurrencies", object1);
            }
            return object;
        }
        
        /**
         * Keys that are missing or null leave the matching counter at zero. The per-currency keys
         * are turned back into Currency values with Currency.valueOf, so a stored name must match
         * a current Currency name.
         */
        public static Statistics deserialize(JSONObject object, MerchantStore store) {
            Statistics statistics = new Statistics(store);
            if (object.get("TotalTransactionsNumber") != null) {
                statistics.setTotalTransactionsNumber(object.getInt("TotalTransactionsNumber"));
            }
            if (object.get("TotalSoldNumber") != null) {
                statistics.setTotalSoldNumber(object.getInt("TotalSoldNumber"));
            }
            if (object.get("TotalPurchasedItems") != null) {
                statistics.setTotalPurchasedItems(object.getInt("TotalPurchasedItems"));
            }
            if (object.get("TotalAuctionNumber") != null) {
                statistics.setTotalAuctionNumber(object.getInt("TotalAuctionNumber"));
            }
            if (object.get("TotalEarnedMoney") != null) {
                statistics.setTotalEarnedMoney(object.getDouble("TotalEarnedMoney"));
            }
            if (object.get("TotalPaidMoney") != null) {
                statistics.setTotalPaidMoney(object.getDouble("TotalPaidMoney"));
            }
            if (object.get("TotalEarnedMoneyOfCurrencies") != null) {
                // The nested object is looked up again for each key, and every entry is put into
                // the existing map rather than a new one.
                object.getJSONObject("TotalEarnedMoneyOfCurrencies").keySet().stream().forEach(key -> {
                    statistics.totalEarnedMoney_Currencies.put(Currency.valueOf(key.toString()), object.getJSONObject("TotalEarnedMoneyOfCurrencies").getDouble(key));
                });
            }
            if (object.get("TotalPaidMoneyOfCurrencies") != null) {
                object.getJSONObject("TotalPaidMoneyOfCurrencies").keySet().stream().forEach(key -> {
                    statistics.totalPaidMoney_Currencies.put(Currency.valueOf(key.toString()), object.getJSONObject("TotalPaidMoneyOfCurrencies").getDouble(key));
                });
            }
            return statistics;
        }

        public MerchantStore getStore() {
            return store;
        }

        public int getTotalTransactionsNumber() {
            return totalTransactionsNumber;
        }

        public void setTotalTransactionsNumber(int totalTransactionsNumber) {
            this.totalTransactionsNumber = totalTransactionsNumber;
        }

        public int getTotalAuctionNumber() {
            return totalAuctionNumber;
        }

        public void setTotalAuctionNumber(int totalAuctionNumber) {
            this.totalAuctionNumber = totalAuctionNumber;
        }

        public int getTotalSoldNumber() {
            return totalSoldNumber;
        }

        public void setTotalSoldNumber(int totalSoldNumber) {
            this.totalSoldNumber = totalSoldNumber;
        }

        public int getTotalPurchasedItems() {
            return totalPurchasedItems;
        }

        public void setTotalPurchasedItems(int totalPurchasedItems) {
            this.totalPurchasedItems = totalPurchasedItems;
        }

        public double getTotalEarnedMoney() {
            return totalEarnedMoney;
        }

        public void setTotalEarnedMoney(double totalEarnedMoney) {
            this.totalEarnedMoney = totalEarnedMoney;
        }

        public double getTotalPaidMoney() {
            return totalPaidMoney;
        }

        public void setTotalPaidMoney(double totalPaidMoney) {
            this.totalPaidMoney = totalPaidMoney;
        }

        /**
         * Returns the live map; getTotalEarnedMoneyOfCurrency and deserialize write into whatever
         * map is held here.
         */
        public Map getTotalEarnedMoney_Currencies() {
            return totalEarnedMoney_Currencies;
        }

        public void setTotalEarnedMoney_Currencies(Map totalEarnedMoney_Currencies) {
            this.totalEarnedMoney_Currencies = totalEarnedMoney_Currencies;
        }

        public Map getTotalPaidMoney_Currencies() {
            return totalPaidMoney_Currencies;
        }

        public void setTotalPaidMoney_Currencies(Map totalPaidMoney_Currencies) {
            this.totalPaidMoney_Currencies = totalPaidMoney_Currencies;
        }
        
    }
    
}
