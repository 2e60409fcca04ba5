/*
 * Governs outbound requests across named domains. Each domain has a Policy giving a minimum
 * spacing between sends, a cap on requests per sliding 60-second window, an in-flight cap, a queue
 * cap and a maximum wait. Callers name a set of configured domains to tryAcquire or await. delay()
 * computes the longest wait any of them imposes, and blockedByEarlier() keeps arrival order so a
 * caller cannot overtake an earlier queued waiter sharing a limited domain. A granted Ticket holds
 * one active and one reserved slot per domain, which markSent and close release. All state is
 * guarded by the limiter's monitor, and each change calls notifyAll so waiting callers re-check.
 */
package com.ralvevio.allin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Shared, fair, bounded outbound capacity governor. */
public final class OutboundLimiter {
    public static final Clock SYSTEM_CLOCK = new Clock() { public long nanoTime() { return System.nanoTime(); } };
    private static final Cancellation NEVER = new Cancellation() { public boolean isCancelled() { return false; } };

    public interface Clock { long nanoTime(); }
    public interface Cancellation { boolean isCancelled(); }

    public enum Status { ACQUIRED, WOULD_BLOCK, QUEUE_FULL, WAIT_TIMEOUT, DEADLINE, CANCELLED, STOPPED, CAPACITY }

    public static final class Policy {
        public final long minIntervalMillis; public final int rpm; public final int maxInFlight; public final int maxQueue; public final long maxWaitMillis;
        public Policy(long minIntervalMillis, int rpm, int maxInFlight, int maxQueue, long maxWaitMillis) {
            // Zero turns a limit off; the upper bounds cap spacing and waits at five minutes, rate
            // at 10000 per minute, in-flight at 64 and queue at 128.
            if (minIntervalMillis < 0 || rpm < 0 || maxInFlight < 0 || maxQueue < 0 || maxWaitMillis < 0
                    || minIntervalMillis > 300000 || maxWaitMillis > 300000 || rpm > 10000
                    || maxInFlight > 64 || maxQueue > 128) {
                throw new IllegalArgumentException("invalid limit");
            }
            this.minIntervalMillis = minIntervalMillis; this.rpm = rpm; this.maxInFlight = maxInFlight; this.maxQueue = maxQueue; this.maxWaitMillis = maxWaitMillis;
        }
        public static Policy fromJson(JSONObject o) {
            if (o == null) throw new IllegalArgumentException("settings required");
            Set<String> allowed = new HashSet<>(Arrays.asList("minIntervalMillis","rpm","maxInFlight","maxQueue","maxWaitMillis"));
            for (Iterator<String> it = o.keys(); it.hasNext();) if (!allowed.contains(it.next())) throw new IllegalArgumentException("unknown limit field");
            // The caps passed to number() keep the int casts exact and keep a millisecond value
            // times 1_000_000 inside long range; the constructor then applies the real bounds.
            return new Policy(number(o, "minIntervalMillis", 9223372036854L), (int) number(o, "rpm", Integer.MAX_VALUE),
                    (int) number(o, "maxInFlight", Integer.MAX_VALUE), (int) number(o, "maxQueue", Integer.MAX_VALUE),
                    number(o, "maxWaitMillis", 9223372036854L));
        }
        private static long number(JSONObject o, String name, long limit) {
            // An absent field reads as 0, which disables that limit.
            if (!o.has(name)) return 0;
            Object raw = o.opt(name); if (!(raw instanceof Number)) throw new IllegalArgumentException("invalid " + name);
            double d = ((Number) raw).doubleValue(); long v = ((Number) raw).longValue();
            // Comparing the double with its long form rejects fractions: 1.5 gives d 1.5 but v 1,
            // so it fails.
            if (Double.isNaN(d) || Double.isInfinite(d) || d < 0 || d > limit || d != v || v < 0 || v > limit)
                throw new IllegalArgumentException("invalid " + name);
            return v;
        }
    }

    public static final class Result {
        /**
         * Only ACQUIRED carries a ticket; retryAfterMillis is 0 when no wake-up time is known.
         */
        public final Status status; public final Ticket ticket; public final long retryAfterMillis;
        private Result(Status status, Ticket ticket, long refill) { this.status = status; this.ticket = ticket; this.retryAfterMillis = refill; }
    }

    /**
     * Waiters are matched by identity, both when removed from the queue and when a waiter finds
     * its own place in it.
     */
    private static final class Waiter { final List<String> domains; Waiter(List<String> domains) { this.domains = domains; } }
    private static final long SECOND = 1_000_000_000L;
    private static final long WINDOW = 60L * SECOND;

    private final Clock clock; private final Map<String, State> states = new HashMap<>();
    private final ArrayDeque<Waiter> queue = new ArrayDeque<>();
    /**
     * Once stopped is set, no path here clears it.
     */
    private final int maxDomains; private final int maxWaiters; private boolean stopped;

    public final class Ticket implements AutoCloseable {
        private final List<String> domains; private boolean sent; private boolean closed;
        private Ticket(List<String> domains) { this.domains = domains; }
        public void markSent() {
            synchronized (OutboundLimiter.this) {
                if (closed) throw new IllegalStateException("closed ticket");
                if (sent) return;
                long n = clock.nanoTime();
                for (String d : domains) {
                    // Pruning first leaves only in-window timestamps. The reservation turns into a
                    // recorded send, and lastSent becomes valid for minimum-spacing checks.
                    State s = states.get(d); prune(s, n); s.reserved--; s.sent = true; s.lastSent = n; s.sends.addLast(n);
                    // The history is capped at 10000 entries; the evicted timestamp becomes
                    // overflowAt, and delay() holds rate-limited domains until that time leaves
                    // the window.
                    if (s.sends.size() > 10_000) { s.overflowAt = s.sends.removeFirst(); s.overflow = true; }
                }
                // A repeated markSent does nothing, and a sent ticket no longer owns a reservation
                // for close to release.
                sent = true; OutboundLimiter.this.notifyAll();
            }
        }
        @Override public void close() {
            synchronized (OutboundLimiter.this) {
                if (closed) return;
                // An unsent ticket gives back its reservation here; a sent one only frees its
                // in-flight slot.
                closed = true; for (String d : domains) { State s = states.get(d); s.active--; if (!sent) s.reserved--; }
                OutboundLimiter.this.notifyAll();
            }
        }
    }

    public OutboundLimiter(Clock clock, int maxDomains, int maxWaiters) {
        if (clock == null || maxDomains <= 0 || maxWaiters <= 0) throw new IllegalArgumentException();
        this.clock = clock; this.maxDomains = maxDomains; this.maxWaiters = maxWaiters;
    }
    public OutboundLimiter(int maxDomains, int maxWaiters) { this(SYSTEM_CLOCK, maxDomains, maxWaiters); }

    /**
     * Adds new domains and swaps policies on existing ones. If the count would pass maxDomains,
     * idle unlisted domains are removed first, and they stay removed even when false is returned.
     * Example: maxDomains 3, states a,b,c, configured a,d: 3+1 exceeds 3, so b and c are tried; if
     * only c goes, 2+1 fits.
     */
    public synchronized boolean configure(Map<String, Policy> configured) {
        if (configured == null || configured.isEmpty()) throw new IllegalArgumentException();
        for (Map.Entry<String, Policy> e : configured.entrySet()) if (e.getKey() == null || e.getKey().isEmpty() || e.getValue() == null) throw new IllegalArgumentException();
        int newCount = 0; for (String id : configured.keySet()) if (!states.containsKey(id)) newCount++;
        if (states.size() + newCount > maxDomains) {
            for (String id : new ArrayList<>(states.keySet())) if (!configured.containsKey(id)) removeDomain(id);
            if (states.size() + newCount > maxDomains) return false;
        }
        for (Map.Entry<String, Policy> e : configured.entrySet()) {
            // An existing State keeps its counters and send history; only the policy changes.
            State s = states.get(e.getKey()); if (s == null) states.put(e.getKey(), new State(e.getValue())); else s.policy = e.getValue();
        }
        notifyAll(); return true;
    }

    /** True when the domain is unknown or was idle with no pending reservations or delays, and so was removed. */
    public synchronized boolean removeDomain(String id) {
        State s = states.get(id); if (s == null) return true;
        long n = clock.nanoTime(); prune(s, n);
        // A domain still inside its spacing after its last send is kept, since dropping it would
        // drop that pending delay.
        if (s.active != 0 || s.queued != 0 || !s.sends.isEmpty() || s.overflow || (s.sent && remaining(s.lastSent, 1_000_000L * s.policy.minIntervalMillis, n) > 0)) return false;
        states.remove(id); return true;
    }

    public synchronized void stop() { stopped = true; notifyAll(); }

    /** Wakes queued waiters so they re-check their state. */
    public synchronized void signalChange() { notifyAll(); }

    private List<String> domains(Collection<String> raw) {
        if (raw == null || raw.isEmpty()) throw new IllegalArgumentException("domains required");
        // Duplicates collapse while first-seen order is kept, and every id must already be
        // configured, so this throws even after stop().
        LinkedHashSet<String> ids = new LinkedHashSet<>(raw);
        for (String id : ids) if (id == null || !states.containsKey(id)) throw new IllegalArgumentException("unconfigured domain");
        return new ArrayList<>(ids);
    }

    private static long remaining(long from, long span, long now) {
        // A timestamp later than now yields the full span. Example: from 10 s, span 60 s, now 40 s
        // gives 30 s left.
        long elapsed = now - from; return elapsed < 0 ? span : elapsed < span ? span - elapsed : 0;
    }
    private static void prune(State s, long now) {
        while (!s.sends.isEmpty() && remaining(s.sends.peekFirst(), WINDOW, now) == 0) s.sends.removeFirst();
        if (s.overflow && remaining(s.overflowAt, WINDOW, now) == 0) s.overflow = false;
    }
    private long delay(List<String> ds, long now) {
        long wait = 0;
        for (String id : ds) {
            State s = states.get(id); Policy p = s.policy; prune(s, now);
            // Long.MAX_VALUE means no timer can tell when room appears; the caller waits for a
            // release notification.
            if (p.maxInFlight > 0 && s.active >= p.maxInFlight) wait = Long.MAX_VALUE;
            if (p.minIntervalMillis > 0) {
                // With spacing on, an unsent reservation blocks outright because its send time is
                // not yet known.
                if (s.reserved > 0) wait = Long.MAX_VALUE;
                else if (s.sent) wait = Math.max(wait, remaining(s.lastSent, p.minIntervalMillis * 1_000_000L, now));
            }
            if (p.rpm > 0 && s.overflow) wait = Math.max(wait, remaining(s.overflowAt, WINDOW, now));
            if (p.rpm > 0 && (long) s.sends.size() + s.reserved >= p.rpm) {
                if (s.sends.isEmpty() || s.reserved >= p.rpm) wait = Long.MAX_VALUE;
                else {
                    // The wait runs until the send at index target leaves the window. Example: rpm
                    // 3, sends at 0, 10 and 20 s, one reservation: 3+1-3 gives target 1, the send
                    // at 10 s, so the wait ends at 70 s, when two sends have expired and 1+1 is
                    // below 3.
                    int target = (int) ((long) s.sends.size() + s.reserved - p.rpm);
                    Iterator<Long> it = s.sends.iterator(); long at = 0; for (int i = 0; i <= target && it.hasNext(); i++) at = it.next();
                    wait = Math.max(wait, remaining(at, WINDOW, now));
                }
            }
        }
        // Zero means every domain admits the caller now.
        return wait;
    }
    private Result acquired(List<String> ds) {
        for (String id : ds) { State s = states.get(id); s.active++; s.reserved++; }
        return new Result(Status.ACQUIRED, new Ticket(ds), 0);
    }
    private static long retry(long waitNanos) {
        // Rounds nanoseconds up to whole milliseconds: 1_500_000 gives 2, and Long.MAX_VALUE gives
        // 0 because no time is known.
        return waitNanos == Long.MAX_VALUE ? 0 : (waitNanos / 1_000_000L) + (waitNanos % 1_000_000L == 0 ? 0 : 1);
    }
    private Result result(Status status, long waitNanos) { return new Result(status, null, retry(waitNanos)); }
    private boolean blockedByEarlier(List<String> ds, Waiter self) {
        // With self null every queued waiter counts as earlier; domains with all three limits at
        // zero never block.
        for (Waiter w : queue) { if (w == self) return false; for (String id : ds) if (w.domains.contains(id)) { Policy p = states.get(id).policy; if (p.minIntervalMillis > 0 || p.rpm > 0 || p.maxInFlight > 0) return true; } }
        return false;
    }

    public synchronized boolean ready(Collection<String> raw) {
        // Reports whether tryAcquire would succeed now, without reserving anything.
        List<String> ds = domains(raw); return !stopped && !blockedByEarlier(ds, null) && delay(ds, clock.nanoTime()) == 0;
    }
    public synchronized int queued() { return queue.size(); }
    public synchronized int active() { int n = 0; for (State s : states.values()) n += s.active; return n; }
    public synchronized Result tryAcquire(Collection<String> raw) {
        List<String> ds = domains(raw);
        if (stopped) return result(Status.STOPPED, 0);
        long wait = delay(ds, clock.nanoTime()); return blockedByEarlier(ds, null) || wait != 0 ? result(Status.WOULD_BLOCK, wait) : acquired(ds);
    }

    /**
     * A deadlineNanos of 0 means no deadline; deadlines are compared by subtraction so clock
     * wrap-around does not flip the result.
     */
    public synchronized Result await(Collection<String> raw, long deadlineNanos, Cancellation cancellation) throws InterruptedException {
        List<String> ds = domains(raw); Cancellation cancel = cancellation == null ? NEVER : cancellation;
        long start = clock.nanoTime();
        if (stopped) return result(Status.STOPPED, 0); if (cancel.isCancelled()) return result(Status.CANCELLED, 0);
        if (deadlineNanos != 0 && start - deadlineNanos >= 0) return result(Status.DEADLINE, 0);
        long wait = delay(ds, start); if (!blockedByEarlier(ds, null) && wait == 0) return acquired(ds);
        // Both queue checks return the current wait as a retry hint without enqueuing.
        if (queue.size() >= maxWaiters) return result(Status.QUEUE_FULL, wait);
        for (String id : ds) { State s = states.get(id); if (s.policy.maxQueue > 0 && s.queued >= s.policy.maxQueue) return result(Status.QUEUE_FULL, wait); }
        // Joining at the tail fixes this caller's turn; the per-domain queued counts feed the
        // maxQueue check.
        Waiter mine = new Waiter(ds); queue.addLast(mine); for (String id : ds) states.get(id).queued++;
        try {
            while (true) {
                long now = clock.nanoTime();
                if (stopped) return result(Status.STOPPED, 0); if (cancel.isCancelled()) return result(Status.CANCELLED, 0);
                if (deadlineNanos != 0 && now - deadlineNanos >= 0) return result(Status.DEADLINE, 0);
                // Each domain's maxWaitMillis counts from the first call, not from this pass; the
                // smallest remainder wins.
                long maxWait = Long.MAX_VALUE; for (String id : ds) { long ms = states.get(id).policy.maxWaitMillis; if (ms > 0) maxWait = Math.min(maxWait, remaining(start, ms * 1_000_000L, now)); }
                if (maxWait == 0) return result(Status.WAIT_TIMEOUT, 0);
                long current = delay(ds, now); if (!blockedByEarlier(ds, mine) && current == 0) return acquired(ds);
                // When only an earlier waiter blocks, current is 0, so the sleep is bounded by
                // maxWait or the deadline alone and otherwise ends on notification.
                long sleep = Math.min(maxWait, current == 0 ? Long.MAX_VALUE : current);
                if (deadlineNanos != 0 && deadlineNanos - now > 0) sleep = Math.min(sleep, deadlineNanos - now);
                // A supplied cancellation cannot notify, so it is re-polled at least every 100 ms.
                if (cancel != NEVER) sleep = Math.min(sleep, 100_000_000L);
                wait(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        } finally { queue.remove(mine); for (String id : ds) states.get(id).queued--; notifyAll(); }
    }

    private static final class State {
        Policy policy; int active; int reserved; int queued; boolean sent; long lastSent; boolean overflow; long overflowAt;
        final ArrayDeque<Long> sends = new ArrayDeque<>(); State(Policy p){policy=p;}
    }
}
