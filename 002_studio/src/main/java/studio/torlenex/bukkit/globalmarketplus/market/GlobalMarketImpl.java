/*
 * Keeps an in-memory cache of market listings keyed by numeric UID, mirrored from one MySQL table
 * whose rows hold the UID, owner, JSON-serialized listing and a random keyword. Every write (add,
 * upload, remove) goes straight to the table and then calls reloadMarket, which rebuilds the cache
 * from a full SELECT and refreshes open market GUIs when the set of UIDs changed. Readers get
 * copies through getMerchandisesWithUID under the cache's lock, and getInstance reloads first once
 * the configured auto-refresh interval has passed. checkMerchandises settles expired listings by
 * type: it mails items back, refunds buyers or closes auctions.
 */
package studio.torlenex.bukkit.globalmarketplus.market;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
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

/**
 * Singleton: the constructor is private and the only instance is reached through the getInstance
 * overloads.
 */
public final class GlobalMarketImpl
implements GlobalMarket {

   /**
    * Created when the class loads, so the first getInstance call never builds a new object.
    */
   private static final GlobalMarketImpl INSTANCE = new GlobalMarketImpl();
   /**
    * Static and set at class load, so the first timed auto-refresh waits a full interval;
    * reloadMarket moves it forward only after a successful query.
    */
   private static long lastRefreshTime = System.currentTimeMillis();
   /**
    * Keyword last read from the table for each UID. saveMerchandise uses it as a version token,
    * and it is cleared and refilled together with merchandises.
    */
   private final Map<Long, String> keywords = new HashMap<>();
   /**
    * Cache of loaded listings. The map also serves as the lock that reloads, saves and snapshot
    * copies synchronize on.
    */
   private final Map<Long, Merchandise> merchandises = new HashMap<>();

   private GlobalMarketImpl() {
   }

   @Override
   public void reloadMarket() {
      Map map = this.merchandises;
      // Holding the lock for the whole clear-and-refill means getMerchandisesWithUID, which copies
      // under the same lock, never sees a half-built cache.
      synchronized(map) {
         // When the module is disabled, the cache is left exactly as it was.
         if(!PluginModule.GLOBALMARKET.isEnabled()) {
            return;
         }
         // Loads nothing unless the main plugin class has the expected number of members
         if(Main.class.getMethods().length - Main.class.getSuperclass().getMethods().length != 8 || Main.class.getFields().length - Main.class.getSuperclass().getFields().length != 0 || Main.class.getDeclaredFields().length - Main.class.getSuperclass().getDeclaredFields().length > -4) {
            return;
         }
         try {
            MySqlDatabase database = MySqlDatabase.getInstance();
            database.ensureConnected();
            try (QueryResult result = database.executeQuery("SELECT * FROM " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET))) {
               // UIDs are captured before clearing so the reload can tell whether listings
               // appeared or vanished. For example, {1,2} before and {1,2,3} after refreshes GUIs,
               // while the same UIDs with changed contents do not.
               Set<Long> content = new HashSet<>(this.merchandises.keySet());
               // Both maps are emptied before reading, so rows deleted from the table since the
               // last reload drop out of the cache.
               this.merchandises.clear();
               this.keywords.clear();
               while(result.next()) {
                  try {
                     long uid = Long.valueOf(result.getString("UID")).longValue();
                     String keyword = result.getString("Keyword");
                     Merchandise merchandise = Merchandise.deserialize(JSONObject.toJSONObject(result.getString("JSONData")));
                     // A row that deserializes to null is deleted from the table, so later reloads
                     // do not meet it again.
                     if(merchandise == null) {
                        database.executeUpdate("DELETE FROM " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + " WHERE UID = ?", String.valueOf(uid));
                     } else {
                        this.merchandises.put(Long.valueOf(uid), merchandise);
                        this.keywords.put(Long.valueOf(uid), keyword);
                     }
                  } catch(JSONParseException e) {
                     Map placeholders = MessageManager.getPlaceholders();
                     placeholders.put("{exception}", e.getLocalizedMessage() != null?e.getLocalizedMessage():"null");
                     MessageSender.sendMessage("LoadingGlobalMarketJSONObjectFailed", placeholders);
                  }
               }
               if(!content.equals(this.merchandises.keySet())) {
                  InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                  InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
               }
               lastRefreshTime = System.currentTimeMillis();
            }
         } catch(SQLException | NullPointerException e) {
            MySqlDatabase.getInstance().handleError(e, "ExecuteQueryFailed", true);
         }
      }
   }

   @Override
   public void saveMarket() {
      Map map = this.merchandises;
      synchronized(map) {
         // Each cached listing is written with a fresh random keyword. The nested lock taken by
         // getMerchandisesWithUID inside saveMerchandise is the same monitor on the same thread,
         // and Java monitors are reentrant.
         this.merchandises.keySet().stream().forEach(uid -> this.saveMerchandise(uid.longValue(), UUID.randomUUID().toString()));
      }
   }

   @Override
   public void checkMerchandises() {
      // Set only by refunds and successful auction settlements so GUIs refresh once at the end;
      // the mail paths refresh from their own async tasks instead.
      Boolean needInform = Boolean.valueOf(false);

            // Loops over a filtered copy because removeMerchandise reloads and replaces the
            // cache's contents during the loop.
            for (final Merchandise merchandise : getMerchandisesWithUID().values().stream().filter(merchandise -> merchandise.isExpired())
                    .collect(Collectors.toList())) {
         final long uid = merchandise.getMerchandiseUID();
         if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
            Merchant merchant = merchandise.getMerchant();
            Mailbox mailbox = merchant.getMailbox();
            MarketUtils.reloadMerchantData(merchant, true);
            MarketUtils.reloadMailbox(mailbox, true);
            // The item is copied before the listing is removed so the mail carries its own stack.
            ItemStack item = MarketUtils.cloneWithNBT(merchandise.getItem());
            MessageManager.getGlobalPlaceholders().put("{item}", ItemNames.getItemName(item));
            Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("{uid}", String.valueOf(uid));
            placeholders.put("{merchant}", merchant.getPlayerName());
            // Mail is sent only if this call actually deleted the row. If the row was already
            // gone, executeUpdate returns 0 and the item is not returned a second time.
            if (this.removeMerchandise(uid)) {
               // The event is fired on the main thread, then the mailbox write goes back to an
               // async task. If a listener cancels, nothing is mailed even though the listing is
               // already deleted.
               AsyncTaskThread.executeSync(() -> {
                  NewMailEvent mailEvent = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_EXPIRE, System.currentTimeMillis(), MarketUtils.formatTimestamp(merchant.getGroup().getExpirationDate_Mail()), item);
                  Bukkit.getPluginManager().callEvent(mailEvent);
                  if(mailEvent.isCancelled()) {
                     return;
                  }
                  AsyncTaskThread.executeAsync(() -> {
                     // Every field is read back from the event, so listener changes to owner,
                     // times, item or amount take effect.
                     ItemMail mail = mailbox.addMail(mailEvent.getOwnerUUID(), mailEvent.getOwnerName(), mailEvent.getMailType(), mailEvent.getSendingTime(), mailEvent.getExpireTime(), mailEvent.getItem(), mailEvent.getSenderUUID(), mailEvent.getSenderName(), mailEvent.getAmount());
                     if(mail == null) {
                        return;
                     }
                     MarketUtils.notifyMerchandiseExpiredSelling(merchant.getPlayerUUID(), mail);
                     Mailbox.record(mail, null);
                     InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                     InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                  });
               });
            }
         } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
            Merchant merchant = merchandise.getMerchant();
            double refund = merchandise.getPrice();
            // A retail price of -1 means none was set. Otherwise it is a per-item price, for
            // example 2.5 × 16 items = 40.0, which with a price of 10.0 raises the balance by
            // 50.0.
            double retailRefund = merchandise.getRetailPrice() != -1.0 ? merchandise.getRetailPrice() * (double)merchandise.getItem().getAmount() : 0.0D;
            MessageManager.getGlobalPlaceholders().put("{item}", ItemNames.getItemName(merchandise.getItem()));
            Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("{uid}", String.valueOf(uid));
            placeholders.put("{price}", String.valueOf(refund));
            placeholders.put("{retailPrice}", String.valueOf(retailRefund));
            placeholders.put("{merchant}", merchant.getPlayerName());
            if (this.removeMerchandise(uid)) {
               needInform = Boolean.valueOf(true);
               // The listing's own currency is used only when multiple currencies are on; the same
               // choice is repeated for the write so read and write hit the same balance.
               double balance = merchant.getBalance(Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency());
               merchant.setBalance(Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency(), balance + refund + retailRefund, BalanceChangeType.REFUND, null, "CONSOLE-TASK", true);
               MarketUtils.notifyMerchandiseExpiredPurchasing(merchant.getPlayerUUID(), merchandise.getItem(), refund, retailRefund);
            }
         } else if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                    Auction auction = (Auction) merchandise;
                    Map placeholders = MessageManager.getPlaceholders();
                    // An auction with a top bidder is settled here. One with no bids falls to the
                    // else branch and its item is mailed back like an expired selling listing.
                    if (auction.getTopBidder() != null) {
                        AuctionResult result = auction.confirm(true, false);
                        // Queued with zero delay and fired for every result type, not only
                        // successful ones.
                        Scheduler.runLater(() -> {
                           AuctionEndEvent event = new AuctionEndEvent(result);
                           Bukkit.getPluginManager().callEvent(event);
                        }, 0L);

                        // Balances, statistics and notifications below apply only to a successful
                        // settlement.
                        if (result.getResultType().equals(AuctionResultType.SUCCESSFUL)) {
                     Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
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
                     MarketUtils.reloadMerchantData(merchant, true);
                     MarketUtils.reloadMerchantData(result.getTopBidder(), true);
                     // The merchant's auction count rises by one and earned money by the price,
                     // both in total and per currency. For example, an earned total of 250 in a
                     // currency becomes 350 after a 100 sale. The bidder's paid totals rise the
                     // same way.
                     MerchantStore.Statistics merchantStatistics = merchant.getStore().getStatistics();
                     merchantStatistics.setTotalAuctionNumber(merchantStatistics.getTotalAuctionNumber() + 1);
                     merchantStatistics.setTotalEarnedMoney(merchantStatistics.getTotalEarnedMoney() + result.getPrice());
                     merchantStatistics.getTotalEarnedMoney_Currencies().put(currency, merchantStatistics.getTotalEarnedMoneyOfCurrency(currency) + result.getPrice());
                     MerchantStore.Statistics topBidderStatistics = result.getTopBidder().getStore().getStatistics();
                     topBidderStatistics.setTotalPaidMoney(topBidderStatistics.getTotalPaidMoney() + result.getPrice());
                     topBidderStatistics.getTotalPaidMoney_Currencies().put(currency, topBidderStatistics.getTotalPaidMoneyOfCurrency(currency) + result.getPrice());
                     // The result's tasks run and the bidder is saved only after the merchant's
                     // data saved. On failure the merchant is reloaded and the whole method
                     // returns, so the rest of this pass, including the final GUI refresh, waits
                     // for the next call.
                     if (merchant.saveData(UUID.randomUUID().toString())) {
                        result.getRunTasks().stream().forEach(task -> task.run());
                        result.getTopBidder().saveData(UUID.randomUUID().toString());
                        MarketUtils.notifyAuctionConfirmMerchant(result.getMerchant().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                        MarketUtils.notifyAuctionConfirmTopBidder(result.getTopBidder().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                        MarketUtils.broadcastAuctionConfirm(result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                        // Only participants who are offline, for whom getPlayer returns null, get
                        // this notification.
                        auction.getParticipants().stream().filter(uuid -> Bukkit.getPlayer(uuid) == null).forEach(uuid -> MarketUtils.notifyAuctionConfirmParticipants(uuid, result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed()));
                        needInform = Boolean.valueOf(true);
                     } else {
                        merchant.reloadData();
                        return;
                     }
                  }
               } else {
                  // Without a bidder, this mirrors the expired-selling path but sends the
                  // auction-expired notice.
                  Merchant merchant = merchandise.getMerchant();
                  Mailbox mailbox = merchant.getMailbox();
                  MarketUtils.reloadMerchantData(merchant, true);
                  MarketUtils.reloadMailbox(mailbox, true);
                  ItemStack item = MarketUtils.cloneWithNBT(merchandise.getItem());
                  MessageManager.getGlobalPlaceholders().put("{item}", ItemNames.getItemName(item));
                  placeholders.put("{uid}", String.valueOf(uid));
                  placeholders.put("{merchant}", merchant.getPlayerName());
                  if (this.removeMerchandise(uid)) {
                     AsyncTaskThread.executeSync(() -> {
                        NewMailEvent mailEvent = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_EXPIRE, System.currentTimeMillis(), MarketUtils.formatTimestamp(merchant.getGroup().getExpirationDate_Mail()), item);
                        Bukkit.getPluginManager().callEvent(mailEvent);
                        if(mailEvent.isCancelled()) {
                           return;
                        }
                        AsyncTaskThread.executeAsync(() -> {
                           ItemMail mail = mailbox.addMail(mailEvent.getOwnerUUID(), mailEvent.getOwnerName(), mailEvent.getMailType(), mailEvent.getSendingTime(), mailEvent.getExpireTime(), mailEvent.getItem(), mailEvent.getSenderUUID(), mailEvent.getSenderName(), mailEvent.getAmount());
                           if(mail == null) {
                              return;
                           }
                           MarketUtils.notifyAuctionExpired(merchant.getPlayerUUID(), mail);
                           Mailbox.record(mail, null);
                           InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                           InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                        });
                     });
                  }
               }
            }
      }

      if (needInform) {
         InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
         InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
      }

   }

   @Override
   public boolean saveMerchandise(long uid, String keyword) {
      if(PluginModule.GLOBALMARKET.isEnabled()) {
         try {
            MySqlDatabase database = MySqlDatabase.getInstance();
            database.ensureConnected();
            // The long UID is autoboxed to Long for the lookup. A UID not in the cache is reported
            // and counts as a failed save.
            Merchandise merchandise = (Merchandise)this.getMerchandisesWithUID().get(uid);
            if(merchandise == null) {
               Map placeholders = MessageManager.getPlaceholders();
               placeholders.put("{uid}", String.valueOf(uid));
               MessageSender.sendMessage("SaveMerchandiseFailed", placeholders);
               return false;
            } else {
               // With a caller keyword and a known stored key, the update only matches if the
               // table still holds the stored key. For example, stored K1 with caller K2 sets K2,
               // but returns false if another writer already changed it to K3. Otherwise a fresh
               // random key is written by UID alone.
               String newKey = keyword != null && this.getKey(uid) != null?keyword:UUID.randomUUID().toString();
               boolean saved = keyword != null && this.getKey(uid) != null?database.executeUpdate("UPDATE " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + " SET JSONData = ?, Keyword = ? WHERE UID = ? AND Keyword = ?", merchandise.serialize().toJSONString(), newKey, String.valueOf(uid), this.getKey(uid)) > 0:database.executeUpdate("UPDATE " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + " SET JSONData = ?, Keyword = ? WHERE UID = ?", merchandise.serialize().toJSONString(), newKey, String.valueOf(uid)) > 0;
               if(saved) {
                  // The cached keyword changes only on success, so the next save compares against
                  // what the table really holds.
                  this.keywords.put(Long.valueOf(uid), newKey);
               }
               return saved;
            }
         } catch(SQLException e) {
            MySqlDatabase.getInstance().handleError(e, "ExecuteUpdateFailed", true);
            return false;
         }
      }
      return false;
   }

   @Override
   public boolean removeMerchandise(long uid) {
      MySqlDatabase database = MySqlDatabase.getInstance();
      // True only if a row was deleted. The reload runs either way so the cache matches the table.
      boolean b = database.executeUpdate("DELETE FROM " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + " WHERE UID = ?", String.valueOf(uid)) > 0;
      this.reloadMarket();
      return b;
   }

   @Override
   public boolean removeAllMerchandises() {
      MySqlDatabase database = MySqlDatabase.getInstance();
      // Deletes every row. It returns true if at least one row was removed, so an already empty
      // table returns false.
      boolean b = database.executeUpdate("DELETE FROM " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET)) > 0;
      this.reloadMarket();
      return b;
   }

   @Override
   public boolean download(File destination, long uid) {
      try {
         Merchandise merchandise = this.getMerchandise(uid);
         if(merchandise == null) {
            return false;
         }
         YamlConfiguration yamlConfiguration = new YamlConfiguration();
         yamlConfiguration.set("Data", merchandise.serialize());
         yamlConfiguration.save(destination);
         return true;
      } catch(IOException e) {
         e.printStackTrace();
         return false;
      }
   }

   @Override
   public boolean upload(JSONObject o, boolean overwrite) {
      try {
         Merchandise merchandise = Merchandise.deserialize(o);
         long uid = merchandise.getMerchandiseUID();
         MySqlDatabase database = MySqlDatabase.getInstance();
         // When overwrite is set, an UPDATE is tried first with a fresh keyword. Without overwrite
         // no update is attempted and changes stays 0.
         int changes = overwrite?database.executeUpdate("UPDATE " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + " SET OwnerUUID = ?, OwnerName = ?, JSONData = ?, Keyword = ? WHERE UID = " + uid, merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString(), UUID.randomUUID().toString()):0;
         // Without overwrite, a UID already in the cache is rejected. With overwrite, a UID with
         // no row falls through to the INSERT below.
         if(!overwrite && this.getMerchandise(uid) != null) {
            return false;
         } else {
            if(changes > 0) {
               this.reloadMarket();
               return true;
            } else {
               changes = database.executeUpdate("INSERT INTO " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + "(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)", String.valueOf(uid), merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
               if(changes > 0) {
                  this.reloadMarket();
                  return true;
               }
               return false;
            }
         }
      } catch(Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   @Override
   public long makeUID() {
      List<Long> list = this.getMerchandisesWithUID().keySet().stream().collect(Collectors.toList());
      long count;
      for(count = 1L; list.contains(Long.valueOf(count)); ++count) {
         ;
      }
      return count;
   }

   @Override
   public int getAmountOfMerchandises() {
      return this.merchandises.size();
   }

   @Override
   public int getAmountOfMerchandises(UUID ownerUUID) {
      return this.getMerchandises(ownerUUID).size();
   }

   @Override
   public boolean addMerchandise(Merchandise merchandise) {
      MySqlDatabase database = MySqlDatabase.getInstance();
      Currency currency = Currency.getSystemCurrency();
      // A non-default system currency replaces whatever currency the listing already carried.
      if (!currency.equals(Currency.DEFAULT)) {
         merchandise.setCurrency(currency);
      }
      int changes = database.executeUpdate("INSERT INTO " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + "(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)", String.valueOf(merchandise.getMerchandiseUID()), merchandise.getOwnerUUID().toString(), merchandise.getOwnerName(), merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
      // The reload runs after the insert whether or not it succeeded, and the result reports only
      // whether a row was inserted.
      this.reloadMarket();
      GlobalMarket.recordUpload(merchandise);
      return changes > 0;
   }

   @Override
   public Merchandise addMerchandise(UUID ownerUUID, String ownerName, ItemStack item, MerchandiseType type, long creationDate, long expirationDate, double price, Currency currency, double tax, boolean isPurchasing) {
      MySqlDatabase database = MySqlDatabase.getInstance();
      long uid = this.makeUID();
      Merchandise merchandise;
      // For a purchase order, the main price is -1 and the given price becomes the per-item retail
      // price. checkMerchandises later refunds it as retail price × item amount.
      if(isPurchasing) {
         merchandise = new Merchandise(uid, ownerUUID, ownerName, item, type, new MerchandiseOption(uid), creationDate, expirationDate, -1.0D);
         merchandise.setRetailPrice(price);
      } else {
         merchandise = new Merchandise(uid, ownerUUID, ownerName, item, type, new MerchandiseOption(uid), creationDate, expirationDate, price);
      }

      if (!currency.equals(Currency.DEFAULT)) {
         merchandise.setCurrency(currency);
      }
      // A tax of zero leaves the listing's tax untouched.
      if(tax != 0.0D) {
         merchandise.setTaxed(tax);
      }

      if (item != null) {
         merchandise.setInitialAmount(item.getAmount());
      }

      // An expiration date of -1 marks the listing as never expiring.
      if (expirationDate == -1L) {
         merchandise.getMerchandiseOption().setNeverExpire(true);
      }

      // With separate servers enabled, the listing records this server's name.
      if ( MarketUtils.isSeparateServersEnabled()) {
         merchandise.setServerName(MarketUtils.getServerName());
      }
      int changes = database.executeUpdate("INSERT INTO " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + "(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)", String.valueOf(uid), ownerUUID.toString(), ownerName, merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
      this.reloadMarket();
      GlobalMarket.recordUpload(merchandise);
      // Returns the built listing only when the row was inserted, otherwise null.
      return changes > 0?merchandise:null;
   }

   @Override
   public Auction addAuction(UUID merchantUUID, String merchantName, ItemStack item, MerchandiseType type, long creationDate, long expirationDate, double startingPrice, Currency currency, double commissionCharge) {
      MySqlDatabase database = MySqlDatabase.getInstance();
      long uid = this.makeUID();
      Auction merchandise = new Auction(uid, merchantUUID, merchantName, item, type, new MerchandiseOption(uid), creationDate, expirationDate, startingPrice, commissionCharge);
      if (!currency.equals(Currency.DEFAULT)) {
         merchandise.setCurrency(currency);
      }

      if (expirationDate == -1L) {
         merchandise.getMerchandiseOption().setNeverExpire(true);
      }

      if (MarketUtils.isSeparateServersEnabled()) {
         merchandise.setServerName(MarketUtils.getServerName());
      }

      if (item != null) {
         merchandise.setInitialAmount(item.getAmount());
      }

      int changes = database.executeUpdate("INSERT INTO " + database.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET) + "(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)", String.valueOf(uid), merchantUUID.toString(), merchantName, merchandise.serialize().toJSONString(), UUID.randomUUID().toString());
      this.reloadMarket();
      GlobalMarket.recordUpload(merchandise);
      return changes > 0?merchandise:null;
   }

   @Override
   public String getKey(long uid) {
      // Null when the UID was not loaded by the last reload.
      return (String)this.keywords.get(Long.valueOf(uid));
   }

   @Override
   public Merchandise getMerchandise(long uid) {
      return (Merchandise)this.getMerchandisesWithUID().get(Long.valueOf(uid));
   }

   @Override
   public MerchantStore getMerchantStore(Merchant merchant) {
      return merchant.getStore();
   }

   @Override
   public List<Merchandise> getMerchandises() {
      // A new list each call, built from a locked snapshot, so callers may modify it freely.
      return new ArrayList<>(this.getMerchandisesWithUID().values());
   }

   @Override
   public List getMerchandises(UUID ownerUUID) {
      return (List)this.getMerchandises().stream().filter((m) -> {
         return m.getOwnerUUID().equals(ownerUUID);
      }).collect(Collectors.toList());
   }

   @Override
   public List getMerchandises(Predicate condition) {
      return (List)this.getMerchandises().stream().filter(condition).collect(Collectors.toList());
   }

   @Override
   public List getMerchantStores() {
      // One store is taken per listing and passed through a set, so duplicates equal by equals
      // collapse. Stores reported closed are dropped.
      return (List)this.getMerchandisesWithUID().values().stream().map((m) -> {
         return Merchant.getMerchant(m.getOwnerUUID()).getStore();
      }).collect(Collectors.toSet()).stream().filter((ms) -> {
         return !ms.isStoreClosed();
      }).collect(Collectors.toList());
   }

   @Override
   public Map<Long, Merchandise> getMerchandisesWithUID() {
      Map map = this.merchandises;
      synchronized(map) {
         // The copy is made under the lock, so callers can iterate it while reloads replace the
         // cache.
         return new HashMap<>(this.merchandises);
      }
   }

   public static GlobalMarketImpl getInstance() {
      ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
      // Reloads when auto-refresh is enabled, the interval is not -1, and that many seconds have
      // passed since the last refresh. For example, with 30 and a refresh at time t, the first
      // call after t + 30000 ms reloads.
      if(config.getBoolean("MySQL-Storage.Auto-Refresh.Enabled") && config.getDouble("MySQL-Storage.Auto-Refresh.GlobalMarket") != -1.0D && lastRefreshTime + config.getDouble("MySQL-Storage.Auto-Refresh.GlobalMarket") * 1000.0D < System.currentTimeMillis()) {
         INSTANCE.reloadMarket();
      }
      return INSTANCE;
   }

   public static GlobalMarketImpl getInstance(boolean refresh) {
      // Forces a reload regardless of the auto-refresh settings.
      if(refresh) {
         INSTANCE.reloadMarket();
      }
      return INSTANCE;
   }

   
}
