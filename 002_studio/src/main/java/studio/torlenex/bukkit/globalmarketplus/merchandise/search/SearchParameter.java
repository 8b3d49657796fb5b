/*
 * Defines the search keywords as shared instances, which are told apart by reference since equals
 * is not overridden, each carrying the key that error messages show as the parameter.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.search;

import java.util.Arrays;
import java.util.List;

public class SearchParameter {
    
    public static final SearchParameter PLAYER = new SearchParameter("player");
    public static final SearchParameter ITEM = new SearchParameter("item");
    public static final SearchParameter NAME = new SearchParameter("name");
    public static final SearchParameter DESCRIPTION = new SearchParameter("description");
    public static final SearchParameter PRICE = new SearchParameter("price");
    public static final SearchParameter CATEGORY = new SearchParameter("category");
    public static final SearchParameter TYPE = new SearchParameter("type");
    public static final SearchParameter CURRENCY = new SearchParameter("currency");
    private final String key;
    
    public SearchParameter(String key) {
        this.key = key;
    }
    
    /**
     * Builds a new fixed-size list on each call, with the constants in the order written here.
     */
    public static List allParameters() {
        return Arrays.asList(PLAYER, CATEGORY, CURRENCY, DESCRIPTION, ITEM, PLAYER, PRICE, TYPE, NAME);
    }
    
    public String getKey() {
        return key;
    }
    
}
