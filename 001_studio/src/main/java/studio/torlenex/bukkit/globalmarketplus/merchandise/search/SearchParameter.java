/*
 * Named keys for the search filters. SearchCriteria.parse compares parameters with equals, which
 * this class leaves as object identity, so only these constant instances work as map keys. getKey
 * supplies the text shown in error messages.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.search;

import java.util.Arrays;
import java.util.List;

public class SearchParameter {

    public final static SearchParameter PLAYER = new SearchParameter("player");
    public final static SearchParameter ITEM = new SearchParameter("item");
    public final static SearchParameter NAME = new SearchParameter("name");
    public final static SearchParameter DESCRIPTION = new SearchParameter("description");
    public final static SearchParameter PRICE = new SearchParameter("price");
    public final static SearchParameter CATEGORY = new SearchParameter("category");
    public final static SearchParameter TYPE = new SearchParameter("type");
    private final String key;

    public SearchParameter(String key) {
        this.key = key;
    }

    /**
     * Returns a fixed list built from the constants.
     */
    public static List values() {
        return Arrays.asList(PLAYER, CATEGORY, DESCRIPTION, ITEM, PLAYER, PRICE, TYPE, NAME);
    }

    public String getKey() {
        return key;
    }
}
