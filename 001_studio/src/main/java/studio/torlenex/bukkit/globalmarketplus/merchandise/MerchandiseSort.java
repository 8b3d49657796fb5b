/*
 * Enum-like set of named merchandise orderings, kept in a static name-to-instance map so a sort
 * can be found by its name or by the Default-Sorting config value. Each instance takes its
 * description from the message entry Merchandise-Sort plus its name.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.category.NamedItem;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class MerchandiseSort implements NamedItem {

    /**
     * Must be declared before the constants: static fields initialise in order and each
     * constructor puts into this map, so declaring it later would leave it null when the
     * constructors run.
     */
    private final static Map sorts = new HashMap();
    public static MerchandiseSort ACCORDING_TO_UPLOAD_TIME = new MerchandiseSort("ACCORDING_TO_UPLOAD_TIME");
    public static MerchandiseSort ACCORDING_TO_EXPIRE_TIME = new MerchandiseSort("ACCORDING_TO_EXPIRE_TIME");
    public static MerchandiseSort ACCORDING_TO_PRICE = new MerchandiseSort("ACCORDING_TO_PRICE");
    public static MerchandiseSort ACCORDING_TO_ITEM_AMOUNT = new MerchandiseSort("ACCORDING_TO_ITEM_AMOUNT");
    public static MerchandiseSort RANDOM = new MerchandiseSort("RANDOM");
    private final String name;

    private MerchandiseSort(String name) {
        this.name = name;
        sorts.put(name, this);
    }

    public String getDescription() {
        return MessageUtil.getProtectedMessage("Merchandise-Sort." + name);
    }

    /**
     * Lookup is exact and case-sensitive; an unknown name returns null.
     */
    public static MerchandiseSort getSort(String name) {
        return (MerchandiseSort) sorts.get(name);
    }

    public static MerchandiseSort getDefaultSort() {
        // The config value is upper-cased first, so "random" selects RANDOM; a value matching no
        // sort gives null.
        return (MerchandiseSort) sorts.get(ConfigFile.GLOBAL_MARKET.getProtectedConfig().getString("Default-Sorting").toUpperCase());
    }

    /**
     * Returns a fixed-size list in this order, which differs from the declaration order.
     */
    public static Collection<MerchandiseSort> values() {
        return Arrays.asList(ACCORDING_TO_EXPIRE_TIME, ACCORDING_TO_ITEM_AMOUNT, ACCORDING_TO_PRICE, ACCORDING_TO_UPLOAD_TIME, RANDOM);
    }

    @Override
    public String getName() {
        return name;
    }
}
