/*
 * Turns the common filters of a RecordQuery into one parameterised SELECT over the recorder table.
 * The query runs on MySQL when that is enabled for recorder storage, and on the SQLite recorder
 * database otherwise. buildQuery collects a column-to-condition map from the query's non-null
 * getters. buildWhereClause renders that map into clause text plus an ordered list of bind values,
 * and both go to executeQuery. Only the getters of RecordQuery are read here, so subclass fields
 * such as sender or merchant never reach the SQL.
 */
package studio.torlenex.bukkit.globalmarketplus.query;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.sqlite.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.support.EventDate;

public class RecordQueryBuilder {
    
    /**
     * Each non-null filter adds one or more column conditions; with no filters set the query still
     * restricts to the command's record type.
     */
    public static QueryResult buildQuery(RecordQuery recordQuery) {
        Map<Column, Condition> conditions = new HashMap<>();
        if (recordQuery.getOperatorName() != null) {
            conditions.put(new Column("OperatorName"), new Condition(recordQuery.getOperatorName(), Operator.EQUAL));
        }
        if (recordQuery.getOperatorUUID() != null) {
            conditions.put(new Column("OperatorUUID"), new Condition(recordQuery.getOperatorUUID().toString(), Operator.EQUAL));
        }
        if (recordQuery.getEventDate() != null) {
            EventDate date = recordQuery.getEventDate();
            conditions.put(new Column("EventYear"), new Condition(String.valueOf(date.getYear()), Operator.EQUAL));
            conditions.put(new Column("EventMonth"), new Condition(String.valueOf(date.getMonth()), Operator.EQUAL));
            conditions.put(new Column("EventDay"), new Condition(String.valueOf(date.getDay()), Operator.EQUAL));
        }
        if (recordQuery.getEventTimeFrom() != null) {
            EventDate date = recordQuery.getEventTimeFrom();
            // A value of -1 marks an unset EventDate part, so a bound is used only when its whole
            // date or its whole time was given, e.g. a from-date of 2024-03-15 with no time still
            // qualifies.
            if ((date.getYear() != -1 && date.getMonth() != -1 && date.getDay() != -1) || (date.getHour() != -1 && date.getMinute() != -1 && date.getSecond() != -1)) {
                conditions.put(new Column("EventTime"), new Condition(String.valueOf(date.getTimeText()), Operator.MORE));
            }
        }
        if (recordQuery.getEventTimeTo() != null) {
            EventDate date = recordQuery.getEventTimeTo();
            if ((date.getYear() != -1 && date.getMonth() != -1 && date.getDay() != -1) || (date.getHour() != -1 && date.getMinute() != -1 && date.getSecond() != -1)) {
                conditions.put(new Column("EventTime"), new Condition(String.valueOf(date.getTimeText()), Operator.LESS));
            }
        }
        // The record type comes from the command context, not from parameters, so every query is
        // limited to one type.
        WhereClause whereClause = buildWhereClause(recordQuery.getContext().getRecordType(), conditions);
        // Both branches use the same WHERE text and bind array, so the clause must stay valid for
        // MySQL and SQLite alike.
        if (ReloadManager.isMySQLEnabledFor(StorageType.RECORDER)) {
            return MySqlDatabase.getInstance().executeQuery("SELECT * FROM " + MySqlDatabase.getInstance().getTableName(StorageType.RECORDER, MySqlTable.RECORDER) + whereClause.getClause(), 
                    whereClause.getParameters().toArray(new String[0]));
        }
        return SQLiteDatabaseManager.getDatabase(StorageType.RECORDER).executeQuery("SELECT * FROM " + DatabaseTable.RECORDER.getDisplayName() + whereClause.getClause(), 
                whereClause.getParameters().toArray(new String[0]));
    }
    
    /**
     * Returns the clause text and its bind values together; the order of values in parameters must
     * match the order of question marks in the clause.
     */
    private static WhereClause buildWhereClause(RecordType type, Map<Column, Condition> conditions) {
        StringBuilder clause = new StringBuilder();
        List<String> parameters = new LinkedList<>();
        // The record-type condition is written first, so type.name() is always the first bind
        // value.
        clause.append(" WHERE RecordType = ?");
        parameters.add(type.name());
        if (!conditions.isEmpty()) {
            clause.append(" AND ");
            int index = 0;
            // HashMap iteration order is unspecified, so condition order in the SQL can vary, but
            // each bind value is added in the same pass as its question mark and stays aligned.
            for (Column column : conditions.keySet()) {
                index++;
                String argument = conditions.get(column).value;
                // Integer values are inlined; everything else is bound as a parameter
                if (MarketUtils.isInteger(argument)) {
                    clause.append(column.name).append(" ").append(conditions.get(column).operator.character).append(" ").append(argument);
                } else {
                    parameters.add(conditions.get(column).value);
                    clause.append(column.name).append(" ").append(conditions.get(column).operator.character).append(" ?");
                }
                // Adds AND between conditions but not after the last one; with three conditions,
                // index runs 1, 2, 3 and only the first two are followed by AND.
                if (index < conditions.size()) {
                    clause.append(" AND ");
                }
            }
        }
        return new WhereClause(clause.toString(), parameters);
    }
    
}
