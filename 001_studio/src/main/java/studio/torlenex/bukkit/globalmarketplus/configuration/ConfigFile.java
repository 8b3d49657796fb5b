/*
 * Lists every configuration file of the plugin with its path relative to the data folder. Each
 * constant lazily creates and loads one ProtectedConfig, which getConfig and ConfigHelper reach
 * through getProtectedConfig. getLocalFilePath looks through the LanguageFile entries for the
 * bundled file meant for the running server, using ServerType.getCurrent. Because enum constants
 * are single instances, the loaded config of each file is shared by all code in the plugin.
 */
package studio.torlenex.bukkit.globalmarketplus.configuration;

import java.util.Arrays;

import org.bukkit.configuration.file.YamlConfiguration;

public enum ConfigFile {

    /**
     * The order of the constants is the order in which ConfigHelper.loadAll reloads them.
     */
    CONFIG("Config.yml"),
    MESSAGES("Messages.yml"),
    MERCHANT("Merchant.yml"),
    MAILBOX("Mailbox.yml"),
    GLOBAL_MARKET("GlobalMarket.yml"),
    ITEMS("Items.yml"),
    CATEGORIES("Categories.yml"),
    GROUPS("Groups.yml"),
    ALIAS("Alias.yml"),
    SIGN_STORE("SignStore.yml"),
    ITEM_BLACKLIST("ItemBlacklist.yml"),
    SERIALIZED_ITEMS("SerializedItems.yml"),
    PERMISSION_COMMANDS("Permissions/Commands.yml"),
    PERMISSION_MERCHANDISE("Permissions/Merchandise.yml"),
    PERMISSION_PROFILE("Permissions/Profile.yml"),
    GLOBAL_MARKET_GUI("GUISettings/GlobalMarketGUI.yml"),
    AUCTION_GUI("GUISettings/AuctionGUI.yml"),
    MAILBOX_GUI("GUISettings/MailboxGUI.yml"),
    MERCHANDISE_GUI("GUISettings/MerchandiseGUI.yml"),
    SEARCH_GUI("GUISettings/SearchGUI.yml"),
    SELL_INVENTORY_GUI("GUISettings/SellInventoryGUI.yml"),
    BUY_INVENTORY_GUI("GUISettings/BuyInventoryGUI.yml"),
    CATEGORY_GUI("GUISettings/CategoryGUI.yml"),
    MERCHANT_STORE_GUI("GUISettings/MerchantStoreGUI.yml"),
    MERCHANT_STORE_LIST_GUI("GUISettings/MerchantStoreListGUI.yml"),
    MERCHANT_PROFILE_GUI("GUISettings/MerchantProfileGUI.yml"),
    TRANSACTION_GUI("GUISettings/TransactionGUI.yml");

    private final String fileName;
    /**
     * Null until first asked for. Once created, it is kept and only reloaded afterwards.
     */
    private ProtectedConfig protectedConfig;

    ConfigFile(String fileName) {
        this.fileName = fileName;
    }

    // The file's path in the plugin's data folder
    public String getFileName() {
        return fileName;
    }

    // The bundled file inside the language folder: the variant made for this server's version, else the file itself
    public String getLocalFilePath() {
        ServerType server = ServerType.getCurrent();
        for (LanguageFile languageFile : LanguageFile.values()) {
            // The first matching LanguageFile in declaration order wins. An entry with no versions
            // matches any server. If getCurrent returns null, only entries with no versions can
            // match.
            if (languageFile.getType() == this && (languageFile.getVersions().length == 0 || Arrays.asList(languageFile.getVersions()).contains(server))) {
                return languageFile.getFolder() + languageFile.getFileName();
            }
        }
        // When no language entry matches, the plain data-folder path is used.
        return fileName;
    }

    /**
     * Synchronized so that two threads asking at the same time still create and load only one
     * ProtectedConfig for this file.
     */
    public synchronized ProtectedConfig getProtectedConfig() {
        if (protectedConfig == null) {
            protectedConfig = new ProtectedConfig(this);
            protectedConfig.reload();
        }
        return protectedConfig;
    }

    public YamlConfiguration getConfig() {
        return getProtectedConfig().getConfig();
    }

}
