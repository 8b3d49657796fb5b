/*
 * Immutable column description used by DatabaseTable: name, SQL type text and primary-key flag,
 * fixed at construction; with no nullable flag, the generated table statements write no NOT NULL.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite;

public class GlobalMarketColumn {

    private final String name;
    private final String type;
    private final boolean primaryKey;

    public GlobalMarketColumn(String name, String type, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
