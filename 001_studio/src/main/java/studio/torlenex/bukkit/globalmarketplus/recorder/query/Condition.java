/*
 * Pairs a filter value with its comparison operator; RecordQuery stores one per column, and
 * buildWhereClause reads the package-private fields directly to emit SQL.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.query;

public class Condition {
    
    final String value;
    final ComparisonOperator operator;
    
    public Condition(String value, ComparisonOperator operator) {
        this.value = value;
        this.operator = operator;
    }
    
    public String getValue() {
        return value;
    }
    
    public ComparisonOperator getOperator() {
        return operator;
    }
}
