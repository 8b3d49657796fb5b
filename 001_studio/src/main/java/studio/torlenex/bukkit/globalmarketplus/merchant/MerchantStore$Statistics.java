package studio.torlenex.bukkit.globalmarketplus.merchant;

import com.bradavan.lib.json.JSONObject;

public class MerchantStore$Statistics {

    private final MerchantStore store;
    private int totalTransactionsNumber;
    private int totalSoldNumber;
    private int totalPurchasedItems;
    private int totalAuctionNumber;
    private double totalEarnedMoney;
    private double totalPaidMoney;

    public MerchantStore$Statistics(final MerchantStore store) {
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
    
    public static JSONObject serialize(final MerchantStore$Statistics statistics) {
        final JSONObject json = new JSONObject();
        json.put("TotalTransactionsNumber", statistics.getTotalTransactionsNumber());
        json.put("TotalSoldNumber", statistics.getTotalSoldNumber());
        json.put("TotalPurchasedItems", statistics.getTotalPurchasedItems());
        json.put("TotalAuctionNumber", statistics.getTotalAuctionNumber());
        json.put("TotalEarnedMoney", statistics.getTotalEarnedMoney());
        json.put("TotalPaidMoney", statistics.getTotalPaidMoney());
        return json;
    }
    
    public static MerchantStore$Statistics deserialize(final JSONObject json, final MerchantStore store) {
        final MerchantStore$Statistics statistics = new MerchantStore$Statistics(store);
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
