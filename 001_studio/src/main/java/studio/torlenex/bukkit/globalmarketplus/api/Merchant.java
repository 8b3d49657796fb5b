/*
 * Defines a player's merchant account: balances per currency, mailbox, cache, profile, store,
 * group, merchandise lists, JSON serialization, saving and export to a file. The static helpers
 * are the entry points for finding or loading merchants. Each helper checks
 * ReloadManager.isMySQLFor(DatabaseType.MERCHANT) on every call and delegates to SqlMerchant when
 * it is true, otherwise to DatabaseMerchant. The backend therefore follows the current setting
 * rather than one fixed at startup.
 */
package studio.torlenex.bukkit.globalmarketplus.api;

import com.bradavan.lib.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.database.DatabaseMerchant;
import studio.torlenex.bukkit.globalmarketplus.database.SqlMerchant;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantProfile;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

/**
 * 商人交互的基础类。
 */
public interface Merchant extends Serializable {
    
    public void reloadData();
    
    public void refreshData();
    
    /**
     * Sets the balance without naming a currency, unlike the Currency overload below, which
     * returns a boolean result.
     */
    public void setBalance(double balance);
    
    public void executeTasks(boolean checkUpdate);
    
    public double getBalance();
    
    public double getBalance(Currency currency);
    
    public boolean setBalance(Currency currency, double balance);
    
    /**
     * Each save carries a caller-supplied reason string, and the outcome is returned as a boolean.
     */
    public boolean saveData(String reason);

    public boolean download(File file);
    
    public UUID getPlayerUUID();
    
    public String getKey();
    
    public String getPlayerName();
    
    public Player getPlayer();
    
    public Mailbox getMailbox();
    
    public MerchantCache getCache();
    
    public MerchantProfile getProfile();
    
    public MerchantStore getStore();
    
    public MerchantGroup getGroup();
    
    public JSONObject serialize();
    
    public List<Merchandise> getMerchandises();
    
    public List<Merchandise> getMerchandises(MerchandiseType type);
    
    /**
     * 下载商人数据。
     * @param name 商人名称
     * @param file 用于存放数据的文件
     * @return 成功返回true
     */
    public static boolean download(String name, File file){
        // The merchant is looked up by name in the selected store, and that merchant's own
        // download(File) supplies the result.
        if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)){
            return SqlMerchant.findMerchant(name).download(file);
        }else{
            return DatabaseMerchant.findMerchant(name).download(file);
        }
    }
    
    /**
     * 上传商人数据。
     * @param data 用要上传的数据
     * @return 成功返回true
     */
    public static boolean upload(JSONObject data, boolean autoUID){
        // The autoUID flag is passed on unchanged: SqlMerchant.saveSerialized receives it on the
        // SQL path and DatabaseMerchant.saveJsonData on the other.
        if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)){
            return SqlMerchant.saveSerialized(data, autoUID);
        }else{
            return DatabaseMerchant.saveJsonData(data, autoUID);
        }
    }
    
    /**
     * 获取商人。
     * @param player 商人对应的玩家
     * @return 包含商人信息的对象
     */
    public static Merchant getMerchant(Player player){
        // Delegates to the UUID overload, so a Player lookup takes the same backend route as a
        // UUID lookup.
        return getMerchant(player.getUniqueId());
    }
    
    /**
     * 获取商人。
     * @param name 商人对应的玩家名称
     * @return 包含商人信息的对象
     */
    public static Merchant getMerchant(String name){
        // Name lookups use findMerchant in both backends, while the UUID overloads use
        // getMerchant, loadMerchant or fetchMerchant.
        if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)){
            return SqlMerchant.findMerchant(name);
        }else{
            return DatabaseMerchant.findMerchant(name);
        }
    }
    
    /**
     * 获取商人。
     * @param uuid 商人所对应玩家的UUID
     * @return 包含商人信息的对象
     */
    public static Merchant getMerchant(UUID uuid){
        if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)){
            return SqlMerchant.getMerchant(uuid);
        }else{
            return DatabaseMerchant.getMerchant(uuid);
        }
    }
    
    /**
     * 获取商人。
     * @param uuid 商人所对应玩家的UUID
     * @return 包含商人信息的对象
     */
    public static Merchant getMerchant(UUID uuid, boolean reload){
        // The reload flag goes to SqlMerchant.loadMerchant or DatabaseMerchant.fetchMerchant,
        // whereas the one-argument UUID overload calls getMerchant.
        if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)){
            return SqlMerchant.loadMerchant(uuid, reload);
        }else{
            return DatabaseMerchant.fetchMerchant(uuid, reload);
        }
    }
    
    /**
     * 获取已经加载的商人缓存。
     * @return 已经加载的商人
     */
    public static Map<UUID, Merchant> getMerchantCache(){
        // Covers merchants currently loaded, keyed by UUID; getAllMerchants below instead maps
        // saved merchant UUIDs to player names.
        if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)){
            return SqlMerchant.getInstances();
        }else{
            return DatabaseMerchant.getInstances();
        }
    }
    
    /**
     * 获取已经保存的商人数据。
     * @return 包含商人UUID和名称的缓存
     */
    public static Map<UUID, String> getAllMerchants(){
        if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)){
            return SqlMerchant.getPlayerNames();
        }else{
            return DatabaseMerchant.getPlayerNames();
        }
    }
}
