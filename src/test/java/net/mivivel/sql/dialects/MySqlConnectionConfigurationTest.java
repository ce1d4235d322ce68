/*
 * Checks that MySqlConnectionConfiguration.useDatabase creates a missing database with utf8mb4 as
 * its character set and switches to it. It also checks that a second call on the now existing
 * database succeeds. Finally, configure must reset a latin1 connection to utf8mb4 with
 * utf8mb4_unicode_ci collation.
 */
package net.mivivel.sql.dialects;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import net.mivivel.sql.TestDb;

public class MySqlConnectionConfigurationTest {
	/**
	 * Reads the last column of the first row, which fits both one-column SELECTs and the
	 * name/value rows of SHOW VARIABLES.
	 */
	private static String value(Statement stmt, String query) throws SQLException {
		try (ResultSet result = stmt.executeQuery(query)) {
			result.next();
			return result.getString(result.getMetaData().getColumnCount());
		}
	}

	@Test
	public void useDatabaseCreatesItAndConfigureSetsUtf8mb4() throws Exception {
		try (Connection conn = TestDb.connect(); Statement stmt = conn.createStatement()) {
			stmt.execute("DROP DATABASE IF EXISTS essent_manui_test_created");
			MySqlConnectionConfiguration.useDatabase(conn, "essent_manui_test_created");
			assertEquals("essent_manui_test_created", value(stmt, "SELECT DATABASE()"));
			assertEquals("utf8mb4", value(stmt, "SELECT @@character_set_database"));
			MySqlConnectionConfiguration.useDatabase(conn, "essent_manui_test_created");
			stmt.execute("DROP DATABASE essent_manui_test_created");

			// The connection is forced to latin1 first so the assertions prove that configure
			// changed it.
			stmt.execute("SET NAMES latin1");
			MySqlConnectionConfiguration.configure(conn, true);
			assertEquals("utf8mb4", value(stmt, "SHOW VARIABLES LIKE 'character_set_connection'"));
			assertEquals("utf8mb4_unicode_ci", value(stmt, "SHOW VARIABLES LIKE 'collation_server'"));
		}
	}
}
