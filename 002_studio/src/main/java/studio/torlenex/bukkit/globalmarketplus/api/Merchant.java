/*
 * Declares a player's market account: balances per currency, store, profile, group, mailbox,
 * merchandise, task execution and serialization. The static methods are the entry points for
 * finding, loading, uploading and downloading merchants. Each one asks ReloadManager whether MySQL
 * is enabled for MERCHANT storage on every call. It routes to DatabaseMerchant when it is and to
 * MerchantImpl otherwise.
 */
package studio.torlenex.bukkit.globalmarketplus.api;

import com.bradavan.lib.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.market.DatabaseMerchant;
import studio.torlenex.bukkit.globalmarketplus.market.MerchantImpl;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantProfile;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public interface Merchant extends Serializable {
    
    void reloadData();
    
    void refreshData();
    
    void setDefaultBalance(double balance);
    
    void executeTasks(CommandSender executor, boolean checkInvalid);
    
    void setExecutingTasks(boolean executing);
    
    double getDefaultBalance();
    
    double getBalance(Currency currency);
    
    String getDisplayBalance(Currency currency);
    
    /**
     * Set the player's balance
     * @param currency the currency
     * @param amount the amount
     * @param action the change type
     * @param executor the operator
     * @param reason the change reason
     */
    boolean setBalance(Currency currency, double amount, BalanceChangeType action, Merchant executor, String reason, boolean operatedByExecutor);
    
    boolean saveData(String targetServer);
    
    boolean download(File file);
    
    boolean isExecutingTasks();
    
    UUID getPlayerUUID();
    
    String getKey();
    
    String getPlayerName();
    
    Player getPlayer();
    
    Mailbox getMailbox();
    
    MerchantCache getCache();
    
    MerchantProfile getProfile();
    
    MerchantStore getStore();
    
    MerchantGroup getGroup();
    
    JSONObject serialize();
    
    List getMerchandises();
    
    List getMerchandises(MerchandiseType type);
    
    
    
    /**
     * Looks the merchant up by name in the active backend; the merchant instance then writes its
     * data to the file, not this helper.
     */
    static boolean download(String playerName, File file) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MERCHANT)) {
            return DatabaseMerchant.findMerchant(playerName).download(file);
        }
        return MerchantImpl.findMerchant(playerName).download(file);
    }
    
    /**
     * Stores a serialized merchant with the override flag; the two backends fill this role with
     * differently named methods, saveSerializedData and saveToDatabase.
     */
    static boolean upload(JSONObject serialized, boolean override) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MERCHANT)) {
            return DatabaseMerchant.saveSerializedData(serialized, override);
        }
        return MerchantImpl.saveToDatabase(serialized, override);
    }
    
    /**
     * Delegates to the UUID lookup, so a player and its UUID resolve the same way.
     */
    static Merchant getMerchant(Player player) {
        return getMerchant(player.getUniqueId());
    }
    
    /**
     * Name lookups go through findMerchant in both backends, separate from the UUID lookups below.
     */
    static Merchant getMerchant(String playerName) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MERCHANT)) {
            return DatabaseMerchant.findMerchant(playerName);
        }
        return MerchantImpl.findMerchant(playerName);
    }
    
    static Merchant getMerchant(UUID playerUUID) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MERCHANT)) {
            return DatabaseMerchant.getMerchant(playerUUID);
        }
        return MerchantImpl.getMerchant(playerUUID);
    }
    
    /**
     * The loadIfNotCached flag is passed through: to getOrLoadMerchant on the MySQL path and to
     * getOrCreateMerchant on the file path.
     */
    static Merchant getMerchant(UUID playerUUID, boolean loadIfNotCached) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MERCHANT)) {
            return DatabaseMerchant.getOrLoadMerchant(playerUUID, loadIfNotCached);
        }
        return MerchantImpl.getOrCreateMerchant(playerUUID, loadIfNotCached);
    }
    
    /**
     * Returns the active backend's in-memory merchant map; the file path exposes it through
     * MerchantImpl.getMerchants.
     */
    static Map getMerchantCache() {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MERCHANT)) {
            return DatabaseMerchant.getCache();
        }
        return MerchantImpl.getMerchants();
    }
    
    /**
     * Returns the backend's player-name data from loadAllPlayerNames or getAllPlayerNames, rather
     * than the merchant cache.
     */
    static Map getAllMerchants() {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MERCHANT)) {
            return DatabaseMerchant.loadAllPlayerNames();
        }
        return MerchantImpl.getAllPlayerNames();
    }
}
