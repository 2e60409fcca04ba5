/*
 * Tracks per-account credentials for concurrent callers and serialises their refresh. register
 * installs credentials under an id with a new generation number and invalidates any earlier entry;
 * acquire hands out a Lease snapshotting that entry. refresh lets one caller at a time run the
 * refresh operation outside the monitor, then compare-and-replace the result in storage before
 * publishing it while other callers wait. finish records a request outcome and may start a
 * cooldown; retire invalidates everything.
 */
package com.ralvevio.allin;

import java.util.HashMap;
import java.util.Map;

final class MiniMaxLifecycle {
    interface Clock { long now(); }

    static final class Credentials {
        final String access;
        final String refresh;
        final long expires;

        Credentials(String access, String refresh, long expires) {
            // Both tokens must be non-empty; expires is not checked and is compared against the
            // injected clock.
            if (access == null || access.isEmpty() || refresh == null || refresh.isEmpty())
                throw new IllegalArgumentException("incomplete credentials");
            this.access = access;
            this.refresh = refresh;
            this.expires = expires;
        }
    }

    static final class Lease {
        final String id;
        final long generation;
        final Credentials credentials;
        private final Entry entry;
        private boolean finished;

        private Lease(String id, Entry e) {
            this.id = id;
            generation = e.generation;
            credentials = e.current;
            this.entry = e;
        }
    }

    static final class Unavailable extends Exception {
        Unavailable(String m) { super(m); }
    }

    interface Refresh { Credentials run(Credentials old) throws Exception; }
    interface Persist {
        boolean replace(String id, long generation, Credentials expected, Credentials replacement) throws Exception;
    }

    enum Outcome { SUCCESS, REJECTED, UNKNOWN, CANCELLED_BEFORE_SEND, CANCELLED_AFTER_SEND }

    private static final class Entry {
        final long generation;
        Credentials current;
        /**
         * poisoned is set when a refresh fails on a live entry, and from then on acquire and
         * refresh refuse it until the id is registered again.
         */
        boolean valid = true, poisoned, refreshing;
        long cooldownUntil;
        Entry(long g, Credentials c) { generation = g; current = c; }
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final Clock clock;
    private long serial;
    private boolean retired;

    MiniMaxLifecycle(Clock clock) { this.clock = clock; }

    synchronized long register(String id, Credentials persisted) {
        if (retired || id == null || id.isEmpty() || persisted == null)
            throw new IllegalStateException("invalid registration");
        // Re-registering invalidates the old entry, so leases from it stop being live; generations
        // strictly increase.
        invalidate(id);
        Entry e = new Entry(++serial, persisted);
        entries.put(id, e);
        return e.generation;
    }

    synchronized void invalidate(String id) {
        Entry e = entries.remove(id);
        if (e != null) e.valid = false;
        notifyAll();
    }

    synchronized void retire() {
        retired = true;
        for (Entry e : entries.values()) e.valid = false;
        entries.clear();
        notifyAll();
    }

    private boolean live(String id, Entry e) {
        // The identity check makes an entry replaced under the same id count as dead.
        return !retired && e.valid && entries.get(id) == e;
    }

    synchronized Lease acquire(String id) throws Unavailable {
        Entry e = entries.get(id);
        if (e == null || !live(id, e) || e.poisoned || e.cooldownUntil > clock.now())
            throw new Unavailable("account unavailable");
        return new Lease(id, e);
    }

    /** Runs the operation outside the lock while holding this entry's refresh authority. */
    Lease refresh(Lease observed, boolean force, long leadMillis,
                  Refresh operation, Persist persist) throws Exception {
        Entry e = observed.entry;
        Credentials old;
        synchronized (this) {
            while (true) {
                if (!live(observed.id, e) || e.poisoned || e.cooldownUntil > clock.now())
                    throw new Unavailable("account invalidated or cooling");
                // Another caller already refreshed these credentials, so a lease on the newer ones
                // is returned instead of refreshing twice.
                if (e.current != observed.credentials) return new Lease(observed.id, e);
                // Unless forced, refresh happens only near expiry; e.g. now 1000, lead 300,
                // expires 1500 returns without refreshing.
                if (!force && e.current.expires > clock.now() + leadMillis)
                    return new Lease(observed.id, e);
                if (!e.refreshing) { e.refreshing = true; old = e.current; break; }
                // Waits until the running refresh ends or the entry is invalidated, then rechecks
                // every condition.
                wait();
            }
        }
        boolean completed = false;
        try {
            Credentials next = operation.run(old);
            if (next == null) throw new Unavailable("refresh outcome unknown");
            synchronized (this) {
                if (!live(observed.id, e)) throw new Unavailable("account invalidated during refresh");
            }
            if (!persist.replace(observed.id, e.generation, old, next))
                throw new Unavailable("persist rejected");
            synchronized (this) {
                if (!live(observed.id, e)) throw new Unavailable("account invalidated during persist");
                e.current = next;
                completed = true;
                return new Lease(observed.id, e);
            }
        } finally {
            synchronized (this) {
                // A null result, a rejected persist or any exception poisons a still-live entry;
                // in every case the refreshing flag is cleared and waiters are woken.
                if (!completed && live(observed.id, e)) e.poisoned = true;
                e.refreshing = false;
                notifyAll();
            }
        }
    }

    synchronized boolean isCurrent(Lease lease) {
        return lease != null && live(lease.id, lease.entry)
                && !lease.entry.poisoned && lease.entry.current == lease.credentials;
    }

    synchronized boolean finish(Lease lease, Outcome outcome, long cooldownMillis) {
        // Each lease can be finished once; later calls return false.
        if (lease == null || lease.finished) return false;
        lease.finished = true;
        if (live(lease.id, lease.entry) && cooldownMillis > 0
                && outcome != Outcome.SUCCESS && outcome != Outcome.CANCELLED_BEFORE_SEND) {
            long now = clock.now();
            // Cooldown only ever extends and saturates at Long.MAX_VALUE; e.g. now 1000 with 500
            // ms cooldown sets 1500.
            lease.entry.cooldownUntil = Math.max(lease.entry.cooldownUntil,
                    now <= Long.MAX_VALUE - cooldownMillis ? now + cooldownMillis : Long.MAX_VALUE);
        }
        return true;
    }
}
