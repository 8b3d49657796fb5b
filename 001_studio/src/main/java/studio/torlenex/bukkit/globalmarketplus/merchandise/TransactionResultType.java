/*
 * Possible trade outcomes: success, or the reason confirm stopped.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

public enum TransactionResultType {
    
    SUCCESSFUL,
    
    CANT_AFFORD_BY_MONEY,
    
    CANT_AFFORD_BY_ITEM,
    
    EXPIRED,
    
    NOT_EXIST,
    
    UNSUPPORT,
    
    FAILED;
    
}
