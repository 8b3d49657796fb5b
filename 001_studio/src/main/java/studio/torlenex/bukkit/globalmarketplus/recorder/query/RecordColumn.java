/*
 * Names a recorder table column used as a condition key; equals is not overridden, so every
 * instance is a distinct map key whatever its name.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.query;

import java.util.UUID;

public class RecordColumn {
    
    final String columnName;
    private final UUID key;
    
    public RecordColumn(String columnName) {
        this.columnName = columnName;
        this.key = UUID.randomUUID();
    }
    
    public String getColumnName() {
        return columnName;
    }
    
    public UUID getKey() {
        return key;
    }
}
