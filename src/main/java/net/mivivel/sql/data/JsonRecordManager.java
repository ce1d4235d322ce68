/*
 * Converts records to and from Gson trees by reflecting over the data fields that
 * RecordTypeMetadata reports for each class. toJson writes each supported field type in a fixed
 * form: booleans, ints, longs and strings as primitives, the id field and Key fields as strings
 * from JsonPublicIdCodec, dates as epoch milliseconds, enums by name, and String arrays as arrays.
 * fromJson reads that same form back through jsonElementToObject. Both directions run an optional
 * JsonTransformer after the fields, and the collection helpers build arrays, id-keyed maps and
 * per-type lookup tables on top of them.
 */
package net.mivivel.sql.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.milavel.rme.common.util.EnumLookup;

public class JsonRecordManager {
	public static <T extends Record<T>, E extends Enum<E>> JsonElement toJson(T record) {
		return toJson(record, null);
	}

	public static <T extends Record<T>, E extends Enum<E>> JsonElement toJson(T record, JsonTransformer<T> transformer) {
		if (record == null) {
			return JsonNull.INSTANCE;
		}

		final JsonObject json = new JsonObject();

		final List<Field> fields = RecordTypeMetadata.getDataFields(record.getClass());
		for (Field field : fields) {
			final Class<?> fieldType = field.getType();

			try {
				if (fieldType == boolean.class) {
					json.add(field.getName(), new JsonPrimitive(field.getBoolean(record)));
				} else if (fieldType == int.class) {
					// Only an int field named exactly id goes through the codec, so with the raw
					// codec id 7 is written as "7" while other int fields stay JSON numbers.
					if (field.getName().equals("id")) {
						json.add(field.getName(), new JsonPrimitive(JsonPublicIdCodec.encode(record.getClass(), field.getInt(record))));
					} else {
						json.add(field.getName(), new JsonPrimitive(field.getInt(record)));
					}
				} else if (fieldType == long.class) {
					json.add(field.getName(), new JsonPrimitive(field.getLong(record)));
				} else if (fieldType == String.class) {
					String str = (String) field.get(record);
					json.add(field.getName(), str == null ? JsonNull.INSTANCE : new JsonPrimitive(str));
				} else if (fieldType == Key.class) {
					Key<?> key = (Key<?>) field.get(record);
					if (key == null) {
						json.add(field.getName(), JsonNull.INSTANCE);
					} else {
						json.add(field.getName(), new JsonPrimitive(JsonPublicIdCodec.encode(key.type, key.id)));
					}
				} else if (fieldType == Date.class) {
					Date date = (Date) field.get(record);
					if (date == null) {
						json.add(field.getName(), JsonNull.INSTANCE);
					} else {
						// Milliseconds since the epoch, which jsonElementToObject turns back into
						// a Date.
						json.add(field.getName(), new JsonPrimitive(date.getTime()));
					}
				} else if (fieldType.isEnum()) {
					@SuppressWarnings("unchecked")
					E enumValue = (E) field.get(record);
					if (enumValue == null) {
						json.add(field.getName(), JsonNull.INSTANCE);
					} else {
						json.add(field.getName(), new JsonPrimitive(enumValue.name()));
					}
				} else if (fieldType.isArray()) {
					Object val = field.get(record);
					if (val == null) {
						json.add(field.getName(), JsonNull.INSTANCE);
						continue;
					}
					// Only String arrays are written; any other array or field type throws, so a
					// new field type needs a branch here and in jsonElementToObject.
					if (fieldType == String[].class) {
						String[] arr = (String[]) val;
						JsonArray vals = new JsonArray();
						for (int i = 0; i < arr.length; i++) {
							vals.add(arr[i] == null ? JsonNull.INSTANCE : new JsonPrimitive(arr[i]));
						}
						json.add(field.getName(), vals);
					} else {
						throw new UnsupportedOperationException("type: " + fieldType.getSimpleName());
					}
				} else {
					throw new UnsupportedOperationException("type: " + fieldType.getSimpleName());
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		// Runs after every field is written, so it can add extra members or replace ones set
		// above.
		if (transformer != null) {
			transformer.transform(record, json);
		}

		return json;
	}

	public static <T extends Record<T>> JsonArray toJsonArray(Collection<T> records) {
		return toJsonArray(records, null);
	}

	public static <T extends Record<T>> JsonArray toJsonArray(Collection<T> records, JsonTransformer<T> transformer) {
		JsonArray arr = new JsonArray();
		for (T r : records) {
			arr.add(toJson(r, transformer));
		}
		return arr;
	}

	public static <T extends Record<T>> JsonObject toJsonMap(Collection<T> records) {
		return toJsonMap(records, null);
	}

	public static <T extends Record<T>> JsonObject toJsonMap(Collection<T> records, JsonTransformer<T> transformer) {
		JsonObject obj = new JsonObject();
		for (T r : records) {
			// Members are keyed by encoded id, so a record whose id encodes the same as an earlier
			// one replaces it.
			obj.add(JsonPublicIdCodec.encode(r), toJson(r, transformer));
		}
		return obj;
	}

	public static <T extends Record<T>> JsonObject toJsonLookupTables(Fetcher f) {
		JsonObject holder = new JsonObject();
		for (Class<T> type : f.<T> getEntityTypes()) {
			// Keys each table by simple class name, the same string fromJsonLookupTables passes to
			// RecordManager.lookupTypeByName.
			holder.add(type.getSimpleName(), toJsonMap(f.<T> getEntities(type)));
		}
		return holder;
	}

	public static <T extends Record<T>> Fetcher fromJsonLookupTables(JsonObject json) {
		Fetcher f = new Fetcher();

		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			Class<T> type = RecordManager.lookupTypeByName(entry.getKey());
			JsonObject map = (JsonObject) entry.getValue();
			// The map keys are ignored here; each record's id is read back from its own "id"
			// member.
			for (Map.Entry<String, JsonElement> entry2 : map.entrySet()) {
				f.add(fromJson(type, (JsonObject) entry2.getValue()));
			}
		}

		return f;
	}

	public static <T extends Record<T>, E extends Enum<E>> T fromJson(Class<T> type, JsonObject json) {
		return fromJson(type, json, null);
	}

	public static <T extends Record<T>, E extends Enum<E>> T fromJson(Class<T> type, JsonObject json, JsonTransformer<T> transformer) {
		try {
			// Needs an accessible no-argument constructor; its failure, and any failure while
			// copying fields, is rethrown as IllegalStateException.
			return fromJson(type.newInstance(), json, transformer);
		} catch (Exception exc) {
			throw new IllegalStateException(exc);
		}
	}

	public static <T extends Record<T>, P extends Record<P>, E extends Enum<E>> T fromJson(T record, JsonObject json) {
		return fromJson(record, json, null);
	}

	public static <T extends Record<T>, P extends Record<P>, E extends Enum<E>> T fromJson(T record, JsonObject json, JsonTransformer<T> transformer) {
		final List<Field> fields = RecordTypeMetadata.getDataFields(record.getClass());
		for (Field field : fields) {
			String fieldName = field.getName();
			Class<?> fieldType = field.getType();

			try {
				if (fieldName.equals("id")) {
					// A missing or null id leaves the record at id 0.
					if (json.has("id") && !json.get("id").isJsonNull()) {
						field.setInt(record, JsonPublicIdCodec.decode(record.getClass(), json.get("id").getAsString()));
					} else {
						field.setInt(record, 0);
					}
				} else {
					Object val = jsonElementToObject(json.get(fieldName), fieldType);
					if (fieldType == Key.class) {
						if (val != null) {
							@SuppressWarnings("unchecked")
							Class<? extends Record<P>> fkType = field.getAnnotation(ForeignKey.class).type();
							// The string from jsonElementToObject is decoded against the type
							// named in the field's ForeignKey annotation; an id that decodes to 0
							// gives a null key.
							val = JsonPublicIdCodec.decodeAsKey((Class<P>) fkType, (String) val);
						}
					}
					field.set(record, val);
				}
			} catch (Exception e) {
				// The message names the failing member as Class.field; for example, a missing
				// member for an int field makes getAsInt throw NullPointerException, which is
				// reported here.
				throw new IllegalStateException("field: " + record.getClass().getSimpleName() + "." + field.getName(), e);
			}
		}
		if (transformer != null) {
			transformer.transform(record, json);
		}

		return record;
	}

	private static <T extends Record<T>, E extends Enum<E>> Object jsonElementToObject(JsonElement elem, Class<?> type) {
		// The primitive branches have no null check, so a missing member passes null and the getAs
		// call throws.
		if (type == boolean.class) {
			return elem.getAsBoolean();
		}
		if (type == int.class) {
			return elem.getAsInt();
		}
		if (type == long.class) {
			return elem.getAsLong();
		}

		// Key fields come back as the encoded string; fromJson then turns that string into a Key.
		if (type == String.class || type == Key.class) {
			return (elem == null || elem.isJsonNull()) ? null : elem.getAsString();
		}

		if (type == Date.class) {
			return (elem == null || elem.isJsonNull()) ? null : new Date(elem.getAsLong());
		}

		if (type.isEnum()) {
			return (elem == null || elem.isJsonNull()) ? null : EnumLookup.fromString((Class<E>) type, elem.getAsString(), null);
		}

		if (type.isArray()) {
			if (elem == null || elem.isJsonNull()) {
				return null;
			}
			// Converts each element recursively by component type, so String arrays read back, and
			// an array of records builds each element through fromJson.
			Class<?> comp = type.getComponentType();
			JsonArray src = elem.getAsJsonArray();
			Object dst = Array.newInstance(comp, src.size());
			for (int i = 0; i < src.size(); i++) {
				Array.set(dst, i, jsonElementToObject(src.get(i), comp));
			}
			return dst;
		}

		if (Record.class.isAssignableFrom(type)) {
			// Nested record objects are built with fromJson and no transformer.
			return (elem == null || elem.isJsonNull()) ? null : fromJson((Class<T>) type, (JsonObject) elem);
		}

		throw new UnsupportedOperationException("type: " + type.getSimpleName());
	}

	public static interface JsonTransformer<T extends Record<T>> {
		public void transform(T record, JsonObject json);
	}
}
