/*
 * Bundles a ResultSet with the PreparedStatement that produced it, so one close releases both, as
 * MySqlDatabase.executeQuery needs. The accessors rethrow SQLException unchecked, so callers can
 * read rows inside a try-with-resources block with no checked exceptions.
 */
package studio.torlenex.bukkit.globalmarketplus.database.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryResult implements AutoCloseable {

    private final ResultSet resultSet;
    private final PreparedStatement statement;

    public QueryResult(ResultSet resultSet, PreparedStatement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public boolean next() {
        try {
            return resultSet.next();
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    public int getInt(String columnLabel) {
        try {
            return resultSet.getInt(columnLabel);
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    public String getString(String columnLabel) {
        try {
            return resultSet.getString(columnLabel);
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void close() {
        try {
            this.resultSet.close();
            this.statement.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public PreparedStatement getStatement() {
        return statement;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original SQLException reaches the caller even
        // though none is declared.
        throw (T) thrown;
    }

}
