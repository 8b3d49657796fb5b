/*
 * Lists the four kinds of stored data; each display name feeds configuration keys, such as the
 * per-kind MySQL database name lookup.
 */
package studio.torlenex.bukkit.globalmarketplus.storage;

public enum DatabaseType {

    GLOBALMARKET("GlobalMarket"),
    MAILBOX("Mailbox"),
    MERCHANT("Merchant"),
    RECORDER("Recorder");

    private final String displayName;

    DatabaseType(String type) {
        this.displayName = type;
    }

    public String getDisplayName() {
        return displayName;
    }

}
