/*
 * Base for records identified by an int id, where 0 is treated as missing: getKey, hashCode,
 * equals and compareTo all throw for it. Persistence calls are forwarded to JdbcRecordManager and
 * JdbcRecordManagerImpl. The empty validation and event methods are hooks for subclasses, and in
 * this class only doLoad calls onPostLoad and only validateThoroughly calls validate. Reflective
 * helpers walk field lists from RecordTypeMetadata: key fields for resolving through a Fetcher,
 * and data fields for copying, deep hashing, deep comparison and detailed printing.
 */
package net.mivivel.sql.data;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;

import nl.milavel.rme.common.util.Compare;

public abstract class Record<T extends Record<T>> implements Comparable<T> {
    public int id;

    /**
     * @return the key wrapping the id and this record, not using entity-resolution
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Key<T> getKey() {
        // Throws NoSuchElementException rather than building a key for id 0.
        if (id == 0)
            throw new NoSuchElementException("key to " + getClass().getSimpleName());
        Key<T> key = new Key<T>((Class<T>) getClass(), this.id);
        ((Key) key).setResolvedTo(this, null);
        return key;
    }

    // ======================================
    // keys
    // ======================================

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void resolveKeys(Fetcher fetcher) {
        List<Field> fields = RecordTypeMetadata.getKeyFields(getClass());
        for (Field field : fields) {
            try {
                // Null key fields are passed to the fetcher as they are, while unresolveKeys skips
                // them.
                fetcher.resolve((Key) field.get(this));
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void unresolveKeys() {
        List<Field> fields = RecordTypeMetadata.getKeyFields(getClass());
        for (Field field : fields) {
            try {
                Key key = (Key) field.get(this);
                if (key != null)
                    key.unresolve();
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ======================================
    // entity lifecycle
    // ======================================

    @SuppressWarnings("unchecked")
    public <X extends Record<X>> void insert() {
        // Each lifecycle method passes this record to the matching static JdbcRecordManager call;
        // X is inferred by the caller and the cast is unchecked.
        JdbcRecordManager.insert((X) this);
    }

    @SuppressWarnings("unchecked")
    public <X extends Record<X>> void update() {
        JdbcRecordManager.update((X) this);
    }

    @SuppressWarnings("unchecked")
    public <X extends Record<X>> void delete() {
        JdbcRecordManager.delete((X) this);
    }

    @SuppressWarnings("unchecked")
    public <X extends Record<X>> void save() {
        JdbcRecordManager.save((X) this);
    }

    /**
     * Field-wide copy.
     */
    public T copy() {
        T copy;
        try {
            // RecordManager.newRecord tries the registered domains' factories before reflection.
            copy = (T) RecordManager.newRecord(getClass());
        } catch (Exception exc) {
            throw new IllegalStateException(exc);
        }

        List<Field> fields = RecordTypeMetadata.getDataFields(getClass());
        for (Field field : fields) {
            try {
                Object obj = field.get(this);
                // Key values go through Key.copy(); every other value, arrays included, is
                // assigned by reference, so the copy shares such mutable objects with the
                // original.
                if (obj instanceof Key)
                    obj = ((Key<?>) obj).copy();

                field.set(copy, obj);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }

    // ======================================
    // validation
    // ======================================

    protected void validate() {
    }

    protected void validateUpdate(T curr) {
    }

    protected void validateDelete(T curr) {
    }

    /**
     * Overrides of validate() run here by default; a subclass that overrides this method must call
     * validate() itself to keep them.
     */
    protected void validateThoroughly() {
        validate();
    }

    // ======================================
    // entity lifecycle events
    // ======================================

    protected void onInserted() {
    }

    protected void onUpdated(T prev) {
    }

    protected void onDeleted(T prev) {
    }

    protected void onPostLoad() {
    }

    protected void onPreStore() {
    }

    protected void onPostStore() {
    }

    // ======================================
    // persistance
    // ======================================

    protected <E extends Enum<E>> void doLoad(ResultSet resultset, int columnOffset) throws SQLException {
        JdbcRecordManagerImpl.loadRecordFromResultset(this, resultset, columnOffset);
        // Runs only after loadRecordFromResultset has returned; if that throws SQLException, the
        // hook is skipped.
        onPostLoad();
    }

    protected <E extends Enum<E>> int doStore(PreparedStatement prep, int columnOffset) throws SQLException {
        return JdbcRecordManagerImpl.storeRecordIntoPreparedStatement(this, prep, columnOffset);
    }

    // ======================================
    // comparable
    // ======================================

    @Override
    public int hashCode() {
        // The hash is the id alone, so records of different classes with equal ids collide and
        // equals separates them; a zero id throws, so a record needs a non-zero id before it
        // enters a hash-based collection.
        handleZeroId(id);
        return id;
    }

    @Override
    public int compareTo(T that) {
        handleZeroId(this.id);
        handleZeroId(that.id);

        // Equal ids compare as 0 only when equals holds, that is for the same runtime class.
        // Otherwise the class names decide.
        int diff = this.id - that.id;
        // For ids 7 and 7 in classes a.B and a.C, equals fails on the class check, so the result
        // is "a.B".compareTo("a.C"), which is negative.
        if(diff == 0)
            diff = equals(that) ? 0 : getClass().getName().compareTo(that.getClass().getName());
        return diff;
    }

    @Override
    public boolean equals(Object obj) {
        // Because this check comes first, even x.equals(x) or x.equals(null) throws for a zero id;
        // the other id is checked only once the runtime classes match exactly, so subclasses count
        // as different.
        handleZeroId(this.id);
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (this.getClass() != obj.getClass())
            return false;
        handleZeroId(((Record<?>) obj).id);

        if (this.id == ((Record<?>) obj).id)
            return true;

        return false;
    }

    private static void handleZeroId(int id) {
        if (id == 0) {
            throw new IllegalStateException("entity.id is ZERO - trying to put it into a HashSet/HashMap? Don't!");
        }
    }

    // ======================================
    // toolbox
    // ======================================

    public int deepHashcode() {
        // Each field is XOR-ed in, then the total is multiplied by 13: an int 3 then a boolean
        // true give ((0^3)*13 ^ 1)*13 = 494. A long adds its low then its high 32 bits, and any
        // other field type, arrays included, throws UnsupportedOperationException.
        int hash = 0;
        List<Field> fields = RecordTypeMetadata.getDataFields(this.getClass());
        for (Field field : fields) {
            Class<?> fieldType = field.getType();
            try {
                if (fieldType == boolean.class) {
                    boolean value = field.getBoolean(this);
                    hash = hash ^ (value ? 1 : 0);
                } else if (fieldType == int.class) {
                    int value = field.getInt(this);
                    hash = hash ^ value;
                } else if (fieldType == long.class) {
                    long value = field.getLong(this);
                    hash = (int) (hash ^ (value >> (0 * 32)));
                    hash = (int) (hash ^ (value >> (1 * 32)));
                } else if (fieldType == String.class) {
                    String value = (String) field.get(this);
                    if (value != null)
                        hash = hash ^ value.hashCode();
                } else if (fieldType == Key.class) {
                    Key<?> value = (Key<?>) field.get(this);
                    if (value != null)
                        hash = hash ^ value.hashCode();
                } else if (fieldType.isEnum()) {
                    Object enumValue = field.get(this);
                    if (enumValue != null)
                        hash = hash ^ enumValue.hashCode();
                } else
                    throw new UnsupportedOperationException("type: " + fieldType.getSimpleName());
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }

            hash = hash * 13;
        }
        return hash;
    }

    public boolean deepEquals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (this.getClass() != obj.getClass())
            return false;

        // Unlike equals, a zero id does not throw here.
        if (id != ((Record<?>) obj).id)
            return false;

        List<Field> fields = RecordTypeMetadata.getDataFields(this.getClass());
        // The first mismatch returns false, so an unsupported field type only throws when every
        // earlier field matched; String, Key and enum values are compared with Compare.equals.
        for (Field field : fields) {
            Class<?> fieldType = field.getType();
            try {
                if (fieldType == boolean.class) {
                    boolean value1 = field.getBoolean(this);
                    boolean value2 = field.getBoolean(obj);
                    if (value1 != value2)
                        return false;
                } else if (fieldType == int.class) {
                    int value1 = field.getInt(this);
                    int value2 = field.getInt(obj);
                    if (value1 != value2)
                        return false;
                } else if (fieldType == long.class) {
                    long value1 = field.getLong(this);
                    long value2 = field.getLong(obj);
                    if (value1 != value2)
                        return false;
                } else if (fieldType == String.class) {
                    String value1 = (String) field.get(this);
                    String value2 = (String) field.get(obj);
                    if (Compare.equals(value1, value2) == false)
                        return false;
                } else if (fieldType == Key.class) {
                    Key<?> value1 = (Key<?>) field.get(this);
                    Key<?> value2 = (Key<?>) field.get(obj);
                    if (Compare.equals(value1, value2) == false)
                        return false;
                } else if (fieldType.isEnum()) {
                    Object value1 = field.get(this);
                    Object value2 = field.get(obj);
                    if (Compare.equals(value1, value2) == false)
                        return false;
                } else
                    throw new UnsupportedOperationException("type: " + fieldType.getSimpleName());
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // A zero id prints as 0 because getKey would throw for it.
        return this.getClass().getSimpleName() + "[" + (id == 0 ? "0" : getKey()) + "]";
    }

    public String toDetailedString() {
        StringBuilder sb = new StringBuilder();
        sb.append(toString()).append("{");
        List<Field> fields = RecordTypeMetadata.getDataFields(getClass());
        for (Field field : fields) {
            try {
                // The identity check against the first field puts ', ' before every field but the
                // first.
                if (field != fields.get(0))
                    sb.append(", ");
                Object val = field.get(this);
                if(val != null) {
                    // A non-null array is shown as component type and length, for example
                    // byte[16]; null values print as null.
                    if(field.getType().isArray()) {
                        val = field.getType().getComponentType().getSimpleName() + "["+Array.getLength(val)+"]";
                    }
                }
                sb.append(field.getName()).append('=').append(val);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.append("}").toString();
    }
}
