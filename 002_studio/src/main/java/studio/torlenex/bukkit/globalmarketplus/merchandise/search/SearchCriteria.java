/*
 * Builds search criteria from parsed command parameters and exposes them read-only to
 * MerchandiseFilter. parse walks the parameter map, validating and converting each value. On the
 * first bad value it sends the sender a Market.Search.Wrong-Parameter message naming the parameter
 * and the argument, and returns null. Fields keep their unset defaults (null, or -1 for price) for
 * parameters that were not given.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.search;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.support.Category;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class SearchCriteria {
    
    /**
     * -1 marks no price filter, and MerchandiseFilter skips its price checks for this value.
     */
    private double price = -1;
    private String ownerName = null;
    private String displayName = null;
    private String description = null;
    private Material material = null;
    private Currency currency = null;
    private Category category = null;
    private MerchandiseType type = null;
    /**
     * Characters that are rejected in a player-name search value.
     */
    private static final Collection forbiddenCharacters = Arrays.asList("/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":");
    
    /**
     * Returns this same object on success, so new SearchCriteria().parse(...) can be used
     * directly. On failure, fields set from earlier entries stay set, so the object should be
     * dropped along with the null. The map's iteration order decides which bad value is reported.
     */
    public SearchCriteria parse(CommandSender sender, Map parameters) {
        Map placeholders = MessageManager.getPlaceholders();
        // Keys are compared with equals, which SearchParameter does not override, so only the
        // shared constants match and any other key is skipped.
        for (SearchParameter parameter : (Set<SearchParameter>)parameters.keySet()) {
            if (parameter.equals(SearchParameter.PLAYER)) {
                final String value = (String) parameters.get(parameter);
                // Player names must be 3 to 16 characters long with no forbidden character, so
                // "ab" and "Steve!" are both rejected.
                if (isInvalidValue(value)) {
                    placeholders.put("{parameter}", SearchParameter.PLAYER.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Market.Search.Wrong-Parameter", placeholders);
                    return null;
                }
                this.ownerName = value;
            } else if (parameter.equals(SearchParameter.CATEGORY)) {
                final String value = (String) parameters.get(parameter);
                // An unknown name gives a null category, which ends the parse with the error
                // message.
                this.category = Category.getByName(value);
                if (this.category == null) {
                    placeholders.put("{parameter}", SearchParameter.CATEGORY.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Market.Search.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (parameter.equals(SearchParameter.ITEM)) {
                final String value = (String) parameters.get(parameter);
                try {
                    // Upper-casing first makes the enum lookup case-insensitive, so
                    // "diamond_sword" resolves to DIAMOND_SWORD; an unknown name throws
                    // IllegalArgumentException, which is reported and ends the parse.
                    this.material = Material.valueOf(value.toUpperCase());
                } catch (IllegalArgumentException e) {
                    placeholders.put("{parameter}", SearchParameter.ITEM.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Market.Search.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (parameter.equals(SearchParameter.PRICE)) {
                final String value = (String) parameters.get(parameter);
                // The text is checked with isValidPrice before parsePrice converts it.
                if (!MarketUtils.isValidPrice(value)) {
                    placeholders.put("{parameter}", SearchParameter.PRICE.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Market.Search.Wrong-Parameter", placeholders);
                    return null;
                }
                this.price = MarketUtils.parsePrice(value);
            } else if (parameter.equals(SearchParameter.TYPE)) {
                final String value = (String) parameters.get(parameter);
                try {
                    this.type = MerchandiseType.valueOf(value.toUpperCase());
                } catch (IllegalArgumentException e) {
                    placeholders.put("{parameter}", SearchParameter.TYPE.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Market.Search.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (parameter.equals(SearchParameter.NAME)) {
                // Name and description text are taken as given, with no length or character check.
                this.displayName = (String) parameters.get(parameter);
            } else if (parameter.equals(SearchParameter.DESCRIPTION)) {
                this.description = (String) parameters.get(parameter);
            } else if (parameter.equals(SearchParameter.CURRENCY)) {
                final String value = (String) parameters.get(parameter);
                try {
                    // Currency names are matched the same way as materials and types, by
                    // upper-casing the value.
                    this.currency = Currency.valueOf(value.toUpperCase());
                } catch (IllegalArgumentException e) {
                    placeholders.put("{parameter}", SearchParameter.CURRENCY.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Market.Search.Wrong-Parameter", placeholders);
                    return null;
                }
            }
        }
        return this;
    }
    
    protected boolean isInvalidValue(final String value) {
        // A value exactly 3 or exactly 16 characters long passes the length test.
        return value.length() < 3 || value.length() > 16 || containsForbiddenCharacter(value);
    }
    
    protected boolean containsForbiddenCharacter(final String value) {
        // Lower-casing does not change these symbols, and a single occurrence of any one of them
        // makes the value invalid.
        return forbiddenCharacters.stream().anyMatch(forbidden -> value.toLowerCase().contains((String) forbidden));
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
    
    public Currency getCurrency() {
        return currency;
    }
    
    public Category getCategory() {
        return category;
    }
    
    public MerchandiseType getType() {
        return type;
    }
    
}
