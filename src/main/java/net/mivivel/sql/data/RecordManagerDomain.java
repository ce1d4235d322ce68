/*
 * Domains supply record classes by simple name and record instances to RecordManager, and Access
 * holds the registered domains. Every registration must come before the first get(), which marks
 * the domains as accessed and returns them in registration order, logging a warning once if there
 * are none.
 */
package net.mivivel.sql.data;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Log;

public interface RecordManagerDomain {
    <T extends Record<T>> Class<T> lookup(String simpleName);

    <T extends Record<T>> T newRecord(Class<T> type);

    void resolveInboundForeignKeys(Fetcher fetcher);

    public static final class Access {
        private static final Object MUTEX = new Object();
        private static final Set<RecordManagerDomain> DOMAIN_SET = new CopyOnWriteArraySet<>();
        private static final List<RecordManagerDomain> DOMAIN_LIST = new CopyOnWriteArrayList<>();
        private static boolean ACCESSED = false;

        /**
         * Registers a domain. This must happen before the domains are first accessed,
         * and each domain may be registered only once.
         */
        public static void register(RecordManagerDomain domain) {
            if(ACCESSED)
                throw new IllegalStateException("cannot register app-contexts when already accessed");
            synchronized (MUTEX) {
                // The set rejects a domain already registered, as judged by its equals, and the
                // list keeps registration order for lookups.
                if(!DOMAIN_SET.add(domain))
                    throw new IllegalStateException("duplicate project domain");
                DOMAIN_LIST.add(domain);
            }
        }

        private static AtomicBoolean HAS_WARNED_ABOUT_NO_DOMAINS = new AtomicBoolean();

        public static List<RecordManagerDomain> get() {
            ACCESSED = true;
            // compareAndSet lets only the first caller that finds no domains log the warning.
            if(DOMAIN_LIST.isEmpty() && HAS_WARNED_ABOUT_NO_DOMAINS.compareAndSet(false, true)) {
                Log.warn("no domains defined");
            }
            return DOMAIN_LIST;
        }
    }
}
