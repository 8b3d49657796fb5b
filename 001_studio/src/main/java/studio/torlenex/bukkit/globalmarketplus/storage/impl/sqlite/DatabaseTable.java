/*
 * Lists the four tables as enum constants, each pairing a table name with an ordered column list,
 * and turns each into a CREATE TABLE statement that makes the table only if it is absent.
 * getCreateTableSyntax walks the column list in order, so the order written in each constant is
 * the column order of the table. getDatabaseType maps a constant to the DatabaseType constant with
 * the same name, so the two enums must keep matching constant names.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite;

import java.util.Arrays;
import java.util.List;

import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;

/**
 * The SQLite tables. Each SQLite file holds all of them; the table names are the data types' names.
 */
public enum DatabaseTable {

    GLOBALMARKET("GlobalMarket", Arrays.asList(new GlobalMarketColumn("UID", "VARCHAR(20)", true),
                                              new GlobalMarketColumn("OwnerUUID", "VARCHAR(36)", false),
                                              new GlobalMarketColumn("OwnerName", "VARCHAR(36)", false),
                                              new GlobalMarketColumn("JSONData", "LONGTEXT", false))),
    MERCHANT("Merchant", Arrays.asList(new GlobalMarketColumn("PlayerUUID", "VARCHAR(36)", true),
                                       new GlobalMarketColumn("PlayerName", "VARCHAR(20)", false),
                                       new GlobalMarketColumn("JSONData", "LONGTEXT", false))),
    MAILBOX("Mailbox", Arrays.asList(new GlobalMarketColumn("OwnerUUID", "VARCHAR(36)", true),
                                     new GlobalMarketColumn("OwnerName", "VARCHAR(20)", false),
                                     new GlobalMarketColumn("JSONData", "LONGTEXT", false))),
    /**
     * RECORDER marks no column as primary key, so its statement declares none; the event moment is
     * kept both as EventTime text and as six separate integer columns.
     */
    RECORDER("Recorder", Arrays.asList(new GlobalMarketColumn("OperatorUUID", "VARCHAR(36)", false),
                                       new GlobalMarketColumn("OperatorName", "VARCHAR(36)", false),
                                       new GlobalMarketColumn("EventTime", "VARCHAR(30)", false),
                                       new GlobalMarketColumn("EventYear", "INTEGER", false),
                                       new GlobalMarketColumn("EventMonth", "INTEGER", false),
                                       new GlobalMarketColumn("EventDay", "INTEGER", false),
                                       new GlobalMarketColumn("EventHour", "INTEGER", false),
                                       new GlobalMarketColumn("EventMinute", "INTEGER", false),
                                       new GlobalMarketColumn("EventSecond", "INTEGER", false),
                                       new GlobalMarketColumn("RecordType", "VARCHAR(100)", false),
                                       new GlobalMarketColumn("Record", "LONGTEXT", false)));

    private final String name;
    private final List<GlobalMarketColumn> elements;

    private DatabaseTable(String name, List<GlobalMarketColumn> elements) {
        this.name = name;
        this.elements = elements;
    }

    /**
     * For MERCHANT this yields CREATE TABLE IF NOT EXISTS Merchant(PlayerUUID VARCHAR(36) PRIMARY
     * KEY,PlayerName VARCHAR(20),JSONData LONGTEXT), with no space after each comma.
     */
    public String getCreateTableSyntax() {
        StringBuilder str = new StringBuilder();
        str.append("CREATE TABLE IF NOT EXISTS ").append(getDisplayName()).append("(");
        // i counts the columns written so far; a comma follows every column except the last, where
        // i equals the list size.
        int i = 0;
        for (GlobalMarketColumn column : elements) {
            i++;
            str.append(column.getName()).append(" ").append(column.getType());
            if (column.isPrimaryKey()) {
                str.append(" PRIMARY KEY");
            }
            if (i < elements.size()) {
                str.append(",");
            }
        }
        str.append(")");
        return str.toString();
    }

    public String getName() {
        return name;
    }

    /**
     * Gives the same text as getName; both the CREATE TABLE statement and SqliteIndexType use this
     * one.
     */
    public String getDisplayName() {
        return name;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if DatabaseType has no constant with this
     * constant's name.
     */
    public DatabaseType getDatabaseType() {
        return DatabaseType.valueOf(name());
    }

    /**
     * The stored list itself is returned; being from Arrays.asList it cannot grow or shrink, but a
     * set call would change the column order for every later caller.
     */
    public List<GlobalMarketColumn> getElements() {
        return elements;
    }
}
