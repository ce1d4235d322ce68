package net.mivivel.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Called once for each row of a query's result.
 */
public interface ResultSetRowVisitor {
	void visit(ResultSet row) throws SQLException;
}
