package net.mivivel.sql.data;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Moves the data fields of a record, in {@linkplain RecordTypeMetadata#getDataFields(Class)} order,
 * between JDBC and the record. A Key is stored as the id it refers to (NULL for none), an enum by
 * its constant name.
 */
class JdbcRecordManagerImpl {
	/**
	 * Reads every data field, the id included, from the columns starting at columnOffset.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static <E extends Enum<E>> void loadRecordFromResultset(Record<?> record, ResultSet resultset, int columnOffset)
			throws SQLException {
		final List<Field> fields = RecordTypeMetadata.getDataFields((Class) record.getClass());
		int column = columnOffset;
		for (Field field : fields) {
			final Class<?> fieldType = field.getType();
			final Object value;
			if (fieldType == boolean.class) {
				value = resultset.getBoolean(column);
			} else if (fieldType == int.class) {
				value = resultset.getInt(column);
			} else if (fieldType == long.class) {
				value = resultset.getLong(column);
			} else if (fieldType == String.class) {
				value = resultset.getString(column);
			} else if (fieldType == Key.class) {
				value = Key.create(field.getAnnotation(ForeignKey.class).type(), resultset.getInt(column));
			} else if (fieldType.isEnum()) {
				String name = resultset.getString(column);
				value = name == null ? null : Enum.valueOf((Class<E>) fieldType, name);
			} else {
				throw new UnsupportedOperationException("type: " + fieldType.getSimpleName());
			}
			column++;

			try {
				field.set(record, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Sets every data field but the id as parameters, starting at columnOffset.
	 * @return the index of the parameter after the last one set
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static int storeRecordIntoPreparedStatement(Record<?> record, PreparedStatement prep, int columnOffset)
			throws SQLException {
		final List<Field> fields = RecordTypeMetadata.getDataFields((Class) record.getClass());
		int column = columnOffset;
		for (Field field : fields) {
			if (field.getName().equals("id")) {
				continue;
			}
			final Class<?> fieldType = field.getType();
			final Object value;
			try {
				value = field.get(record);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}

			if (fieldType == boolean.class || fieldType == int.class || fieldType == long.class) {
				prep.setObject(column, value);
			} else if (fieldType == String.class) {
				prep.setString(column, (String) value);
			} else if (fieldType == Key.class) {
				if (value == null) {
					prep.setNull(column, Types.INTEGER);
				} else {
					prep.setInt(column, ((Key<?>) value).id);
				}
			} else if (fieldType.isEnum()) {
				prep.setString(column, value == null ? null : ((Enum<?>) value).name());
			} else {
				throw new UnsupportedOperationException("type: " + fieldType.getSimpleName());
			}
			column++;
		}
		return column;
	}
}
