/*
 * Lists the bundled YAML variants for each ConfigFile kind, each tied to a folder, a file name and
 * the server types it is declared for. Entries come in groups that share one ConfigFile, with the
 * suffix counting down to V1, which names no server types. Within a group no server type appears
 * in two lists. For example, a 1.13_R1 server is listed only under AUCTION_GUI_V2. Callers join
 * getFolder and getFileName to name the resource.
 */
package studio.torlenex.bukkit.globalmarketplus.configuration;

public enum LanguageFile {

    /**
     * Categories and merchant entries pass a null folder, so their folder becomes an empty string
     * and the file name alone gives the path, e.g. Categories_V2.yml.
     */
    CATEGORIES_V2(ConfigFile.CATEGORIES, null, "Categories_V2.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4, ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3, ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    /**
     * With no server types given, the varargs array is empty, so getVersions returns a zero-length
     * array rather than null.
     */
    CATEGORIES_V1(ConfigFile.CATEGORIES, null, "Categories_V1.yml"),
    /**
     * The merchant V2 list starts at 1.8_R1, while categories V2 also covers the 1.7 types.
     */
    MERCHANT_V2(ConfigFile.MERCHANT, null, "Merchant_V2.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3, ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    MERCHANT_V1(ConfigFile.MERCHANT, null, "Merchant_V1.yml"),

    /**
     * Every GUI entry uses the GUISettings folder, so AUCTION_GUI_V4 resolves to
     * GUISettings/AuctionGUI_V4.yml.
     */
    AUCTION_GUI_V4(ConfigFile.AUCTION_GUI, "GUISettings", "AuctionGUI_V4.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    AUCTION_GUI_V3(ConfigFile.AUCTION_GUI, "GUISettings", "AuctionGUI_V3.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3, ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    /**
     * This is the only entry that lists any 1.13 server type. For every other group, those types
     * appear in no list, just like any type that has no named variant.
     */
    AUCTION_GUI_V2(ConfigFile.AUCTION_GUI, "GUISettings", "AuctionGUI_V2.yml", ServerType.V1_13_R1, ServerType.V1_13_R2),
    AUCTION_GUI_V1(ConfigFile.AUCTION_GUI, "GUISettings", "AuctionGUI_V1.yml"),
    /**
     * This group and most other GUI groups split 1.7, 1.8, and 1.9 to 1.12 into three separate
     * lists. Auction, merchandise, merchant store list, search and transaction group them
     * differently.
     */
    BUY_INVENTORY_GUI_V4(ConfigFile.BUY_INVENTORY_GUI, "GUISettings", "BuyInventoryGUI_V4.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    BUY_INVENTORY_GUI_V3(ConfigFile.BUY_INVENTORY_GUI, "GUISettings", "BuyInventoryGUI_V3.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3),
    BUY_INVENTORY_GUI_V2(ConfigFile.BUY_INVENTORY_GUI, "GUISettings", "BuyInventoryGUI_V2.yml", ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    BUY_INVENTORY_GUI_V1(ConfigFile.BUY_INVENTORY_GUI, "GUISettings", "BuyInventoryGUI_V1.yml"),
    CATEGORY_GUI_V4(ConfigFile.CATEGORY_GUI, "GUISettings", "CategoryGUI_V4.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    CATEGORY_GUI_V3(ConfigFile.CATEGORY_GUI, "GUISettings", "CategoryGUI_V3.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3),
    CATEGORY_GUI_V2(ConfigFile.CATEGORY_GUI, "GUISettings", "CategoryGUI_V2.yml", ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    CATEGORY_GUI_V1(ConfigFile.CATEGORY_GUI, "GUISettings", "CategoryGUI_V1.yml"),
    GLOBAL_MARKET_GUI_V4(ConfigFile.GLOBAL_MARKET_GUI, "GUISettings", "GlobalMarketGUI_V4.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    GLOBAL_MARKET_GUI_V3(ConfigFile.GLOBAL_MARKET_GUI, "GUISettings", "GlobalMarketGUI_V3.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3),
    GLOBAL_MARKET_GUI_V2(ConfigFile.GLOBAL_MARKET_GUI, "GUISettings", "GlobalMarketGUI_V2.yml", ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    GLOBAL_MARKET_GUI_V1(ConfigFile.GLOBAL_MARKET_GUI, "GUISettings", "GlobalMarketGUI_V1.yml"),
    MAILBOX_GUI_V4(ConfigFile.MAILBOX_GUI, "GUISettings", "MailboxGUI_V4.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    MAILBOX_GUI_V3(ConfigFile.MAILBOX_GUI, "GUISettings", "MailboxGUI_V3.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3),
    MAILBOX_GUI_V2(ConfigFile.MAILBOX_GUI, "GUISettings", "MailboxGUI_V2.yml", ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    MAILBOX_GUI_V1(ConfigFile.MAILBOX_GUI, "GUISettings", "MailboxGUI_V1.yml"),
    /**
     * Merchandise, merchant store list, search and transaction have only three variants: 1.7 types
     * in V3, 1.8 through 1.12 types in V2, and none in V1.
     */
    MERCHANDISE_GUI_V3(ConfigFile.MERCHANDISE_GUI, "GUISettings", "MerchandiseGUI_V3.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    MERCHANDISE_GUI_V2(ConfigFile.MERCHANDISE_GUI, "GUISettings", "MerchandiseGUI_V2.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3, ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    MERCHANDISE_GUI_V1(ConfigFile.MERCHANDISE_GUI, "GUISettings", "MerchandiseGUI_V1.yml"),
    MERCHANT_PROFILE_GUI_V4(ConfigFile.MERCHANT_PROFILE_GUI, "GUISettings", "MerchantProfileGUI_V4.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    MERCHANT_PROFILE_GUI_V3(ConfigFile.MERCHANT_PROFILE_GUI, "GUISettings", "MerchantProfileGUI_V3.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3),
    MERCHANT_PROFILE_GUI_V2(ConfigFile.MERCHANT_PROFILE_GUI, "GUISettings", "MerchantProfileGUI_V2.yml", ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    MERCHANT_PROFILE_GUI_V1(ConfigFile.MERCHANT_PROFILE_GUI, "GUISettings", "MerchantProfileGUI_V1.yml"),
    MERCHANT_STORE_GUI_V4(ConfigFile.MERCHANT_STORE_GUI, "GUISettings", "MerchantStoreGUI_V4.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    MERCHANT_STORE_GUI_V3(ConfigFile.MERCHANT_STORE_GUI, "GUISettings", "MerchantStoreGUI_V3.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3),
    MERCHANT_STORE_GUI_V2(ConfigFile.MERCHANT_STORE_GUI, "GUISettings", "MerchantStoreGUI_V2.yml", ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    MERCHANT_STORE_GUI_V1(ConfigFile.MERCHANT_STORE_GUI, "GUISettings", "MerchantStoreGUI_V1.yml"),
    MERCHANT_STORE_LIST_GUI_V3(ConfigFile.MERCHANT_STORE_LIST_GUI, "GUISettings", "MerchantStoreListGUI_V3.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    MERCHANT_STORE_LIST_GUI_V2(ConfigFile.MERCHANT_STORE_LIST_GUI, "GUISettings", "MerchantStoreListGUI_V2.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3, ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    MERCHANT_STORE_LIST_GUI_V1(ConfigFile.MERCHANT_STORE_LIST_GUI, "GUISettings", "MerchantStoreListGUI_V1.yml"),
    SEARCH_GUI_V3(ConfigFile.SEARCH_GUI, "GUISettings", "SearchGUI_V3.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    SEARCH_GUI_V2(ConfigFile.SEARCH_GUI, "GUISettings", "SearchGUI_V2.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3, ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    SEARCH_GUI_V1(ConfigFile.SEARCH_GUI, "GUISettings", "SearchGUI_V1.yml"),
    SELL_INVENTORY_GUI_V4(ConfigFile.SELL_INVENTORY_GUI, "GUISettings", "SellInventoryGUI_V4.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    SELL_INVENTORY_GUI_V3(ConfigFile.SELL_INVENTORY_GUI, "GUISettings", "SellInventoryGUI_V3.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3),
    SELL_INVENTORY_GUI_V2(ConfigFile.SELL_INVENTORY_GUI, "GUISettings", "SellInventoryGUI_V2.yml", ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    SELL_INVENTORY_GUI_V1(ConfigFile.SELL_INVENTORY_GUI, "GUISettings", "SellInventoryGUI_V1.yml"),
    TRANSACTION_GUI_V3(ConfigFile.TRANSACTION_GUI, "GUISettings", "TransactionGUI_V3.yml", ServerType.V1_7_R1, ServerType.V1_7_R2, ServerType.V1_7_R3, ServerType.V1_7_R4),
    TRANSACTION_GUI_V2(ConfigFile.TRANSACTION_GUI, "GUISettings", "TransactionGUI_V2.yml", ServerType.V1_8_R1, ServerType.V1_8_R2, ServerType.V1_8_R3, ServerType.V1_9_R1, ServerType.V1_9_R2, ServerType.V1_10_R1, ServerType.V1_11_R1, ServerType.V1_12_R1),
    TRANSACTION_GUI_V1(ConfigFile.TRANSACTION_GUI, "GUISettings", "TransactionGUI_V1.yml");
    
    /**
     * Holds either an empty string or the folder name with a trailing slash, so it can be placed
     * directly before the file name.
     */
    private final String folder;
    private final String fileName;
    private final ConfigFile type;
    /**
     * Empty for every V1 entry, never null, because varargs always supplies an array.
     */
    private final ServerType[] versions;
    
    /**
     * The trailing slash is added here once, so getFolder never needs to check for null.
     */
    LanguageFile(ConfigFile type, String folder, String fileName, ServerType ... versions) {
        this.type = type;
        if (folder != null) {
            this.folder = folder + "/";
        } else {
            this.folder = "";
        }
        this.fileName = fileName;
        // The varargs array is stored as given, with no copy.
        this.versions = versions;
    }
    
    /**
     * Returns an empty string for entries with no folder, or a value ending in a slash such as
     * GUISettings/.
     */
    public String getFolder() {
        return folder;
    }
    
    /**
     * Returns the bare file name with its .yml extension and no folder.
     */
    public String getFileName() {
        return fileName;
    }
    
    /**
     * Several constants return the same ConfigFile, one for each variant in the group.
     */
    public ConfigFile getType() {
        return type;
    }
    
    /**
     * Returns the stored array itself, which is zero-length for the V1 entries.
     */
    public ServerType[] getVersions() {
        return versions;
    }
    
}
