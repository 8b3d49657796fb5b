/*
 * Marks whether a completed trade moved part of the listing or all of it.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

public enum TransactionAction {
    
    RETAIL,
    
    ORIGINAL
    
}
