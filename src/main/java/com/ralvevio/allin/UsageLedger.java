/*
 * Keeps an append-only ledger of request rows in monthly JSON-lines files, plus in-memory indexes
 * that answer the summary, heatmap, CSV and per-window statistics queries. init clears all state,
 * has rebuild read every ledger file into per-day heat counts and the recent-row map, and then
 * opens the writer. record serializes each row with toJsonLine, appends it, and adds it to DAYS,
 * heatDays and future under LOCK. heatmap calls pass through REBUILD_LOCK and ensureZone, which
 * rebuilds the heat indexes whenever the requested zone differs or the clock is before
 * precisionStart. Row holds one attempt and the rules for which of its values are known, and
 * Totals and HeatCounts fold rows into the figures each report emits.
 */
package com.ralvevio.allin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static. LOCK guards the maps, writer, file fields and counters, while REBUILD_LOCK
 * serializes init against heatmap rebuilds. Wherever both locks are held, REBUILD_LOCK is taken
 * first.
 */
public class UsageLedger {
  private static final String DIR = "usage";
  /**
   * Size threshold of 32 MiB that record checks before each append; once the current file is
   * longer than this, record calls openWriter before writing.
   */
  private static final long MAX_FILE_BYTES = 32L * 1024 * 1024;
  private static final int MEMORY_DAYS = 90;
  private static final Object LOCK = new Object();
  private static final Object REBUILD_LOCK = new Object();
  private static File baseDir;
  private static OutputStreamWriter writer;
  private static File currentFile;
  private static String currentMonth = "";
  /**
   * Heat counts keyed by exact millisecond for rows at or after precisionStart; heatmapLocked
   * subtracts the entries later than now from their day, so rows stamped ahead of the clock do not
   * show until their time passes.
   */
  private static final TreeMap<Long, HeatCounts> future = new TreeMap<>();
  /**
   * Per-day heat counts for every row rebuild read or record added, keyed by yyyy-MM-dd in
   * heatZone; rebuild replaces the whole map rather than editing it.
   */
  private static Map<String, HeatCounts> heatDays = new LinkedHashMap<>();
  /**
   * Earliest row time seen; Long.MAX_VALUE means no row yet, which heatmapLocked reports as a null
   * first date.
   */
  private static long firstTimestamp = Long.MAX_VALUE;
  /**
   * Null until a rebuild finishes, and record skips the heat index while it is null, so rows
   * recorded before that are picked up only by the rebuild itself.
   */
  private static TimeZone heatZone;
  /**
   * Midnight, in heatZone, of the day the heat index was built or last advanced; only rows at or
   * after it are also kept in future.
   */
  private static long precisionStart;
  private static long invalidLines;
  private static long readErrors;
  private static long persistenceErrors;
  private static long uncertainWrites;
  /**
   * True from init's reset until rebuild has captured its file lengths; record waits on LOCK
   * during that span so no row is appended while the lengths that bound the read are being taken.
   */
  private static boolean initializing;
  /**
   * Bumped by each init; rebuild compares its copy at the end and drops its result if another init
   * started meanwhile, so an older rebuild cannot overwrite newer state.
   */
  private static long generation;
  /**
   * Non-null only while a rebuild is between its snapshot and its swap; record adds every row it
   * indexes here so the rebuild can include rows written after the file lengths were taken.
   */
  private static List<Row> rebuildDelta;
  /**
   * Rows that could not be written, or whose partial write was rolled back; each rebuild re-adds
   * them to the heat indexes because no file holds them. init clears the list.
   */
  private static final List<Row> unpersisted = new ArrayList<>();

  /**
   * Counts a row under its calendar day in the given zone, creating that day's entry on first use.
   */
  private static void addHeat(Map<String, HeatCounts> index, Row row, TimeZone zone) {
    String day = dayKey(row.t, zone);
    HeatCounts counts = index.get(day);
    if (counts == null) {
      counts = new HeatCounts();
      index.put(day, counts);
    }
    counts.add(row);
  }

  /**
   * Same bucketing as addHeat but keyed by the exact timestamp, so rows sharing one millisecond
   * share one HeatCounts.
   */
  private static void addFuture(TreeMap<Long, HeatCounts> index, Row row) {
    HeatCounts counts = index.get(row.t);
    if (counts == null) {
      counts = new HeatCounts();
      index.put(row.t, counts);
    }
    counts.add(row);
  }

  /**
   * Rows held in memory, grouped by yyyy-MM-dd in the JVM default zone in insertion order.
   * summary, windowTotals, providerStats, hourlyStats, recentRequests and csv all read from it,
   * and init loads into it only rows from the last 90 days.
   */
  private static final LinkedHashMap<String, List<Row>> DAYS = new LinkedHashMap<>();

  /**
   * Uses whatever the default zone is at call time, so keys made before and after a zone change
   * can differ for the same instant.
   */
  private static String dayKey(long t) { return dayKey(t, TimeZone.getDefault()); }

  /**
   * A fresh formatter per call keeps a SimpleDateFormat from being shared between threads; the
   * pattern makes keys such as 2-digit month and day that sort as plain strings.
   */
  private static String dayKey(long t, TimeZone zone) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    f.setTimeZone(zone);
    return f.format(new java.util.Date(t));
  }

  /**
   * Month key in the JVM default zone; openWriter turns it into ledger-yyyyMM.jsonl, so record
   * switches files when a row's month differs from currentMonth.
   */
  private static String monthKey(long t) {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMM", Locale.US);
    return f.format(new java.util.Date(t));
  }

  /**
   * Not instantiable; everything is reached through static methods.
   */
  private UsageLedger() {
  }

  /**
   * Resets to the usage subfolder of filesDir. The writer is closed first, every index and counter
   * is cleared, initializing makes record wait, and the generation bump invalidates any rebuild
   * still running from before. rebuild then runs with loadRows true, and the writer is opened only
   * afterwards.
   */
  public static void init(File filesDir) {
    synchronized (REBUILD_LOCK) {
      synchronized (LOCK) {
        closeWriter();
        baseDir = new File(filesDir, DIR);
        DAYS.clear();
        heatDays.clear();
        future.clear();
        unpersisted.clear();
        firstTimestamp = Long.MAX_VALUE;
        invalidLines = readErrors = persistenceErrors = uncertainWrites = 0;
        initializing = true;
        // A directory that cannot be created only counts as a persistence error; rebuild will then
        // get no file list and count a read error.
        if (!baseDir.exists() && !baseDir.mkdirs()) persistenceErrors++;
        heatZone = null;
        generation++;
      }
      // Called holding REBUILD_LOCK but not LOCK, so record callers can continue as soon as
      // rebuild clears initializing while heatmap rebuilds stay excluded.
      rebuild(TimeZone.getDefault(), true, System.currentTimeMillis());
      synchronized (LOCK) { openWriter(); }
    }
  }

  /**
   * Close failures are only counted; writer is set to null in every case so the next record
   * reopens.
   */
  private static void closeWriter() {
    if (writer == null) return;
    try { writer.close(); }
    catch (Exception ex) { persistenceErrors++; }
    writer = null;
  }

  /**
   * Any failure here, including the newline repair, leaves writer null and bumps
   * persistenceErrors, so record keeps the row in unpersisted instead of writing it.
   */
  private static void openWriter() {
    try {
      closeWriter();
      String month = monthKey(System.currentTimeMillis());
      currentMonth = month;
      currentFile = new File(baseDir, "ledger-" + month + ".jsonl");
      // Heal a torn crash marker before appending; the parser may discard that row,
      // but the next record must start on its own line.
      if (currentFile.exists() && currentFile.length() > 0) {
        try (RandomAccessFile file = new RandomAccessFile(currentFile, "rw")) {
          file.seek(file.length() - 1);
          if (file.read() != '\n') {
            file.seek(file.length());
            file.write('\n');
          }
        }
      }
      // Opened in append mode so existing rows in the month's file are kept.
      writer = new OutputStreamWriter(new java.io.FileOutputStream(currentFile, true), "UTF-8");
    } catch (Throwable ex) { writer = null; persistenceErrors++; }
  }

  /**
   * Start of the calendar day containing now in the given zone, computed through Calendar so
   * daylight-saving days still land on their local midnight.
   */
  private static long midnight(long now, TimeZone zone) {
    Calendar c = Calendar.getInstance(zone, Locale.US);
    c.setTimeInMillis(now);
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  /**
   * Runs in three phases. Under LOCK it snapshots the generation, the file list, each file's
   * length and the unpersisted rows, and opens rebuildDelta. Outside the lock it parses each
   * ledger file up to its captured length. Under LOCK again, unless a newer init has started, it
   * merges pending and delta rows and swaps in the new indexes; with loadRows it also fills DAYS.
   */
  private static void rebuild(TimeZone zone, boolean loadRows, long now) {
    final Map<String, HeatCounts> next = new LinkedHashMap<>();
    final TreeMap<Long, HeatCounts> nextFuture = new TreeMap<>();
    final List<Row> loaded = new ArrayList<>();
    long bad = 0, errors = 0;
    long first = Long.MAX_VALUE;
    // Rows at or after this midnight also go into the future index.
    final long cutoffPrecision = midnight(now, zone);
    final long gen;
    File[] files;
    final long[] lengths;
    List<Row> pending;
    synchronized (LOCK) {
      gen = generation;
      files = baseDir == null ? null : baseDir.listFiles();
      if (files == null) { files = new File[0]; errors++; }
      lengths = new long[files.length];
      // Each read stops at the length captured here; rows appended later reach the new index
      // through rebuildDelta instead, so no row is counted twice.
      for (int i = 0; i < files.length; i++) lengths[i] = files[i].length();
      pending = new ArrayList<>(unpersisted);
      rebuildDelta = new ArrayList<>();
      // Waiters in record are released only after the snapshot, so every row they write falls
      // either inside the captured lengths or into rebuildDelta.
      if (loadRows) { initializing = false; LOCK.notifyAll(); }
    }
    // The hook, when set, runs after the snapshot and before any file is read.
    Runnable snapshotHook = rebuildSnapshotHook;
    if (snapshotHook != null) snapshotHook.run();
    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      // Only names of the form ledger-*.jsonl are parsed; other entries in the directory are
      // skipped.
      if (!f.getName().startsWith("ledger-") || !f.getName().endsWith(".jsonl")) continue;
      final long limit = lengths[i];
      try (InputStream raw = new FileInputStream(f);
           InputStream bounded = new java.io.FilterInputStream(raw) {
             long left = limit;
             @Override public int read() throws java.io.IOException {
               if (left <= 0) return -1; int b = super.read(); if (b >= 0) left--; return b;
             }
             @Override public int read(byte[] b, int off, int len) throws java.io.IOException {
               if (left <= 0) return -1;
               // Asks the underlying stream for at most the remaining allowance and returns -1
               // once it is spent.
               int n = super.read(b, off, (int) Math.min(left, len));
               if (n > 0) left -= n;
               return n;
             }
           };
           BufferedReader br = new BufferedReader(new InputStreamReader(bounded, "UTF-8"))) {
        String line;
        while ((line = br.readLine()) != null) {
          // Blank, torn or non-JSON lines come back null from parse and count as invalid, as do
          // rows whose t is missing or not positive.
          Row row = parse(line.trim());
          if (row == null) { bad++; continue; }
          if (row.t <= 0) { bad++; continue; }
          first = Math.min(first, row.t);
          addHeat(next, row, zone);
          if (row.t >= cutoffPrecision) addFuture(nextFuture, row);
          // Only rows newer than 90 days (90 × 86,400,000 ms before now) are kept for DAYS; older
          // rows still feed the heat indexes.
          if (loadRows && row.t >= now - 90L * 86400000L) loaded.add(row);
        }
      } catch (Exception ex) { errors++; }
    }
    synchronized (LOCK) {
      // A newer init has started, so this result is dropped and the newer state is left untouched.
      if (gen != generation) return;
      // Pending rows were never in a file, so adding them here cannot double-count them.
      for (Row row : pending) {
        addHeat(next, row, zone);
        first = Math.min(first, row.t);
        if (row.t >= cutoffPrecision) addFuture(nextFuture, row);
      }
      // Rows record indexed after the snapshot; they are beyond the captured lengths and so absent
      // from the parsed files.
      for (Row r : rebuildDelta) {
        addHeat(next, r, zone);
        first = Math.min(first, r.t);
        if (r.t >= cutoffPrecision) addFuture(nextFuture, r);
      }
      heatDays = next;
      // future is final, so it is cleared and refilled in place rather than replaced.
      future.clear(); future.putAll(nextFuture);
      // Cloned so later changes to the caller's TimeZone object cannot alter the zone ensureZone
      // compares against.
      heatZone = (TimeZone) zone.clone();
      precisionStart = cutoffPrecision;
      firstTimestamp = first;
      invalidLines = bad; readErrors = errors;
      rebuildDelta = null;
      // Recent rows go into DAYS by default-zone day, which can differ from the zone the heat
      // index uses.
      if (loadRows) for (Row row : loaded) bucket(row.t).add(row);
    }
  }

  /**
   * Returns at once when an index exists for an equal zone and now is not before precisionStart.
   * Otherwise it rebuilds without loading rows; a clock earlier than precisionStart needs this
   * because rows between now and precisionStart would be missing from future and could not be
   * excluded.
   */
  private static void ensureZone(TimeZone zone, long now) {
    synchronized (LOCK) { if (heatZone != null && heatZone.equals(zone) && now >= precisionStart) return; }
    rebuild(zone, false, now);
  }

  /**
   * Returns the default-zone day list for t, creating an empty list on first use.
   */
  private static List<Row> bucket(long t) {
    String k = dayKey(t);
    List<Row> l = DAYS.get(k);
    if (l == null) { l = new ArrayList<>(); DAYS.put(k, l); }
    return l;
  }

  /**
   * Stamps missing time fields, waits while init is resetting, appends the row as one JSON line,
   * then updates the in-memory indexes, all under LOCK. The hooks are called afterwards, outside
   * the lock.
   */
  public static void record(Row r) {
    if (r == null) return;
    RequestDiagnostics.freeze(r);
    if (r.recentUsageLease != null) r.recentUsageLease.complete(r);
    // A missing or non-positive time is replaced by the current clock, so a row with t 0 is dated
    // when it is recorded.
    if (r.t <= 0) r.t = System.currentTimeMillis();
    // The hour comes from a default-zone Calendar at the row's time; hourly reports group by this
    // stored value.
    if (r.hour < 0) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(r.t); r.hour = c.get(Calendar.HOUR_OF_DAY); }
    synchronized (LOCK) {
      // If interrupted while waiting, the flag is restored and the row is dropped: it is not
      // written, indexed or passed to the hooks.
      while (initializing) {
        try { LOCK.wait(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
      }
      // Becomes false only when a write began and could not be undone; the row is then kept out of
      // memory, so it is counted only if a later rebuild finds it in the file.
      boolean known = true;
      long before = -1;
      try {
        String m = monthKey(r.t);
        // Reopens when there is no writer, the row's month differs from the open file's month, or
        // the file has grown past MAX_FILE_BYTES.
        if (writer == null || !m.equals(currentMonth)
            || (currentFile != null && currentFile.length() > MAX_FILE_BYTES)) openWriter();
        // Still no writer after reopening: the row is kept in memory and in unpersisted so
        // rebuilds keep counting it.
        if (writer == null) { persistenceErrors++; unpersisted.add(r); }
        else {
          // Length before this append, used as the point to truncate back to if writing fails.
          before = currentFile.length();
          // Flushed per row so each line is handed to the file before record returns.
          writer.write(toJsonLine(r)); writer.write("\n"); writer.flush();
        }
      } catch (Throwable ex) {
        persistenceErrors++;
        closeWriter();
        // Truncate a partially written line so the row can be treated as not persisted.
        boolean rolledBack = false;
        // Rollback is tried only when a write actually began; when rollbackHook is set it replaces
        // the truncation.
        if (before >= 0 && currentFile != null) {
          try {
            if (rollbackHook != null) rolledBack = rollbackHook.rollback(currentFile, before);
            else {
              try (RandomAccessFile file = new RandomAccessFile(currentFile, "rw")) {
                file.setLength(before);
                // Success is judged by reading the length back, not by setLength returning.
                rolledBack = file.length() == before;
              }
            }
          } catch (Exception ignored) {}
        }
        // Three outcomes: no write began, or the write was rolled back, and the row goes to
        // unpersisted; or the write began and could not be rolled back, and the row counts as an
        // uncertain write.
        if (!rolledBack && before >= 0) {
          uncertainWrites++;
          known = false;
        } else {
          unpersisted.add(r);
        }
      }
      if (known) {
        // Memory indexes are updated for written rows and for rows held in unpersisted alike.
        bucket(r.t).add(r);
        // Skipped until the first rebuild has set heatZone; that rebuild then gets the row through
        // rebuildDelta.
        if (heatZone != null) addHeat(heatDays, r, heatZone);
        firstTimestamp = Math.min(firstTimestamp, r.t);
        if (r.t >= precisionStart) addFuture(future, r);
        // Lets an in-progress rebuild include this row, which lies beyond its captured file
        // lengths.
        if (rebuildDelta != null) rebuildDelta.add(r);
      }
    }
    // Listener errors are swallowed so a hook cannot make record fail after the row is already
    // stored.
    try { StatsHooks.onRow(r); } catch (Throwable ignored) {}
  }

  /**
   * Listener told of each row after record has stored it.
   */
  public interface Hooks { void onRow(Row row); }

  /**
   * Volatile so a hook set on one thread is seen by threads calling record.
   */
  private static volatile Hooks hooks;

  public static void setHooks(Hooks h) { hooks = h; }

  /**
   * Reads the field once into a local so a concurrent setHooks(null) cannot turn the null check
   * and the call into a null dereference.
   */
  private static final class StatsHooks {
    static void onRow(Row r) { Hooks h = hooks; if (h != null) h.onRow(r); }
  }

  /**
   * Replacement for the truncation step in record's failure path; returning true means the file is
   * back to the given length.
   */
  interface RollbackHook {
    boolean rollback(File file, long length) throws Exception;
  }

  /**
   * Optional hooks read by rebuild and record; they are plain package-private statics with no
   * synchronization.
   */
  static Runnable rebuildSnapshotHook;
  static RollbackHook rollbackHook;

  /**
   * Builds one ledger line. Rows without a requestId skip the per-attempt fields; token counts are
   * written only when known, cache counts only for legacy rows or a known, estimated or partial
   * cache source, and reasoning for legacy rows only when positive. A JSONException leaves the
   * object part-filled and it is still returned.
   */
  private static String toJsonLine(Row r) {
    JSONObject o = new JSONObject();
    try {
      if (r.diagnostics != null) o.put("diagnostics", r.diagnostics.json());
      if (!r.isLegacy()) {
        o.put("requestId", r.requestId);
        o.put("attempt", r.attempt);
        o.put("terminal", r.terminal);
        if (r.credentialId != null && !r.credentialId.isEmpty()) o.put("credentialId", r.credentialId);
        o.put("usageSource", r.effectiveUsageSource());
        o.put("outboundAt", r.outboundAt);
        o.put("queuedMs", r.queuedMs);
        o.put("failureKind", r.failureKind);
        o.put("upstreamErrorCode", r.upstreamErrorCode);
        o.put("upstreamRetryAfter", r.upstreamRetryAfter);
        o.put("inputKnown", r.inputKnown);
        o.put("outputKnown", r.outputKnown);
        // A partial cache source never stores cacheInputTokens; parse applies the same rule when
        // reading.
        if (r.cacheInputTokens >= 0 && !"partial".equals(r.cacheSource))
          o.put("cacheInputTokens", r.cacheInputTokens);
        // An empty or null source is stored as "unknown" rather than left blank.
        o.put("cacheSource", r.cacheSource != null && !r.cacheSource.isEmpty() ? r.cacheSource : "unknown");
        o.put("reasoningSource",
            r.reasoningSource != null && !r.reasoningSource.isEmpty() ? r.reasoningSource : "unknown");
      }
      o.put("t", r.t);
      o.put("prov", r.prov == null ? "" : r.prov);
      o.put("model", r.model != null ? r.model : "");
      if (r.req != null && !r.req.isEmpty()) o.put("req", r.req);
      if (r.effectiveInputKnown()) o.put("in", r.in);
      if (r.effectiveOutputKnown()) o.put("out", r.out);
      if (r.isLegacy() || "known".equals(r.cacheSource)
          || "estimated".equals(r.cacheSource) || "partial".equals(r.cacheSource)) {
        o.put("cr", r.cacheRead); o.put("cw", r.cacheWrite);
      }
      if ((r.isLegacy() && r.reasoning > 0)
          || (!r.isLegacy() && ("known".equals(r.reasoningSource)
              || "estimated".equals(r.reasoningSource) || "partial".equals(r.reasoningSource)))) {
        o.put("reas", r.reasoning);
      }
      if (r.cacheUnknown) o.put("cu", true);
      if (r.ttft >= 0) o.put("ttft", r.ttft);
      if (r.decMs >= 0) { o.put("decMs", r.decMs); o.put("decOut", r.decOut); }
      o.put("ms", r.ms); o.put("st", r.status);
      if (r.err != null && !r.err.isEmpty()) o.put("err", shorten(r.err, 200));
      if (r.tries > 1) o.put("tries", r.tries);
      if (r.ep != null && !r.ep.isEmpty()) o.put("ep", r.ep);
      if (r.session != null && !r.session.isEmpty()) o.put("sess", shorten(r.session, 80));
      if (r.hour >= 0) o.put("h", r.hour);
    } catch (Exception ignored) {}
    return o.toString();
  }

  /**
   * Missing keys take defaults matching Row's own field defaults (attempt 1, terminal true, tries
   * 1, -1 for the unmeasured markers), so older lines read back as legacy rows. Any failure,
   * including an empty or non-object line, returns null, and a missing t reads as 0, which rebuild
   * rejects.
   */
  private static Row parse(String line) {
    try {
      JSONObject o = new JSONObject(line);
      Row r = new Row();
      r.diagnostics = RequestDiagnostics.Snapshot.parse(o.optJSONObject("diagnostics"));
      r.requestId = o.optString("requestId", "");
      r.credentialId = o.optString("credentialId", "");
      r.outboundAt = o.optLong("outboundAt", 0);
      r.queuedMs = o.optLong("queuedMs", 0);
      r.failureKind = o.optString("failureKind", "");
      r.upstreamErrorCode = o.optString("upstreamErrorCode", "");
      r.upstreamRetryAfter = o.optString("upstreamRetryAfter", "");
      r.attempt = o.optInt("attempt", 1);
      r.terminal = o.optBoolean("terminal", true);
      r.inputKnown = o.optBoolean("inputKnown", false);
      r.outputKnown = o.optBoolean("outputKnown", false);
      r.cacheInputTokens = o.optLong("cacheInputTokens", -1);
      r.usageSource = o.optString("usageSource", "");
      r.cacheSource = o.optString("cacheSource", "");
      r.reasoningSource = o.optString("reasoningSource", "");
      if ("partial".equals(r.cacheSource)) r.cacheInputTokens = -1;
      r.t = o.optLong("t", 0); r.prov = o.optString("prov", ""); r.model = o.optString("model", "");
      r.req = o.optString("req", "");
      r.in = o.optInt("in", 0); r.out = o.optInt("out", 0);
      r.cacheRead = o.optInt("cr", 0); r.cacheWrite = o.optInt("cw", 0);
      r.reasoning = o.optInt("reas", 0); r.cacheUnknown = o.optBoolean("cu", false);
      // Absent ttft, decMs and h stay at -1, the markers the reports treat as not measured.
      r.ttft = o.has("ttft") ? o.optLong("ttft", -1) : -1; r.decMs = o.has("decMs") ? o.optLong("decMs", -1) : -1; r.decOut = o.optInt("decOut", 0);
      r.ms = o.optLong("ms", 0); r.status = o.optInt("st", 0); r.err = o.optString("err", "");
      r.tries = o.optInt("tries", 1); r.ep = o.optString("ep", "");
      r.session = o.optString("sess", ""); r.hour = o.has("h") ? o.optInt("h", -1) : -1;
      return r;
    } catch (Throwable ex) { return null; }
  }

  /**
   * Replaces line breaks with spaces, trims, and cuts to n characters plus an ellipsis; a
   * 250-character error with n 200 becomes 201 characters. Null becomes an empty string.
   */
  private static String shorten(String s, int n) {
    String t = s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim();
    return t.length() > n ? t.substring(0, n) + "…" : t;
  }

  /**
   * One request attempt. Fields toJsonLine never writes, such as the compat* fields,
   * cacheInputExcludesCache, the diagnostic observation and the lease, live only in memory and are
   * absent from rows rebuilt from files.
   */
  public static class Row {
    public long t; public String prov = ""; public String model = ""; public String req = "";
    transient boolean compatCacheEstimated;
    transient boolean compatReasoningEstimated;
    transient boolean compatCacheUnknown;
    transient int compatBaseIn;
    transient int compatBaseOut;
    transient int compatBaseCacheRead;
    transient int compatBaseCacheWrite;
    transient int compatBaseReasoning;
    /**
     * Starts with the five low bits set and is narrowed by each later send.
     */
    transient int compatCompleteMask = 31;
    transient int compatCurrentMask;
    transient int compatUsageSends;
    public int in, out, cacheRead, cacheWrite, reasoning;
    public boolean cacheUnknown;
    public long ttft = -1, decMs = -1; public int decOut; public long ms; public int status;
    public String err = ""; public int tries = 1; public String ep = ""; public String session = "";
    public String requestId = "", credentialId = "";
    public int attempt = 1; public boolean terminal = true;
    public String usageSource = "";
    public boolean inputKnown, outputKnown;
    public long outboundAt, queuedMs;
    public String failureKind = "", upstreamErrorCode = "", upstreamRetryAfter = "";
    public transient boolean cacheInputExcludesCache;
    public long cacheInputTokens = -1;
    public String cacheSource = "", reasoningSource = "";
    public int hour = -1;
    public RequestDiagnostics.Snapshot diagnostics;
    transient RequestDiagnostics.Observation diagnosticObservation;
    public transient RecentUsageScheduler.Lease recentUsageLease;

    /**
     * Called at the start of each usage send. From the second call on, it ANDs the bits set during
     * the previous send into compatCompleteMask, then stores the current counts as bases and
     * clears compatCurrentMask. Once either side is known the usage source becomes partial unless
     * it was estimated, and from the second send on any set cache or reasoning source becomes
     * partial and cacheInputTokens is dropped.
     */
    void beginCompatUsageSend() {
      if (compatUsageSends > 0) compatCompleteMask &= compatCurrentMask;
      compatUsageSends++;
      compatCurrentMask = 0;
      compatBaseIn = in;
      compatBaseOut = out;
      compatBaseCacheRead = cacheRead;
      compatBaseCacheWrite = cacheWrite;
      compatBaseReasoning = reasoning;
      if (inputKnown || outputKnown) {
        usageSource = "estimated".equals(usageSource) ? "estimated" : "partial";
      }
      if (compatUsageSends > 1) {
        if (!cacheSource.isEmpty() && !"unknown".equals(cacheSource)) cacheSource = "partial";
        if (!reasoningSource.isEmpty() && !"unknown".equals(reasoningSource)) reasoningSource = "partial";
        cacheInputTokens = -1;
      }
    }

    boolean compatComplete(int mask) {
      // True before any send; afterwards every requested bit must be set in both masks. For
      // example, mask 3 with compatCompleteMask 31 and compatCurrentMask 1 gives 1, not 3, so the
      // result is false.
      return compatUsageSends == 0 || (compatCompleteMask & compatCurrentMask & mask) == mask;
    }

    /**
     * Rows without a requestId are treated as legacy: always terminal, always an attempt, with
     * input and output taken as known.
     */
    public boolean isLegacy() { return requestId == null || requestId.isEmpty(); }
    public boolean isTerminal() { return isLegacy() || terminal; }
    /**
     * Rows with attempt 0 or below are not attempts, so they add to request counts but not to
     * attempt, usage or token figures.
     */
    public boolean isAttempt() { return isLegacy() || attempt > 0; }
    /**
     * Any source other than known, estimated or partial, including an empty one, reads as unknown.
     */
    public String effectiveUsageSource() {
      return isLegacy() ? "legacy"
          : "known".equals(usageSource) || "estimated".equals(usageSource)
              || "partial".equals(usageSource) ? usageSource : "unknown";
    }
    /**
     * Known for legacy rows and known usage, and for partial or estimated usage only when the
     * input side was flagged.
     */
    public boolean effectiveInputKnown() {
      return isLegacy()
          || "known".equals(usageSource)
          || (("partial".equals(usageSource) || "estimated".equals(usageSource)) && inputKnown);
    }
    public boolean effectiveOutputKnown() {
      return isLegacy()
          || "known".equals(usageSource)
          || (("partial".equals(usageSource) || "estimated".equals(usageSource)) && outputKnown);
    }
    /**
     * Legacy rows count only when they did not fail; other rows count when they are attempts with
     * at least one side known.
     */
    public boolean countTokens() {
      return isLegacy() ? !failed() : isAttempt() && (effectiveInputKnown() || effectiveOutputKnown());
    }
    /**
     * Each side counts only when known; a partial row with in 100, out 50 and only the input
     * flagged gives countedTokens 100.
     */
    public long countedInput() { return countTokens() && effectiveInputKnown() ? in : 0; }
    public long countedOutput() { return countTokens() && effectiveOutputKnown() ? out : 0; }
    public long countedTokens() { return countedInput() + countedOutput(); }
    public boolean cacheKnown() {
      return isLegacy() ? !cacheUnknown : !cacheUnknown && "known".equals(cacheSource);
    }
    /**
     * A row fails on status 400 or above, or on any error text, so a 200 with an error message
     * still counts as failed.
     */
    public boolean failed() { return status >= 400 || (err != null && !err.isEmpty()); }
    public long tokens() { return (long) in + out; }
  }

  /**
   * Request fields (requests, failures, latency, TTFT, decode speed) come only from terminal rows;
   * attempt, usage, cache, reasoning and token fields come only from attempt rows.
   */
  public static class Totals {
    public long input, output, cacheRead, cacheWrite, reasoning, requests, failed, ttftSum, timed, decodeMs, decodeOut, retried, msSum;
    public long attempts, attemptFailed;
    public long cacheKnown, cacheUnknown, cacheEstimated;
    public long cacheKnownRead, cacheKnownInput, cacheUnknownInput;
    public long usageKnown, usageUnknown, usageEstimated, usagePartial, usageLegacy;
    public long inputKnownCount, outputKnownCount;
    public long reasoningKnown, reasoningUnknown, reasoningEstimated;
    void add(Row r) {
      if (r.isTerminal()) {
        requests++; msSum += r.ms;
        if (r.failed()) failed++;
        if (r.tries > 1) retried++;
        if (!r.failed() && r.ttft >= 0) { timed++; ttftSum += r.ttft; }
        // Decode time must be at least 100 ms and the rate at most 10,000 tokens per second: 2000
        // tokens over 500 ms (4000/s) is kept, while 2000 over 100 ms (20,000/s) is left out.
        if (!r.failed() && r.decMs >= 100 && r.decOut / (r.decMs / 1000.0) <= 10000) {
          decodeMs += r.decMs; decodeOut += r.decOut;
        }
      }
      if (!r.isAttempt()) return;
      attempts++; if (r.failed()) attemptFailed++;
      String source = r.effectiveUsageSource();
      if ("legacy".equals(source)) usageLegacy++;
      else if ("unknown".equals(source)) usageUnknown++;
      else if ("estimated".equals(source)) usageEstimated++;
      else if ("partial".equals(source)) usagePartial++;
      else usageKnown++;
      if (!r.isLegacy() && r.effectiveInputKnown()) inputKnownCount++;
      if (!r.isLegacy() && r.effectiveOutputKnown()) outputKnownCount++;
      // The cache hit denominator is usable only when usage is not unknown, and for non-legacy
      // rows when cacheInputTokens or the input side is known.
      boolean denominatorKnown = !"unknown".equals(source)
          && (r.isLegacy() ? !r.failed() : r.cacheInputTokens >= 0 || r.effectiveInputKnown());
      if (r.cacheKnown() && denominatorKnown) {
        cacheKnown++;
        // An explicit cacheInputTokens is preferred for non-legacy rows; otherwise the counted
        // input stands in.
        cacheKnownInput += !r.isLegacy() && r.cacheInputTokens >= 0
            ? r.cacheInputTokens : r.countedInput();
        cacheKnownRead += r.cacheRead;
      } else {
        if ("estimated".equals(r.cacheSource)) cacheEstimated++;
        else cacheUnknown++;
        cacheUnknownInput += r.countedInput();
      }
      // Rows that do not count tokens add no sums and are booked as reasoning unknown.
      if (!r.countTokens()) { reasoningUnknown++; return; }
      input += r.countedInput(); output += r.countedOutput(); cacheRead += r.cacheRead; cacheWrite += r.cacheWrite; reasoning += r.reasoning;
      if (r.isLegacy() || "known".equals(r.reasoningSource)) reasoningKnown++;
      else if ("estimated".equals(r.reasoningSource)) reasoningEstimated++; else reasoningUnknown++;
    }
    public long tokens() { return input + output; }
    /**
     * Integer mean; 0 when no successful row had a TTFT.
     */
    public long meanTtft() { return timed == 0 ? 0 : ttftSum / timed; }
    public double speed() { return decodeMs <= 0 ? 0 : decodeOut / (decodeMs / 1000.0); }
    public double[] hitRate() {
      // The second element flags a usable denominator; 300 cached reads over 1000 known input
      // gives {0.3, 1.0}, which toJson reports as 30.0.
      long p = cacheKnownInput; return p <= 0 ? new double[]{0, 0} : new double[]{(double) cacheKnownRead / p, 1.0};
    }
    public JSONObject toJson() {
      JSONObject o = new JSONObject();
      try {
        o.put("input", input); o.put("output", output); o.put("cacheRead", cacheRead); o.put("cacheWrite", cacheWrite); o.put("reasoning", reasoning);
        o.put("tokens", tokens()); o.put("requests", requests); o.put("failed", failed); o.put("retried", retried);
        o.put("attempts", attempts); o.put("attemptFailed", attemptFailed);
        o.put("usageKnown", usageKnown); o.put("usageUnknown", usageUnknown);
        o.put("usageEstimated", usageEstimated); o.put("usagePartial", usagePartial); o.put("usageLegacy", usageLegacy);
        o.put("inputKnown", inputKnownCount); o.put("outputKnown", outputKnownCount);
        o.put("cacheKnown", cacheKnown); o.put("cacheUnknown", cacheUnknown); o.put("cacheEstimated", cacheEstimated);
        o.put("cacheKnownInputTokens", cacheKnownInput); o.put("cacheUnknownInputTokens", cacheUnknownInput);
        // Coverage is a percentage with one decimal: 2 of 3 attempts gives round(666.7) / 10 =
        // 66.7, and no attempts gives null.
        o.put("cacheCoverage", attempts == 0 ? JSONObject.NULL : Math.round(cacheKnown * 1000.0 / attempts) / 10.0);
        o.put("usageCoverage", attempts == 0 ? JSONObject.NULL : Math.round(usageKnown * 1000.0 / attempts) / 10.0);
        o.put("inputCoverage", attempts == 0 ? JSONObject.NULL : Math.round(inputKnownCount * 1000.0 / attempts) / 10.0);
        o.put("outputCoverage", attempts == 0 ? JSONObject.NULL : Math.round(outputKnownCount * 1000.0 / attempts) / 10.0);
        o.put("reasoningKnown", reasoningKnown); o.put("reasoningUnknown", reasoningUnknown); o.put("reasoningEstimated", reasoningEstimated);
        // avgMs is an integer mean over terminal requests.
        o.put("timed", timed); o.put("meanTtft", meanTtft()); o.put("avgMs", requests == 0 ? 0 : msSum / requests);
        o.put("speed", Math.round(speed() * 10.0) / 10.0);
        double[] hr = hitRate(); o.put("hitRate", hr[1] > 0 ? Math.round(hr[0] * 1000.0) / 10.0 : JSONObject.NULL);
      } catch (Exception ignored) {}
      return o;
    }
  }

  /**
   * Uses the current clock and the JVM default zone.
   */
  public static JSONObject summary(int days, String group) {
    return summary(days, group, System.currentTimeMillis(), TimeZone.getDefault());
  }

  /**
   * Reports rows from local midnight (days - 1) days ago through now in the given zone. One pass
   * under LOCK fills the overall, group, day, provider and session totals plus hour and error
   * tallies; JSON building then runs outside the lock apart from a second pass for recent rows.
   */
  static JSONObject summary(int days, String group, long now, TimeZone zone) {
    Calendar start = Calendar.getInstance(zone, Locale.US);
    start.setTimeInMillis(now);
    start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
    // With days 1 the window starts at today's midnight; with days 7 on a Wednesday afternoon it
    // starts at the previous Thursday's midnight.
    start.add(Calendar.DAY_OF_MONTH, 1 - days);
    long from = start.getTimeInMillis();
    Totals total = new Totals();
    Map<String, Totals> by = new LinkedHashMap<>();
    Map<String, Totals> byDay = new LinkedHashMap<>();
    Map<String, Totals> byProv = new LinkedHashMap<>();
    Map<String, Totals> bySession = new LinkedHashMap<>();
    long[] hourTokens = new long[24]; int[] hourReq = new int[24];
    Map<String, Integer> errCount = new LinkedHashMap<>();
    int rows = 0;
    synchronized (LOCK) {
      for (Map.Entry<String, List<Row>> e : DAYS.entrySet()) {
        for (Row r : e.getValue()) {
          if (r.t < from || r.t > now) continue;
          rows++; total.add(r);
          // Groups by model when group is "model" and by provider otherwise; empty names share one
          // fixed placeholder key.
          String key = "model".equals(group)
              ? (r.model == null || r.model.isEmpty() ? "未知" : r.model)
              : (r.prov == null || r.prov.isEmpty() ? "未知" : r.prov);
          Totals t = by.get(key);
          if (t == null) { t = new Totals(); by.put(key, t); }
          t.add(r);
          String day = dayKey(r.t, zone);
          Totals d = byDay.get(day);
          if (d == null) { d = new Totals(); byDay.put(day, d); }
          d.add(r);
          String pk = r.prov == null || r.prov.isEmpty() ? "未知" : r.prov;
          Totals pt = byProv.get(pk);
          if (pt == null) { pt = new Totals(); byProv.put(pk, pt); }
          pt.add(r);
          String sk = r.session == null || r.session.isEmpty() ? "（未标记会话）" : r.session;
          Totals st = bySession.get(sk);
          if (st == null) { st = new Totals(); bySession.put(sk, st); }
          st.add(r);
          // Rows with no stored hour, or one outside 0 to 23, are left out of the hourly arrays.
          if (r.hour >= 0 && r.hour < 24) {
            if (r.countTokens()) hourTokens[r.hour] += r.countedTokens();
            if (r.isTerminal()) hourReq[r.hour]++;
          }
          // Failed attempts are keyed by the HTTP status, or a fixed label when the status is
          // below 400, plus up to 60 characters of the error text.
          if (r.isAttempt() && r.failed()) {
            String why = r.status >= 400 ? "HTTP " + r.status : "连接失败";
            if (r.err != null && !r.err.isEmpty()) {
              String et = r.err; if (et.length() > 60) et = et.substring(0, 60) + "…";
              why = why + " · " + et;
            }
            Integer c = errCount.get(why); errCount.put(why, c == null ? 1 : c + 1);
          }
        }
      }
    }
    JSONObject out = new JSONObject();
    try {
      out.put("ok", true); out.put("days", days); out.put("group", group); out.put("rows", rows); out.put("totals", total.toJson());
      JSONArray groups = new JSONArray();
      List<Map.Entry<String, Totals>> list = new ArrayList<>(by.entrySet());
      // sort by tokens descending
      Collections.sort(list, new Comparator<Map.Entry<String, Totals>>() {
        public int compare(Map.Entry<String, Totals> a, Map.Entry<String, Totals> b) {
          // Arguments reversed so larger token totals come first.
          return Long.compare(b.getValue().tokens(), a.getValue().tokens());
        }
      });
      for (Map.Entry<String, Totals> e : list) {
        JSONObject g = e.getValue().toJson(); g.put("name", e.getKey()); groups.put(g);
      }
      out.put("groups", groups);
      JSONArray providers = new JSONArray();
      for (Map.Entry<String, Totals> e : byProv.entrySet()) { JSONObject g = e.getValue().toJson(); g.put("name", e.getKey()); providers.put(g); }
      out.put("providers", providers);
      JSONArray daily = new JSONArray();
      // Walks every day of the window and writes zeros for days without rows, so daily always has
      // exactly days entries.
      Calendar dayCursor = (Calendar) start.clone();
      for (int dayIndex = 0; dayIndex < days; dayIndex++) {
        String k = dayKey(dayCursor.getTimeInMillis(), zone);
        Totals d = byDay.get(k);
        JSONObject row = new JSONObject();
        row.put("day", k);
        if (d == null) {
          row.put("tokens", 0); row.put("input", 0); row.put("output", 0); row.put("requests", 0); row.put("failed", 0);
          row.put("attempts", 0); row.put("attemptFailed", 0);
        } else {
          JSONObject dj = d.toJson();
          row.put("tokens", dj.optLong("tokens", 0)); row.put("input", dj.optLong("input", 0));
          row.put("output", dj.optLong("output", 0)); row.put("requests", dj.optLong("requests", 0));
          row.put("failed", dj.optLong("failed", 0)); row.put("attempts", dj.optLong("attempts", 0));
          row.put("attemptFailed", dj.optLong("attemptFailed", 0));
        }
        daily.put(row);
        dayCursor.add(Calendar.DAY_OF_MONTH, 1);
      }
      out.put("daily", daily);
      // recent requests (latest first, cap 50)
      JSONArray recent = new JSONArray();
      // Rows in the window are gathered again under LOCK and sorted newest first; only the first
      // 50 are emitted.
      List<Row> all = new ArrayList<>();
      synchronized (LOCK) { for (List<Row> l : DAYS.values()) for (Row r : l) if (r.t >= from && r.t <= now) all.add(r); }
      Collections.sort(all, new Comparator<Row>() { public int compare(Row a, Row b) { return Long.compare(b.t, a.t); } });
      for (int idx = 0; idx < all.size() && idx < 50; idx++) {
        Row r = all.get(idx); JSONObject row = new JSONObject();
        row.put("t", r.t); row.put("diagnostics", RequestDiagnostics.json(r)); row.put("prov", r.prov); row.put("requestId", r.requestId);
        row.put("attempt", r.attempt); row.put("terminal", r.isTerminal()); row.put("credentialId", r.credentialId);
        row.put("usageSource", r.effectiveUsageSource());
        row.put("outboundAt", r.outboundAt); row.put("queuedMs", r.queuedMs);
        row.put("failureKind", r.failureKind); row.put("upstreamErrorCode", r.upstreamErrorCode);
        row.put("upstreamRetryAfter", r.upstreamRetryAfter);
        row.put("cacheSource", r.cacheSource); row.put("reasoningSource", r.reasoningSource);
        // Null when the value is unknown or the cache source is partial, the same rule toJsonLine
        // applies.
        row.put("cacheInputTokens", r.cacheInputTokens >= 0 && !"partial".equals(r.cacheSource)
            ? r.cacheInputTokens : JSONObject.NULL);
        row.put("model", r.model);
        row.put("in", r.effectiveInputKnown() ? r.in : JSONObject.NULL); row.put("out", r.effectiveOutputKnown() ? r.out : JSONObject.NULL);
        row.put("inputKnown", r.effectiveInputKnown()); row.put("outputKnown", r.effectiveOutputKnown());
        row.put("cacheRead", r.isLegacy() || "known".equals(r.cacheSource)
            || "estimated".equals(r.cacheSource) || "partial".equals(r.cacheSource)
            ? r.cacheRead : JSONObject.NULL); row.put("ms", r.ms);
        // Error, TTFT and retry count are added only when present.
        row.put("status", r.status); if (!r.err.isEmpty()) row.put("err", r.err);
        if (r.ttft >= 0) row.put("ttft", r.ttft); if (r.tries > 1) row.put("tries", r.tries);
        recent.put(row);
      }
      out.put("recent", recent);
      // top sessions by tokens
      JSONArray sessArr = new JSONArray();
      List<Map.Entry<String, Totals>> sl = new ArrayList<>(bySession.entrySet());
      Collections.sort(sl, new Comparator<Map.Entry<String, Totals>>() {
        public int compare(Map.Entry<String, Totals> a, Map.Entry<String, Totals> b) { return Long.compare(b.getValue().tokens(), a.getValue().tokens()); }
      });
      // At most 12 sessions are listed; sessionCount still reports how many there were.
      for (int idx = 0; idx < sl.size() && idx < 12; idx++) {
        JSONObject jj = sl.get(idx).getValue().toJson(); jj.put("name", sl.get(idx).getKey()); sessArr.put(jj);
      }
      out.put("sessions", sessArr); out.put("sessionCount", sl.size());
      // hourly distribution (local hour buckets for the period)
      JSONArray hourly = new JSONArray();
      for (int h = 0; h < 24; h++) {
        JSONObject hh = new JSONObject(); hh.put("hour", h); hh.put("tokens", hourTokens[h]); hh.put("requests", hourReq[h]); hourly.put(hh);
      }
      out.put("hourly", hourly);
      // top error reasons
      JSONArray errs = new JSONArray();
      List<Map.Entry<String, Integer>> el = new ArrayList<>(errCount.entrySet());
      Collections.sort(el, new Comparator<Map.Entry<String, Integer>>() {
        // Descending by count; at most eight reasons are emitted.
        public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) { return b.getValue() - a.getValue(); }
      });
      for (int idx = 0; idx < el.size() && idx < 8; idx++) {
        JSONObject jj = new JSONObject(); jj.put("reason", el.get(idx).getKey()); jj.put("count", el.get(idx).getValue()); errs.put(jj);
      }
      out.put("errors", errs);
      return out;
    } catch (Exception ex) { return out; }
  }

  /**
   * Six-field counterpart of Totals using the same terminal and attempt split; add(HeatCounts) and
   * subtract let heatmapLocked combine a day's total with its not-yet-due rows.
   */
  private static final class HeatCounts {
    long input, output, requests, failed, attempts, attemptFailed;
    void add(Row r) {
      if (r.isTerminal()) { requests++; if (r.failed()) failed++; }
      if (r.isAttempt()) { attempts++; if (r.failed()) attemptFailed++; }
      if (r.countTokens()) { input += r.countedInput(); output += r.countedOutput(); }
    }
    void add(HeatCounts other) {
      input += other.input; output += other.output; requests += other.requests;
      failed += other.failed; attempts += other.attempts; attemptFailed += other.attemptFailed;
    }
    void subtract(HeatCounts other) {
      input -= other.input; output -= other.output; requests -= other.requests;
      failed -= other.failed; attempts -= other.attempts; attemptFailed -= other.attemptFailed;
    }
    JSONObject json() throws JSONException {
      JSONObject value = new JSONObject();
      value.put("tokens", input + output); value.put("input", input); value.put("output", output);
      value.put("requests", requests); value.put("failed", failed);
      value.put("attempts", attempts); value.put("attemptFailed", attemptFailed);
      return value;
    }
  }

  /**
   * Uses the live clock and the JVM default zone.
   */
  public static JSONObject heatmap() throws JSONException {
    return heatmapInternal(null, TimeZone.getDefault());
  }

  /**
   * Fixed clock and zone, for callers that need a repeatable result.
   */
  static JSONObject heatmap(long now, TimeZone zone) throws JSONException {
    return heatmapInternal(now, zone);
  }

  /**
   * Loops until it holds LOCK with a clock at or after precisionStart; a clock that moved back
   * after ensureZone returned causes another pass. When a new day has begun since precisionStart,
   * entries before today's midnight are pruned and precisionStart advances, since such rows can no
   * longer be later than now.
   */
  private static JSONObject heatmapInternal(Long fixedNow, TimeZone zone) throws JSONException {
    synchronized (REBUILD_LOCK) {
      while (true) {
        long observed;
        synchronized (LOCK) {
          observed = fixedNow == null ? System.currentTimeMillis() : fixedNow;
        }
        ensureZone(zone, observed);
        synchronized (LOCK) {
          long now = fixedNow == null ? System.currentTimeMillis() : fixedNow;
          if (now < precisionStart) continue;
          long today = midnight(now, zone);
          if (today > precisionStart) {
            future.headMap(today, false).clear();
            precisionStart = today;
          }
          return heatmapLocked(now, zone);
        }
      }
    }
  }

  private static JSONObject heatmapLocked(long now, TimeZone zone) throws JSONException {
    Calendar start = Calendar.getInstance(zone, Locale.US);
    start.setTimeInMillis(now);
    start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
    // Days since Monday, with DAY_OF_WEEK running from Sunday 1 to Saturday 7: Wednesday (4) gives
    // 2 and Sunday (1) gives 6.
    int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    // Stepping back offset + 364 days lands on the Monday 52 weeks before this week's Monday, so
    // the grid covers 53 weeks ending today.
    start.add(Calendar.DAY_OF_MONTH, -offset - 364);
    String end = dayKey(now, zone);

    JSONArray days = new JSONArray();
    HeatCounts totals = new HeatCounts();
    Map<String, HeatCounts> exclusions = new LinkedHashMap<>();
    // Rows strictly later than now are grouped by day so they can be subtracted from that day's
    // closed count.
    for (Map.Entry<Long, HeatCounts> entry : future.tailMap(now, false).entrySet()) {
      String day = dayKey(entry.getKey(), zone);
      HeatCounts counts = exclusions.get(day);
      if (counts == null) { counts = new HeatCounts(); exclusions.put(day, counts); }
      counts.add(entry.getValue());
    }
    Calendar c = (Calendar) start.clone();
    while (true) {
      String day = dayKey(c.getTimeInMillis(), zone);
      // yyyy-MM-dd keys sort as plain strings, so the comparison stops after today.
      if (day.compareTo(end) > 0) break;
      HeatCounts counts = new HeatCounts();
      HeatCounts closed = heatDays.get(day);
      if (closed != null) counts.add(closed);
      HeatCounts remove = exclusions.get(day);
      if (remove != null) counts.subtract(remove);
      totals.add(counts);
      JSONObject value = counts.json();
      value.put("date", day);
      days.put(value);
      c.add(Calendar.DAY_OF_MONTH, 1);
    }
    JSONObject out = new JSONObject();
    out.put("ok", true); out.put("timezone", zone.getID());
    out.put("start", dayKey(start.getTimeInMillis(), zone)); out.put("end", end);
    out.put("weeks", 53); out.put("days", days); out.put("totals", totals.json());
    // Null when nothing has been recorded or the earliest row is later than now.
    out.put("firstRecordedDate", firstTimestamp > now ? JSONObject.NULL : dayKey(firstTimestamp, zone));
    out.put("invalidLines", invalidLines); out.put("readErrors", readErrors);
    out.put("persistenceErrors", persistenceErrors); out.put("uncertainWrites", uncertainWrites);
    out.put("generatedAt", now);
    return out;
  }

  /** Returns {requests, tokens, failedRequests} over the given number of days. */
  public static long[] windowTotals(int days) {
    // A rolling window of days × 24 hours back from now, not calendar days; rows stamped after now
    // are included too.
    long from = System.currentTimeMillis() - (long) days * 86400000L;
    long req = 0, tok = 0, fail = 0;
    synchronized (LOCK) {
      for (List<Row> l : DAYS.values()) {
        for (Row r : l) {
          if (r.t < from) continue;
          if (r.isTerminal()) {
            req++;
            if (r.failed()) fail++;
          }
          if (r.countTokens()) tok += r.countedTokens();
        }
      }
    }
    return new long[]{req, tok, fail};
  }

  /**
   * Aggregates day-window usage by provider id in one ledger lock acquisition.
   * Each entry is {providerId, requests, tokens, failures, successRate, avgLatencyMs}.
   */
  public static JSONArray providerStats(int days) throws JSONException {
    // Same rolling window. Per provider the array holds terminal requests, counted tokens,
    // failures and the sum of positive latencies; the average divides that sum by all terminal
    // requests, and a provider with no terminal requests reports 100.0 success and 0 latency.
    long from = System.currentTimeMillis() - (long) days * 86400000L;
    java.util.Map<String, long[]> agg = new java.util.LinkedHashMap<String, long[]>();
    synchronized (LOCK) {
      for (List<Row> l : DAYS.values()) {
        for (Row r : l) {
          if (r.t < from) continue;
          String k = (r.prov == null || r.prov.isEmpty()) ? "未知" : r.prov;
          long[] a = agg.get(k);
          if (a == null) { a = new long[] {0, 0, 0, 0}; agg.put(k, a); }
          if (r.isTerminal()) {
            a[0]++;
            if (r.failed()) a[2]++;
            if (r.ms > 0) a[3] += r.ms;
          }
          if (r.countTokens()) a[1] += r.countedTokens();
        }
      }
    }
    JSONArray out = new JSONArray();
    for (java.util.Map.Entry<String, long[]> e : agg.entrySet()) {
      long req = e.getValue()[0];
      long fail = e.getValue()[2];
      long ok = req - fail;
      JSONObject o = new JSONObject();
      o.put("providerId", e.getKey());
      o.put("requests", req);
      o.put("tokens", e.getValue()[1]);
      o.put("failures", fail);
      o.put("successRate", req == 0 ? 100.0 : Math.round(ok * 1000.0 / req) / 10.0);
      o.put("avgLatencyMs", req == 0 ? 0 : Math.round((double) e.getValue()[3] / req));
      out.put(o);
    }
    return out;
  }

  /** Aggregates day-window usage by local hour in one ledger lock acquisition. */
  public static JSONArray hourlyStats(int days) throws JSONException {
    // Buckets by each row's stored hour, which record derives from the default zone; rows without
    // an hour are skipped.
    long from = System.currentTimeMillis() - (long) days * 86400000L;
    long[] tok = new long[24]; long[] req = new long[24];
    synchronized (LOCK) {
      for (List<Row> l : DAYS.values()) {
        for (Row r : l) {
          if (r.t < from || r.hour < 0 || r.hour > 23) continue;
          if (r.isTerminal()) req[r.hour]++;
          if (r.countTokens()) tok[r.hour] += r.countedTokens();
        }
      }
    }
    JSONArray out = new JSONArray();
    for (int h = 0; h < 24; h++) {
      JSONObject o = new JSONObject(); o.put("hour", h); o.put("tokens", tok[h]); o.put("requests", req[h]); out.put(o);
    }
    return out;
  }

  /** Returns the newest request summaries across the entire in-memory ledger, including request_count=0 rows. */
  public static JSONArray recentRequests(int limit) throws JSONException {
    // Covers all of DAYS, meaning rows init loaded from the last 90 days plus rows recorded since;
    // the model falls back to the requested name when empty.
    List<Row> all = new ArrayList<>();
    synchronized (LOCK) { for (List<Row> l : DAYS.values()) all.addAll(l); }
    Collections.sort(all, new Comparator<Row>() { public int compare(Row a, Row b) { return Long.compare(b.t, a.t); } });
    JSONArray out = new JSONArray();
    for (int i = 0; i < all.size() && i < limit; i++) {
      Row r = all.get(i);
      JSONObject o = new JSONObject();
      o.put("timestamp", r.t); o.put("diagnostics", RequestDiagnostics.json(r)); o.put("statusCode", r.status);
      o.put("model", r.model == null || r.model.isEmpty() ? r.req : r.model);
      o.put("provider", r.prov); o.put("totalTokens", r.countedTokens());
      o.put("requestId", r.requestId); o.put("attempt", r.attempt); o.put("terminal", r.isTerminal());
      o.put("usageSource", r.effectiveUsageSource());
      o.put("durationMs", r.ms);
      if (r.err != null && !r.err.isEmpty()) o.put("error", r.err);
      out.put(o);
    }
    return out;
  }

  /**
   * Rows in a rolling window, oldest first, with times formatted in the JVM default zone. Unknown
   * token, cache and reasoning values become empty cells rather than 0, and the last three columns
   * are 0 or 1 flags.
   */
  public static String csv(int days) {
    long from = System.currentTimeMillis() - (long) days * 86400000L;
    StringBuilder sb = new StringBuilder();
    sb.append("time,provider,model,requested,input,output,cache_read,cache_write,"
        + "reasoning,ttft_ms,decode_ms,ms,status,tries,error,request_id,credential_id,attempt,terminal,usage_source," +
        "cache_source,reasoning_source,counted_input,counted_output,request_count,attempt_count,attempt_failed\n");
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    List<Row> all = new ArrayList<Row>();
    synchronized (LOCK) {
      for (List<Row> l : DAYS.values()) for (Row r : l) if (r.t >= from) all.add(r);
    }
    Collections.sort(all, new Comparator<Row>() { public int compare(Row a, Row b) { return Long.compare(a.t, b.t); } });
    for (Row r : all) {
      sb.append(f.format(new java.util.Date(r.t))).append(',')
          .append(csvEsc(r.prov)).append(',').append(csvEsc(r.model)).append(',').append(csvEsc(r.req)).append(',')
          .append(!r.effectiveInputKnown() ? "" : r.in).append(',')
          .append(!r.effectiveOutputKnown() ? "" : r.out).append(',')
          .append(r.isLegacy() || "known".equals(r.cacheSource) || "estimated".equals(r.cacheSource) || "partial".equals(r.cacheSource) ? r.cacheRead : "").append(',')
          .append(r.isLegacy() || "known".equals(r.cacheSource) || "estimated".equals(r.cacheSource) || "partial".equals(r.cacheSource) ? r.cacheWrite : "").append(',')
          .append(r.isLegacy() || "known".equals(r.reasoningSource) || "estimated".equals(r.reasoningSource) || "partial".equals(r.reasoningSource) ? r.reasoning : "").append(',')
          .append(r.ttft < 0 ? "" : r.ttft).append(',').append(r.decMs < 0 ? "" : r.decMs).append(',').append(r.ms).append(',')
          .append(r.status).append(',').append(r.tries).append(',').append(csvEsc(r.err)).append(',')
          .append(csvEsc(r.requestId)).append(',').append(csvEsc(r.credentialId)).append(',')
          .append(r.attempt).append(',').append(r.isTerminal()).append(',')
          .append(csvEsc(r.effectiveUsageSource())).append(',')
          .append(csvEsc(r.cacheSource)).append(',').append(csvEsc(r.reasoningSource)).append(',')
          .append(!r.effectiveInputKnown() ? "" : r.countedInput()).append(',')
          .append(!r.effectiveOutputKnown() ? "" : r.countedOutput()).append(',')
          .append(r.isTerminal() ? 1 : 0).append(',').append(r.isAttempt() ? 1 : 0).append(',')
          .append(r.isAttempt() && r.failed() ? 1 : 0).append('\n');
    }
    return sb.toString();
  }

  private static String csvEsc(String v) {
    // Null becomes an empty cell. Quotes are doubled, and the field is quoted when it holds a
    // comma, quote or newline, so a"b becomes "a""b".
    if (v == null) return "";
    String s = v.replace("\"", "\"\"");
    if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0) return "\"" + s + "\"";
    return s;
  }
}
