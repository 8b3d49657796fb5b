/*
 * Loads merchant groups from the groups config into a static cache and works out which group
 * applies to a merchant. It exposes each group's listing limits, tax rates, price bounds and
 * expiration settings. reloadMerchantGroups must run before any lookup; it clears the cache and
 * refills it in the order of the "Priority" list, and that order decides which group
 * getDefaultGroup and getMerchantGroup return first. Per-currency overrides read from a group's
 * "Currencies" subsection are kept as CurrencyGroup entries. The getters that take a Currency
 * return the first matching override and otherwise fall back to the group-wide value.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public class MerchantGroup {
    
    /**
     * Keyed by group name and shared by all callers. LinkedHashMap keeps insertion order, which is
     * the Priority list order, so first-match scans over values() follow priority. If a name
     * appears twice in Priority, the later put replaces the group but keeps the key's first
     * position.
     */
    private final static Map<String, MerchantGroup> cacheGroups = new LinkedHashMap<>();
    private final String groupName;
    private final boolean defaultGroups;
    private final String permission;
    private final int maximumOfMerchandises_Selling;
    private final int maximumOfMerchandises_Purchasing;
    private final int maximumOfMerchandises_Bidding;
    private final double taxRate_Selling;
    private final double taxRate_Purchasing;
    private final double taxRate_Bidding;
    private final double lowestPrice_Selling;
    private final double lowestPrice_Purchasing;
    private final double lowestPrice_Bidding;
    private final double highestPrice_Selling;
    private final double highestPrice_Purchasing;
    private final double highestPrice_Bidding;
    private final int mailQuantityLimit;
    private final String expirationDate_Mail;
    private final String expirationDate_Selling;
    private final String expirationDate_Purchasing;
    private final String expirationDate_Bidding;
    private final List<CurrencyGroup> currencies;

    /**
     * Negative limits, tax rates and price bounds are clamped to 0, so -0.1 for taxRateSelling
     * becomes 0 and -5 for maxSelling becomes 0. mailQuantityLimit, the expiration strings and the
     * currencies list are stored unchanged. A negative highest price therefore becomes 0, not
     * "unbounded".
     */
    public MerchantGroup(String groupName, boolean defaultGroups, String permission, int maxSelling, int maxPurchasing, int maxBidding, int mailQuantityLimit, double taxRateSelling, double taxRatePurchasing, double taxRateBidding, double lowestPriceSelling, double lowestPricePurchasing, double lowestPriceBidding, double highestPriceSelling, double highestPricePurchasing, double highestPriceBidding, String expirationDate_Mail, String expirationDate_Selling, String expirationDate_Purchasing, String expirationDate_Bidding, List<CurrencyGroup> currencies) {
        this.groupName = groupName;
        this.defaultGroups = defaultGroups;
        this.permission = permission;
        this.maximumOfMerchandises_Selling = maxSelling >= 0 ? maxSelling : 0;
        this.maximumOfMerchandises_Purchasing = maxPurchasing >= 0 ? maxPurchasing : 0;
        this.maximumOfMerchandises_Bidding = maxBidding >= 0 ? maxBidding : 0;
        this.mailQuantityLimit = mailQuantityLimit;
        this.taxRate_Selling = taxRateSelling >= 0 ? taxRateSelling : 0;
        this.taxRate_Purchasing = taxRatePurchasing >= 0 ? taxRatePurchasing : 0;
        this.taxRate_Bidding = taxRateBidding >= 0 ? taxRateBidding : 0;
        this.lowestPrice_Selling = lowestPriceSelling >= 0 ? lowestPriceSelling : 0;
        this.lowestPrice_Purchasing = lowestPricePurchasing >= 0 ? lowestPricePurchasing : 0;
        this.lowestPrice_Bidding = lowestPriceBidding >= 0 ? lowestPriceBidding : 0;
        this.highestPrice_Selling = highestPriceSelling >= 0 ? highestPriceSelling : 0;
        this.highestPrice_Purchasing = highestPricePurchasing >= 0 ? highestPricePurchasing : 0;
        this.highestPrice_Bidding = highestPriceBidding >= 0 ? highestPriceBidding : 0;
        this.expirationDate_Mail = expirationDate_Mail;
        this.expirationDate_Selling = expirationDate_Selling;
        this.expirationDate_Purchasing = expirationDate_Purchasing;
        this.expirationDate_Bidding = expirationDate_Bidding;
        this.currencies = currencies;
    }
    
    /**
     * The string is parsed again on every call rather than once at load. It is null when the
     * group's config has no such key, since reloadMerchantGroups passes null as the default, and
     * MarketUtils.parseExpireTime decides what that means.
     */
    public long getExpirationTimeOfSelling() {
        return MarketUtils.parseExpireTime(expirationDate_Selling);
    }
    
    public long getExpirationTimeOfPurchasing() {
        return MarketUtils.parseExpireTime(expirationDate_Purchasing);
    }
    
    public long getExpirationTimeOfBidding() {
        return MarketUtils.parseExpireTime(expirationDate_Bidding);
    }
    
    public long getExpirationTimeOfMail() {
        return MarketUtils.parseExpireTime(expirationDate_Mail);
    }
    
    /**
     * Walks the currency list twice, first anyMatch and then filter/findFirst, so a present match
     * makes get() succeed. If several overrides share a currency, the earliest in the list wins. A
     * null currency or no override gives the group-wide value. Example: group limit 10 and a Vault
     * override of 5 give 5 for VAULT and 10 for PLAYERPOINTS.
     */
    public int getMaximumOfMerchandises_Selling(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().maximumOfMerchandises_Selling;
        }
        return maximumOfMerchandises_Selling;
    }
    
    public int getMaximumOfMerchandises_Purchasing(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().maximumOfMerchandises_Purchasing;
        }
        return maximumOfMerchandises_Purchasing;
    }
    
    public int getMaximumOfMerchandises_Bidding(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().maximumOfMerchandises_Bidding;
        }
        return maximumOfMerchandises_Bidding;
    }
    
    /**
     * An override section that omits Tax-Rate:Selling still yields 0 here, not the group's rate.
     * loadCurrencySettings fills missing keys with its own defaults instead of inheriting them
     * from the group.
     */
    public double getTaxRate_Selling(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().taxRate_Selling;
        }
        return taxRate_Selling;
    }
    
    public double getTaxRate_Purchasing(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().taxRate_Purchasing;
        }
        return taxRate_Purchasing;
    }
    
    public double getTaxRate_Bidding(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().taxRate_Bidding;
        }
        return taxRate_Bidding;
    }
    
    public double getLowestPrice_Selling(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().lowestPrice_Selling;
        }
        return lowestPrice_Selling;
    }
    
    public double getLowestPrice_Purchasing(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().lowestPrice_Purchasing;
        }
        return lowestPrice_Purchasing;
    }
    
    public double getLowestPrice_Bidding(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().lowestPrice_Bidding;
        }
        return lowestPrice_Bidding;
    }
    
    /**
     * With no key at either level the result is Double.MAX_VALUE, the load-time default, so the
     * upper bound is effectively open.
     */
    public double getHighestPrice_Selling(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().highestPrice_Selling;
        }
        return highestPrice_Selling;
    }
    
    public double getHighestPrice_Purchasing(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().highestPrice_Purchasing;
        }
        return highestPrice_Purchasing;
    }
    
    public double getHighestPrice_Bidding(Currency currencyUnit) {
        if (currencyUnit != null && currencies.stream().anyMatch(group -> group.currencyUnit.equals(currencyUnit))) {
            return currencies.stream().filter(group -> group.currencyUnit.equals(currencyUnit)).findFirst().get().highestPrice_Bidding;
        }
        return highestPrice_Bidding;
    }
    
    /**
     * The cache is emptied before reading, so callers that run during the rebuild see a partial
     * map. Only names listed under Priority that also have a Groups.<name> entry are built; groups
     * defined but not listed are never loaded. A failure in one group is reported and the loop
     * goes on with the rest. The returned {groupAmount} counts only the groups that loaded.
     */
    public static Map<String, String> reloadMerchantGroups() {
        cacheGroups.clear();
        ProtectedConfig config = ConfigFile.GROUPS.getProtectedConfig();
        (config.getStringList("Priority")).stream().filter(groupName -> config.get("Groups." + groupName) != null).forEach(groupName -> {
            try {
                // Bukkit returns null when Groups.<name> holds a plain value rather than a
                // section; the use of groupSection below then throws, and the catch reports that
                // group.
                ConfigurationSection groupSection = config.getConfigurationSection("Groups." + groupName);
                // Missing keys default to Integer.MAX_VALUE for the listing and mail limits, 0 for
                // tax rates and lowest prices, Double.MAX_VALUE for highest prices, and null for
                // expirations. With Bukkit's default '.' path separator, names like
                // "Tax-Rate:Selling" are single keys, not nested paths.
                cacheGroups.put(groupName, new MerchantGroup(groupName, groupSection.getBoolean("Default"), groupSection.getString("Permission"), groupSection.getInt("Maximum-Of-Merchandises:Selling", Integer.MAX_VALUE), groupSection.getInt("Maximum-Of-Merchandises:Purchasing", Integer.MAX_VALUE), groupSection.getInt("Maximum-Of-Merchandises:Bidding", Integer.MAX_VALUE), groupSection.getInt("Mail-Quantity-Limit", Integer.MAX_VALUE), groupSection.getDouble("Tax-Rate:Selling", 0), groupSection.getDouble("Tax-Rate:Purchasing", 0), groupSection.getDouble("Tax-Rate:Bidding", 0), groupSection.getDouble("Lowest-Price:Selling", 0), groupSection.getDouble("Lowest-Price:Purchasing", 0), groupSection.getDouble("Lowest-Price:Bidding", 0), groupSection.getDouble("Highest-Price:Selling", Double.MAX_VALUE), groupSection.getDouble("Highest-Price:Purchasing", Double.MAX_VALUE), groupSection.getDouble("Highest-Price:Bidding", Double.MAX_VALUE), groupSection.getString("Expiration-Date:Mail", null), groupSection.getString("Expiration-Date:Selling", null), groupSection.getString("Expiration-Date:Purchasing", null), groupSection.getString("Expiration-Date:Bidding", null), CurrencyGroup.loadCurrencySettings(groupSection)));
                
            } catch (Exception e) {
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                // getLocalizedMessage can be null, for example for an exception thrown without a
                // message. The literal "null" keeps the placeholder filled.
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                MessageSender.sendMessage("LoadingGroupFailed", placeholders);
            }
        });
        
        Map<String, String> placeholders = MessageManager.getPlaceholders();
        placeholders.put("{groupAmount}", String.valueOf(cacheGroups.size()));
        return placeholders;
    }
    
    public static MerchantGroup getGroup(String groupName) {
        return cacheGroups.get(groupName);
    }
    
    /**
     * Returns the first group in priority order that has Default true. It returns null when no
     * group has it or the cache is empty.
     */
    public static MerchantGroup getDefaultGroup() {
        return cacheGroups.values().stream().filter(group -> group.defaultGroups).findFirst().orElse(null);
    }
    
    /**
     * An offline merchant (getPlayer null) uses the group name stored in its profile and falls
     * back to the default group when that name is not cached. An online player is matched live by
     * permission, so the stored name plays no part.
     */
    public static MerchantGroup getMerchantGroup(Merchant merchant) {
        Player player = merchant.getPlayer();
        if (player == null) {
            MerchantGroup group = getGroup(merchant.getProfile().getGroupName());
            return group != null ? group : getDefaultGroup();
        } else {
            // A default group matches anyone, so a default placed earlier in Priority shadows
            // later permission groups. With Priority [vip, member(default), admin], an admin gets
            // vip if permitted and member otherwise; admin is never reached. When nothing matches,
            // no cached group is default, so the orElse fallback is null as well.
            return cacheGroups.values().stream().filter(group -> group.defaultGroups || player.hasPermission(group.getPermission())).findFirst().orElse(getDefaultGroup());
        }
    }
    
    /**
     * Hands out the live static map, so changes made through it alter every later lookup until the
     * next reload.
     */
    public static Map<String, MerchantGroup> getCacheGroups() {
        return cacheGroups;
    }
    
    public String getGroupName() {
        return groupName;
    }
    
    public boolean isDefaultGroups() {
        return defaultGroups;
    }
    
    public String getPermission() {
        return permission;
    }
    
    public int getMaximumOfMerchandises_Selling() {
        return maximumOfMerchandises_Selling;
    }
    
    public int getMaximumOfMerchandises_Purchasing() {
        return maximumOfMerchandises_Purchasing;
    }
    
    public int getMaximumOfMerchandises_Bidding() {
        return maximumOfMerchandises_Bidding;
    }
    
    public double getTaxRate_Selling() {
        return taxRate_Selling;
    }
    
    public double getTaxRate_Purchasing() {
        return taxRate_Purchasing;
    }
    
    public double getTaxRate_Bidding() {
        return taxRate_Bidding;
    }
    
    public double getLowestPrice_Selling() {
        return lowestPrice_Selling;
    }
    
    public double getLowestPrice_Purchasing() {
        return lowestPrice_Purchasing;
    }
    
    public double getLowestPrice_Bidding() {
        return lowestPrice_Bidding;
    }

    public double getHighestPrice_Selling() {
        return highestPrice_Selling;
    }

    public double getHighestPrice_Purchasing() {
        return highestPrice_Purchasing;
    }

    public double getHighestPrice_Bidding() {
        return highestPrice_Bidding;
    }

    public int getMailQuantityLimit() {
        return mailQuantityLimit;
    }

    public String getExpirationDate_Mail() {
        return expirationDate_Mail;
    }

    public String getExpirationDate_Selling() {
        return expirationDate_Selling;
    }

    public String getExpirationDate_Purchasing() {
        return expirationDate_Purchasing;
    }

    public String getExpirationDate_Bidding() {
        return expirationDate_Bidding;
    }
    
    /**
     * Returns the stored list itself, the one the currency-aware getters search.
     */
    public List<CurrencyGroup> getCurrencies() {
        return currencies;
    }
    
    /**
     * Holds one currency's override values for a group. The package-private fields are read
     * directly by the outer class's getters.
     */
    public static class CurrencyGroup {
        
        final Currency currencyUnit;
        final int maximumOfMerchandises_Selling;
        final int maximumOfMerchandises_Purchasing;
        final int maximumOfMerchandises_Bidding;
        final double taxRate_Selling;
        final double taxRate_Purchasing;
        final double taxRate_Bidding;
        final double lowestPrice_Selling;
        final double lowestPrice_Purchasing;
        final double lowestPrice_Bidding;
        final double highestPrice_Selling;
        final double highestPrice_Purchasing;
        final double highestPrice_Bidding;
        
        /**
         * Clamps negative values to 0, as the outer constructor does. currencyUnit is left as
         * passed; loadCurrencySettings only ever passes a non-null one, which the outer getters
         * rely on when calling equals on it.
         */
        public CurrencyGroup(Currency currencyUnit, int maxSelling, int maxPurchasing, int maxBidding, double taxRateSelling, double taxRatePurchasing, double taxRateBidding, double lowestPriceSelling, double lowestPricePurchasing, double lowestPriceBidding, double highestPriceSelling, double highestPricePurchasing, double highestPriceBidding) {
            this.currencyUnit = currencyUnit;
            this.maximumOfMerchandises_Selling = maxSelling >= 0 ? maxSelling : 0;
            this.maximumOfMerchandises_Purchasing = maxPurchasing >= 0 ? maxPurchasing : 0;
            this.maximumOfMerchandises_Bidding = maxBidding >= 0 ? maxBidding : 0;
            this.taxRate_Selling = taxRateSelling >= 0 ? taxRateSelling : 0;
            this.taxRate_Purchasing = taxRatePurchasing >= 0 ? taxRatePurchasing : 0;
            this.taxRate_Bidding = taxRateBidding >= 0 ? taxRateBidding : 0;
            this.lowestPrice_Selling = lowestPriceSelling >= 0 ? lowestPriceSelling : 0;
            this.lowestPrice_Purchasing = lowestPricePurchasing >= 0 ? lowestPricePurchasing : 0;
            this.lowestPrice_Bidding = lowestPriceBidding >= 0 ? lowestPriceBidding : 0;
            this.highestPrice_Selling = highestPriceSelling >= 0 ? highestPriceSelling : 0;
            this.highestPrice_Purchasing = highestPricePurchasing >= 0 ? highestPricePurchasing : 0;
            this.highestPrice_Bidding = highestPriceBidding >= 0 ? highestPriceBidding : 0;
        }
        
        /**
         * Reads only the keys directly under Currencies (getKeys(false)) and maps them to a
         * currency case-insensitively, so "Vault" and "VAULT" both mean VAULT. It returns an empty
         * list when the section is absent, which keeps the outer getters on their group-wide
         * values.
         */
        public static List<CurrencyGroup> loadCurrencySettings(ConfigurationSection section) {
            List<CurrencyGroup> groups = new ArrayList<>();
            if (section.contains("Currencies")) {
                section.getConfigurationSection("Currencies").getKeys(false).stream().forEach(key -> {
                    Currency currency = null;
                    switch (key.toLowerCase()) {
                        case "default":
                            currency = Currency.DEFAULT;
                            break;
                        case "vault":
                            currency = Currency.VAULT;
                            break;
                        case "playerpoints":
                            currency = Currency.PLAYERPOINTS;
                            break;
                    }
                    // Keys matching none of the three names leave currency null and are skipped
                    // without any message.
                    if (currency != null) {
                        // Paths are built from the original key, not the lowercased one, so
                        // lookups find the section as written. Each missing value takes the same
                        // defaults as at group level, never the enclosing group's settings.
                        groups.add(new CurrencyGroup(currency, section.getInt("Currencies." + key + ".Maximum-Of-Merchandises:Selling", Integer.MAX_VALUE), section.getInt("Currencies." + key + ".Maximum-Of-Merchandises:Purchasing", Integer.MAX_VALUE), section.getInt("Currencies." + key + ".Maximum-Of-Merchandises:Bidding", Integer.MAX_VALUE), section.getDouble("Currencies." + key + ".Tax-Rate:Selling", 0), section.getDouble("Currencies." + key + ".Tax-Rate:Purchasing", 0), section.getDouble("Currencies." + key + ".Tax-Rate:Bidding", 0), section.getDouble("Currencies." + key + ".Lowest-Price:Selling", 0), section.getDouble("Currencies." + key + ".Lowest-Price:Purchasing", 0), section.getDouble("Currencies." + key + ".Lowest-Price:Bidding", 0), section.getDouble("Currencies." + key + ".Highest-Price:Selling", Double.MAX_VALUE), section.getDouble("Currencies." + key + ".Highest-Price:Purchasing", Double.MAX_VALUE), section.getDouble("Currencies." + key + ".Highest-Price:Bidding", Double.MAX_VALUE)));
                    }
                });
            }
            return groups;
        }
        
    }
    
}
