package net.mivivel.sql;

import java.sql.Connection;
import java.sql.SQLException;

import log.Log;

/**
 * One database connection, numbered so its log lines can be told apart.
 */
public class Sql {
	public static interface Txn<T> {
		T exec(Sql sql) throws SQLException;
	}

	public final Connection conn;
	public final int id;

	public Sql(Connection conn, int id) {
		this.conn = conn;
		this.id = id;
	}

	/**
	 * Closes the connection.
	 * @param cause what ended the work on this connection, or <b>null</b> when it ended normally
	 */
	public void close(Throwable cause) {
		if (cause != null) {
			Log.warn("sql#" + id + " closed after: " + cause);
		}
		try {
			conn.close();
		} catch (SQLException exc) {
			Log.warn("sql#" + id + " failed to close: " + exc);
		}
	}
}
