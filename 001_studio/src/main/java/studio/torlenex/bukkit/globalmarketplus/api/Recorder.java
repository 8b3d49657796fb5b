/*
 * Declares the contract for logging a Record and clearing stored records, along with static
 * helpers that pick the active recorder and report whether recording is switched on. getRecorder
 * checks the MySQL setting for DatabaseType.RECORDER on each call and returns the RecorderImpl
 * instance or the RecordManager instance. The module switch and the per-type flags are checked
 * through separate methods, and the per-type flags come from the protected config.
 */
package studio.torlenex.bukkit.globalmarketplus.api;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.database.RecordManager;
import studio.torlenex.bukkit.globalmarketplus.database.RecorderImpl;
import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

/**
 * 数据记录器交互的基础类。
 */
public interface Recorder {
    
    public boolean logRecord(Record record);
    
    public boolean clearRecords();
    
    public static Recorder getRecorder(){
        // When MySQL is not selected for recorder data, RecordManager is used instead.
        if (ReloadManager.isMySQLFor(DatabaseType.RECORDER)) return RecorderImpl.getInstance();
        else return RecordManager.getInstance();
    }
    
    /**
     * 判断套件功能“数据记录器”是否启用。
     * @return 数据记录器启用返回true
     */
    public static boolean isRecorderEnabled(){
        return ModuleSwitch.RECORDER.isEnabled();
    }
    
    /**
     * 判断套件功能“数据记录器”的某一类型是否启用。
     * @param type 要判断记录的类型
     * @return 套件功能“数据记录器”的某一类型是否启用返回true
     */
    public static boolean isRecordTypeEnabled(RecordType type){
        // Each listed type reads its own boolean key under "Recorder." in the protected config,
        // for example PAYMENT_RECORD reads "Recorder.Payment".
        switch (type){
            case MAIL_EXCHANGE_RECORD: return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Mail-Exchange");
            case MAIL_PICKUP_RECORD: return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Mail-Pickup");
            case MERCHANDISE_REMOVE_RECORD: return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Merchandise-Remove");
            case MERCHANDISE_UPLOAD_RECORD: return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Merchandise-Upload");
            case PAYMENT_RECORD: return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Payment");
            case TRANSACTION_RECORD: return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Transaction");
            case AUCTION_RECORD: return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Auction");
            // Any RecordType without a case here counts as disabled.
            default: return false;
        }
    }
}
