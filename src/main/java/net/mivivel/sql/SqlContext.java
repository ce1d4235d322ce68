package net.mivivel.sql;

import java.sql.SQLException;

/**
 * Holds the connection of the transaction that the current thread runs in.
 */
public class SqlContext {
	private static final ThreadLocal<Sql> CURRENT = new ThreadLocal<>();

	/**
	 * Runs the transaction on the connection: commits when it returns, rolls back and rethrows when
	 * it throws. Meanwhile the connection is this thread's current one.
	 */
	public static <T> T txn(Sql sql, Sql.Txn<T> txn) throws SQLException {
		final Sql outer = CURRENT.get();
		final boolean autoCommit = sql.conn.getAutoCommit();
		sql.conn.setAutoCommit(false);
		CURRENT.set(sql);
		try {
			T result = txn.exec(sql);
			sql.conn.commit();
			return result;
		} catch (Throwable exc) {
			sql.conn.rollback();
			throw exc;
		} finally {
			CURRENT.set(outer);
			sql.conn.setAutoCommit(autoCommit);
		}
	}

	/**
	 * @throws IllegalStateException when the thread runs in no transaction
	 */
	public static Sql current() {
		Sql sql = CURRENT.get();
		if (sql == null) {
			throw new IllegalStateException("no transaction on this thread, see SqlContext.txn");
		}
		return sql;
	}
}
