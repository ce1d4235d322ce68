/*
 * Derives column lists for record classes by reflection over their public fields, skipping static
 * and transient ones and treating the field named id as the primary key. getDataFields is the base
 * every other method reads. Each result goes into a static map that is guarded by synchronizing on
 * the map itself, so the work runs once per class (or per class and alias) and later calls return
 * the stored value. Where locks nest, the outer map's lock is always taken before the
 * TYPE_2_DATA_FIELDS lock.
 */
package net.mivivel.sql.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.milavel.rme.common.util.Pair;

public class RecordTypeMetadata {
	public static <T extends Record<T>> int columnCountForSelect(Class<T> type) {
		return getDataFields(type).size();
	}

	public static <T extends Record<T>> List<String> getColumnNames(Class<T> type, boolean withPK) {
		List<String> columnNames = new ArrayList<>();
		for (Field field : getDataFields(type)) {
			// The match is on the field name alone, so with withPK false the id column is dropped;
			// e.g. fields id, name, age give [name, age].
			if (!withPK && field.getName().equals("id")) {
				continue;
			}
			columnNames.add(field.getName());
		}
		return columnNames;
	}
	
	private static final Map<Pair<Class<?>,String>, String> TYPE_ALIAS_2_STMT = new HashMap<>();
	
	/** returns a comma-separated string of columns names (basically: references to all 'data' fields (including the id field)
	 * alias prefixes column names with an optional alias, ie:
	 *  columnNamesForSelect(Something.class, null) => "id, p1, p2, p3"
	 *  columnNamesForSelect(Something.class, "t") =>  "t.id, t.p1, t.p2, t.p3"
	 *  Results (for each type and alias) are cached using a HashMap internally.
	 */
	public static <T extends Record<T>> String columnNamesForSelect(Class<T> type, String alias) {
		synchronized (TYPE_ALIAS_2_STMT) {
			Pair<Class<?>, String> key = new Pair<>(type, alias);
			
			String stmt = TYPE_ALIAS_2_STMT.get(key);
			if(stmt == null) {
				// The string is built and stored while the lock is still held, so two threads
				// asking for the same pair never both compute it. Example: fields id, name, age
				// with alias "t" give "t.id, t.name, t.age"; a null alias gives "id, name, age".
				TYPE_ALIAS_2_STMT.put(key, stmt = columnNamesForSelect0(type, alias));
			}
			return stmt;
		}
	}
	
	private static <T extends Record<T>> String columnNamesForSelect0(Class<T> type, String alias) {
		StringBuilder sb = new StringBuilder();

		for (String columnName : getColumnNames(type, true)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if (alias != null) {
				sb.append(alias).append(".");
			}
			sb.append(columnName);
		}
		return sb.toString();
	}

	private static final Map<Class<?>, Field> TYPE_2_PK_FIELD = new HashMap<>();
	private static final Map<Class<?>, List<Field>> TYPE_2_KEY_FIELDS = new HashMap<>();
	private static final Map<Class<?>, List<Field>> TYPE_2_DATA_FIELDS = new HashMap<>();

	public static <T extends Record<T>> Field getPrimaryKeyField(Class<T> type) {
		synchronized (TYPE_2_PK_FIELD) {
			Field pkField = TYPE_2_PK_FIELD.get(type);

			if (pkField == null) {
				for (Field dataField : getDataFields(type)) {
					if (dataField.getName().equals("id")) {
						pkField = dataField;
					}
				}
				if (pkField == null) {
					throw new IllegalStateException("primary key field not found");
				}
				TYPE_2_PK_FIELD.put(type, pkField);
			}
			return pkField;
		}
	}

	public static <T extends Record<T>> List<Field> getKeyFields(Class<T> type) {
		synchronized (TYPE_2_KEY_FIELDS) {
			List<Field> fields = TYPE_2_KEY_FIELDS.get(type);
			if (fields == null) {
				fields = new ArrayList<>();
				for (Field field : getDataFields(type)) {
					if (field.getType() == Key.class) {
						fields.add(field);
					}
				}
				TYPE_2_KEY_FIELDS.put(type, Collections.unmodifiableList(fields));
			}
			return fields;
		}
	}
	
	/** returns the data fields in database column order, with the id field first. */
	public static <T extends Record<T>> List<Field> getDataFields(Class<T> type) {
		synchronized (TYPE_2_DATA_FIELDS) {
			List<Field> fields = TYPE_2_DATA_FIELDS.get(type);
			if (fields == null) {
				Field pkField = null;

				fields = new ArrayList<>();
				// getFields returns only public fields, including inherited ones, in an order the
				// JVM does not specify, so the non-id column order follows whatever reflection
				// reports.
				for (Field field : type.getFields()) {
					if (Modifier.isStatic(field.getModifiers())) {
						continue;
					}
					if (Modifier.isTransient(field.getModifiers())) {
						continue;
					}
					if (field.getName().equals("id")) {
						pkField = field;
					} else {
						fields.add(field);
					}
				}

				// Inserting at index 0 makes id the first column in every list and in the select
				// strings built from it.
				fields.add(0, pkField);

				TYPE_2_DATA_FIELDS.put(type, fields = Collections.unmodifiableList(fields));
			}
			return fields;
		}
	}
}
