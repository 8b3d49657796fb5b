/*
 * Tests market listings against one SearchCriteria, where each unset criterion (null, or -1 for
 * price) accepts everything. matches checks price, category, currency, material, type and owner
 * name, then display name and lore text. The two find methods stream the market's listings through
 * matches. covers compares two filters' criteria field by field, and stripColorCodes passes text
 * and the code table to MessageManager.format before the text comparisons.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.inventory.meta.ItemMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class MerchandiseFilter {
    
    private final SearchCriteria criteria;
    /**
     * Pairs each listed section-sign formatting code with an empty string; stripColorCodes uses it
     * as the replacement table.
     */
    private static final Map colorCodes = new HashMap();
    
    static {
        colorCodes.put("§a", "");
        colorCodes.put("§b", "");
        colorCodes.put("§c", "");
        colorCodes.put("§d", "");
        colorCodes.put("§e", "");
        colorCodes.put("§f", "");
        colorCodes.put("§n", "");
        colorCodes.put("§m", "");
        colorCodes.put("§o", "");
        colorCodes.put("§r", "");
        colorCodes.put("§1", "");
        colorCodes.put("§2", "");
        colorCodes.put("§3", "");
        colorCodes.put("§4", "");
        colorCodes.put("§5", "");
        colorCodes.put("§6", "");
        colorCodes.put("§7", "");
        colorCodes.put("§8", "");
        colorCodes.put("§9", "");
        colorCodes.put("§0", "");
    }
    
    public MerchandiseFilter(SearchCriteria criteria) {
        this.criteria = criteria;
    }
    
    /**
     * True only when every criterion set in the given filter has the same value here; criteria
     * that the given filter leaves unset are ignored, and this filter may set extra ones. Category
     * compares by name, and the other fields compare with equals.
     */
    public boolean covers(MerchandiseFilter filter) {
        if (filter.criteria.getCategory() != null && !filter.criteria.getCategory().hasSameName(criteria.getCategory())) {
            return false;
        }
        if (filter.criteria.getType() != null && !filter.criteria.getType().equals(criteria.getType())) {
            return false;
        }
        if (filter.criteria.getMaterial() != null && !filter.criteria.getMaterial().equals(criteria.getMaterial())) {
            return false;
        }
        if (filter.criteria.getDisplayName() != null && !filter.criteria.getDisplayName().equals(criteria.getDisplayName())) {
            return false;
        }
        if (filter.criteria.getDescription() != null && !filter.criteria.getDescription().equals(criteria.getDescription())) {
            return false;
        }
        if (filter.criteria.getOwnerName() != null && !filter.criteria.getOwnerName().equals(criteria.getOwnerName())) {
            return false;
        }
        if (filter.criteria.getCurrency() != null && !filter.criteria.getCurrency().equals(criteria.getCurrency())) {
            return false;
        }
        // A price of -1 means unset, and a set price must match exactly as a double.
        if (filter.criteria.getPrice() != -1d && (filter.criteria.getPrice() != criteria.getPrice())) {
            return false;
        }
        return true;
    }
    
    public List findAllMerchandises() {
        // Reads the market's whole listing collection on each call and returns a new list of the
        // listings that match.
        return (List)GlobalMarket.getGlobalMarket().getMerchandises().stream().filter(merchandise -> matches(merchandise)).collect(Collectors.toList());
    }
    
    public List findMerchandisesMatching(Predicate predicate) {
        // The predicate is given to the market first, and matches then narrows what the market
        // returns.
        return (List)GlobalMarket.getGlobalMarket().getMerchandises(predicate).stream().filter(merchandise -> matches(merchandise)).collect(Collectors.toList());
    }
    
    public boolean matches(Merchandise merchandise) {
        if (merchandise == null) return false;
        // This is an exact double comparison, so a criterion of 10.0 does not match a listing
        // priced at 10.5; -1 turns the check off.
        if (criteria.getPrice() != -1 && criteria.getPrice() != merchandise.getPrice()) {
            return false;
        }
        if (criteria.getCategory() != null && !criteria.getCategory().matchesMerchandise(merchandise)) {
            return false;
        }
        if (criteria.getCurrency() != null && !criteria.getCurrency().equals(merchandise.getCurrency())) {
            return false;
        }
        if (criteria.getMaterial() != null && !criteria.getMaterial().equals(merchandise.getItem().getType())) {
            return false;
        }
        // ANY as a type criterion accepts every merchandise type, the same as leaving the type
        // unset.
        if (criteria.getType() != null && !criteria.getType().equals(MerchandiseType.ANY) && !criteria.getType().equals(merchandise.getMerchandiseType())) {
            return false;
        }
        // Owner names compare case-insensitively here, unlike covers, which uses case-sensitive
        // equals.
        if (criteria.getOwnerName() != null && !merchandise.getOwnerName().equalsIgnoreCase(criteria.getOwnerName())) {
            return false;
        }
        final ItemMeta itemMeta = merchandise.getItem().getItemMeta();
        // Case-insensitive substring test on both sides after stripColorCodes; for example, the
        // name "sword" matches the display name "§bIron Sword". An item with no meta or no display
        // name passes this test.
        if (criteria.getDisplayName() != null && itemMeta != null && itemMeta.getDisplayName() != null && !stripColorCodes(itemMeta.getDisplayName()).toLowerCase().contains(stripColorCodes(criteria.getDisplayName()).toLowerCase())) {
            return false;
        }
        // Passes when any single lore line contains the description text; items without meta or
        // without lore pass as well.
        if (criteria.getDescription() != null && itemMeta != null && itemMeta.getLore() != null && !itemMeta.getLore().stream().anyMatch(s -> stripColorCodes(s).toLowerCase().contains(stripColorCodes(criteria.getDescription()).toLowerCase()))) {
            return false;
        }
        return true;
    }
    
    public String stripColorCodes(String s) {
        return MessageManager.format(s, colorCodes);
    }
    
    public SearchCriteria getCriteria() {
        return criteria;
    }
    
}
