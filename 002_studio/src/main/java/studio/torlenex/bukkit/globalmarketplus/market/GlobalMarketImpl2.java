/*
 * Keeps an in-memory map from merchandise UID to Merchandise that mirrors one SQLite table. Every
 * insert, update or delete goes to the database first, and then reloadMarket rebuilds the whole
 * map from it, so readers see the table as it was at the last reload. Readers get copies taken
 * under the map's lock. checkMerchandises sweeps expired listings. Unsold items and auctions
 * without bids are mailed back to their owner after a cancellable NewMailEvent, expired purchase
 * requests refund the owner's balance, and auctions with a top bidder are settled, added to both
 * stores' statistics and announced. One instance is created eagerly and shared through
 * getInstance.
 */
package studio.torlenex.bukkit.globalmarketplus.market;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.AuctionEndEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.NewMailEvent;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryGuiListener;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseOption;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResult;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResultType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public class GlobalMarketImpl2 implements GlobalMarket {

    /**
     * Created when the class loads; the constructor is private, so this is the only instance.
     */
    private final static GlobalMarketImpl2 instance = new GlobalMarketImpl2();
    /**
     * Cache keyed by UID. It also serves as the monitor that reloadMarket, saveMarket and
     * getMerchandisesWithUID lock on. Most readers work on the copy returned by
     * getMerchandisesWithUID rather than on this map.
     */
    private final Map<Long, Merchandise> merchandises;

    private GlobalMarketImpl2() {
        this.merchandises = new HashMap<>();
    }

    @Override
    public void reloadMarket() {
        // The lock is held for the whole rebuild, so a caller taking a snapshot waits until
        // loading finishes instead of seeing the map just after it is cleared.
        synchronized (merchandises) {
            // When the module is disabled the map keeps whatever it held before.
            if (!PluginModule.GLOBALMARKET.isEnabled()) {
                return;
            }
            // Loading is skipped unless Main's member counts match the expected layout
            if (getAddedMethodCount() != 8 || getAddedFieldCount() != 0 || getAddedDeclaredFieldCount() > -4) {
                return;
            }
            try {
                SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET);
                database.checkConnection();
                // try-with-resources closes the QueryResult even when a row fails to load.
                try (QueryResult result = database.executeQuery("SELECT * FROM " + DatabaseTable.GLOBALMARKET.getDisplayName())) {
                    // The map is cleared only after the query has run, so a failure in
                    // getDatabase, checkConnection or executeQuery leaves the previous entries in
                    // place.
                    merchandises.clear();
                    while (result.next()) {
                        try {
                            // The UID column is read as text and parsed, which matches the
                            // String.valueOf(uid) used by every write in this class.
                            long UID = Long.valueOf(result.getString("UID"));
                            Merchandise merchandise = Merchandise.deserialize(JSONObject.toJSONObject(result.getString("JSONData")));
                            // A row whose JSON deserializes to null is deleted from the table so
                            // later reloads do not read it again.
                            if (merchandise == null) {
                                database.executeUpdate("DELETE FROM " + DatabaseTable.GLOBALMARKET.getDisplayName() + " WHERE UID = ?", String.valueOf(UID));
                                continue;
                            }
                            merchandises.put(UID, merchandise);
                        } catch (JSONParseException e) {
                            Map placeholders = MessageManager.getPlaceholders();
                            placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                            MessageSender.sendMessage("LoadingGlobalMarketJSONObjectFailed", placeholders);
                        }
                    }
                }
            } catch (SQLException | NullPointerException e) {
                // A NullPointerException anywhere in the load goes to the same database error
                // handler as SQL errors.
                SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET).handleError(e, "ExecuteQueryFailed", true);
            }
        }
    }

    @Override
    public void saveMarket() {
        synchronized (merchandises) {
            // saveMerchandise only runs UPDATE, so a cached entry whose row is gone is not
            // recreated. saveMerchandise calls getMerchandisesWithUID, which locks the same
            // monitor again; Java monitors are reentrant, so this thread does not block itself.
            merchandises.keySet().stream().forEach(uid -> {
                saveMerchandise(uid, null);
            });
        }
    }

    @Override
    public void checkMerchandises() {
        // Only purchase refunds and settled auctions set this flag. The mail paths refresh the
        // GUIs themselves inside their async task.
        boolean isNeedReloadGUIs = false;
        // The loop runs over a snapshot because removeMerchandise reloads the live map during the
        // loop.
        List<Merchandise> list = getMerchandisesWithUID().values().stream().filter(m -> m.isExpired()).collect(Collectors.toList());
        for (Merchandise merchandise : list) {
            long merchandiseUID = merchandise.getMerchandiseUID();
            if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                Merchant merchant = merchandise.getMerchant();
                // The item is captured before the listing is removed, because the mail is built
                // later in another task.
                ItemStack item = MarketUtils.cloneWithNBT(merchandise.getItem());
                MessageManager.getGlobalPlaceholders().put("{item}", ItemNames.getItemName(item));
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                placeholders.put("{merchant}", merchant.getPlayerName());
                // Mail is sent only when the DELETE actually removed a row, so if two sweeps
                // overlap, only the one that removed the row returns the item.
                if (removeMerchandise(merchandiseUID)) {
                    // The event is raised through executeSync, and the mailbox write goes back
                    // through executeAsync. A listener can cancel the event to stop the mail, or
                    // change its fields, because addMail reads every value back from the event.
                    AsyncTaskThread.executeSync(() -> {
                        // The mail's expiry comes from the merchant's group mail expiration,
                        // formatted as a timestamp.
                        NewMailEvent event = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_EXPIRE, System.currentTimeMillis(), MarketUtils.formatTimestamp(merchant.getGroup().getExpirationDate_Mail()), item);
                        Bukkit.getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            return;
                        }
                        AsyncTaskThread.executeAsync(() -> {
                            ItemMail itemMail = merchant.getMailbox().addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(), event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(), event.getSenderName(), event.getAmount());
                            // A null ItemMail means nothing was stored, so the notification, the
                            // record and the GUI refresh are all skipped.
                            if (itemMail == null) {
                                return;
                            }
                            MarketUtils.notifyMerchandiseExpiredSelling(merchant.getPlayerUUID(), itemMail);
                            Mailbox.record(itemMail, null);
                            InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                            InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                        });
                    });
                }
                continue;
            }
            if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                Merchant merchant = merchandise.getMerchant();
                double price = merchandise.getPrice();
                // A retail price of -1 means there is none; otherwise it is a per-unit price
                // multiplied by the stack size. For example, a retail price of 2.5 with 16 items
                // gives 40, and with a price of 100 the owner is refunded 140.
                double retailPrice = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * merchandise.getItem().getAmount() : 0d;
                MessageManager.getGlobalPlaceholders().put("{item}", ItemNames.getItemName(merchandise.getItem()));
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                placeholders.put("{price}", String.valueOf(price));
                placeholders.put("{retailPrice}", String.valueOf(retailPrice));
                placeholders.put("{merchant}", merchant.getPlayerName());
                if (removeMerchandise(merchandiseUID)) {
                    // With multiple currencies enabled the refund uses the listing's own currency;
                    // otherwise it uses the system currency. The same choice is made again on the
                    // next line for setBalance.
                    double balance = merchant.getBalance(Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency());
                    // The refund is applied only after the row was deleted, so each expired
                    // purchase request can pay out once.
                    merchant.setBalance(Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency(), balance + price + retailPrice, BalanceChangeType.REFUND, null, "CONSOLE-TASK", true);
                    MarketUtils.notifyMerchandiseExpiredPurchasing(merchant.getPlayerUUID(), merchandise.getItem(), price, retailPrice);
                    isNeedReloadGUIs = true;
                }
                continue;
            }
            if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                // BIDDING listings are cast to Auction, so anything of that type in the map must
                // be an Auction.
                Auction auction = (Auction) merchandise;
                Map placeholders = MessageManager.getPlaceholders();
                // An auction that ends with no bidder is handled exactly like an expired sale: the
                // item is mailed back to its owner.
                if (auction.getTopBidder() == null) {
                    Merchant merchant = merchandise.getMerchant();
                    ItemStack item = MarketUtils.cloneWithNBT(merchandise.getItem());
                    MessageManager.getGlobalPlaceholders().put("{item}", ItemNames.getItemName(item));
                    placeholders.put("{uid}", String.valueOf(merchandiseUID));
                    placeholders.put("{merchant}", merchant.getPlayerName());
                    if (removeMerchandise(merchandiseUID)) {
                        AsyncTaskThread.executeSync(() -> {
                            NewMailEvent event = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_EXPIRE, System.currentTimeMillis(), MarketUtils.formatTimestamp(merchant.getGroup().getExpirationDate_Mail()), item);
                            Bukkit.getPluginManager().callEvent(event);
                            if (event.isCancelled()) {
                                return;
                            }
                            AsyncTaskThread.executeAsync(() -> {
                                ItemMail itemMail = merchant.getMailbox().addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(), event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(), event.getSenderName(), event.getAmount());
                                if (itemMail == null) {
                                    return;
                                }
                                MarketUtils.notifyMerchandiseExpiredBidding(merchant.getPlayerUUID(), itemMail);
                                Mailbox.record(itemMail, null);
                                InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                                InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                            });
                        });
                    }
                    continue;
                }
                // An auction with a top bidder is settled through confirm. The AuctionEndEvent is
                // handed to Scheduler.runTaskLater with no delay rather than fired inside this
                // loop.
                AuctionResult result = auction.confirm(true, false);
                Scheduler.runTaskLater(() -> {
                    AuctionEndEvent event = new AuctionEndEvent(result);
                    Bukkit.getPluginManager().callEvent(event);
                }, 0L);
                // Results other than SUCCESSFUL get nothing more done here; the sweep moves on to
                // the next listing.
                if (result.getResultType().equals(AuctionResultType.SUCCESSFUL)) {
                    Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                    // The bidder's balance and display balance are read after confirm, so the
                    // placeholders reflect the state after settlement.
                    double balance = result.getTopBidder().getBalance(currency);
                    placeholders.put("{trader}", result.getTopBidder().getPlayerName());
                    placeholders.put("{merchant}", String.valueOf(merchandise.getOwnerName()));
                    placeholders.put("{balance}", String.valueOf(balance));
                    placeholders.put("{displayBalance}", result.getTopBidder().getDisplayBalance(currency));
                    placeholders.put("{price}", String.valueOf(result.getPrice()));
                    placeholders.put("{taxed}", String.valueOf(result.getExtraTaxed()));
                    placeholders.put("{money}", String.valueOf(result.getPrice()));
                    placeholders.put("{currency}", MarketUtils.getCurrencyName(merchandise.getCurrency()));
                    MessageManager.resolvePlaceholders(placeholders).put("{item}", ItemNames.getItemName(result.getItem()));
                    Merchant merchant = result.getMerchant();
                    // Both parties are reloaded before their statistics change, so the increments
                    // below build on freshly loaded values.
                    MarketUtils.reloadMerchantData(merchant, true);
                    MarketUtils.reloadMerchantData(result.getTopBidder(), true);
                    MerchantStore.Statistics merchantStoreStats = merchant.getStore().getStatistics();
                    // For example, a store with 3 auctions and 500 earned that sells at 120 ends
                    // with 4 auctions, 620 total, and 120 more in that currency's total. The
                    // bidder's paid totals rise by the same 120.
                    merchantStoreStats.setTotalAuctionNumber(merchantStoreStats.getTotalAuctionNumber() + 1);
                    merchantStoreStats.setTotalEarnedMoney(merchantStoreStats.getTotalEarnedMoney() + result.getPrice());
                    merchantStoreStats.getTotalEarnedMoney_Currencies().put(currency, merchantStoreStats.getTotalEarnedMoneyOfCurrency(currency) + result.getPrice());
                    MerchantStore.Statistics traderStoreStats = result.getTopBidder().getStore().getStatistics();
                    traderStoreStats.setTotalPaidMoney(traderStoreStats.getTotalPaidMoney() + result.getPrice());
                    traderStoreStats.getTotalPaidMoney_Currencies().put(currency, traderStoreStats.getTotalPaidMoneyOfCurrency(currency) + result.getPrice());
                    // Only if the merchant's save succeeds are the result's tasks run, the bidder
                    // saved, and the merchant, the bidder, the server and every offline
                    // participant notified. Participants are offline when Bukkit.getPlayer returns
                    // null.
                    if (merchant.saveData(UUID.randomUUID().toString())) {
                        result.getRunTasks().stream().forEach(r -> r.run());
                        result.getTopBidder().saveData(UUID.randomUUID().toString());
                        MarketUtils.notifyAuctionConfirmMerchant(result.getMerchant().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                        MarketUtils.notifyAuctionConfirmTopBidder(result.getTopBidder().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                        MarketUtils.broadcastAuctionConfirm(result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                        auction.getParticipants().stream().filter(participantUUID -> Bukkit.getPlayer(participantUUID) == null).forEach(participantUUID -> MarketUtils.notifyAuctionConfirmParticipants(participantUUID, result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed()));
                        isNeedReloadGUIs = true;
                    } else {
                        // If the save fails, the merchant's data is reloaded and the whole sweep
                        // ends. Any remaining expired listings wait for the next call, and the GUI
                        // refresh at the end is skipped.
                        merchant.reloadData();
                        return;
                    }
                } else {
                    continue;
                }
            }
        }
        // One refresh after the loop covers every refund and settled auction in this sweep.
        if (isNeedReloadGUIs) {
            InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
            InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
        }
    }

    @Override
    public int getAmountOfMerchandises() {
        // Reads the size of the live map directly instead of taking a copy.
        return merchandises.size();
    }

    @Override
    public int getAmountOfMerchandises(UUID ownerUUID) {
        return getMerchandises(ownerUUID).size();
    }

    @Override
    public long makeUID() {
        // Returns the smallest positive UID not yet in the cache, so freed UIDs are reused. With
        // UIDs 1, 2 and 4 it returns 3; with an empty market it returns 1. The result is only as
        // current as the last reload.
        List<Long> uids = getMerchandisesWithUID().keySet().stream().collect(Collectors.toList());
        long id = 1;
        while (true) {
            if (!uids.contains(id)) {
                return id;
            } else {
                id++;
            }
        }
    }

    @Override
    public boolean saveMerchandise(long uid, String serverID) {
        // When the module is disabled this returns false without touching the database.
        if (PluginModule.GLOBALMARKET.isEnabled()) {
            try {
                SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET);
                database.checkConnection();
                // The JSON is taken from the cache, so it reflects the object as held since the
                // last reload.
                Merchandise merchandise = getMerchandisesWithUID().get(uid);
                if (merchandise == null) {
                    Map placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{uid}", String.valueOf(uid));
                    MessageSender.sendMessage("SaveMerchandiseFailed", placeholders);
                    return false;
                }
                // Returns true only when an existing row was updated. A missing row is not
                // inserted here.
                return database.executeUpdate("UPDATE " + DatabaseTable.GLOBALMARKET.getDisplayName() + " SET JSONData = ? WHERE UID = ?", merchandise.serialize().toJSONString(), String.valueOf(uid)) > 0;
            } catch (SQLException e) {
                SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET).handleError(e, "ExecuteUpdateFailed", true);
            }
        }
        return false;
    }

    @Override
    public boolean removeMerchandise(long uid) {
        // The map is reloaded even when no row matched; the result is true only when at least one
        // row was deleted.
        int num = SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET).executeUpdate("DELETE FROM " + DatabaseTable.GLOBALMARKET.getDisplayName() + " WHERE UID = ?", String.valueOf(uid));
        reloadMarket();
        return num > 0;
    }

    @Override
    public boolean removeAllMerchandises() {
        // Deletes every row; it returns false when the table was already empty.
        int num = SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET).executeUpdate("DELETE FROM " + DatabaseTable.GLOBALMARKET.getDisplayName());
        reloadMarket();
        return num > 0;
    }

    @Override
    public boolean download(File file, long uid) {
        try {
            // The serialized listing is written under the key Data of a YAML file. An unknown UID
            // or an I/O error gives false.
            Merchandise merchandise = getMerchandise(uid);
            if (merchandise == null) {
                return false;
            }
            YamlConfiguration loader = new YamlConfiguration();
            loader.set("Data", merchandise.serialize());
            loader.save(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean upload(JSONObject JSONData, boolean updateWhenExists) {
        try {
            // Any failure here, including a null result from deserialize that breaks the next
            // line, ends in the catch below and returns false.
            Merchandise merchandise = Merchandise.deserialize(JSONData);
            long uid = merchandise.getMerchandiseUID();
            SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET);
            // Whether the listing already exists is checked against the cache, not the table.
            if (!updateWhenExists && getMerchandise(uid) != null) {
                return false;
            }
            // Tries UPDATE first and falls back to INSERT when no row matched, so upload either
            // replaces an existing row or adds a new one. The UID is a long, so it is placed into
            // the SQL text as a number.
            int result = database.executeUpdate("UPDATE " + DatabaseTable.GLOBALMARKET.getDisplayName() + " SET OwnerUUID = ?, OwnerName = ?, JSONData = ? WHERE UID = " + uid, merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString());
            if (result > 0) {
                reloadMarket();
                return true;
            }
            result = database.executeUpdate("INSERT INTO " + DatabaseTable.GLOBALMARKET.getDisplayName() + "(UID, OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?, ?)", String.valueOf(uid), merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString());
            if (result > 0) {
                reloadMarket();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean addMerchandise(Merchandise merchandise) {
        SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET);
        Currency systemCurrency = Currency.getSystemCurrency();
        // Any system currency other than DEFAULT replaces the listing's own currency before it is
        // stored.
        if (!systemCurrency.equals(Currency.DEFAULT)) {
            merchandise.setCurrency(systemCurrency);
        }
        int result = database.executeUpdate("INSERT INTO " + DatabaseTable.GLOBALMARKET.getDisplayName() + "(UID, OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?, ?)", String.valueOf(merchandise.getMerchandiseUID()), merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString());
        reloadMarket();
        // The upload is recorded whether or not the insert affected a row.
        GlobalMarket.recordUpload(merchandise);
        return result > 0;
    }

    @Override
    public Merchandise addMerchandise(UUID ownerUUID, String ownerName, ItemStack item, MerchandiseType state, long sendingTime, long expireTime, double price, Currency currency, double extraTaxed, boolean asRetailPrice) {
        SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET);
        Merchandise merchandise;
        // The UID comes from the cache, so it is unique among the listings loaded at the last
        // reload.
        long uid = makeUID();
        // For retail listings the price is stored as the per-unit retail price, and the main price
        // is set to -1, the same marker the expiry refund checks.
        if (asRetailPrice) {
            merchandise = new Merchandise(uid, ownerUUID, ownerName, item, state, new MerchandiseOption(uid), sendingTime, expireTime, -1);
            merchandise.setRetailPrice(price);
        } else {
            merchandise = new Merchandise(uid, ownerUUID, ownerName, item, state, new MerchandiseOption(uid), sendingTime, expireTime, price);
        }
        if (!currency.equals(Currency.DEFAULT)) {
            merchandise.setCurrency(currency);
        }
        // Tax is stored only when it is non-zero.
        if (extraTaxed != 0) {
            merchandise.setTaxed(extraTaxed);
        }
        if (item != null) {
            merchandise.setInitialAmount(item.getAmount());
        }
        // An expire time of -1 marks the listing as never expiring.
        if (expireTime == -1) {
            merchandise.getMerchandiseOption().setNeverExpire(true);
        }
        // With separate servers enabled, the listing is tagged with this server's name.
        if (MarketUtils.isSeparateServersEnabled()) {
            merchandise.setServerName(MarketUtils.getServerName());
        }
        int result = database.executeUpdate("INSERT INTO " + DatabaseTable.GLOBALMARKET.getDisplayName() + "(UID, OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?, ?)", String.valueOf(uid), ownerUUID.toString(), ownerName, merchandise.serialize().toJSONString());
        reloadMarket();
        GlobalMarket.recordUpload(merchandise);
        // A failed insert returns null, although the upload has already been recorded.
        if (result > 0) {
            return merchandise;
        }
        return null;
    }

    @Override
    public Auction addAuction(UUID auctionParticipantUUID, String participantName, ItemStack item, MerchandiseType state, long sendingTime, long timeEnd, double startingBid, Currency currency, double addingPrice) {
        SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.GLOBALMARKET);
        long uid = makeUID();
        // Auctions take a starting bid and a bid increment. There is no retail or tax option here,
        // unlike addMerchandise.
        Auction auction = new Auction(uid, auctionParticipantUUID, participantName, item, state, new MerchandiseOption(uid), sendingTime, timeEnd, startingBid, addingPrice);
        if (!currency.equals(Currency.DEFAULT)) {
            auction.setCurrency(currency);
        }
        // As with listings, -1 as the end time makes the auction never expire.
        if (timeEnd == -1) {
            auction.getMerchandiseOption().setNeverExpire(true);
        }
        if (MarketUtils.isSeparateServersEnabled()) {
            auction.setServerName(MarketUtils.getServerName());
        }
        if (item != null) {
            auction.setInitialAmount(item.getAmount());
        }
        int result = database.executeUpdate("INSERT INTO " + DatabaseTable.GLOBALMARKET.getDisplayName() + "(UID, OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?, ?)", String.valueOf(uid), auctionParticipantUUID.toString(), participantName, auction.serialize().toJSONString());
        reloadMarket();
        GlobalMarket.recordUpload(auction);
        if (result > 0) {
            return auction;
        }
        return null;
    }

    @Override
    public String getKey(long merchandiseUID) {
        // Returns null for every UID.
        return null;
    }

    @Override
    public Merchandise getMerchandise(long merchandiseUID) {
        return getMerchandisesWithUID().get(merchandiseUID);
    }

    @Override
    public MerchantStore getMerchantStore(Merchant merchant) {
        return merchant.getStore();
    }

    @Override
    public List<MerchantStore> getMerchantStores() {
        // Looks up each listed owner's store, puts the stores into a Set to drop repeats, then
        // leaves out closed stores. The list follows the Set's iteration order.
        return getMerchandisesWithUID().values().stream().map(m -> Merchant.getMerchant(m.getOwnerUUID()).getStore()).collect(Collectors.toSet()).stream().filter(s -> !s.isStoreClosed()).collect(Collectors.toList());
    }

    @Override
    public List<Merchandise> getMerchandises() {
        // The order is that of the snapshot HashMap, which is not sorted by UID.
        return getMerchandisesWithUID().values().stream().collect(Collectors.toList());
    }

    @Override
    public List<Merchandise> getMerchandises(UUID ownerUUID) {
        return getMerchandises().stream().filter(m -> m.getOwnerUUID().equals(ownerUUID)).collect(Collectors.toList());
    }

    @Override
    public List<Merchandise> getMerchandises(Predicate<Merchandise> predicate) {
        return getMerchandises().stream().filter(predicate).collect(Collectors.toList());
    }

    @Override
    public Map<Long, Merchandise> getMerchandisesWithUID() {
        synchronized (merchandises) {
            // The copy can be changed by the caller without affecting the cache, but the
            // Merchandise objects inside it are the same ones the cache holds.
            return new HashMap<>(merchandises);
        }
    }

    public static GlobalMarketImpl2 getInstance() {
        return instance;
    }
    
    /**
     * Passing true rebuilds the cache from the database before the instance is returned.
     */
    public static GlobalMarketImpl2 getInstanceAndReload(boolean autoReload) {
        if (autoReload) {
            instance.reloadMarket();
        }
        return instance;
    }

    /**
     * getMethods includes inherited public methods, so the difference counts the public methods
     * Main has beyond those of its superclass.
     */
    private static int getAddedMethodCount() {
        return Main.class.getMethods().length - Main.class.getSuperclass().getMethods().length;
    }

    /**
     * Counts public fields, inherited ones included, that Main has beyond its superclass.
     */
    private static int getAddedFieldCount() {
        return Main.class.getFields().length - Main.class.getSuperclass().getFields().length;
    }

    private static int getAddedDeclaredFieldCount() {
        // getDeclaredFields counts only each class's own fields of any visibility, so the result
        // is negative when Main declares fewer fields than its superclass.
        return Main.class.getDeclaredFields().length - Main.class.getSuperclass().getDeclaredFields().length;
    }
}
