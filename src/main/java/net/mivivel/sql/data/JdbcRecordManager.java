/*
 * Builds INSERT, UPDATE, DELETE and SELECT statements from the table name and the column lists of
 * RecordTypeMetadata, binds a record's fields through doStore, and rebuilds records from rows
 * through load and doLoad. Every statement runs on SqlContext.current(), so callers must be inside
 * SqlContext.txn, which does the commit or rollback. Rows are read by the private visit, which
 * feeds each row to a ResultSetRowVisitor; rowsInto collects whole records into a set or list.
 * Update and delete first read the stored copy with require, so validation and hooks can compare
 * the old and new state.
 */
package net.mivivel.sql.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.mivivel.sql.ResultSetRowVisitor;
import net.mivivel.sql.SqlContext;

/**
 * Stores and queries records on the connection of the current {@linkplain SqlContext#txn}. Table
 * names come from the thread's {@linkplain RecordManager.Config}, which also decides whether the
 * records' validate* and on* hooks are called. A failing statement is rethrown unchecked.
 */
public class JdbcRecordManager {
	/**
	 * Validation and onPreStore run before any SQL, so a failing check stores nothing; for columns
	 * a and b the statement reads INSERT INTO T (a, b) VALUES (?, ?).
	 */
	public static <T extends Record<T>> void insert(T record) {
		if (record.id != 0) {
			throw new IllegalStateException("already inserted: " + record);
		}
		final RecordManager.Config config = RecordManager.getThreadLocalConfig();
		if (config.validateOnStore) {
			record.validate();
		}
		if (config.callEventHandlers) {
			record.onPreStore();
		}

		final Class<T> type = typeOf(record);
		final List<String> columns = RecordTypeMetadata.getColumnNames(type, false);
		final String sql = "INSERT INTO " + tableName(type) + " (" + String.join(", ", columns) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		// Generated keys are requested so that the id the database assigns can be read back below.
		try (PreparedStatement prep = conn().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			record.doStore(prep, 1);
			prep.executeUpdate();
			try (ResultSet keys = prep.getGeneratedKeys()) {
				keys.next();
				// With the id set, a later save() of this record takes the update path, and
				// onPostStore and onInserted see the new id.
				record.id = keys.getInt(1);
			}
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}

		if (config.callEventHandlers) {
			record.onPostStore();
			record.onInserted();
		}
	}

	/**
	 * @throws NoSuchElementException when no stored record has this record's id
	 */
	public static <T extends Record<T>> void update(T record) {
		final RecordManager.Config config = RecordManager.getThreadLocalConfig();
		// The stored copy is read before anything changes; an unknown id throws here, before any
		// validation or hook runs.
		final T prev = require(record);
		if (config.validateOnStore) {
			record.validate();
			record.validateUpdate(prev);
		}
		if (config.callEventHandlers) {
			record.onPreStore();
		}

		final Class<T> type = typeOf(record);
		// For columns a and b this gives UPDATE T SET a = ?, b = ? WHERE id = ?.
		final String sql = "UPDATE " + tableName(type) + " SET "
				+ String.join(" = ?, ", RecordTypeMetadata.getColumnNames(type, false)) + " = ? WHERE id = ?";
		try (PreparedStatement prep = conn().prepareStatement(sql)) {
			// The id goes to the index doStore returns, which must be one past the last bound
			// column: with two columns, 3.
			prep.setInt(record.doStore(prep, 1), record.id);
			prep.executeUpdate();
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}

		if (config.callEventHandlers) {
			record.onPostStore();
			record.onUpdated(prev);
		}
	}

	/**
	 * @throws NoSuchElementException when no stored record has this record's id
	 */
	public static <T extends Record<T>> void delete(T record) {
		final RecordManager.Config config = RecordManager.getThreadLocalConfig();
		final T prev = require(record);
		// Only validateDelete runs here; there is no validate or onPreStore call on delete.
		if (config.validateOnStore) {
			record.validateDelete(prev);
		}

		try (PreparedStatement prep = conn().prepareStatement("DELETE FROM " + tableName(typeOf(record)) + " WHERE id = ?")) {
			prep.setInt(1, record.id);
			prep.executeUpdate();
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}

		if (config.callEventHandlers) {
			// prev is the copy that was read before the row was removed.
			record.onDeleted(prev);
		}
	}

	/** inserts a record with id 0, updates any other */
	public static <T extends Record<T>> void save(T record) {
		// A negative id also takes the update path, so it needs a stored row or require throws.
		if (record.id == 0) {
			insert(record);
		} else {
			update(record);
		}
	}

	/** @return the stored record, or <b>null</b> */
	public static <T extends Record<T>> T queryByKey(Key<T> key) {
		final List<T> found = new ArrayList<>();
		try (PreparedStatement prep = conn().prepareStatement(selectAll(key.type) + " WHERE id = ?")) {
			prep.setInt(1, key.id);
			visit(prep, rowsInto(key.type, found));
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}
		// Only the first row counts; no row gives null.
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T extends Record<T>> Set<T> queryAll(Class<T> type) {
		// A HashSet loses the row order; queryOrdered keeps it.
		final Set<T> found = new HashSet<>();
		try (PreparedStatement prep = conn().prepareStatement(selectAll(type))) {
			visit(prep, rowsInto(type, found));
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}
		return found;
	}

	/**
	 * Runs the query after {@linkplain QueryRewriter} has rewritten it.
	 * @return the number of rows visited
	 */
	public static int query(String sql, Map<String, Object> params, ResultSetRowVisitor visitor) {
		// The rewriter's useQuery is prepared and its argList is bound in order.
		final QueryRewriter qr = new QueryRewriter(sql);
		qr.rewrite(params);
		try (PreparedStatement prep = conn().prepareStatement(qr.useQuery)) {
			int index = 1;
			// index grows once per bound value, so a three-item collection followed by a plain
			// value binds to 1, 2, 3 and then 4.
			for (Object arg : qr.argList) {
				// a collection fills the "?,?,..." list that the rewriter made for it
				if (arg instanceof Collection) {
					for (Object item : (Collection<?>) arg) {
						prep.setObject(index++, item);
					}
				} else {
					prep.setObject(index++, arg);
				}
			}
			return visit(prep, visitor);
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}
	}

	public static <T extends Record<T>> Set<T> query(Class<T> type, String sql, Map<String, Object> params) {
		final Set<T> found = new HashSet<>();
		query(sql, params, rowsInto(type, found));
		return found;
	}

	public static <T extends Record<T>> List<T> queryOrdered(Class<T> type, String sql, Map<String, Object> params) {
		final List<T> found = new ArrayList<>();
		query(sql, params, rowsInto(type, found));
		return found;
	}

	/** reads the ids in the first column; NULL and 0 give no key */
	public static <T extends Record<T>> Set<Key<T>> queryKeys(String sql, Map<String, Object> params, final Class<T> keyType) {
		final Set<Key<T>> found = new HashSet<>();
		query(sql, params, new ResultSetRowVisitor() {
			@Override
			public void visit(ResultSet row) throws SQLException {
				// JDBC getInt returns 0 for SQL NULL, so a NULL id also reaches Key.create as 0.
				Key<T> key = Key.create(keyType, row.getInt(1));
				if (key != null) {
					found.add(key);
				}
			}
		});
		return found;
	}

	/**
	 * Each row holds the columns of every type in turn, as "SELECT A.*, B.*" gives them. A record
	 * whose id is NULL, as from an outer join, is left out.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Fetcher query(final Class<?>[] types, String sql, Map<String, Object> params) {
		final Fetcher fetcher = new Fetcher();
		query(sql, params, new ResultSetRowVisitor() {
			@Override
			public void visit(ResultSet row) throws SQLException {
				// Example: for types {A, B} where A has 4 select columns, A is loaded from column
				// 1 and B from column 5.
				int offset = 1;
				for (Class type : types) {
					Record record = load(type, row, offset);
					// getInt reads NULL as 0, so a record absent from an outer join arrives with
					// id 0.
					if (record.id != 0) {
						fetcher.add(record);
					}
					// The offset advances even for a skipped record, so the next type's columns
					// still line up.
					offset += RecordTypeMetadata.columnCountForSelect(type);
				}
			}
		});
		return fetcher;
	}

	/**
	 * @throws NoSuchElementException when the query gives no row
	 */
	public static int queryInt(String sql, Map<String, Object> params) {
		final List<Integer> found = new ArrayList<>();
		query(sql, params, new ResultSetRowVisitor() {
			@Override
			public void visit(ResultSet row) throws SQLException {
				found.add(row.getInt(1));
			}
		});
		// Rows after the first are read but ignored.
		if (found.isEmpty()) {
			throw new NoSuchElementException("no row");
		}
		return found.get(0);
	}

	public static <T extends Record<T>> T queryFirstIfAny(Class<T> type, String sql, Map<String, Object> params) {
		// All rows are loaded in query order; only the first is returned, or null when there are
		// none.
		final List<T> found = queryOrdered(type, sql, params);
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T extends Record<T>> T require(T record) {
		final T prev = queryByKey(record.getKey());
		if (prev == null) {
			throw new NoSuchElementException(record.toString());
		}
		return prev;
	}

	private static <T extends Record<T>> ResultSetRowVisitor rowsInto(final Class<T> type, final Collection<T> dst) {
		return new ResultSetRowVisitor() {
			@Override
			public void visit(ResultSet row) throws SQLException {
				// Each row is one record whose columns start at column 1.
				dst.add(load(type, row, 1));
			}
		};
	}

	private static <T extends Record<T>> T load(Class<T> type, ResultSet row, int columnOffset) throws SQLException {
		// newRecord makes the empty instance, and doLoad fills it from the columns starting at
		// columnOffset.
		final T record = RecordManager.newRecord(type);
		record.doLoad(row, columnOffset);
		return record;
	}

	private static int visit(PreparedStatement prep, ResultSetRowVisitor visitor) throws SQLException {
		int rows = 0;
		// The result set is closed even when the visitor throws; the count covers only the rows
		// visited without error.
		try (ResultSet result = prep.executeQuery()) {
			while (result.next()) {
				visitor.visit(result);
				rows++;
			}
		}
		return rows;
	}

	private static <T extends Record<T>> String selectAll(Class<T> type) {
		return "SELECT " + RecordTypeMetadata.columnNamesForSelect(type, null) + " FROM " + tableName(type);
	}

	private static <T extends Record<T>> String tableName(Class<T> type) {
		// The name is read from the thread's config on each call, so a thread can map the same
		// type to a different table.
		return RecordManager.getThreadLocalConfig().tableDescriptor.getTableName(type);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Record<T>> Class<T> typeOf(T record) {
		// The runtime class is used, so a subclass instance takes the subclass's table and
		// columns.
		return (Class<T>) record.getClass();
	}

	private static Connection conn() {
		return SqlContext.current().conn;
	}
}
