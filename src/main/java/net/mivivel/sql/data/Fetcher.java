package net.mivivel.sql.data;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import nl.milavel.rme.common.util.GenericsUtils;
import nl.milavel.rme.common.util.MapMap;
import nl.milavel.rme.common.util.MapMap.MapMapEntry;

/**
 * Holds loaded records by type and id, and resolves {@linkplain Key}s against them.
 */
public class Fetcher {
	private final MapMap<Class<?>, Integer, Record<?>> type2id2record = new MapMap<>();

	/** a held record with the same type and id is replaced */
	public <T extends Record<T>> void add(T record) {
		type2id2record.put(record.getClass(), record.id, record);
	}

	public <T extends Record<T>> void addAll(Collection<T> records) {
		for (T record : records) {
			add(record);
		}
	}

	public <T extends Record<T>> Set<Class<T>> getEntityTypes() {
		Set<Class<T>> types = GenericsUtils.cast(type2id2record.groups());
		return new HashSet<>(types);
	}

	public <T extends Record<T>> Set<T> getEntities(Class<T> type) {
		Set<T> records = new HashSet<>();
		if (type2id2record.containsGroup(type)) {
			for (Record<?> record : type2id2record.currentGroup(type).values()) {
				records.add(type.cast(record));
			}
		}
		return records;
	}

	/** @return the held record the key refers to, or <b>null</b> */
	public <T extends Record<T>> T getEntity(Key<T> key) {
		return key.type.cast(type2id2record.get(key.type, key.id));
	}

	/**
	 * Resolves the key against the held records; a key to a record not held is flagged missing. A
	 * null key is skipped.
	 */
	public <T extends Record<T>> void resolve(Key<T> key) {
		if (key != null) {
			key.resolveWith(this);
		}
	}

	/**
	 * Resolves the keys of every held record, then lets each domain resolve the keys that point at
	 * the held records.
	 */
	public void resolve() {
		for (MapMapEntry<Class<?>, Integer, Record<?>> entry : type2id2record.entries()) {
			entry.getValue().resolveKeys(this);
		}
		for (RecordManagerDomain domain : RecordManagerDomain.Access.get()) {
			domain.resolveInboundForeignKeys(this);
		}
	}
}
