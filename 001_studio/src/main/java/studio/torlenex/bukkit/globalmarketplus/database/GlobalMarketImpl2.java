/*
 * Keeps the global market's listings in an in-memory map keyed by UID, mirrored from one SQLite
 * table whose rows hold the UID, owner UUID, owner name and the listing serialized as JSON.
 * reloadMarket rebuilds the map from the table. The add methods insert a row and put the listing
 * into the map. The remove methods delete rows and then reload the whole map. checkMerchandises
 * settles expired listings by type: it mails items back, refunds purchase orders, or confirms
 * auctions and notifies players, then refreshes the open market and store menus once.
 */
package studio.torlenex.bukkit.globalmarketplus.database;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.AuctionEndEvent;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseOption;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResult;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResultType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.SqliteDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable;

public class GlobalMarketImpl2
implements GlobalMarket {
    /**
     * Eagerly created single instance; the private constructor below means getInstance is the only
     * way to reach it.
     */
    private static final GlobalMarketImpl2 instance = new GlobalMarketImpl2();
    /**
     * The shared cache that every read method answers from; reloadMarket clears and refills it, so
     * any removal replaces its whole contents.
     */
    private final Map<Long, Merchandise> merchandises = new HashMap<>();

    private GlobalMarketImpl2() {
    }

    @Override
    public void reloadMarket() {
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            try {
                SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET);
                database.ensureConnected();
                ResultSet resultSet = database.executeQuery("SELECT * FROM " + DatabaseTable.GLOBALMARKET.getDisplayName());
                // Cleared only after the query has returned, so an SQLException from connecting or
                // querying leaves the previous cache intact.
                this.merchandises.clear();
                while (resultSet.next()) {
                    try {
                        // The UID column is read as a string and parsed into the long map key.
                        long uid = Long.valueOf(resultSet.getString("UID"));
                        Merchandise merchandise = Merchandise.deserialize(JSONObject.toJSONObject(resultSet.getString("JSONData")));
                        if (merchandise == null) {
                            // Rows that can no longer be deserialized are dropped
                            database.executeUpdate("DELETE FROM " + DatabaseTable.GLOBALMARKET.getDisplayName() + " WHERE UID = ?", String.valueOf(uid));
                            continue;
                        }
                        this.merchandises.put(uid, merchandise);
                        continue;
                    }
                    catch (JSONParseException ex) {
                        Map map = MessageUtil.getDefaultPlaceholders();
                        map.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                        Messages.sendConsoleFormattedMessage("LoadingGlobalMarketJSONObjectFailed", map);
                    }
                }
            }
            catch (SQLException ex) {
                DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET).handleError(ex, "ExecuteQueryFailed", true);
            }
        }
    }

    @Override
    public void saveMarket() {
        // Writes each cached listing back through saveMerchandise, which only updates existing
        // rows, so a cached listing with no row is not inserted here.
        this.merchandises.keySet().stream().forEach(l -> this.saveMerchandise((long)l, null));
    }

    @Override
    public void checkMerchandises() {
        boolean refresh = false;
        // Expired listings are copied into a separate list first, because every removeMerchandise
        // call below reloads and refills the map, which would disturb iteration over its live
        // values.
        ArrayList expired = new ArrayList((Collection)this.merchandises.values().stream().filter(merchandise -> merchandise.isExpired()).collect(Collectors.toList()));
        Iterator iterator = expired.iterator();
        while (iterator.hasNext()) {
            Merchandise merchandise;
            long uid = (merchandise = (Merchandise)iterator.next()).getMerchandiseUID();
            if (merchandise.getMerchandiseType().equals((Object)MerchandiseType.SELLING)) {
                Merchant merchant = merchandise.getMerchant();
                // The ItemStack copy constructor detaches the item from the listing object before
                // the listing is removed and reloaded away.
                ItemStack itemStack = new ItemStack(merchandise.getItem());
                MessageUtil.clear().put("{item}", ItemNameUtils.getItemName(itemStack));
                Map map = MessageUtil.getDefaultPlaceholders();
                map.put("{uid}", String.valueOf(uid));
                map.put("{merchant}", merchant.getPlayerName());
                // Mail is only sent when the delete actually removed a row, so a listing already
                // removed elsewhere is not returned twice.
                if (!this.removeMerchandise(uid)) continue;
                // The mail's expiry comes from the merchant's group mail-expiration setting,
                // parsed into milliseconds.
                ItemMail itemMail = merchant.getMailbox().addMail(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_EXPIRE, System.currentTimeMillis(), MessageSender.parseExpireTimeMillis(merchant.getGroup().getExpirationDate_Mail()), itemStack);
                MessageSender.sendMerchandiseExpiredSellingNotice(merchant.getPlayerUUID(), itemMail);
                Mailbox.record(itemMail, null);
                refresh = true;
                continue;
            }
            if (merchandise.getMerchandiseType().equals((Object)MerchandiseType.PURCHASING)) {
                Merchant merchant = merchandise.getMerchant();
                double price = merchandise.getPrice();
                // A retail price of -1 means none is set. Otherwise it is per item and multiplied
                // by the stack size, e.g. a retail price of 2.5 with 16 items gives 40.0, and the
                // refund below is then price + 40.0.
                double retailPrice = merchandise.getRetailPrice() != -1.0 ? merchandise.getRetailPrice() * (double)merchandise.getItem().getAmount() : 0.0;
                MessageUtil.clear().put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                Map map = MessageUtil.getDefaultPlaceholders();
                map.put("{uid}", String.valueOf(uid));
                map.put("{price}", String.valueOf(price));
                map.put("{retailPrice}", String.valueOf(retailPrice));
                map.put("{merchant}", merchant.getPlayerName());
                if (!this.removeMerchandise(uid)) continue;
                // Refund the reserved money to the purchaser
                double balance = merchant.getBalance(Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency());
                merchant.setBalance(Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency(), balance + price + retailPrice);
                MessageSender.sendMerchandiseExpiredPurchasingNotice(merchant.getPlayerUUID(), merchandise.getItem(), price, retailPrice);
                refresh = true;
                continue;
            }
            // Listings of any other type are left untouched even though they are expired.
            if (!merchandise.getMerchandiseType().equals((Object)MerchandiseType.BIDDING)) continue;
            Auction auction = (Auction)merchandise;
            Map map = MessageUtil.getDefaultPlaceholders();
            // An auction nobody bid on is handled like an expired selling listing: it is removed
            // and the item is mailed back to its owner.
            if (auction.getTopBidder() == null) {
                Merchant merchant = merchandise.getMerchant();
                ItemStack itemStack = new ItemStack(merchandise.getItem());
                MessageUtil.clear().put("{item}", ItemNameUtils.getItemName(itemStack));
                map.put("{uid}", String.valueOf(uid));
                map.put("{merchant}", merchant.getPlayerName());
                if (!this.removeMerchandise(uid)) continue;
                ItemMail itemMail = merchant.getMailbox().addMail(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_EXPIRE, System.currentTimeMillis(), MessageSender.parseExpireTimeMillis(merchant.getGroup().getExpirationDate_Mail()), itemStack);
                MessageSender.sendMerchandiseExpiredBiddingNotice(merchant.getPlayerUUID(), itemMail);
                Mailbox.record(itemMail, null);
                refresh = true;
                continue;
            }
            // Unlike the branches above, this path does not call removeMerchandise; the settled
            // result comes from the auction's own confirm call.
            final AuctionResult auctionResult = auction.confirm(true);
            // The end event is scheduled with runTask so listeners run on the server's main
            // thread, whatever thread this scan runs on; it fires for every confirm result, not
            // only successful ones.
            Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                AuctionEndEvent auctionEndEvent = new AuctionEndEvent(auctionResult);
                Bukkit.getPluginManager().callEvent(auctionEndEvent);
            });
            // Only a successful result goes on to update statistics and send confirmations; any
            // other result type only produces the event above.
            if (!auctionResult.getResultType().equals((Object)AuctionResultType.SUCCESSFUL)) continue;
            // The bidder's balance shown in messages is read in the same currency rule used for
            // refunds.
            Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
            double balance = auctionResult.getTopBidder().getBalance(currency);
            map.put("{trader}", auctionResult.getTopBidder().getPlayerName());
            map.put("{merchant}", String.valueOf(merchandise.getOwnerName()));
            map.put("{balance}", String.valueOf(balance));
            map.put("{price}", String.valueOf(auctionResult.getPrice()));
            map.put("{taxed}", String.valueOf(auctionResult.getExtraTaxed()));
            map.put("{money}", String.valueOf(auctionResult.getPrice()));
            map.put("{currency}", MessageSender.getCurrencyDisplayName(merchandise.getCurrency()));
            MessageUtil.copyHandlers(map).put("{item}", ItemNameUtils.getItemName(auctionResult.getItem()));
            Merchant merchant = auctionResult.getMerchant();
            MessageSender.reloadMerchant(merchant, true);
            // Each successful auction adds one to the store's transaction count and one to its
            // auction count, and adds the sale price to its earned total.
            merchant.getStore().getStatistics().setTotalTransactionsNumber(merchant.getStore().getStatistics().getTotalTransactionsNumber() + 1);
            merchant.getStore().getStatistics().setTotalAuctionNumber(merchant.getStore().getStatistics().getTotalAuctionNumber() + 1);
            merchant.getStore().getStatistics().setTotalEarnedMoney(merchant.getStore().getStatistics().getTotalEarnedMoney() + auctionResult.getPrice());
            // The result's deferred tasks run only if saving the merchant's data reports success,
            // so they never run against unsaved store statistics.
            if (merchant.saveData(UUID.randomUUID().toString())) {
                auctionResult.getRunTasks().stream().forEach(Runnable::run);
            }
            MessageSender.sendAuctionConfirmToMerchant(auctionResult.getMerchant().getPlayerUUID(), auctionResult.getItem(), auctionResult.getTopBidder().getPlayerName(), auctionResult.getPrice(), auctionResult.getExtraTaxed());
            MessageSender.sendAuctionConfirmToTopBidder(auctionResult.getTopBidder().getPlayerUUID(), auctionResult.getItem(), auctionResult.getTopBidder().getPlayerName(), auctionResult.getPrice(), auctionResult.getExtraTaxed());
            MessageSender.broadcastAuctionConfirm(auctionResult.getItem(), auctionResult.getTopBidder().getPlayerName(), auctionResult.getPrice(), auctionResult.getExtraTaxed());
            // Only participants who are offline (Bukkit.getPlayer returns null) get a direct
            // confirmation here.
            auction.getParticipants().stream().filter(uuid -> Bukkit.getPlayer(uuid) == null).forEach(uuid -> MessageSender.sendAuctionConfirmToParticipants(uuid, auctionResult.getItem(), auctionResult.getTopBidder().getPlayerName(), auctionResult.getPrice(), auctionResult.getExtraTaxed()));
            refresh = true;
        }
        // The market and store menus are refreshed once after the whole scan, and only if at least
        // one listing was settled.
        if (refresh) {
            InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
            InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
        }
    }

    @Override
    public int getAmountOfMerchandises() {
        return this.merchandises.size();
    }

    @Override
    public int getAmountOfMerchandises(UUID uuid) {
        // Counts through the owner filter of getMerchandises(UUID), so it is a linear pass over
        // every listing.
        return this.getMerchandises(uuid).size();
    }

    // Returns the smallest unused UID, starting at 1
    @Override
    public long makeUID() {
        // uid is autoboxed to Long, so contains compares it against the Long keys by value. Each
        // check scans the list, and with keys {1, 2, 4} the loop stops at 3.
        List list = (List)this.merchandises.keySet().stream().collect(Collectors.toList());
        long uid = 1L;
        while (list.contains(uid)) {
            ++uid;
        }
        return uid;
    }

    @Override
    public boolean saveMerchandise(long uid, String key) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            try {
                // Keeps the SQLException handler below valid for the compiler
                if (false) {
                    throw (SQLException) null;
                }
                SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET);
                database.ensureConnected();
                // Only the cached copy is serialized, so an unsaved change to a listing outside
                // the map is not written.
                Merchandise merchandise = (Merchandise)this.merchandises.get(uid);
                if (merchandise == null) {
                    Map map = MessageUtil.getDefaultPlaceholders();
                    map.put("{uid}", String.valueOf(uid));
                    Messages.sendConsoleFormattedMessage("SaveMerchandiseFailed", map);
                    return false;
                }
                return database.executeUpdate("UPDATE " + DatabaseTable.GLOBALMARKET.getDisplayName() + " SET JSONData = ? WHERE UID = ?", merchandise.serialize().toJSONString(), String.valueOf(uid)) > 0;
            }
            catch (SQLException ex) {
                DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET).handleError(ex, "ExecuteUpdateFailed", true);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean removeMerchandise(long uid) {
        // Deletes by UID without checking the module switch, then reloads the full table; the
        // cached entry disappears only through that reload. The result is true only if a row was
        // deleted.
        int rows = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET).executeUpdate("DELETE FROM " + DatabaseTable.GLOBALMARKET.getDisplayName() + " WHERE UID = ?", String.valueOf(uid));
        this.reloadMarket();
        return rows > 0;
    }

    @Override
    public boolean removeAllMerchandises() {
        // Removes every row with no WHERE clause; the reload afterwards leaves the cache empty if
        // the table is empty.
        int rows = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET).executeUpdate("DELETE FROM " + DatabaseTable.GLOBALMARKET.getDisplayName());
        this.reloadMarket();
        return rows > 0;
    }

    @Override
    public boolean download(File file, long uid) {
        try {
            Merchandise merchandise = this.getMerchandise(uid);
            YamlConfiguration yamlConfiguration = new YamlConfiguration();
            yamlConfiguration.set("Data", merchandise.serialize());
            yamlConfiguration.save(file);
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean upload(JSONObject jsonObject, boolean confirmed) {
        try {
            Merchandise merchandise = Merchandise.deserialize(jsonObject);
            long uid = merchandise.getMerchandiseUID();
            SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET);
            if (!confirmed) {
                return false;
            }
            // Acts as an upsert: it updates the row with this UID if one exists, and otherwise
            // falls through to the INSERT below. Either write triggers a full reload.
            int rows = database.executeUpdate("UPDATE " + DatabaseTable.GLOBALMARKET.getDisplayName() + " SET OwnerUUID = ?, OwnerName = ?, JSONData = ? WHERE UID = " + uid, merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString());
            if (rows > 0) {
                this.reloadMarket();
                return true;
            }
            if (database.executeUpdate("INSERT INTO " + DatabaseTable.GLOBALMARKET.getDisplayName() + "(UID, OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?, ?)", String.valueOf(uid), merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString()) <= 0) return false;
            this.reloadMarket();
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean addMerchandise(Merchandise merchandise) {
        SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET);
        Currency currency = Currency.getSystemCurrency();
        if (!currency.equals((Object)Currency.DEFAULT)) {
            merchandise.setCurrency(currency);
        }
        int rows = database.executeUpdate("INSERT INTO " + DatabaseTable.GLOBALMARKET.getDisplayName() + "(UID, OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?, ?)", String.valueOf(merchandise.getMerchandiseUID()), merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString());
        // The listing is cached and its upload recorded whatever the INSERT returned; only the
        // boolean result reflects whether a row was written.
        this.merchandises.put(merchandise.getMerchandiseUID(), merchandise);
        GlobalMarket.recordUpload(merchandise);
        return rows > 0;
    }

    @Override
    public Merchandise addMerchandise(UUID uuid, String ownerName, ItemStack itemStack, MerchandiseType merchandiseType, long uploadTime, long expirationTime, double price, Currency currency, double taxed) {
        SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET);
        long uid = this.makeUID();
        Merchandise merchandise = new Merchandise(uid, uuid, ownerName, itemStack, merchandiseType, new MerchandiseOption(uid), uploadTime, expirationTime, price);
        if (!currency.equals((Object)Currency.DEFAULT)) {
            merchandise.setCurrency(currency);
        }
        // A zero tax is not set, so the listing keeps whatever tax the constructor gave it.
        if (taxed != 0.0) {
            merchandise.setTaxed(taxed);
        }
        // An expiration time of -1 marks the listing as never expiring through its option object,
        // in addition to storing -1 as the time.
        if (expirationTime == -1L) {
            merchandise.getMerchandiseOption().setNeverExpire(true);
        }
        int rows = database.executeUpdate("INSERT INTO " + DatabaseTable.GLOBALMARKET.getDisplayName() + "(UID, OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?, ?)", String.valueOf(uid), uuid.toString(), ownerName, merchandise.serialize().toJSONString());
        this.merchandises.put(uid, merchandise);
        GlobalMarket.recordUpload(merchandise);
        // A null return means the INSERT wrote no row, although the listing has already been
        // cached and recorded above.
        if (rows > 0) return merchandise;
        return null;
    }

    @Override
    public Auction addAuction(UUID uuid, String ownerName, ItemStack itemStack, MerchandiseType merchandiseType, long uploadTime, long expirationTime, double price, Currency currency, double taxed) {
        SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET);
        long uid = this.makeUID();
        Auction auction = new Auction(uid, uuid, ownerName, itemStack, merchandiseType, new MerchandiseOption(uid), uploadTime, expirationTime, price, taxed);
        if (!currency.equals((Object)Currency.DEFAULT)) {
            auction.setCurrency(currency);
        }
        if (expirationTime == -1L) {
            auction.getMerchandiseOption().setNeverExpire(true);
        }
        int rows = database.executeUpdate("INSERT INTO " + DatabaseTable.GLOBALMARKET.getDisplayName() + "(UID, OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?, ?)", String.valueOf(uid), uuid.toString(), ownerName, auction.serialize().toJSONString());
        this.merchandises.put(uid, auction);
        GlobalMarket.recordUpload(auction);
        if (rows > 0) return auction;
        return null;
    }

    // The database storage keeps no separate keys
    @Override
    public String getKey(long uid) {
        return null;
    }

    @Override
    public Merchandise getMerchandise(long uid) {
        return (Merchandise)this.merchandises.get(uid);
    }

    @Override
    public MerchantStore getMerchantStore(Merchant merchant) {
        return merchant.getStore();
    }

    @Override
    public List getMerchantStores() {
        // Looks up each listing owner's store, removes duplicates through a set, and drops closed
        // stores; because of the set, the order of the returned list is unspecified.
        return (List)this.merchandises.values().stream().map(merchandise -> Merchant.getMerchant(merchandise.getOwnerUUID()).getStore()).collect(Collectors.toSet()).stream().filter(merchantStore -> !merchantStore.isStoreClosed()).collect(Collectors.toList());
    }

    @Override
    public List getMerchandises() {
        // Returns a snapshot copy taken while holding the map's monitor, so callers can iterate it
        // while removals reload the cache.
        synchronized (this.merchandises) {
            return new ArrayList(this.merchandises.values());
        }
    }

    @Override
    public List getMerchandises(UUID uuid) {
        synchronized (this.merchandises) {
            // Re-entering the same monitor through getMerchandises is allowed because Java locks
            // are reentrant. The filter keeps only listings whose owner UUID equals the argument.
            return (List)((List<Merchandise>)this.getMerchandises()).stream().filter(merchandise -> merchandise.getOwnerUUID().equals(uuid)).collect(Collectors.toList());
        }
    }

    @Override
    public Map getMerchandisesWithUID() {
        // Returns the live map itself, so callers see, and can make, changes to the cache
        // directly.
        return this.merchandises;
    }

    public static GlobalMarketImpl2 getInstance() {
        return instance;
    }

    /**
     * With reload true, the cache is rebuilt from the database before the instance is returned.
     */
    public static GlobalMarketImpl2 getInstance(boolean reload) {
        if (reload) {
            instance.reloadMarket();
        }
        return instance;
    }
}
