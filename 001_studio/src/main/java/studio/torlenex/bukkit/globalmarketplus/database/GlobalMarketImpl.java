/*
 * Keeps an in-memory cache of market listings, keyed by numeric UID, mirrored from one MySQL
 * table, plus a per-UID keyword that acts as a version token for conditional updates. reloadMarket
 * rebuilds both maps from the table and refreshes the open market and store menus when the set of
 * UIDs has changed. Writes go to the database first: removals and uploads then reload the whole
 * cache, while adds put the new listing straight into the cache. checkMerchandises settles each
 * expired listing according to its type, by mailing items back, refunding deposits or confirming
 * auctions. The no-argument getInstance reloads the shared singleton once the configured refresh
 * interval has passed since the last reload.
 */
package studio.torlenex.bukkit.globalmarketplus.database;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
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
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

public final class GlobalMarketImpl implements GlobalMarket {

    /**
     * The single shared instance; the constructor is private, so both static accessors hand out
     * this object.
     */
    private static final GlobalMarketImpl instance = new GlobalMarketImpl();
    /**
     * Time in milliseconds of the last completed reload, first set at class load; getInstance
     * compares it with the configured refresh interval.
     */
    private static long lastReloadTime = System.currentTimeMillis();

    /**
     * Keyword per UID as last read from or written to the table; saveMerchandise puts it in the
     * WHERE clause so that an update only lands if the row still carries that keyword.
     */
    private final Map<Long, String> keywords = new HashMap<>();
    /**
     * Cache of listings by UID; getMerchandisesWithUID hands out this map itself, so callers see
     * it being cleared and refilled by every reload.
     */
    private final Map<Long, Merchandise> merchandises = new HashMap<>();

    private GlobalMarketImpl() { }

    /**
     * Does nothing when the global market module is switched off; otherwise replaces the contents
     * of both maps with the table's current rows.
     */
    @Override
    public void reloadMarket() {
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            try {
                MysqlDatabase database = MysqlDatabase.getInstance();
                database.ensureConnected();

                ResultSet rs = database.executeQuery("SELECT * FROM " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET));
                // The old UID set is copied before clearing so the check after the loop can tell
                // whether any listing appeared or vanished; old {1,2,3} and new {1,2,3} skips the
                // menu refresh even if a listing's data changed.
                Set<Long> previousUIDs = new HashSet<>(merchandises.keySet());
                merchandises.clear();
                keywords.clear();
                while (rs.next()) {
                    try {
                        long uid = Long.valueOf(rs.getString("UID"));
                        String key = rs.getString("Keyword");
                        Merchandise merchandise = Merchandise.deserialize(JSONObject.toJSONObject(rs.getString("JSONData")));
                        // A row whose JSON parses but yields no listing is deleted from the table,
                        // so later reloads do not meet it again.
                        if (merchandise == null) {
                            database.executeUpdate("DELETE FROM " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + " WHERE UID = ?", String.valueOf(uid));
                        } else {
                            merchandises.put(uid, merchandise);
                            keywords.put(uid, key);
                        }
                    } catch (JSONParseException ex) {
                        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                        Messages.sendConsoleFormattedMessage("LoadingGlobalMarketJSONObjectFailed", placeholders);
                    }
                }
                // Open menus are redrawn only when membership changed, not on every reload.
                if (!previousUIDs.equals(merchandises.keySet())) {
                    InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                    InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                }
                // Set only after all rows were read; after an SQLException the old time stays, so
                // the next getInstance call tries again.
                lastReloadTime = System.currentTimeMillis();
            } catch (SQLException ex) {
                // By this point the maps may already be cleared and only partly refilled, because
                // the rows are read after clearing.
                MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
            }
        }
    }

    /**
     * Writes every cached listing back under a fresh random keyword; saveMerchandise only writes
     * the keywords map, so the key set iterated here is not modified.
     */
    @Override
    public void saveMarket() {
        merchandises.keySet().stream().forEach((i) -> saveMerchandise(i, UUID.randomUUID().toString()));
    }

    @Override
    public void checkMerchandises() {
        // Expired listings are copied into a list first because each removeMerchandise call
        // reloads the market, which clears and refills this.merchandises while the loop is
        // running.
        List<Merchandise> merchandises = new ArrayList<>(this.merchandises.values().stream().filter(i -> i.isExpired()).collect(Collectors.toList()));
        boolean refresh = false;
        for (Merchandise merchandise : merchandises) {
            long uid = merchandise.getMerchandiseUID();
            // Selling listings send the item back to the owner's mailbox; owner and mailbox are
            // reloaded first so the new mail is added to their current data.
            if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                Merchant putter = merchandise.getMerchant();
                Mailbox mb = putter.getMailbox();
                MessageSender.reloadMerchant(putter, true);
                MessageSender.reloadMailbox(mb, true);
                ItemStack item = new ItemStack(merchandise.getItem());
                MessageUtil.clear().put("{item}", ItemNameUtils.getItemName(item));
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                placeholders.put("{merchant}", putter.getPlayerName());
                // Mail is created only when the delete removed a row, so a listing whose row is
                // already gone from the table produces no mail.
                if (removeMerchandise(uid)) {
                    // The mail's expiry comes from the expiration setting of the owner's group,
                    // parsed by MessageSender.
                    ItemMail mail = mb.addMail(putter.getPlayerUUID(), putter.getPlayerName(), ItemMailType.FROM_EXPIRE, System.currentTimeMillis(), MessageSender.parseExpireTimeMillis(putter.getGroup().getExpirationDate_Mail()), item);
                    MessageSender.sendMerchandiseExpiredSellingNotice(putter.getPlayerUUID(), mail);
                    Mailbox.record(mail, null);
                    refresh = true;
                }
            } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                Merchant putter = merchandise.getMerchant();
                double deposit = merchandise.getPrice();
                // Retail deposit is retail price times item amount, or 0 when no retail price is
                // set (-1); price 100, retail 2.5 and amount 16 give a refund of 100 + 40 = 140.
                double deposit2 = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * merchandise.getItem().getAmount() : 0;
                MessageUtil.clear().put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                placeholders.put("{price}", String.valueOf(deposit));
                placeholders.put("{retailPrice}", String.valueOf(deposit2));
                placeholders.put("{merchant}", putter.getPlayerName());
                if (removeMerchandise(uid)) {
                    // The listing's own currency is used when multiple currencies are enabled,
                    // otherwise the system currency.
                    Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                    double balance = putter.getBalance(currency);
                    // The balance is read and then written back with the refund added.
                    putter.setBalance(currency, balance + deposit + deposit2);
                    MessageSender.sendMerchandiseExpiredPurchasingNotice(putter.getPlayerUUID(), merchandise.getItem(), deposit, deposit2);
                    refresh = true;
                }
            } else if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                // A BIDDING listing is expected to be an Auction object; the cast throws
                // otherwise.
                Auction auction = (Auction) merchandise;
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                // An auction with no bidder is handled like an expired selling listing: the item
                // is mailed back to its owner.
                if (auction.getTopBidder() == null) {
                    Merchant putter = merchandise.getMerchant();
                    Mailbox mb = putter.getMailbox();
                    MessageSender.reloadMerchant(putter, true);
                    MessageSender.reloadMailbox(mb, true);
                    ItemStack item = new ItemStack(merchandise.getItem());
                    MessageUtil.clear().put("{item}", ItemNameUtils.getItemName(item));
                    placeholders.put("{uid}", String.valueOf(uid));
                    placeholders.put("{merchant}", putter.getPlayerName());
                    if (removeMerchandise(uid)) {
                        ItemMail mail = mb.addMail(putter.getPlayerUUID(), putter.getPlayerName(), ItemMailType.FROM_EXPIRE, System.currentTimeMillis(), MessageSender.parseExpireTimeMillis(putter.getGroup().getExpirationDate_Mail()), item);
                        MessageSender.sendMerchandiseExpiredBiddingNotice(putter.getPlayerUUID(), mail);
                        Mailbox.record(mail, null);
                        refresh = true;
                    }
                } else {
                    // The end event is fired through the scheduler, so its listeners run on the
                    // main server thread on a later tick, not during this loop.
                    AuctionResult result = auction.confirm(true);
                    Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                        AuctionEndEvent event = new AuctionEndEvent(result); Bukkit.getPluginManager().callEvent(event);
                    });
                    // Statistics, tasks and notices follow only a SUCCESSFUL result; any other
                    // result type leaves refresh unchanged.
                    if (result.getResultType().equals(AuctionResultType.SUCCESSFUL)) {
                        Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                        double balance = result.getTopBidder().getBalance(currency);
                        placeholders.put("{trader}", result.getTopBidder().getPlayerName());
                        // String.valueOf turns a missing owner name into the text "null" instead
                        // of failing.
                        placeholders.put("{merchant}", String.valueOf(merchandise.getOwnerName()));
                        placeholders.put("{balance}", String.valueOf(balance));
                        placeholders.put("{price}", String.valueOf(result.getPrice()));
                        placeholders.put("{taxed}", String.valueOf(result.getExtraTaxed()));
                        placeholders.put("{money}", String.valueOf(result.getPrice()));
                        placeholders.put("{currency}", MessageSender.getCurrencyDisplayName(merchandise.getCurrency()));
                        MessageUtil.copyHandlers(placeholders).put("{item}", ItemNameUtils.getItemName(result.getItem()));
                        Merchant merchant = result.getMerchant();
                        MessageSender.reloadMerchant(merchant, true);
                        // One sale adds one to the transaction count, one to the auction count and
                        // the sale price to the earned total.
                        merchant.getStore().getStatistics().setTotalTransactionsNumber(merchant.getStore().getStatistics().getTotalTransactionsNumber() + 1);
                        merchant.getStore().getStatistics().setTotalAuctionNumber(merchant.getStore().getStatistics().getTotalAuctionNumber() + 1);
                        merchant.getStore().getStatistics().setTotalEarnedMoney(merchant.getStore().getStatistics().getTotalEarnedMoney() + result.getPrice());
                        // The merchant's statistics are saved under a fresh keyword; the result's
                        // queued tasks and all notices run only after that save succeeds.
                        if (merchant.saveData(UUID.randomUUID().toString())) {
                            result.getRunTasks().stream().forEach(Runnable::run);
                            MessageSender.sendAuctionConfirmToMerchant(result.getMerchant().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                            MessageSender.sendAuctionConfirmToTopBidder(result.getTopBidder().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                            MessageSender.broadcastAuctionConfirm(result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                            // Only participants who are offline, for whom Bukkit.getPlayer returns
                            // null, get the confirm notice here.
                            auction.getParticipants().stream().filter(uuid -> Bukkit.getPlayer(uuid) == null).forEach(uuid -> MessageSender.sendAuctionConfirmToParticipants(uuid, result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed()));
                            refresh = true;
                        } else {
                            // A failed save reloads the merchant's data, which drops the counter
                            // changes, and returns at once: remaining expired listings wait for
                            // the next call, and the menu refresh below is skipped even for
                            // listings already settled.
                            merchant.reloadData(); return;
                        }
                    }
                }
            }
        }
        // One refresh covers every listing settled in this call.
        if (refresh) {
            InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
            InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
        }
    }

    /**
     * Updates the stored JSON of a cached listing and returns true only if a row changed, caching
     * the new keyword only then. A null keyword means a random new one and an unconditional
     * update. A non-null keyword, when a stored keyword is known, makes the update match only a
     * row still holding that stored keyword. It never inserts. When the module is off it returns
     * false; an unknown UID is reported on the console and also gives false.
     */
    @Override
    public boolean saveMerchandise(long uid, String keyword) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            MysqlDatabase database = MysqlDatabase.getInstance();
            database.ensureConnected();

            Merchandise merchandise = merchandises.get(uid);
            if (merchandise != null) {
                String newKeyword = keyword != null ? keyword : UUID.randomUUID().toString();
                boolean saved;
                if (keyword != null && getKey(uid) != null) {
                    saved = database.executeUpdate("UPDATE " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + " SET JSONData = ?, Keyword = ? WHERE UID = ? AND Keyword = ?", merchandise.serialize().toJSONString(), newKeyword, String.valueOf(uid), getKey(uid)) > 0;
                } else {
                    saved = database.executeUpdate("UPDATE " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + " SET JSONData = ?, Keyword = ? WHERE UID = ?", merchandise.serialize().toJSONString(), newKeyword, String.valueOf(uid)) > 0;
                }
                if (saved) {
                    keywords.put(uid, newKeyword);
                }
                return saved;
            } else {
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                Messages.sendConsoleFormattedMessage("SaveMerchandiseFailed", placeholders);
            }
        }
        return false;
    }

    /**
     * Deletes the row and then reloads the whole cache, so memory matches the table including rows
     * changed elsewhere; true only if a row was deleted. When the module is off, reloadMarket does
     * nothing and the cache keeps the listing.
     */
    @Override
    public boolean removeMerchandise(long uid) {
        MysqlDatabase database = MysqlDatabase.getInstance();
        int updates = database.executeUpdate("DELETE FROM " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + " WHERE UID = ?", String.valueOf(uid));
        reloadMarket();
        return updates > 0;
    }

    /**
     * Clears the table and reloads; an already empty table gives false.
     */
    @Override
    public boolean removeAllMerchandises() {
        MysqlDatabase database = MysqlDatabase.getInstance();
        int updates = database.executeUpdate("DELETE FROM " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET));
        reloadMarket();
        return updates > 0;
    }

    /**
     * Saves the serialized listing under the key "Data" in a YAML file; the UID must be in the
     * cache, because getMerchandise returns null for an unknown one.
     */
    @Override
    public boolean download(File file, long uid) {
        try {
            Merchandise merchandise = getMerchandise(uid);
            YamlConfiguration yml = new YamlConfiguration();
            yml.set("Data", merchandise.serialize());
            yml.save(file);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes only when autoAdd is true; otherwise returns false and nothing is written. It tries
     * an update of the row with the listing's UID first and inserts only when no row matched,
     * reloading the cache after either succeeds. Any failure, deserialization included, is printed
     * and gives false.
     */
    @Override
    public boolean upload(JSONObject json, boolean autoAdd) {
        try {
            Merchandise merchandise = Merchandise.deserialize(json);
            final long uid = merchandise.getMerchandiseUID();
            MysqlDatabase database = MysqlDatabase.getInstance();

            if (autoAdd) {
                // An overwritten row gets a fresh random keyword, so a keyed save of this UID made
                // with the previously cached keyword then changes no row.
                int updates = database.executeUpdate("UPDATE " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + " SET OwnerUUID = ?, OwnerName = ?, JSONData = ?, Keyword = ? WHERE UID = " + uid, merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
                if (updates > 0) { 
                    reloadMarket(); return true;
                }
                updates = database.executeUpdate("INSERT INTO " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + "(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)", String.valueOf(uid), merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
                if (updates > 0) { 
                    reloadMarket(); return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the smallest positive UID not present in this server's cache, counting up from 1:
     * cache {1,2,4} gives 3 and an empty cache gives 1. Uniqueness in the table depends on the
     * cache being current, and each contains check scans the whole list.
     */
    @Override
    public long makeUID() {
        long uid = 1;
        List<Long> uids = (List<Long>) merchandises.keySet().stream().collect(Collectors.toList());
        while (uids.contains(uid)) {
            uid++;
        }
        return uid;
    }

    @Override
    public int getAmountOfMerchandises() {
        return merchandises.size();
    }

    /**
     * Counts the owner's listings through the filtered snapshot of getMerchandises(UUID).
     */
    @Override
    public int getAmountOfMerchandises(UUID putter) {
        return getMerchandises(putter).size();
    }

    /**
     * Sets the system currency on the listing unless it is DEFAULT. The listing is cached and
     * recorded even when the insert changed no row; only the return value reports the insert.
     */
    @Override
    public boolean addMerchandise(Merchandise merchandise) {
        MysqlDatabase database = MysqlDatabase.getInstance();
        Currency currency = Currency.getSystemCurrency();
        if (!currency.equals(Currency.DEFAULT)) {
            merchandise.setCurrency(currency);
        }
        // The keyword inserted here is not put into keywords, so getKey stays null for this UID
        // until the next reload and keyed saves take the unconditional path.
        int updates = database.executeUpdate("INSERT INTO " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + "(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)", String.valueOf(merchandise.getMerchandiseUID()), merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
        merchandises.put(merchandise.getMerchandiseUID(), merchandise);
        GlobalMarket.recordUpload(merchandise);
        return updates > 0;
    }

    /**
     * Builds a listing under the next free UID. The currency is set only when it is not DEFAULT,
     * the tax only when it is nonzero, and an expiration date of -1 marks it as never expiring.
     * After the insert the listing is cached and recorded either way, but null is returned if no
     * row was inserted.
     */
    @Override
    public Merchandise addMerchandise(UUID putter, String merchant, ItemStack item, MerchandiseType type, long time, long expirationDate, double price, Currency currency, double taxed) {
        MysqlDatabase database = MysqlDatabase.getInstance();
        long uid = makeUID();
        Merchandise merchandise = new Merchandise(uid, putter, merchant, item, type, new MerchandiseOption(uid), time, expirationDate, price);
        if (!currency.equals(Currency.DEFAULT)) {
            merchandise.setCurrency(currency);
        }
        if (taxed != 0) {
            merchandise.setTaxed(taxed);
        }
        if (expirationDate == -1) {
            merchandise.getMerchandiseOption().setNeverExpire(true);
        }
        int updates = database.executeUpdate("INSERT INTO " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + "(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)", String.valueOf(uid), putter.toString(), merchant, merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
        merchandises.put(uid, merchandise);
        GlobalMarket.recordUpload(merchandise);
        return updates > 0 ? merchandise : null;
    }

    /**
     * Same steps as the listing overload but builds an Auction with a minimum bid and has no tax
     * step; it is also cached even when the insert fails.
     */
    @Override
    public Auction addAuction(UUID putter, String merchant, ItemStack item, MerchandiseType type, long time, long expirationDate, double price, Currency currency, double minimum) {
        MysqlDatabase database = MysqlDatabase.getInstance();
        long uid = makeUID();
        Auction merchandise = new Auction(uid, putter, merchant, item, type, new MerchandiseOption(uid), time, expirationDate, price, minimum);
        if (!currency.equals(Currency.DEFAULT)) {
            merchandise.setCurrency(currency);
        }
        if (expirationDate == -1) {
            merchandise.getMerchandiseOption().setNeverExpire(true);
        }
        int updates = database.executeUpdate("INSERT INTO " + database.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) + "(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)", String.valueOf(uid), putter.toString(), merchant, merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
        merchandises.put(uid, merchandise);
        GlobalMarket.recordUpload(merchandise);
        return updates > 0 ? merchandise : null;
    }

    /**
     * Null for an unknown UID, and for a listing added since the last reload.
     */
    @Override
    public String getKey(long uid) {
        return keywords.get(uid);
    }

    @Override
    public Merchandise getMerchandise(long uid) {
        return merchandises.get(uid);
    }

    @Override
    public MerchantStore getMerchantStore(Merchant merchant) {
        return merchant.getStore();
    }

    /**
     * Snapshot copied while holding the map's lock; later cache changes do not show in it.
     */
    @Override
    public List<Merchandise> getMerchandises() {
        synchronized (merchandises) {
            return new ArrayList<>(merchandises.values());
        }
    }

    /**
     * Filters a fresh snapshot by owner; the nested lock on the same map is re-entrant.
     */
    @Override
    public List<Merchandise> getMerchandises(UUID uuid) {
        synchronized (merchandises) {
            return getMerchandises().stream().filter(i -> i.getOwnerUUID().equals(uuid)).collect(Collectors.toList());
        }
    }

    /**
     * Maps each listing to its owner's store, removes duplicates through a Set, which relies on
     * MerchantStore equality, and drops closed stores; the order of the result is unspecified.
     */
    @Override
    public List<MerchantStore> getMerchantStores() {
        return merchandises.values().stream().map((i) -> Merchant.getMerchant(i.getOwnerUUID()).getStore()).collect(Collectors.toSet()).stream().filter(i -> !i.isStoreClosed()).collect(Collectors.toList());
    }

    /**
     * Returns the live map, not a copy.
     */
    @Override
    public Map<Long, Merchandise> getMerchandisesWithUID() {
        return merchandises;
    }

    /**
     * Reloads before returning when auto-refresh is enabled, the interval is not -1 and more than
     * the interval has passed. The interval is in seconds and may be fractional: 30 reloads once
     * more than 30000 ms have passed since lastReloadTime.
     */
    public static GlobalMarketImpl getInstance() {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        if (config.getBoolean("MySQL-Storage.Auto-Refresh.Enabled")) {
            if (config.getDouble("MySQL-Storage.Auto-Refresh.GlobalMarket") != -1) {
                if (lastReloadTime + (config.getDouble("MySQL-Storage.Auto-Refresh.GlobalMarket") * 1000) < System.currentTimeMillis()) {
                    instance.reloadMarket();
                }
            }
        }
        return instance;
    }

    /**
     * true forces a reload whatever the interval; false returns the instance without checking the
     * interval at all.
     */
    public static GlobalMarketImpl getInstance(boolean autoRefresh) {
        if (autoRefresh) {
            instance.reloadMarket();
        }
        return instance;
    }

}
