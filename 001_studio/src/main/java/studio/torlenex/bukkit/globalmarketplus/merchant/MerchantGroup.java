/*
 * Loads merchant groups from the GROUPS configuration. Each group bundles, for selling, purchasing
 * and bidding, a listing limit, a tax rate, a lowest and highest price and an expiration string,
 * plus one mail expiration. reloadMerchantGroups rebuilds a static ordered map following the
 * config's Priority list, skips names that have no section and logs groups that fail to load.
 * getMerchantGroup resolves a merchant to a group. An online player gets the first group in
 * priority order that is default or whose permission they hold. An offline merchant gets its
 * stored group name, falling back to the default group. Expiration strings are kept as text and
 * converted to milliseconds by MessageSender on each getter call.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class MerchantGroup {
    
    /**
     * Raw map from group name to MerchantGroup. Insertion order follows Priority, and
     * getDefaultGroup and getMerchantGroup depend on that order because they take the first match.
     * A name listed twice replaces its value but keeps its first position, since a LinkedHashMap
     * keeps the original insertion order when a key is put again.
     */
    private static final Map cacheGroups = new LinkedHashMap();
    
    private final String groupName;
    /**
     * Marks a group that matches every player in getMerchantGroup and that getDefaultGroup can
     * return.
     */
    private final boolean defaultGroups;
    private final String permission;
    /**
     * This limit and the tax rates and prices below are clamped by the constructor to zero or
     * more.
     */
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
    /**
     * These four strings may be null when the config key is missing, since that is the default
     * passed on load.
     */
    private final String expirationDate_Mail;
    private final String expirationDate_Selling;
    private final String expirationDate_Purchasing;
    private final String expirationDate_Bidding;
    
    
    public MerchantGroup(String groupName, boolean defaultGroups, String permission, int maximumOfMerchandises_Selling, int maximumOfMerchandises_Purchasing, int maximumOfMerchandises_Bidding, double taxRate_Selling, double taxRate_Purchasing, double taxRate_Bidding, double lowestPrice_Selling, double lowestPrice_Purchasing, double lowestPrice_Bidding, double highestPrice_Selling, double highestPrice_Purchasing, double highestPrice_Bidding, String expirationDate_Mail, String expirationDate_Selling, String expirationDate_Purchasing, String expirationDate_Bidding) {
        this.groupName = groupName;
        this.defaultGroups = defaultGroups;
        this.permission = permission;
        // Negative inputs become 0, for example -5 stored as 0. For the double fields, NaN also
        // becomes 0, because NaN >= 0 is false.
        this.maximumOfMerchandises_Selling = maximumOfMerchandises_Selling >= 0 ? maximumOfMerchandises_Selling : 0;
        this.maximumOfMerchandises_Purchasing = maximumOfMerchandises_Purchasing >= 0 ? maximumOfMerchandises_Purchasing : 0;
        this.maximumOfMerchandises_Bidding = maximumOfMerchandises_Bidding >= 0 ? maximumOfMerchandises_Bidding : 0;
        this.taxRate_Selling = taxRate_Selling >= 0 ? taxRate_Selling : 0;
        this.taxRate_Purchasing = taxRate_Purchasing >= 0 ? taxRate_Purchasing : 0;
        this.taxRate_Bidding = taxRate_Bidding >= 0 ? taxRate_Bidding : 0;
        this.lowestPrice_Selling = lowestPrice_Selling >= 0 ? lowestPrice_Selling : 0;
        this.lowestPrice_Purchasing = lowestPrice_Purchasing >= 0 ? lowestPrice_Purchasing : 0;
        this.lowestPrice_Bidding = lowestPrice_Bidding >= 0 ? lowestPrice_Bidding : 0;
        this.highestPrice_Selling = highestPrice_Selling >= 0 ? highestPrice_Selling : 0;
        this.highestPrice_Purchasing = highestPrice_Purchasing >= 0 ? highestPrice_Purchasing : 0;
        this.highestPrice_Bidding = highestPrice_Bidding >= 0 ? highestPrice_Bidding : 0;
        this.expirationDate_Mail = expirationDate_Mail;
        this.expirationDate_Selling = expirationDate_Selling;
        this.expirationDate_Purchasing = expirationDate_Purchasing;
        this.expirationDate_Bidding = expirationDate_Bidding;
    }
    
    /**
     * Parses the selling expiration string again on every call instead of caching it, so the
     * result depends only on MessageSender.parseExpireTimeMillis and the stored text.
     */
    public long getExpirationTimeOfSelling() {
        return MessageSender.parseExpireTimeMillis(expirationDate_Selling);
    }
    
    public long getExpirationTimeOfPurchasing() {
        return MessageSender.parseExpireTimeMillis(expirationDate_Purchasing);
    }
    
    public long getExpirationTimeOfBidding() {
        return MessageSender.parseExpireTimeMillis(expirationDate_Bidding);
    }
    
    public long getExpirationTimeOfMail() {
        return MessageSender.parseExpireTimeMillis(expirationDate_Mail);
    }
    
    /**
     * Rebuilds the group map from the config and returns the default placeholders plus
     * {groupAmount}. For example, with Priority [A, B, C] and no Groups.C entry, only A and B load
     * and {groupAmount} is "2".
     */
    public static Map reloadMerchantGroups() {
        // Clearing first drops groups that were removed from the config. While the reload runs,
        // lookups see only the groups loaded so far.
        cacheGroups.clear();
        ProtectedConfig config = ConfigFile.GROUPS.getProtectedConfig();
        // Only names in this list are loaded, in this order. A section under Groups whose name is
        // not listed here is ignored.
        List<String> sequence = config.getStringList("Priority");
        // Names with no object at "Groups.<name>" are filtered out silently. Any exception while
        // building a listed group is caught inside the lambda, so one bad group is logged and the
        // rest still load.
        sequence.stream().filter((groups) -> (!(config.getObject("Groups." + groups) == null))).forEach((groups) -> {
            try {
                ConfigurationSection section = config.getConfigurationSection("Groups." + groups);
                // Missing keys take these defaults: an Integer.MAX_VALUE listing limit, a 0 tax
                // rate, a 0 lowest price, a Double.MAX_VALUE highest price and a null expiration.
                // Keys such as "Tax-Rate:Selling" contain a colon, so they are single key names
                // inside the group section, not nested paths.
                cacheGroups.put(groups, new MerchantGroup(
                        groups,
                        section.getBoolean("Default"),
                        section.getString("Permission"),
                        section.getInt("Maximum-Of-Merchandises:Selling", Integer.MAX_VALUE),
                        section.getInt("Maximum-Of-Merchandises:Purchasing", Integer.MAX_VALUE),
                        section.getInt("Maximum-Of-Merchandises:Bidding", Integer.MAX_VALUE),
                        section.getDouble("Tax-Rate:Selling", 0),
                        section.getDouble("Tax-Rate:Purchasing", 0),
                        section.getDouble("Tax-Rate:Bidding", 0),
                        section.getDouble("Lowest-Price:Selling", 0),
                        section.getDouble("Lowest-Price:Purchasing", 0),
                        section.getDouble("Lowest-Price:Bidding", 0),
                        section.getDouble("Highest-Price:Selling", Double.MAX_VALUE),
                        section.getDouble("Highest-Price:Purchasing", Double.MAX_VALUE),
                        section.getDouble("Highest-Price:Bidding", Double.MAX_VALUE),
                        section.getString("Expiration-Date:Mail", null),
                        section.getString("Expiration-Date:Selling", null),
                        section.getString("Expiration-Date:Purchasing", null),
                        section.getString("Expiration-Date:Bidding", null)
                ));
                
            } catch (Exception ex) {
                // The {exception} placeholder falls back to the literal text "null" when the
                // exception carries no message.
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{exception}", ((ex.getLocalizedMessage() != null) ? ex.getLocalizedMessage() : "null"));
                Messages.sendConsoleFormattedMessage("LoadingGroupFailed", placeholders);
            }
        });
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.put("{groupAmount}", String.valueOf(cacheGroups.size()));
        return placeholders;
    }
    
    /**
     * Returns null for a name that did not load.
     */
    public static MerchantGroup getGroup(String group) {
        return (MerchantGroup) cacheGroups.get(group);
    }
    
    /**
     * Returns the first default-flagged group in priority order, or null when no loaded group is
     * flagged default.
     */
    public static MerchantGroup getDefaultGroup() {
        return (MerchantGroup) cacheGroups.values().stream().filter((value) -> {
            return ((MerchantGroup) value).defaultGroups;
        }).findFirst().orElse(null);
    }
    
    /**
     * An offline merchant is matched by its stored group name, falling back to the default group.
     * An online player is matched by priority order, where a default group matches anyone. With
     * Priority [VIP, Default] and Default flagged, a player with VIP's permission gets VIP and
     * everyone else gets Default. With the order reversed, everyone gets Default. The result is
     * null only when nothing matches and no group is flagged default.
     */
    public static MerchantGroup getMerchantGroup(Merchant profile) {
        Player player = profile.getPlayer();
        if (player == null) {
            MerchantGroup group = getGroup(profile.getProfile().getGroupName());
            return ((group != null) ? group : getDefaultGroup());
        }
        return (MerchantGroup) cacheGroups.values().stream().filter((value) -> {
            return ((MerchantGroup) value).defaultGroups || player.hasPermission(((MerchantGroup) value).getPermission());
        }).findFirst().orElse(getDefaultGroup());
    }
    
    /**
     * Returns the live map, so changes made through it change what every lookup here sees.
     */
    public static Map getCacheGroups() {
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
}
