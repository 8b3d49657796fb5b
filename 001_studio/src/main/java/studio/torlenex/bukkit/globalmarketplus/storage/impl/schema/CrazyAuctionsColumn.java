/*
 * Immutable description of one table column: its name, SQL type text, whether it may hold null and
 * whether it is the primary key, all fixed at construction and only read through getters.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl.schema;

public class CrazyAuctionsColumn {

    private final String name;
    private final String type;
    private final boolean nullable;
    private final boolean primaryKey;

    public CrazyAuctionsColumn(String name, String type, boolean nullable, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
