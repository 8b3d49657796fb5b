/*
 * Holds a WHERE fragment starting with " WHERE" together with the bind values for its ?
 * placeholders, listed in the order those placeholders appear.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.query;

import java.util.LinkedList;

public class WhereClause {
    
    private final String sql;
    private final LinkedList parameters;
    
    public WhereClause(String sql, LinkedList parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }
    
    public String getSql() {
        return sql;
    }

    public LinkedList getParameters() {
        return parameters;
    }
}
