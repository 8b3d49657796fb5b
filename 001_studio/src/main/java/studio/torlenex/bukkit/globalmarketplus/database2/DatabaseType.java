/*
 * Backup scopes for DatabaseBackup; ALL covers the other four stores together.
 */
package studio.torlenex.bukkit.globalmarketplus.database2;

public enum DatabaseType {
    
    ALL,
    GLOBALMARKET,
    MERCHANT,
    MAILBOX,
    RECORDER;
}
