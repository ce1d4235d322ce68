/*
 * Builds a SQL statement piece by piece, together with a map of named parameter values. Each
 * terminal query method hands the text and the map to JdbcRecordManager. Fragments are appended in
 * call order, so withSQL calls must follow the statement's clause order. Terminal calls leave the
 * text and the parameters in place, so the same instance can be changed and run again.
 */
package net.mivivel.sql.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mivivel.sql.ResultSetRowVisitor;

import nl.milavel.rme.common.util.Text;

public class RecordQuery {
	private final StringBuilder query = new StringBuilder();
	private final Map<String, Object> params = new HashMap<>();
	
	public RecordQuery withSQL(String sql) {
		// Each fragment ends in CRLF so consecutive fragments never run together, e.g. "SELECT *"
		// then "FROM t" yields "SELECT *\r\nFROM t\r\n".
		query.append(sql).append("\r\n");
		return this;
	}
	
	/** returns the statement instance to allow easy client-side assigning */
	public RecordQuery clearParam(String prop) {
		prop = Text.trimToNull(prop);
		if (prop == null)
			throw new IllegalArgumentException();
		if (!params.containsKey(prop))
			throw new IllegalStateException("missing parameter: '" + prop + "'");
		
		params.remove(prop);
		return this;
	}
	
	/** returns the statement instance to allow easy client-side assigning */
	public RecordQuery withParam(String prop, Object val) {
		prop = Text.trimToNull(prop);
		if (prop == null)
			throw new IllegalArgumentException();
		// The check uses containsKey rather than get, so a name bound to null still counts as set
		// and a second withParam for it fails; call clearParam first to rebind it.
		if (params.containsKey(prop))
			throw new IllegalStateException("duplicate parameter: '" + prop + "'");
		
		params.put(prop, val);
		return this;
	}
	
	public int query(ResultSetRowVisitor rowVisitor) {
		return JdbcRecordManager.query(query.toString(), params, rowVisitor);
	}

	public <T extends Record<T>> Set<T> query(Class<T> type) {
		return JdbcRecordManager.query(type, query.toString(), params);
	}
	
	public <T extends Record<T>> List<T> queryOrdered(Class<T> type) {
		return JdbcRecordManager.queryOrdered(type, query.toString(), params);
	}

	public <T extends Record<T>> Set<Key<T>> queryKeys(Class<T> keyType) {
		return JdbcRecordManager.queryKeys(query.toString(), params, keyType);
	}

	public Fetcher query(Class<?>... types) {
		return JdbcRecordManager.query(types, query.toString(), params);
	}
	
	/** returns the int value in the first column of the result row. */
	public int queryInt() {
		return JdbcRecordManager.queryInt(query.toString(), params);
	}

	/** returns the instance in the first result or null if none */
	public <T extends Record<T>> T queryFirstIfAny(Class<T> type) {
		return JdbcRecordManager.queryFirstIfAny(type, query.toString(), params);
	}

	
	public String debug() {
		QueryRewriter qr = new QueryRewriter(query.toString());
		qr.rewrite(params);
		return qr.debug();
	}
}
