/*
 * Tracks a decaying usage score and an in-flight count per target, chooses the least loaded
 * candidate and hands out a Lease that must be settled. Selection adds 1024 per in-flight request
 * to the score, so pending work counts before usage arrives. Settling a lease lowers the in-flight
 * count and adds the request's usage weight. All state sits in one map guarded by the scheduler's
 * monitor, which leases lock too; at 4096 targets the least recently touched idle entry is
 * evicted.
 */
package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 按近期 usage（半衰期衰减）和 in-flight 占用选择负载最低的 target。
 * 失败/非成功请求无权重；cache token 仅在已知且已从基础 input 排除时计入。
 */
public final class RecentUsageScheduler {
  /**
   * The score halves every hour, so 1000 becomes 500 after 60 minutes and 250 after 120.
   */
  private static final double HALF_LIFE_MS = 60.0 * 60.0 * 1000.0;
  private static final double RESERVATION = 1024.0;
  private static final int LIMIT = 4096;

  public interface Clock { long now(); }

  private static final class Entry {
    double score;
    long time;
    int inFlight;
    /**
     * Recency stamp taken from sequence; the idle entry with the smallest stamp is evicted first.
     */
    long touched;
    Entry(long now, long touched) { this.time = now; this.touched = touched; }
  }

  private final Clock clock;
  private final Map<String, Entry> entries = new HashMap<>();
  private long sequence;

  public RecentUsageScheduler(Clock clock) {
    if (clock == null) throw new IllegalArgumentException("clock");
    this.clock = clock;
  }

  public RecentUsageScheduler() {
    this(new Clock() {
      // Millis derived from nanoTime keep decay unaffected by wall-clock changes.
      @Override public long now() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); }
    });
  }

  private void decay(Entry entry, long now) {
    // If the clock stands still or goes backward, the score is left as is instead of growing.
    if (now <= entry.time) return;
    entry.score *= Math.pow(0.5, (now - entry.time) / HALF_LIFE_MS);
    entry.time = now;
  }

  private boolean valid(String target) { return target != null && !target.isEmpty(); }

  private Entry ensure(String target, long now) {
    Entry existing = entries.get(target);
    if (existing != null) return existing;
    if (entries.size() >= LIMIT) {
      String oldest = null;
      long oldestTouch = Long.MAX_VALUE;
      for (Map.Entry<String, Entry> e : entries.entrySet()) {
        Entry value = e.getValue();
        // 绝不驱逐 in-flight 条目。
        if (value.inFlight == 0 && value.touched < oldestTouch) {
          oldestTouch = value.touched;
          oldest = e.getKey();
        }
      }
      // When every tracked entry is in flight, nothing is evicted and the caller gets null.
      if (oldest == null) return null;
      entries.remove(oldest);
    }
    existing = new Entry(now, ++sequence);
    entries.put(target, existing);
    return existing;
  }

  /** 同一 target 可多次并发预留，每次都计入 inFlight。 */
  public synchronized Lease reserve(String target) {
    if (!valid(target)) return null;
    long now = clock.now();
    Entry entry = ensure(target, now);
    if (entry == null) return null;
    decay(entry, now);
    ++entry.inFlight;
    entry.touched = ++sequence;
    return new Lease(this, target, entry);
  }

  /** 只有调用方提供的 target 可参选；重复项只按首次出现计算。 */
  public synchronized Lease pickAndReserve(List<String> candidates) {
    if (candidates == null) return null;
    long now = clock.now();
    // Decided up front: if the map is full and every entry is in flight, untracked candidates are
    // skipped and only tracked ones can win.
    boolean trackNewTarget = entries.size() < LIMIT;
    if (!trackNewTarget) {
      for (Entry entry : entries.values()) {
        if (entry.inFlight == 0) {
          trackNewTarget = true;
          break;
        }
      }
    }
    String picked = null;
    double pickedScore = Double.POSITIVE_INFINITY;
    for (String target : new LinkedHashSet<>(candidates)) {
      if (!valid(target)) continue;
      Entry existing = entries.get(target);
      if (existing == null && !trackNewTarget) continue;
      if (existing != null) decay(existing, now);
      // An untracked target scores 0 and beats any loaded one; for example, score 300 with 2 in
      // flight gives 2348.
      double score = existing == null ? 0 : existing.score + existing.inFlight * RESERVATION;
      // Strict less-than keeps the earliest candidate on ties.
      if (picked == null || score < pickedScore) {
        picked = target;
        pickedScore = score;
      }
    }
    if (picked == null) return null;
    Entry entry = ensure(picked, now);
    if (entry == null) return null;
    ++entry.inFlight;
    entry.touched = ++sequence;
    return new Lease(this, picked, entry);
  }

  public synchronized List<String> order(List<String> candidates) {
    if (candidates == null) return Collections.emptyList();
    final long now = clock.now();
    List<String> ordered = new ArrayList<>();
    for (String target : new LinkedHashSet<>(candidates)) {
      if (valid(target)) ordered.add(target);
    }
    Collections.sort(ordered, new Comparator<String>() {
      @Override public int compare(String lhs, String rhs) {
        // Collections.sort is stable, so equal loads keep the caller's order; each comparison also
        // decays the entries it reads.
        return Double.compare(load(lhs, now), load(rhs, now));
      }
    });
    return ordered;
  }

  private double load(String target, long now) {
    Entry entry = entries.get(target);
    if (entry == null) return 0;
    decay(entry, now);
    return entry.score + entry.inFlight * RESERVATION;
  }

  /**
   * Unlike load, this excludes the in-flight reservation.
   */
  synchronized double score(String target) {
    Entry entry = entries.get(target);
    if (entry == null) return 0;
    decay(entry, clock.now());
    return entry.score;
  }

  synchronized int inFlight(String target) {
    Entry entry = entries.get(target);
    return entry == null ? 0 : entry.inFlight;
  }

  synchronized int size() { return entries.size(); }

  private static double weight(UsageLedger.Row row) {
    if (row == null || row.status < 200 || row.status >= 300
        || row.err != null && !row.err.isEmpty()) return 0;
    boolean knownComponents = "known".equals(row.usageSource);
    boolean exposedComponents = "partial".equals(row.usageSource);
    double score = 0;
    // "partial" rows count only the components flagged known; for example, in 100 known and out 50
    // unknown adds 100.
    if (knownComponents || exposedComponents && row.inputKnown) score += Math.max(0, row.in);
    if (knownComponents || exposedComponents && row.outputKnown) score += Math.max(0, row.out);
    // Cache tokens count only when known and kept out of the input count, so they are not counted
    // twice.
    if (row.cacheInputExcludesCache && !row.cacheUnknown && "known".equals(row.cacheSource)) {
      score += Math.max(0, row.cacheRead);
      score += Math.max(0, row.cacheWrite);
    }
    // A successful row with no countable tokens still weighs 1.
    return score > 0 ? score : 1;
  }

  public static final class Lease implements AutoCloseable {
    private final RecentUsageScheduler owner;
    public final String target;
    private final Entry entry;
    /**
     * Set by settle, so a lease settles at most once.
     */
    private boolean done;
    private boolean rowReceived;
    private boolean deliveryRequired;
    private boolean deliveryReceived;
    private double rowWeight;

    private Lease(RecentUsageScheduler owner, String target, Entry entry) {
      this.owner = owner;
      this.target = target;
      this.entry = entry;
    }

    public boolean requiresDelivery() {
      synchronized (owner) { return deliveryRequired; }
    }

    /** 可选 delivery 关联必须在 row/settlement 之前 opt-in。 */
    public void requireDelivery() {
      synchronized (owner) {
        if (done || rowReceived || deliveryReceived) {
          throw new IllegalStateException("delivery gate must be enabled before completion");
        }
        deliveryRequired = true;
      }
    }

    public boolean complete(UsageLedger.Row row) {
      synchronized (owner) {
        // Only the first row is used; a second row or one after settlement returns false.
        if (done || rowReceived) return false;
        rowWeight = weight(row);
        rowReceived = true;
        // Zero weight settles at once; with the delivery gate on, a positive weight waits for
        // deliveryComplete.
        if (rowWeight == 0 || !deliveryRequired || deliveryReceived) settle(rowWeight);
        return true;
      }
    }

    public void deliveryComplete(boolean success) {
      synchronized (owner) {
        if (done || deliveryReceived) return;
        deliveryReceived = true;
        if (!success) {
          // 客户没拿到响应，无论上游已给出多少成功 usage，都不能制造 selector 权重。
          settle(0);
        } else if (rowReceived) {
          settle(rowWeight);
        }
      }
    }

    private void settle(double weight) {
      done = true;
      // Decays to now before adding, so the new weight is not cut by time that passed before it
      // arrived.
      owner.decay(entry, owner.clock.now());
      --entry.inFlight;
      entry.score += weight;
      entry.touched = ++owner.sequence;
    }

    /** no usage/error/interruption 只释放占用，不推动累计负载。 */
    public void cancel() {
      synchronized (owner) {
        // Does nothing once settled, so closing after completion never releases the slot twice.
        if (!done) settle(0);
      }
    }

    /**
     * try-with-resources releases an unsettled lease with zero weight on exit.
     */
    @Override public void close() { cancel(); }
  }
}
