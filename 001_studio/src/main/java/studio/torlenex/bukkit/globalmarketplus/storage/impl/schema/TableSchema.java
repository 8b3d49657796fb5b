/*
 * Describes the plugin's four tables as ordered column lists and turns each into a CREATE TABLE
 * statement. getCreateTableSyntax qualifies the table as database.table, taking the database name
 * from MysqlStorageUtil and the table name from the configuration. getDefaultCreateTableSyntax
 * uses the fixed schema name alone. Both write the columns in list order and end with the primary
 * key clause from getPrimaryKeysSyntax.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlStorageUtil;

public enum TableSchema {
    
    GLOBALMARKET("GlobalMarket", Arrays.asList(new CrazyAuctionsColumn("UID", "VARCHAR(20)", false, true), 
                                              new CrazyAuctionsColumn("OwnerUUID", "VARCHAR(36)", false, false), 
                                              new CrazyAuctionsColumn("OwnerName", "VARCHAR(36)", false, false), 
                                              new CrazyAuctionsColumn("JSONData", "LONGTEXT", false, false), 
                                              new CrazyAuctionsColumn("Keyword", "VARCHAR(36)", false, false))), 
    MERCHANT("Merchant", Arrays.asList(new CrazyAuctionsColumn("PlayerUUID", "VARCHAR(36)", false, true), 
                                       new CrazyAuctionsColumn("PlayerName", "VARCHAR(20)", false, false), 
                                       new CrazyAuctionsColumn("JSONData", "LONGTEXT", false, false), 
                                       new CrazyAuctionsColumn("Keyword", "VARCHAR(36)", false, false))), 
    MAILBOX("Mailbox", Arrays.asList(new CrazyAuctionsColumn("OwnerUUID", "VARCHAR(36)", false, true), 
                                     new CrazyAuctionsColumn("OwnerName", "VARCHAR(20)", false, false), 
                                     new CrazyAuctionsColumn("JSONData", "LONGTEXT", false, false), 
                                     new CrazyAuctionsColumn("Keyword", "VARCHAR(36)", false, false))), 
    /**
     * The column order here matches the order of the INSERT parameters in
     * DatabaseManager.migrateRecorder, and the column names match those the Recorder indexes in
     * TableIndex refer to.
     */
    RECORDER("Recorder", Arrays.asList(new CrazyAuctionsColumn("OperatorUUID", "VARCHAR(36)", false, false), 
                                       new CrazyAuctionsColumn("OperatorName", "VARCHAR(36)", false, false), 
                                       new CrazyAuctionsColumn("EventTime", "VARCHAR(30)", false, false), 
                                       new CrazyAuctionsColumn("EventYear", "INTEGER", false, false), 
                                       new CrazyAuctionsColumn("EventMonth", "INTEGER", false, false), 
                                       new CrazyAuctionsColumn("EventDay", "INTEGER", false, false), 
                                       new CrazyAuctionsColumn("EventHour", "INTEGER", false, false), 
                                       new CrazyAuctionsColumn("EventMinute", "INTEGER", false, false), 
                                       new CrazyAuctionsColumn("EventSecond", "INTEGER", false, false), 
                                       new CrazyAuctionsColumn("RecordType", "VARCHAR(100)", false, false),
                                       new CrazyAuctionsColumn("Record", "LONGTEXT", false, false)));
    
    /**
     * Fixed table name, which is also the suffix of the configuration key read by getDisplayName.
     */
    private final String name;
    private final List<CrazyAuctionsColumn> elements;

    private TableSchema(String name, List elements) {
        this.name = name;
        this.elements = elements;
    }
    
    /**
     * Each column is written as "Name TYPE", plus " NOT NULL" when the column is not nullable,
     * with commas only between columns. The primary key text starts with its own comma and is
     * appended before the closing bracket.
     */
    public String getCreateTableSyntax(DatabaseType type) {
        StringBuilder str = new StringBuilder();
        str.append("CREATE TABLE IF NOT EXISTS ").append(MysqlStorageUtil.getDatabaseName(type)).append(".").append(getDisplayName()).append("(");
        int i = 0;
        for (CrazyAuctionsColumn column : (List<CrazyAuctionsColumn>)elements) {
            i++;
            str.append(column.getName()).append(" ").append(column.getType());
            if (!column.isNullable()) {
                str.append(" NOT NULL");
            }
            if (i < elements.size()) {
                str.append(",");
            }
        }
        str.append(getPrimaryKeysSyntax()).append(")");
        return str.toString();
    }
    
    /**
     * Builds the same column text as getCreateTableSyntax but names the table by getName alone.
     * The table is therefore created under its fixed name in whatever database the executing
     * connection uses.
     */
    public String getDefaultCreateTableSyntax(DatabaseType type) {
        StringBuilder str = new StringBuilder();
        str.append("CREATE TABLE IF NOT EXISTS ").append(getName()).append("(");
        int i = 0;
        for (CrazyAuctionsColumn column : (List<CrazyAuctionsColumn>)elements) {
            i++;
            str.append(column.getName()).append(" ").append(column.getType());
            if (!column.isNullable()) {
                str.append(" NOT NULL");
            }
            if (i < elements.size()) {
                str.append(",");
            }
        }
        str.append(getPrimaryKeysSyntax()).append(")");
        return str.toString();
    }
    
    /**
     * Reads the configuration on every call, under "MySQL-Storage.Tables." plus the fixed name,
     * instead of storing the result.
     */
    public String getDisplayName() {
        return ConfigFile.CONFIG.getProtectedConfig().getString("MySQL-Storage.Tables." + name);
    }
    
    /**
     * Looks up the DatabaseType constant with the same name as this constant, so MAILBOX maps to
     * DatabaseType.MAILBOX. valueOf throws IllegalArgumentException if no such constant exists.
     */
    public DatabaseType getDatabaseType() {
        return DatabaseType.valueOf(name());
    }
    
    /**
     * Returns an empty string when no column is a primary key, so the statement closes right after
     * the last column. Otherwise the key names are gathered in list order and the brackets from
     * List.toString are cut off. For example, keys UID and OwnerUUID give "[UID, OwnerUUID]", then
     * ", PRIMARY KEY (UID, OwnerUUID)".
     */
    private String getPrimaryKeysSyntax() {
        StringBuilder str = new StringBuilder();
        boolean flag = true;
        for (CrazyAuctionsColumn column : (List<CrazyAuctionsColumn>)elements) {
            if (column.isPrimaryKey()) {
                flag = false;
            }
        }
        if (flag) {
            return str.toString();
        }
        str.append(", PRIMARY KEY (");
        List list = new ArrayList();
        ((List<CrazyAuctionsColumn>)elements).stream().filter((column) -> (column.isPrimaryKey())).forEach((column) -> list.add(column.getName()));
        if (!list.isEmpty()) {
            str.append(list.toString().substring(1, list.toString().length() - 1));
        }
        str.append(")");
        return str.toString();
    }

    public String getName() {
        return name;
    }

    public List<CrazyAuctionsColumn> getElements() {
        return elements;
    }
}
