/*
 * Prepares a MySQL connection. useDatabase selects a schema and, when the USE fails, creates it
 * with utf8mb4 defaults. configure sets the session character set and collation and then reads
 * them back to confirm them. The charset and collation constants feed both paths, so new schemas
 * and sessions agree.
 */
package net.mivivel.sql.dialects;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import log.Log;

public class MySqlConnectionConfiguration {
	private static final String charset = "utf8mb4";
	private static final String collation = "utf8mb4_unicode_ci";
	
	public static void useDatabase(Connection conn, String dbName) throws SQLException {
		try {
			try(Statement stmt = conn.createStatement()) {
				String query;
				query = "USE `" + escapeIdentifier(dbName) + "`";
				stmt.executeUpdate(query);
			}
		} catch (SQLException failed) {
			// not found? create a new one!
			try(Statement stmt = conn.createStatement()) {
				String query;
				query = "CREATE DATABASE `" + escapeIdentifier(dbName) + "`";
				query += " DEFAULT CHARACTER SET '" + charset + "'";
				query += " DEFAULT COLLATE '" + collation + "'";
				stmt.execute(query);
			} catch (SQLException stillFailed) {
				throw new IllegalStateException(stillFailed);
			}
			
			try(Statement stmt = conn.createStatement()) {
				String query;
				query = "USE `" + escapeIdentifier(dbName) + "`";
				stmt.executeUpdate(query);
			}
		}
	}

	/** doubles backticks so the name cannot leave a backtick-quoted identifier */
	private static String escapeIdentifier(String name) {
		return name == null ? null : name.replace("`", "``");
	}

	public static void configure(Connection conn, boolean verbose) throws SQLException {
		// Version logging runs only when verbose is set; the settings below always apply.
		if(verbose) {
			try (Statement stmt = conn.createStatement();
					ResultSet result = stmt.executeQuery("SELECT @@version");) {
				while (result.next()) {
					Log.debug("MySQL server version: " + result.getString(1));
				}
			}
	
			Log.debug("MySQL client version: " + conn.getMetaData().getDriverVersion());
		}
		
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("SET character_set_server = '" + charset + "'");
			stmt.execute("SET collation_server     = '" + collation + "'");
			stmt.execute("SET collation_connection = '" + collation + "'");
			stmt.execute("SET NAMES " + charset);

			// SHOW VARIABLES returns a name and a value, so column 2 holds the value. Exactly one
			// row is required, so zero rows or more than one row throws. The comparison ignores
			// case, e.g. a reported "UTF8MB4" passes while "utf8" fails.
			try (ResultSet result = stmt.executeQuery("SHOW VARIABLES LIKE 'character_set_server'")) {
				if (result.next()) {
					if (!charset.equalsIgnoreCase(result.getString(2))) {
						throw new IllegalStateException("server/client charset mismatch: got=[" + result.getString(2) + "], required=[" + charset + "]");
					}
				} else {
					throw new IllegalStateException();
				}
				if (result.next()) {
					throw new IllegalStateException();
				}
			}
			try (ResultSet result = stmt.executeQuery("SHOW VARIABLES LIKE 'collation_server'")) {
				if (result.next()) {
					if (!collation.equalsIgnoreCase(result.getString(2))) {
						throw new IllegalStateException("server/client charset mismatch: got=[" + result.getString(2) + "], required=[" + collation + "]");
					}
				} else {
					throw new IllegalStateException();
				}
				if (result.next()) {
					throw new IllegalStateException();
				}
			}
		}
	}
}
