/*
 * Gives a fixed set of named mailbox sort orders, which ItemMail.compareTo matches by name. It
 * also looks up a sort by name and finds the default sort named in the mailbox configuration.
 */
package studio.torlenex.bukkit.globalmarketplus.mailbox;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.category.NamedItem;

public class ItemMailSort
implements NamedItem {
	
	/**
	 * Filled by the private constructor as each static constant is created, keyed by name. It is
	 * declared before the constants so that it exists when their initialisers run.
	 */
	private static final Map sorts = new HashMap();
	
	public static ItemMailSort ACCORDING_TO_THE_STATE = new ItemMailSort("ACCORDING_TO_THE_STATE");
	public static ItemMailSort ACCORDING_TO_SENDING_TIME = new ItemMailSort("ACCORDING_TO_SENDING_TIME");
	public static ItemMailSort ACCORDING_TO_EXPIRE_TIME = new ItemMailSort("ACCORDING_TO_EXPIRE_TIME");
	public static ItemMailSort ACCORDING_TO_ITEM_AMOUNT = new ItemMailSort("ACCORDING_TO_ITEM_AMOUNT");
	public static ItemMailSort RANDOM = new ItemMailSort("RANDOM");

	private final String name;
	
	private ItemMailSort(String name) {
		this.name = name;
		sorts.put(name, this);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {
		// Looks up display text under Item-Mail-Sort plus the sort name, for example
		// Item-Mail-Sort.RANDOM.
		return MessageUtil.getProtectedMessage("Item-Mail-Sort." + name);
	}
	
	/**
	 * Names must match exactly, including case; an unknown name returns null.
	 */
	public static ItemMailSort getSort(String name) {
		return (ItemMailSort) sorts.get(name);
	}
	
	public static ItemMailSort getDefaultSort() {
		// The configured Default-Sorting value is upper-cased before the lookup, so lower-case
		// values in the config still match; a value that matches no sort gives null.
		return (ItemMailSort) sorts.get(ConfigFile.MAILBOX.getProtectedConfig().getString("Default-Sorting").toUpperCase());
	}
	
	public static Collection<ItemMailSort> values() {
		// Returns the constants in a fixed order instead of walking the HashMap, whose order is
		// not defined.
		return Arrays.asList(ACCORDING_TO_THE_STATE, ACCORDING_TO_SENDING_TIME, ACCORDING_TO_EXPIRE_TIME, ACCORDING_TO_ITEM_AMOUNT, RANDOM);
	}
}
