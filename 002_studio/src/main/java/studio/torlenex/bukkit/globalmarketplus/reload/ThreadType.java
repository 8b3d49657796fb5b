/*
 * Selects which region scheduler AsyncRunner falls back to when the Bukkit scheduler is
 * unsupported.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

public enum ThreadType {
    DEFAULT,
    REGION,
    GLOBAL_REGION
}
