/*
 * Wraps each TableIndex constant and builds the CREATE INDEX statement for it, naming the index
 * after this enum constant plus _Index, for example RECORDER_TIME_Index.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite;

import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableIndex;

/**
 * The SQLite indexes: the same columns as the MySQL {@link TableIndex}.
 */
public enum SqliteIndexType {

    RECORDER(TableIndex.RECORDER),
    RECORDER_NAME(TableIndex.RECORDER_NAME),
    RECORDER_DATE(TableIndex.RECORDER_DATE),
    RECORDER_TIME(TableIndex.RECORDER_TIME);

    private final TableIndex index;

    private SqliteIndexType(TableIndex index) {
        this.index = index;
    }

    public String getCreateIndexSyntax() {
        // The table is found by the name of the index's table constant, so that table needs a
        // DatabaseTable constant of the same name or valueOf throws.
        DatabaseTable table = DatabaseTable.valueOf(index.getTable().name());
        return "CREATE INDEX IF NOT EXISTS " + name() + "_Index ON " + table.getDisplayName() + "(" + String.join(",", (Iterable<String>) index.getElements()) + ")";
    }
}
