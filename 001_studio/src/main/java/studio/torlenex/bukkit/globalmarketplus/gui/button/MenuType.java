/*
 * Fixed set of menu kinds; ordinal values follow this order, so inserting a constant shifts later
 * ones.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.button;

public enum MenuType {
    CUSTOM,
    AUCTION,
    CATEGORY,
    GLOBAL_MARKET,
    MAIL_BOX,
    MERCHANDISE,
    MERCHANT_PROFILE,
    MERCHANT_STORE,
    MERCHANT_STORE_LIST,
    SEARCH,
    SELL_INVENTORY,
    BUY_INVENTORY,
    TRANSACTION;
}
