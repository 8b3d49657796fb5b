/*
 * Filters the global market's merchandise against one SearchCriteria. search streams every
 * merchandise through matches, which checks each filter that is set and skips unset ones (null, or
 * -1 for price). Display names and lore are stripped of the formatting codes in colorCodes and
 * lower-cased before substring tests. matchesCriteria instead compares two criteria objects field
 * by field.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.inventory.meta.ItemMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class SearchEngine {

    private final SearchCriteria criteria;
    // Formatting codes removed from texts before they are compared
    private static final Map colorCodes = new HashMap<>();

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

    public SearchEngine(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Here the given engine's criteria act as the pattern: each filter set there must equal this
     * engine's value, and filters left unset there are ignored. Categories match by name through
     * hasSameName, and price uses exact double equality.
     */
    public boolean matchesCriteria(SearchEngine engine) {
        if (engine.criteria.getCategory() != null && (criteria.getCategory() == null || !engine.criteria.getCategory().hasSameName(criteria.getCategory()))) {
            return false;
        }
        if (engine.criteria.getDescription() != null && !engine.criteria.getDescription().equals(criteria.getDescription())) {
            return false;
        }
        if (engine.criteria.getMaterial() != null && !engine.criteria.getMaterial().equals(criteria.getMaterial())) {
            return false;
        }
        if (engine.criteria.getDisplayName() != null && !engine.criteria.getDisplayName().equals(criteria.getDisplayName())) {
            return false;
        }
        if (engine.criteria.getOwnerName() != null && !engine.criteria.getOwnerName().equals(criteria.getOwnerName())) {
            return false;
        }
        if (engine.criteria.getPrice() != -1 && engine.criteria.getPrice() != criteria.getPrice()) {
            return false;
        }
        if (engine.criteria.getType() != null && !engine.criteria.getType().equals(criteria.getType())) {
            return false;
        }
        return true;
    }

    public List<Merchandise> search() {
        return GlobalMarket.getGlobalMarket().getMerchandises().stream()
                .filter(merchandise -> matches(merchandise)).collect(Collectors.toList());
    }

    public boolean matches(Merchandise merchandise) {
        // Price must equal the merchandise price exactly when set.
        if (criteria.getPrice() != -1 && criteria.getPrice() != merchandise.getPrice()) {
            return false;
        }
        if (criteria.getCategory() != null && !criteria.getCategory().matches(merchandise.getItem())) {
            return false;
        }
        if (criteria.getMaterial() != null && !criteria.getMaterial().equals(merchandise.getItem().getType())) {
            return false;
        }
        // MerchandiseType.ANY acts as a wildcard and passes every merchandise.
        if (criteria.getType() != null && !criteria.getType().equals(MerchandiseType.ANY) && !criteria.getType().equals(merchandise.getMerchandiseType())) {
            return false;
        }
        // Owner names compare ignoring case, unlike matchesCriteria.
        if (criteria.getOwnerName() != null && !merchandise.getOwnerName().equalsIgnoreCase(criteria.getOwnerName())) {
            return false;
        }
        ItemMeta itemMeta = merchandise.getItem().getItemMeta();
        
        // Example: a name filter "sword" matches a display name "§bDiamond Sword", which strips to
        // "Diamond Sword" and contains "sword" once lower-cased; an item with no meta or no
        // display name fails.
        if (criteria.getDisplayName() != null && (itemMeta == null || itemMeta.getDisplayName() == null || !stripColors(itemMeta.getDisplayName()).toLowerCase().contains(stripColors(criteria.getDisplayName()).toLowerCase()))) {
            return false;
        }
        
        // Passes if any single lore line contains the stripped, lower-cased description.
        if (criteria.getDescription() != null && (itemMeta == null || itemMeta.getLore() == null || !itemMeta.getLore().stream().filter(lore -> stripColors(lore).toLowerCase().contains(stripColors(criteria.getDescription()).toLowerCase())).findFirst().isPresent())) {
            return false;
        }
        return true;
    }
    
    /**
     * Hands the content and the colorCodes map to MessageUtil.applyPlaceholders; each code in the
     * map has an empty replacement.
     */
    public String stripColors(String content) {
        return MessageUtil.applyPlaceholders(content, colorCodes);
    }

    public SearchCriteria getCriteria() {
        return criteria;
    }
}
