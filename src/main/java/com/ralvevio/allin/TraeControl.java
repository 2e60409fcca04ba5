/*
 * Manages the single "trae-cn" provider entry inside a host-owned JSON config: it runs login flows
 * through TraeAuth, turns a finished login into a stored account, removes accounts, syncs model
 * catalogs through TraeModels and reports check-in results, all reached through api() by path.
 * Each config change follows one pattern under host.lock(): deep-copy the config, edit the copy,
 * rebuild the provider's derived keys, models and modelMeta from its enabled accounts, re-check
 * liveness, then pass the copy to host.save. Login flows are kept in memory in a map guarded by
 * this object's monitor. Account leases and compare-and-replace updates go through TraeAccounts
 * and the anonymous store, which tags snapshots with host.epoch() so that changes made in between
 * can be detected.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TraeControl implements AutoCloseable {
  /**
   * How long a login flow is kept after its deadline, in milliseconds: 5 * 60 * 1000 = 300000, so
   * a flow with deadline T is pruned only once the time passes T + 300000.
   */
  private static final long FLOW_RETENTION = 5L * 60L * 1000L;
  /**
   * Deep copy by serialising and reparsing, so edits to the result never reach the host's live
   * config object.
   */
  private static JSONObject copy(JSONObject source) throws Exception { return new JSONObject(source.toString()); }
  /**
   * Pairs a login flow with the final poll response; once response is set, every later poll of
   * that flow replays a copy of it.
   */
  private static final class Login { final TraeAuth.Flow flow; JSONObject response; Login(TraeAuth.Flow flow) { this.flow = flow; } }
  /**
   * The epoch defaults to 0 and the lock to the host itself; all config reads and saves here
   * synchronise on lock(), so a host sharing that lock elsewhere keeps those writes ordered with
   * these.
   */
  public interface Host { JSONObject config(); boolean save(JSONObject json); boolean retired(); default long epoch() { return 0; } default Object lock() { return this; } }
  private final Host host; private final TraeAccounts accounts = new TraeAccounts(); private final Map<String, Login> flows = new ConcurrentHashMap<>(); private volatile boolean closed;
  public TraeControl(Host host) { if (host == null) throw new IllegalArgumentException("host required"); this.host = host; }
  /**
   * Called at the start of each operation and again right before each save, so a close or host
   * retirement that happens during slow work stops the write.
   */
  private void live() throws IOException { if (closed || host.retired()) throw new IOException("Trae control retired"); }
  /**
   * Requires exactly one provider with id "trae-cn": a null root or no match gives "missing", and
   * a second match gives "duplicate" rather than silently picking one.
   */
  private static JSONObject provider(JSONObject root) throws IOException { JSONArray providers = root == null ? null : root.optJSONArray("providers"); JSONObject result = null; for (int i = 0; providers != null && i < providers.length(); i++) { JSONObject provider = providers.optJSONObject(i); if (provider != null && "trae-cn".equals(provider.optString("id"))) { if (result != null) throw new IOException("duplicate Trae provider"); result = provider; } } if (result == null) throw new IOException("Trae provider missing"); return result; }
  /**
   * Returns -1 when no account has the id and throws if two do, so callers can use the index as a
   * unique position; id must not be null.
   */
  private static int accountIndex(JSONObject provider, String id) throws IOException { JSONArray accounts = provider.optJSONArray("accounts"); int result = -1; for (int i = 0; accounts != null && i < accounts.length(); i++) { JSONObject account = accounts.optJSONObject(i); if (account != null && id.equals(account.optString("id"))) { if (result >= 0) throw new IOException("duplicate account id"); result = i; } } return result; }
  /**
   * Recomputes the provider's derived fields from its accounts. For example, enabled A (token t1,
   * models m1, m2) and enabled B (token t1, models m2, m3) give keys [t1], models [m1, m2, m3],
   * with meta for m1 and m2 taken from A and for m3 from B.
   */
  private static void rebuild(JSONObject provider) throws Exception {
    JSONArray accounts = provider.optJSONArray("accounts");
    JSONArray keys = new JSONArray();
    JSONArray models = new JSONArray();
    JSONObject meta = new JSONObject();
    Set<String> seenKeys = new LinkedHashSet<>();      // dedup, preserve order
    Set<String> seenModels = new LinkedHashSet<>();
    for (int i = 0; accounts != null && i < accounts.length(); i++) {
      JSONObject a = accounts.optJSONObject(i);
      // An account with no "enabled" field counts as enabled; the same default is used throughout
      // the class.
      if (a == null || !a.optBoolean("enabled", true)) continue;
      String token = a.optString("token", "");
      if (!token.isEmpty() && seenKeys.add(token)) keys.put(token);
      JSONArray ml = a.optJSONArray("models");
      JSONObject am = a.optJSONObject("modelMeta");
      for (int j = 0; ml != null && j < ml.length(); j++) {
        String m = ml.optString(j, "");
        if (!m.isEmpty() && seenModels.add(m)) {
          models.put(m);
          // Meta is copied only from the first account that lists the model, matching the order
          // kept in models.
          if (am != null && am.optJSONObject(m) != null) meta.put(m, copy(am.optJSONObject(m)));
        }
      }
    }
    // Whole arrays are replaced rather than merged, so tokens and models of removed or disabled
    // accounts drop out. The fixed status, protocol and baseUrl values are rewritten on every
    // rebuild.
    provider.put("keys", keys); provider.put("models", models); provider.put("modelMeta", meta);
    provider.put("status", "ported"); provider.put("protocol", "trae");
    provider.put("baseUrl", "https://trae-api-cn.example");
  }
  /**
   * Drops every account whose id matches, so duplicates all go, and throws if none matched; the
   * save happens only after the remaining accounts are rebuilt into the derived fields.
   */
  public JSONObject remove(String id) throws Exception {
    if (id == null || id.isEmpty()) throw new IllegalArgumentException("accountId required");
    synchronized (host.lock()) { live(); JSONObject root = copy(host.config()); JSONObject provider = provider(root); JSONArray old = provider.optJSONArray("accounts"); JSONArray keep = new JSONArray(); boolean removed = false; for (int i = 0; old != null && i < old.length(); i++) { JSONObject account = old.getJSONObject(i); if (id.equals(account.optString("id"))) removed = true; else keep.put(account); } if (!removed) throw new IllegalArgumentException("account missing"); provider.put("accounts", keep); rebuild(provider); live(); if (!host.save(root)) throw new IOException("account save failed"); return new JSONObject().put("ok", true); }
  }
  /**
   * Takes the network from the request if it has one, else captures the current policy; the store
   * below supplies the account snapshots.
   */
  public JSONObject lease(String id, RequestContext request) throws Exception { live(); if (request == null) throw new IllegalArgumentException("request required"); return accounts.lease(id, store, request.network != null ? request.network : NetworkPolicy.capture(), request); }
  /**
   * Marks the control closed at once; flow cleanup runs on a daemon thread, so close() returns
   * without waiting for each flow to close.
   */
  @Override public void close() { closed = true; accounts.retire(); Thread cleanup = new Thread(() -> { for (Login flow : flows.values()) flow.flow.close(); flows.clear(); }, "trae-close"); cleanup.setDaemon(true); cleanup.start(); }
  /**
   * Runs under this object's monitor, like init and findFlow, which keeps the flows map consistent
   * with their checks.
   */
  private synchronized void prune() { long now = System.currentTimeMillis(); Iterator<Login> it = flows.values().iterator(); while (it.hasNext()) { Login login = it.next(); if (now > login.flow.deadline + FLOW_RETENTION) { login.flow.close(); it.remove(); } } }
  /**
   * Unless fresh is set, the first still-pending, unexpired flow is returned with resumed true
   * instead of starting a new one; at most four flows are held. Since close() does not take this
   * monitor, closed is checked again after the new flow is registered, and the flow is closed
   * rather than leaked.
   */
  private synchronized JSONObject init(boolean fresh) throws Exception { live(); prune(); if (fresh) { for (Login flow : flows.values()) flow.flow.close(); flows.clear(); } for (Login flow : flows.values()) if ("pending".equals(flow.flow.status) && System.currentTimeMillis() < flow.flow.deadline) return new JSONObject().put("ok", true).put("url", flow.flow.url).put("flowId", flow.flow.flowId).put("status", "pending").put("deadline", flow.flow.deadline).put("resumed", true); if (flows.size() >= 4) throw new IOException("too many login flows"); TraeAuth.Flow flow = TraeAuth.startLogin(NetworkPolicy.capture()); flows.put(flow.flowId, new Login(flow)); if (closed || host.retired()) { flows.remove(flow.flowId); flow.close(); throw new IOException("Trae control retired"); } return new JSONObject().put("ok", true).put("url", flow.url).put("flowId", flow.flowId).put("status", "pending").put("deadline", flow.deadline).put("resumed", false); }
  /**
   * Returns null both for unknown ids and for flows just pruned past their retention.
   */
  private synchronized Login findFlow(String flowId) throws Exception { live(); prune(); Login flow = flows.get(flowId); return flow; }
  /**
   * Turns a login result into a saved account; a result whose trimmed uid matches a stored account
   * replaces that account at the same index and keeps its id.
   */
  private JSONObject addAccount(JSONObject result) throws Exception {
    synchronized (host.lock()) { live(); if (!provider(host.config()).optBoolean("enabled", true)) throw new IOException("provider disabled"); JSONObject root = copy(host.config()); JSONObject provider = provider(root); JSONArray accounts = provider.optJSONArray("accounts"); if (accounts == null) { accounts = new JSONArray(); provider.put("accounts", accounts); } String uid = result.optString("uid", "").trim(); int existing = -1; if (!uid.isEmpty()) for (int i = 0; i < accounts.length(); i++) { JSONObject a = accounts.optJSONObject(i); if (a != null && uid.equals(a.optString("uid", ""))) { if (existing >= 0) throw new IOException("duplicate account uid"); existing = i; } } if (!result.optBoolean("bound", false)) throw new IOException("account binding incomplete");
    // A non-empty refreshState also counts as an incomplete binding. A fresh generation is set on
    // every add, even when an existing account is replaced.
    if (!result.optString("refreshState", "").isEmpty()) throw new IOException("account binding incomplete"); JSONObject account = copy(result); String id = existing >= 0 ? accounts.getJSONObject(existing).optString("id", "") : "trae_" + UUID.randomUUID(); if (id.isEmpty()) id = "trae_" + UUID.randomUUID(); account.put("id", id); account.put("generation", UUID.randomUUID().toString()); account.put("enabled", true); account.remove("refreshState");
      // The model catalog is not carried over; it is fetched again by a model sync.
      account.remove("models");
      account.remove("modelMeta");
      // A blank name falls back to the uid, or to a fixed default label when there is no uid.
      account.put("addedAt", System.currentTimeMillis()); if (account.optString("name", "").trim().isEmpty()) account.put("name", account.optString("uid", "Trae 账号")); if (existing >= 0) accounts.put(existing, account); else accounts.put(account); rebuild(provider); live(); if (!host.save(root)) throw new IOException("account save failed"); return copy(account); }
  }
  /**
   * The leased snapshot is passed as the expected value to store.replace, so the write fails with
   * "account changed" if the account or epoch moved during the network sync.
   */
  private JSONObject syncOne(String id, RequestContext requested) throws Exception {
    // requested.check() runs after the remote call, so a request that has ended by then writes
    // nothing.
    JSONObject stored = lease(id, requested); JSONObject synced = TraeModels.sync(stored, requested.network, requested); requested.check();
    JSONObject updated = copy(stored); JSONArray models = synced.optJSONArray("models"); JSONObject modelMeta = synced.optJSONObject("modelMeta"); if (models == null || modelMeta == null) throw new IOException("invalid model catalog"); updated.put("models", new JSONArray(models.toString())); updated.put("modelMeta", copy(modelMeta)); store.replace(id, stored, updated); return updated;
  }
  /**
   * Serialising on the login makes concurrent polls of one flow take and save its result once;
   * pending and other non-final statuses are passed through, with "closed" reported as "failed".
   */
  private JSONObject poll(String flowId) throws Exception {
    Login login = findFlow(flowId); if (login == null) return new JSONObject().put("ok", false).put("status", "missing").put("error", "授权流程已失效，请重新发起授权");
    synchronized (login) { if (login.response != null) return copy(login.response); String status = login.flow.status; if (!"success".equals(status) && !"binding_failed".equals(status)) { if ("closed".equals(status)) status = "failed"; JSONObject response = new JSONObject().put("ok", true).put("flowId", flowId).put("status", status); if (!login.flow.error.isEmpty()) response.put("error", login.flow.error); return response; }
      // A model sync failure leaves synced false and adds a hint. If the account was already
      // saved, a later exception is rethrown and nothing is cached; if saving failed, a failed
      // response is cached so later polls repeat it.
      JSONObject result = login.flow.takeResult(); if (result == null) return new JSONObject().put("ok", false).put("flowId", flowId).put("status", "failed").put("error", "登录结果不可用，请重新登录"); boolean synced = false; boolean saved = false; try { JSONObject account = addAccount(result); saved = true; String id = account.optString("id"); try (RequestContext bounded = new RequestContext("trae-model-sync", NetworkPolicy.capture(), 30_000L)) { syncOne(id, bounded); synced = true; } catch (Exception updateError) { // the account is already saved;
        // a sync failure only adds a hint to the response.
      } live(); JSONObject safe = new JSONObject().put("id", id).put("name", account.optString("name", "")); JSONObject response = new JSONObject().put("ok", true).put("flowId", flowId).put("status", "ready").put("account", safe).put("keyId", id); if (!synced || !account.optBoolean("bound", false)) response.put("hint", !account.optBoolean("bound", false) ? "设备未绑定，请重新登录；请同步模型" : "请同步模型"); login.response = response; return copy(response); } catch (Exception e) { if (saved) throw e; login.response = new JSONObject().put("ok", false).put("flowId", flowId).put("status", "failed").put("error", "保存账号失败，请重新登录"); return copy(login.response); } }
  }
  /**
   * An empty requested value selects all enabled accounts. For example, a (enabled), b (disabled)
   * and c (no enabled field) give [a, c]; no match throws "account unavailable".
   */
  private List<String> accountIds(String requested) throws Exception {
    synchronized (host.lock()) { live(); JSONObject provider = provider(host.config()); if (!provider.optBoolean("enabled", true)) throw new IOException("provider disabled"); JSONArray accounts = provider.optJSONArray("accounts"); List<String> ids = new ArrayList<>(); for (int i = 0; accounts != null && i < accounts.length(); i++) { JSONObject a = accounts.optJSONObject(i); if (a == null || !a.optBoolean("enabled", true)) continue; String id = a.optString("id", ""); if (!id.isEmpty() && (requested.isEmpty() || requested.equals(id))) { if (ids.contains(id)) throw new IOException("duplicate account id"); ids.add(id); } } if (ids.isEmpty()) throw new IOException("account unavailable"); return ids; }
  }
  private JSONObject sync(String requestedId) throws Exception {
    // All accounts share one 60-second context. check() also runs in the catch, outside the inner
    // try, so an exception from it ends the loop instead of being counted as another failure.
    List<String> ids = accountIds(requestedId); int ok = 0; int failed = 0; try (RequestContext requested = new RequestContext("trae-model-sync", NetworkPolicy.capture(), 60_000L)) { for (String id : ids) { try { requested.check(); syncOne(id, requested); ok++; } catch (Exception e) { requested.check(); failed++; } } }
    // Reports the merged provider catalog after all syncs. For example, two successes and one
    // failure give ok true, partial true, succeeded 2, failed 1.
    synchronized (host.lock()) { live(); JSONArray models = provider(host.config()).optJSONArray("models"); if (models == null) models = new JSONArray(); return new JSONObject().put("ok", ok > 0).put("models", new JSONArray(models.toString())).put("count", models.length()).put("partial", failed > 0).put("succeeded", ok).put("failed", failed); }
  }
  private JSONObject checkin(String accountId, boolean claim) throws Exception {
    // Check-in reuses the lease path, so disabled accounts or a disabled provider are refused the
    // same way as for model sync.
    if (accountId.isEmpty()) throw new IllegalArgumentException("accountId required"); try (RequestContext requested = new RequestContext("trae-checkin", NetworkPolicy.capture(), 30_000L)) { JSONObject stored = lease(accountId, requested); JSONObject result = TraeAuth.checkin(stored, requested.network, requested, claim); JSONObject safe = new JSONObject().put("ok", true).put("accountId", accountId); String outcome = result.optString("outcome", "unknown");
      // Only known fields pass through: an unlisted outcome becomes "unknown", checked_in is kept
      // only when it is a Boolean, and credits are kept only as finite, non-negative numbers, so a
      // credit value of -1 or the string "5" is dropped.
      safe.put("outcome", Arrays.asList("status", "done", "inactive", "unknown", "ineligible", "rejected").contains(outcome) ? outcome : "unknown"); JSONObject status = result.optJSONObject("status"); if (status != null) { JSONObject bounded = new JSONObject(); Object checked = status.opt("checked_in"); if (checked instanceof Boolean) bounded.put("checked_in", status.optBoolean("checked_in")); for (String key : new String[] { "credits", "extra_credits" }) { Object value = status.opt(key); if (value instanceof Number n && !Double.isNaN(n.doubleValue()) && !Double.isInfinite(n.doubleValue()) && n.doubleValue() >= 0) bounded.put(key, value); } safe.put("status", bounded); if (bounded.has("credits")) safe.put("credits", bounded.opt("credits")); } return safe; }
  }
  /**
   * A null map or a missing key gives "", and values are trimmed.
   */
  private static String param(Map<String, String> params, String name) { String value = params == null ? null : params.get(name); return value == null ? "" : value.trim(); }
  public JSONObject api(String path, Map<String, String> params, JSONObject body) throws Exception {
    // init is fresh only for exactly "1". For sync-models, a body accountId takes precedence over
    // the query one. checkin-status reads the query and only checks, while checkin reads the body
    // and claims.
    live(); if (body == null) body = new JSONObject(); if ("/api/auth/trae-cn/init".equals(path)) return init("1".equals(param(params, "fresh"))); if ("/api/auth/trae-cn/poll".equals(path)) return poll(param(params, "flowId")); if ("/api/auth/trae-cn/sync-models".equals(path)) { String id = body.optString("accountId", "").trim(); if (id.isEmpty()) id = param(params, "accountId"); return sync(id); } if ("/api/trae/checkin-status".equals(path)) return checkin(param(params, "accountId"), false); if ("/api/trae/checkin".equals(path)) return checkin(body.optString("accountId", "").trim(), true); throw new IllegalArgumentException("unknown Trae API");
  }

  /**
   * Provides optimistic concurrency for TraeAccounts: current() hands out snapshots tagged with
   * the host epoch, and replace() accepts a change only if that snapshot is still exact.
   */
  private final TraeAccounts.Store store = new TraeAccounts.Store() {
    @Override public JSONObject current(String id) throws Exception {
      // Returns null rather than throwing when the provider is disabled or the account is missing
      // or disabled; the copy carries _traeEpoch so replace can detect a config change since the
      // read.
      synchronized (host.lock()) { live(); JSONObject provider = provider(host.config()); if (!provider.optBoolean("enabled", true)) return null; int index = accountIndex(provider, id); JSONObject account = index < 0 ? null : provider.optJSONArray("accounts").optJSONObject(index); if (account == null || !account.optBoolean("enabled", true)) return null; return copy(account).put("_traeEpoch", host.epoch()); }
    }
    @Override public void replace(String id, JSONObject expected, JSONObject replacement) throws Exception {
      synchronized (host.lock()) {
        // The check reads the live provider; the tag is removed from the expected copy so it can
        // be compared with the stored form, which has no tag.
        live(); JSONObject root = provider(host.config()); if (!root.optBoolean("enabled", true)) throw new IOException("provider disabled"); int index = accountIndex(root, id); JSONObject current = index < 0 ? null : root.optJSONArray("accounts").optJSONObject(index); JSONObject expectedCopy = copy(expected); long expectedEpoch = expectedCopy.optLong("_traeEpoch", 0); expectedCopy.remove("_traeEpoch");
        // The write is refused if the account vanished or was disabled, the epoch changed, any
        // stored field differs from the snapshot, or the replacement would change the id.
        if (current == null || !current.optBoolean("enabled", true) || host.epoch() != expectedEpoch || !current.toString().equals(expectedCopy.toString()) || !id.equals(replacement.optString("id"))) throw new IOException("account changed");
        // The index found above is still valid in this fresh copy because the host lock is held
        // throughout.
        JSONObject next = copy(host.config()); JSONObject provider = provider(next); JSONObject update = copy(replacement); update.remove("_traeEpoch"); provider.getJSONArray("accounts").put(index, update); rebuild(provider); live(); if (!host.save(next)) throw new IOException("account save failed");
        // The caller's replacement is tagged with the post-save epoch so it can serve as the
        // expected value for a later replace.
        replacement.put("_traeEpoch", host.epoch());
      }
    }
  };

}
