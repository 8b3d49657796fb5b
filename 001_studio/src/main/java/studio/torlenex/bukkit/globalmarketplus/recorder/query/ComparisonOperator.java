/*
 * Comparison operators for recorder queries, each carrying the inclusive SQL symbol that
 * buildWhereClause writes between column and value.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.query;

public enum ComparisonOperator {
    
    MORE(">="), EQUAL("="), LESS("<=");
    
    final String character;
    
    ComparisonOperator(String character) {
        this.character = character;
    }
    
    public String getCharacter() {
        return character;
    }
}
