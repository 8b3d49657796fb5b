/*
 * Listing kinds with display names. getType matches names case-insensitively by uppercasing them,
 * and returns null for unknown or null names instead of throwing.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

public enum MerchandiseType {
    
    ANY("Any"), SELLING("Selling"), PURCHASING("Purchasing"), BIDDING("Bidding");
    
    private final String name;
    
    private MerchandiseType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static MerchandiseType getType(String name) {
        try {
            return valueOf(name.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
