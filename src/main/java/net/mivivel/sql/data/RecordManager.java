/*
 * Static helpers for records. lookupTypeByName maps a simple name to a record class: it asks the
 * registered RecordManagerDomain instances in order and caches each answer found. newRecord asks
 * the same domains for an instance and falls back to reflection. Uncached lookups and every
 * newRecord call go through RecordManagerDomain.Access.get(), which closes domain registration. A
 * Config held in a WebContextThreadLocal carries flags and the TableDescriptor that other code
 * reads, with push and pop to save and restore them. Further helpers turn record sets into key
 * maps, copy record lists and print records grouped by class.
 */
package net.mivivel.sql.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import log.Log;

import nl.milavel.rme.common.util.GenericsUtils;
import nl.milavel.rme.common.util.MapList;
import nl.milavel.rme.common.util.WebContextThreadLocal;

public class RecordManager {
    static class ConfigLocal extends WebContextThreadLocal<Config> {
        @Override
        protected Config initialValue() {
            return new Config();
        }
    }

    private static final Map<String, Class<?>> SIMPLE_NAME_2_TYPE = new HashMap<String, Class<?>>();

    @SuppressWarnings("unchecked")
    public static <T extends Record<T>> Class<T> lookupTypeByName(final String simpleName) {
        // The lock is held while domains are asked, so concurrent lookups wait; a name no domain
        // knows throws each time, because only found types are cached.
        synchronized (SIMPLE_NAME_2_TYPE) {
            Class<?> type = SIMPLE_NAME_2_TYPE.get(simpleName);
            if (type != null)
                ;
            else if (SIMPLE_NAME_2_TYPE.containsKey(simpleName))
                ;
            else {
                List<RecordManagerDomain> domains = RecordManagerDomain.Access.get();
                for (int i = 0, len = domains.size(); i < len && type == null; i++)
                    type = domains.get(i).lookup(simpleName);

                if (type == null)
                    throw new IllegalStateException("type not found for: '" + simpleName + "'");

                SIMPLE_NAME_2_TYPE.put(simpleName, type);
            }
            return (Class<T>) type;
        }
    }

    private static Set<Class<?>> WARNED_FOR_TYPES = Collections.synchronizedSet(new HashSet<Class<?>>());

    /**
     * Constructs an instance of the given record type.
     * @throws IllegalStateException if the instance could not be created
     */
    public static <T extends Record<T>> T newRecord(Class<T> type) {
        // Domains are asked in registration order and the first non-null instance wins; only when
        // none answers is the no-argument constructor used through reflection.
        List<RecordManagerDomain> ctxs = RecordManagerDomain.Access.get();
        for (int i = 0, len = ctxs.size(); i < len; i++) {
            T record = ctxs.get(i).newRecord(type);
            if (record != null)
                return record;
        }

        try {
            // The warning appears once per type; add is only evaluated when output is allowed, so
            // a type first created while allowOutput is false is still warned about later.
            if (getThreadLocalConfig().allowOutput && WARNED_FOR_TYPES.add(type)) {
                Log.warn("using reflection to create instance of: " + type);
            }
            return type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Record<T>> Set<Key<T>> fromEntitiesToKeys(Set<T> records) {
        // getKey throws for a zero id, so every record needs one; the set returned is the key view
        // of a newly built map.
        return fromSetToMap(records).keySet();
    }

    public static <T extends Record<T>> Map<Key<T>, T> fromSetToMap(Set<T> records) {
        Map<Key<T>, T> key2record = new HashMap<Key<T>, T>();
        for (T record : records)
            key2record.put(record.getKey(), record);
        return key2record;
    }

    static Collection<List<Record<?>>> splitOnTypes(Collection<Record<?>> rows) {
        MapList<Class<?>, Record<?>> type2items = new MapList<>();
        for (Record<?> row : rows)
            type2items.add(row.getClass(), row);
        return type2items.values();
    }

    public static <T extends Record<T>> List<T> copy(Collection<T> rows) {
        List<T> list = new ArrayList<T>();
        for(T row : rows)
            list.add(row.copy());
        return list;
    }

    public static <T extends Record<T>> String toDetailedString(Collection<Record<?>> rows) {
        StringBuilder sb = new StringBuilder();
        for(List<Record<?>> list : splitOnTypes(rows)) {
            sb.append(list.get(0).getClass().getSimpleName());
            sb.append(" ("+list.size()+"x)\r\n");
            List<T> typed = GenericsUtils.cast(list);
            for(T item : typed) {
                sb.append("\t"+item.toDetailedString()+"\r\n");
            }
        }
        return sb.toString();
    }

    public static class Config {
        private static final int STACK_SIZE = 16;
        public boolean validateOnStore = true;
        public boolean callEventHandlers = true;
        public boolean allowOutput = true;
        public TableDescriptor tableDescriptor = new TableDescriptor() {
            @Override
            public <T extends Record<T>> String getTableName(Class<T> type) {
                // A type without @TableName makes getAnnotation return null, so this call throws
                // NullPointerException.
                return type.getAnnotation(TableName.class).name();
            }
        };

        /**
         * One slot per nesting level; a 17th push without a pop overruns STACK_SIZE and throws
         * ArrayIndexOutOfBoundsException.
         */
        private final boolean[] validateOnStoreStack = new boolean[STACK_SIZE];
        private final boolean[] callEventHandlersStack = new boolean[STACK_SIZE];
        private final boolean[] allowOutputStack = new boolean[STACK_SIZE];
        private final TableDescriptor[] tableDescriptorStack = new TableDescriptor[STACK_SIZE];
        private int stackPointer = 0;

        /**
         * push only saves the values, which stay in force until the caller changes them; each push
         * needs a matching pop to restore them.
         */
        public void push() {
            validateOnStoreStack[stackPointer] = validateOnStore;
            callEventHandlersStack[stackPointer] = callEventHandlers;
            allowOutputStack[stackPointer] = allowOutput;
            tableDescriptorStack[stackPointer] = tableDescriptor;
            stackPointer++;
        }

        public void pop() {
            if (stackPointer == 0)
                throw new NoSuchElementException();
            stackPointer--;
            validateOnStore = validateOnStoreStack[stackPointer];
            callEventHandlers = callEventHandlersStack[stackPointer];
            allowOutput = allowOutputStack[stackPointer];
            tableDescriptor = tableDescriptorStack[stackPointer];
        }
    }

    static final WebContextThreadLocal<Config> local_config = new ConfigLocal();

    public static Config getThreadLocalConfig() {
        return local_config.get();
    }

    public static interface TableDescriptor {
        public <T extends Record<T>> String getTableName(Class<T> type);
    }
}
