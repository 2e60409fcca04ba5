/*
 * Hands out a usable account record for an id and refreshes it through the Refresher when its
 * expiry is absent, zero or less than five minutes away. Calls for the same id are serialized on a
 * per-id lock object, while the lock map, the quarantine and retirement checks share this
 * instance's monitor. A refresh first stores the record marked pending and then swaps in the
 * result. On failure the record is restored, marked requires_relogin, or left pending with its
 * fingerprint quarantined.
 */
package com.ralvevio.allin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Serializes TRAE account refresh transitions per account id. */
public final class TraeAccounts {
  @FunctionalInterface interface Refresher { JSONObject refresh(JSONObject account, NetworkPolicy.Snapshot network, RequestContext request) throws Exception; }
  public interface Store { JSONObject current(String id) throws Exception; void replace(String id, JSONObject expected, JSONObject replacement) throws Exception; }

  private final Map<String, Object> locks = new HashMap<>();
  /**
   * Maps an account id to the identity fingerprint of a record whose refresh outcome is uncertain;
   * a lease of a record with exactly that fingerprint is refused as outcome_unknown.
   */
  private final Map<String, String> quarantine = new HashMap<>();
  private final Refresher refresher;
  private volatile boolean retired;
  TraeAccounts(Refresher refresher) { this.refresher = refresher; }
  public TraeAccounts() { this((account, network, request) -> TraeAuth.refresh(account, network, request)); }
  public void retire() { retired = true; }

  /**
   * Lock objects are created once per id and never removed, so an id always maps to the same
   * monitor; no lock is handed out after retirement.
   */
  private synchronized Object lock(String id) throws Exception {
    if (retired) throw new IllegalStateException("retired");
    Object l = locks.get(id);
    if (l == null) { l = new Object(); locks.put(id, l); }
    return l;
  }

  private static JSONObject copy(JSONObject a) throws Exception { return new JSONObject(a.toString()); }
  /**
   * Joins the id, generation, revision, device and credential fields with NUL separators, so a
   * change to any one of them gives a new fingerprint that no longer matches the quarantine.
   */
  private static String identity(JSONObject a) {
    return a.optString("id") + "\0" + a.optString("generation") + "\0" + a.optString("revision") + "\0"
      + a.optString("deviceId") + "\0" + a.optString("devicePrivateKey") + "\0" + a.optString("token") + "\0"
      + a.optString("refresh");
  }
  public JSONObject lease(String id, Store store, NetworkPolicy.Snapshot network, RequestContext request) throws Exception {
    if (id == null || id.isEmpty() || store == null) throw new IllegalArgumentException("invalid_account");
    synchronized (lock(id)) {
      JSONObject original = store.current(id);
      if (original == null || !id.equals(original.optString("id"))) throw new IllegalStateException("account_missing");
      JSONObject expected = copy(original);
      String fingerprint = identity(expected);
      if (!expected.optBoolean("enabled", true)) throw new IllegalStateException("account_disabled");
      String state = expected.optString("refreshState");
      synchronized (this) {
        if (retired) throw new IllegalStateException("retired");
        if (fingerprint.equals(quarantine.get(id))) throw new IllegalStateException("outcome_unknown");
      }
      // Any nonempty refreshState other than requires_relogin is reported as outcome_unknown,
      // including a pending state left by an interrupted refresh.
      if ("pending".equals(state) || "outcome_unknown".equals(state)) throw new IllegalStateException("outcome_unknown");
      if ("requires_relogin".equals(state)) throw new IllegalStateException(state);
      if (!state.isEmpty()) throw new IllegalStateException("outcome_unknown");
      if (expected.optString("token").isEmpty()) throw new IllegalStateException("requires_relogin");
      long expires = expected.optLong("expires", 0);
      // Example: an expiry 400000 ms ahead exceeds the 300000 ms margin, so the copy is returned
      // without a refresh; at 200000 ms, or when expires is absent or zero, the refresh path runs.
      if (expires > 0 && expires - System.currentTimeMillis() > 300000) { if (retired) throw new IllegalStateException("retired"); return expected; }
      JSONObject pending = copy(expected); pending.put("refreshState", "pending");
      store.replace(id, expected, pending);
      if (retired) { undoLocal(id, store, pending, expected, fingerprint); throw new IllegalStateException("retired"); }
      JSONObject next;
      try { next = refresher.refresh(copy(expected), network, request); if (next == null || !id.equals(next.optString("id")) || next.optString("token").isEmpty()) throw new IllegalStateException("invalid_refresh_result"); }
      catch (Exception e) {
        // network_error and outbound_ codes count as unsent, so the record is restored without
        // quarantine unless that save fails; requires_relogin marks the record; any other failure
        // leaves it pending and quarantined.
        boolean unsent = e instanceof TraeAuth.Failure && (((TraeAuth.Failure) e).code.equals("network_error") || ((TraeAuth.Failure) e).code.startsWith("outbound_"));
        boolean relogin = e instanceof TraeAuth.Failure && ((TraeAuth.Failure) e).code.equals("requires_relogin");
        if (!unsent) synchronized (this) { quarantine.put(id, fingerprint); }
        if (unsent || relogin) {
          JSONObject marked = copy(expected); if (relogin) marked.put("refreshState", "requires_relogin");
          try { store.replace(id, pending, marked); if (relogin) synchronized (this) { quarantine.remove(id); } }
          catch (Exception saveFailure) { synchronized (this) { quarantine.put(id, fingerprint); } e.addSuppressed(saveFailure); }
        }
        throw e;
      }
      try {
        if (retired) throw new IllegalStateException("retired");
        // refreshState is removed so the stored result reads as settled, and the record is then
        // read back so the caller receives what the store now holds.
        next.remove("refreshState"); store.replace(id, pending, copy(next));
        synchronized (this) { quarantine.remove(id); }
        JSONObject published = store.current(id);
        if (published == null) throw new IllegalStateException("account_changed");
        return copy(published);
      } catch (Exception e) { synchronized (this) { quarantine.put(id, fingerprint); } throw e; }
    }
  }

  /**
   * Puts the pre-refresh record back after retirement; if that write fails, the fingerprint is
   * quarantined instead.
   */
  private void undoLocal(String id, Store store, JSONObject pending, JSONObject expected, String fingerprint) {
    try { store.replace(id, pending, copy(expected)); }
    catch (Exception e) { synchronized (this) { quarantine.put(id, fingerprint); } }
  }
}
