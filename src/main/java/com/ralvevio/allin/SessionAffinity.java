/*
 * Maps a keyed HMAC digest of a caller's session header, scope, protocol and model to one upstream
 * Target, so that requests in the same session reuse it. acquire returns a Lease. The first caller
 * for an unknown key becomes OWNER and holds a short reservation. Later callers get WAIT and can
 * block on that entry's latch until the owner binds or the reservation goes away, and after
 * binding they get BOUND with the preferred target. All map changes run under the instance
 * monitor, and each removal path releases the entry's latch so that waiters wake.
 */
package com.ralvevio.allin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * In-process session binding table keyed by an HMAC identity. Reservations are short-lived until bound to a target.
 */
public final class SessionAffinity {
    /**
     * BYPASS means no affinity applies (null key, or capacity filled by reservations); OWNER must
     * bind or close; WAIT means an unbound reservation exists; BOUND carries a target.
     */
    public enum State { BYPASS, OWNER, WAIT, BOUND }

    /**
     * Only differences between readings are used; a reading lower than an entry's start makes that
     * entry count as expired.
     */
    public interface Clock { long nowMillis(); }

    private final Clock clock;
    /**
     * Filled once per instance, so Keys and fingerprints only match within the same instance.
     */
    private final byte[] secret = new byte[32];
    private final int capacity;
    private final long ttlMillis;
    private final long reservationMillis;
    /**
     * The access-order flag makes every get or put move the entry to the tail, so iteration starts
     * at the least recently touched entry, which is what eviction in acquire relies on.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<Key, Entry>(16, 0.75f, true);

    public SessionAffinity(Clock clock, int capacity, long ttlMillis, long reservationMillis) {
        if (clock == null) throw new NullPointerException();
        if (capacity < 1 || ttlMillis < 1L || reservationMillis < 1L) throw new IllegalArgumentException();
        this.clock = clock; this.capacity = capacity; this.ttlMillis = ttlMillis; this.reservationMillis = reservationMillis;
        new SecureRandom().nextBytes(secret);
    }

    public SessionAffinity() {
        // Defaults are 1024 entries, a 30 minute bound TTL and a 60 second reservation, timed with
        // nanoTime so wall-clock jumps do not change ages.
        this(new Clock() { public long nowMillis() { return System.nanoTime() / 1000000L; } }, 1024, 30L * 60L * 1000L, 60L * 1000L);
    }

    private static String required(String s) {
        // The value is returned untrimmed; only null or blank is rejected.
        if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException("identity required");
        return s;
    }

    /**
     * Returns 64 lowercase hex characters of HMAC-SHA256 over the UTF-8 bytes; null, blank or
     * longer-than-1024-character input gives "" instead of throwing.
     */
    public String fingerprint(String value) {
        if (value == null || value.trim().isEmpty() || value.length() > 1024) return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            byte[] out = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            // Each byte becomes two digits, high nibble first, e.g. 0x3f gives "3f".
            for (byte b : out) hex.append(Character.forDigit((b >>> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public Key key(boolean enabled, String explicitSessionHeader, String scope, String protocol, String requestedModel) {
        // The header is not trimmed, so " a" and "a" give different keys; scope, protocol and
        // model must be non-blank or IllegalArgumentException is thrown.
        if (!enabled || explicitSessionHeader == null || explicitSessionHeader.trim().isEmpty()) return null;
        String[] parts = new String[]{explicitSessionHeader, required(scope), required(protocol), required(requestedModel)};
        try {
            Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            for (String part : parts) {
                byte[] b = part.getBytes(StandardCharsets.UTF_8);
                int n = b.length;
                // length-prefix each part so different splits cannot produce the same input
                mac.update(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
                mac.update(b);
            }
            byte[] out = mac.doFinal();
            StringBuilder hex = new StringBuilder(64);
            for (byte b : out) hex.append(Character.forDigit((b >>> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return new Key(hex.toString());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static final class Key {
        private final String digest;
        private Key(String digest) { this.digest = digest; }
        /**
         * Equality rests on the digest alone; toString deliberately omits it.
         */
        @Override public boolean equals(Object o) { return o instanceof Key && digest.equals(((Key) o).digest); }
        @Override public int hashCode() { return digest.hashCode(); }
        @Override public String toString() { return "SessionAffinity.Key"; }
    }

    public static final class Target {
        public final String provider, origin, model, credentialId;
        public Target(String provider, String origin, String model, String credentialId) {
            // All four fields must be non-blank, and equality compares all four, which invalidate
            // uses to drop only a binding that still matches.
            this.provider = required(provider); this.origin = required(origin); this.model = required(model); this.credentialId = required(credentialId);
        }
        @Override public boolean equals(Object o) {
            if (!(o instanceof Target)) return false;
            Target x = (Target) o;
            return provider.equals(x.provider) && origin.equals(x.origin) && model.equals(x.model) && credentialId.equals(x.credentialId);
        }
        @Override public int hashCode() { return Objects.hash(provider, origin, model, credentialId); }
        @Override public String toString() { return "SessionAffinity.Target"; }
    }

    private static final class Entry {
        /**
         * started times the reservation, boundAt restarts ageing once bound; done is released at
         * most once in effect, on bind or removal.
         */
        final long started; long boundAt; Target target;
        final CountDownLatch done = new CountDownLatch(1);
        Entry(long now) { started = now; }
    }

    public final class Lease implements AutoCloseable {
        public final State state;
        private final Key key; private final Entry entry;
        public final Target preferred;
        private Lease(State state, Key key, Entry entry, Target preferred) { this.state = state; this.key = key; this.entry = entry; this.preferred = preferred; }

        public boolean await(long timeoutMillis) throws InterruptedException {
            if (state != State.WAIT || timeoutMillis < 0L) throw new IllegalStateException();
            // True only means the latch opened, which happens on bind and also on removal or
            // clear, so a fresh acquire is needed to learn whether a target exists.
            return entry.done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        public boolean bind(Target target) {
            Objects.requireNonNull(target);
            if (state != State.OWNER) return false;
            synchronized (SessionAffinity.this) {
                long now = clock.nowMillis();
                // The identity check rejects a lease whose entry was purged and replaced under the
                // same key; an expired unbound reservation is removed here, waking waiters.
                if (entries.get(key) != entry || entry.target != null || expired(entry, now)) {
                    if (entries.get(key) == entry && entry.target == null) remove(key, entry);
                    return false;
                }
                // Setting boundAt switches ageing from reservationMillis to ttlMillis, e.g. bound
                // at 5000 with a TTL of 1800000 expires at 1805000.
                entry.target = target; entry.boundAt = now; entry.done.countDown(); return true;
            }
        }

        /**
         * Calling it after a successful bind leaves the binding in place, since only an unbound,
         * still-mapped entry is removed.
         */
        @Override public void close() {
            if (state != State.OWNER) return;
            synchronized (SessionAffinity.this) {
                if (entries.get(key) == entry && entry.target == null) remove(key, entry);
            }
        }
    }

    private boolean expired(Entry e, long now) {
        // Example: started at 1000 with a 60000 reservation, at now=61000 the age is 60000, which
        // is not below the limit, so it is expired.
        long age = now - (e.target == null ? e.started : e.boundAt);
        return age < 0L || age >= (e.target == null ? reservationMillis : ttlMillis);
    }

    private void remove(Key key, Entry entry) { entries.remove(key); entry.done.countDown(); }

    /**
     * Scans every entry on each acquire, so cost grows with capacity; expired waiters are woken
     * here rather than at expiry time.
     */
    private void purge(long now) {
        Iterator<Map.Entry<Key, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Entry e = it.next().getValue();
            if (expired(e, now)) { it.remove(); e.done.countDown(); }
        }
    }

    public synchronized Lease acquire(Key key) {
        if (key == null) return new Lease(State.BYPASS, null, null, null);
        long now = clock.nowMillis();
        purge(now);
        Entry e = entries.get(key);
        // An existing key never creates a second owner: unbound gives WAIT, bound gives BOUND with
        // the target as preferred.
        if (e != null) return new Lease(e.target == null ? State.WAIT : State.BOUND, key, e, e.target);
        if (entries.size() >= capacity) {
            boolean removed = false;
            Iterator<Map.Entry<Key, Entry>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Entry old = it.next().getValue();
                // Only bound entries are evicted, oldest access first; reservations are never
                // displaced, so if all capacity slots are reservations the caller bypasses.
                if (old.target != null) { it.remove(); old.done.countDown(); removed = true; break; }
            }
            if (!removed) return new Lease(State.BYPASS, null, null, null);
        }
        e = new Entry(now); entries.put(key, e);
        return new Lease(State.OWNER, key, e, null);
    }

    public synchronized void invalidate(Key key, Target expected) {
        if (key == null || expected == null) return;
        Entry e = entries.get(key);
        // A pending reservation is never removed here because its null target never equals
        // expected.
        if (e != null && expected.equals(e.target)) remove(key, e);
    }

    public synchronized void clear() {
        // Latches are released before clearing so WAIT holders return; outstanding OWNER leases
        // then fail to bind because their entry is no longer mapped.
        for (Entry e : entries.values()) e.done.countDown();
        entries.clear();
    }
}
