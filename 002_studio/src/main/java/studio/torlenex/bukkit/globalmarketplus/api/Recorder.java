/*
 * Defines the record-keeping contract plus static helpers that pick its storage backend and decide
 * whether recording is on. Callers get an implementation from getRecorder, then gate writes on the
 * module-wide switch and the per-type config flags.
 */
package studio.torlenex.bukkit.globalmarketplus.api;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.core.Record;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.market.RecordStorage;
import studio.torlenex.bukkit.globalmarketplus.market.RecordStorageImpl;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public interface Recorder {
    
    /**
     * Add a new record
     * @param record the new record
     * @return operation result
     */
    boolean addRecord(Record record);
    
    /**
     * Delete every stored record
     * @return operation result
     */
    boolean clearRecords();
    
    
    
    /**
     * The backend is chosen again on each call, so a changed storage setting applies at the next
     * lookup. If MySQL is enabled for RECORDER, it returns RecordStorage's instance; otherwise it
     * returns RecordStorageImpl's.
     */
    static Recorder getRecorder() {
        return ReloadManager.isMySQLEnabledFor(StorageType.RECORDER) ? RecordStorage.getInstance() : RecordStorageImpl.getInstance();
    }
    
    /**
     * This reads only the module switch and does not check the per-type flags.
     */
    static boolean isRecorderEnabled() {
        return PluginModule.RECORDER.isEnabled();
    }
    
    /**
     * Each type reads its own boolean key; for example, PAYMENT_RECORD reads Recorder.Payment. The
     * module switch is not consulted here.
     */
    static boolean isRecordEnabled(RecordType type) {
        switch (type) {
            case MAIL_EXCHANGE_RECORD:
                return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Mail-Exchange"); 
            case MAIL_PICKUP_RECORD:
                return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Mail-Pickup");
            case MERCHANDISE_REMOVE_RECORD:
                return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Merchandise-Remove");
            case MERCHANDISE_UPLOAD_RECORD:
                return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Merchandise-Upload");
            case PAYMENT_RECORD:
                return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Payment");
            case TRANSACTION_RECORD:
                return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Transaction");
            case AUCTION_RECORD:
                return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Auction");
            case BALANCE_CHANGE_RECORD:
                return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Recorder.Balance-Change");
        }
        // Any type without a case counts as disabled. A null type throws NullPointerException at
        // the switch instead.
        return false;
    }
}
