/*
 * Turns a map of search parameters to raw strings into typed search filters. parse validates each
 * entry in turn and stops at the first bad value, sending a Wrong-Parameter message that names the
 * parameter and argument, and then returns null. On success it returns the same object, which
 * SearchEngine reads through the getters. An unset filter stays null, or -1 for price.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.search;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.category.Category;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class SearchCriteria {

    /**
     * -1 marks that no price filter was given; SearchEngine tests for exactly -1.
     */
    private double price = -1;
    private String ownerName = null;
    private String displayName = null;
    private String description = null;
    private Material material = null;
    private Category category = null;
    private MerchandiseType type = null;

    /**
     * Characters that make a player-name argument invalid.
     */
    private final static Collection<String> forbiddenChars = Arrays.asList("/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":");

    public SearchCriteria() {
    }

    /**
     * Keys must be the SearchParameter constants: that class does not override equals, so a new
     * SearchParameter with the same key matches no branch and is ignored. Fields set before a
     * failing entry stay set on this object even though null is returned. Which bad value gets
     * reported first depends on the map's key order.
     */
    public SearchCriteria parse(CommandSender sender, Map parameters) {
        Map options = MessageUtil.getDefaultPlaceholders();
        for (SearchParameter parameter : (Set<SearchParameter>) parameters.keySet()) {
            if (parameter.equals(SearchParameter.PLAYER)) {
                String playerName = (String) parameters.get(parameter);
                // A player name must be 3 to 16 characters long with no forbidden character; for
                // example "ab" and "Steve!" are both rejected.
                if (isInvalid(playerName)) {
                    options.put("{parameter}", SearchParameter.PLAYER.getKey());
                    options.put("{argument}", playerName);
                    MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Wrong-Parameter", options);
                    return null;
                }
                this.ownerName = playerName;
            } else if (parameter.equals(SearchParameter.CATEGORY)) {
                String categoryName = (String) parameters.get(parameter);
                // The field is assigned before the null check, so a failed lookup leaves category
                // null.
                category = Category.getByName(categoryName);
                if (category == null) {
                    options.put("{parameter}", SearchParameter.CATEGORY.getKey());
                    options.put("{argument}", categoryName);
                    MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Wrong-Parameter", options);
                    return null;
                }
            } else if (parameter.equals(SearchParameter.ITEM)) {
                String materialName = (String) parameters.get(parameter);
                try {
                    // Upper-cased first, so "diamond_sword" resolves to DIAMOND_SWORD; an unknown
                    // name throws IllegalArgumentException, which becomes the error message.
                    this.material = Material.valueOf(materialName.toUpperCase());
                } catch (IllegalArgumentException e) {
                    options.put("{parameter}", SearchParameter.ITEM.getKey());
                    options.put("{argument}", materialName);
                    MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Wrong-Parameter", options);
                    return null;
                }
            } else if (parameter.equals(SearchParameter.PRICE)) {
                String currency = (String) parameters.get(parameter);
                // The text is checked with isMoney before parseMoney converts it.
                if (!MessageSender.isMoney(currency)) {
                    options.put("{parameter}", SearchParameter.PRICE.getKey());
                    options.put("{argument}", currency);
                    MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Wrong-Parameter", options);
                    return null;
                }
                this.price = MessageSender.parseMoney(currency);
            } else if (parameter.equals(SearchParameter.TYPE)) {
                String typeName = (String) parameters.get(parameter);
                try {
                    // Same upper-casing and error path as ITEM, against MerchandiseType names.
                    this.type = MerchandiseType.valueOf(typeName.toUpperCase());
                } catch (IllegalArgumentException e) {
                    options.put("{parameter}", SearchParameter.TYPE.getKey());
                    options.put("{argument}", typeName);
                    MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Wrong-Parameter", options);
                    return null;
                }
            } else if (parameter.equals(SearchParameter.NAME)) {
                // Name and description are stored without checks; SearchEngine compares them as
                // case-insensitive substrings.
                this.displayName = (String) parameters.get(parameter);
            } else if (parameter.equals(SearchParameter.DESCRIPTION)) {
                this.description = (String) parameters.get(parameter);
            }
        }
        return this;
    }

    protected boolean isInvalid(String playerName) {
        return playerName.length() < 3 || playerName.length() > 16 || containsForbiddenChar(playerName);
    }

    protected boolean containsForbiddenChar(String string) {
        // True if any listed character occurs anywhere in the string.
        return forbiddenChars.stream().anyMatch(keyword -> string.toLowerCase().contains(keyword));
    }

    public double getPrice() {
        return price;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public Material getMaterial() {
        return material;
    }

    public Category getCategory() {
        return category;
    }

    public MerchandiseType getType() {
        return type;
    }

}
