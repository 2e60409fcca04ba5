/*
 * Decides, after WorkBuddy rejects a request, whether to resend it once with empty thinking blocks
 * removed. evaluate runs its checks in a fixed order: account type, unknown outcome, an earlier
 * retry, status 400, a match of the error body against SIGNATURE_REJECTION, the enabled flag, and
 * signed or redacted history. The first check that fails becomes the StopReason. Only when all
 * pass does emptyUnsignedThinkingOnly build a stripped copy. Session holds the per-turn flags and
 * records that a retry was issued, so its later calls stop with ALREADY_RETRIED, whereas the
 * static decide takes that fact from the caller.
 */
package com.ralvevio.allin;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides whether a single WorkBuddy thinking-signature rejection may be
 * retried. Only empty, unsigned thinking blocks of minimal shape
 * ({@code type} and {@code thinking}) are treated as disposable; any other
 * thinking block makes the retry lossy and stops it.
 */
public final class WorkBuddySignatureRetryPolicy {
  /**
   * Case-insensitive; besides the fixed phrases, it matches an internal_code key with that exact
   * number, quoted or not, and the negative lookahead keeps 111590 from matching.
   */
  private static final Pattern SIGNATURE_REJECTION = Pattern.compile(
      "thinking_signature_invalid|invalid\\s+`?signature`?\\s+in\\s+`?thinking|"
      + "block is bound to a different conversation|[\\\"']internal_code[\\\"']\\s*:\\s*"
      + "[\\\"']?11159(?![0-9])", Pattern.CASE_INSENSITIVE);

  private WorkBuddySignatureRetryPolicy() {}

  public static Session newSession(boolean retryEnabled, boolean enterpriseAccount) {
    return new Session(retryEnabled, enterpriseAccount);
  }

  /**
   * Stateless form; the caller must track whether a retry was already issued in this user turn.
   */
  public static Decision decide(JSONObject original, int statusCode, String errorBody,
      boolean retryEnabled, boolean retryCandidateAlreadyIssuedInUserTurn,
      boolean httpOutcomeUnknown, boolean enterpriseAccount) throws JSONException {
    return evaluate(original, statusCode, errorBody, retryEnabled, retryCandidateAlreadyIssuedInUserTurn,
        httpOutcomeUnknown, enterpriseAccount);
  }

  private static Decision evaluate(JSONObject original, int statusCode, String errorBody,
      boolean retryEnabled, boolean retryCandidateAlreadyIssuedInUserTurn,
      boolean httpOutcomeUnknown, boolean enterpriseAccount) throws JSONException {
    // Enterprise, unknown-outcome and already-retried cases stop before the status or body is
    // looked at.
    if (enterpriseAccount) return stop(original, StopReason.ENTERPRISE_SKIPPED);
    if (httpOutcomeUnknown) return stop(original, StopReason.OUTCOME_UNKNOWN);
    if (retryCandidateAlreadyIssuedInUserTurn) {
      return stop(original, StopReason.ALREADY_RETRIED);
    }
    if (statusCode != 400) return stop(original, StopReason.HTTP_STATUS_NOT_RETRYABLE);
    if (errorBody == null || !SIGNATURE_REJECTION.matcher(errorBody).find()) {
      return stop(original, StopReason.NOT_SIGNATURE_REJECTION);
    }
    if (!retryEnabled) return stop(original, StopReason.RETRY_DISABLED);
    // Any signature or redacted_thinking anywhere in assistant messages stops the retry before
    // stripping is tried.
    if (containsProtectedHistory(original)) return stop(original, StopReason.PROTECTED_HISTORY);
    JSONObject candidate = emptyUnsignedThinkingOnly(original);
    // Compared by identity: the same object means nothing was removed, and null means a block
    // broke the rule.
    return candidate == original ? stop(original, StopReason.NOTHING_SAFE_TO_RETRY)
        : candidate == null ? stop(original, StopReason.RETRY_WOULD_BE_LOSSY)
        : new Decision(true, candidate, null);
  }

  /**
   * The body is a fresh copy, or null when there was no original, so the caller may edit it.
   */
  private static Decision stop(JSONObject original, StopReason reason) throws JSONException {
    return new Decision(false, original == null ? null : new JSONObject(original.toString()), reason);
  }

  /**
   * Returns null, abandoning the whole retry, as soon as any assistant thinking block fails the
   * rule, and the original itself when nothing was removed; other parts keep their order.
   */
  private static JSONObject emptyUnsignedThinkingOnly(JSONObject original) throws JSONException {
    if (original == null) return null;
    JSONObject candidate = new JSONObject(original.toString());
    JSONArray messages = candidate.optJSONArray("messages");
    boolean changed = false;
    for (int m = 0; messages != null && m < messages.length(); m++) {
      JSONObject msg = messages.optJSONObject(m);
      if (msg == null || !"assistant".equals(msg.optString("role"))) continue;
      JSONArray content = msg.optJSONArray("content");
      // String content holds no blocks and is skipped.
      if (content == null) continue;
      JSONArray kept = new JSONArray();
      boolean removed = false;
      for (int i = 0; i < content.length(); i++) {
        Object item = content.opt(i);
        JSONObject part = item instanceof JSONObject ? (JSONObject) item : null;
        // Non-object and non-thinking parts are kept in their original order.
        if (part == null || !"thinking".equals(part.optString("type", ""))) {
          kept.put(item);
          continue;
        }
        // Only an unsigned, empty block with exactly the type and thinking keys may be dropped.
        if (part.has("signature")) return null;
        // {type: thinking, thinking: ""} is dropped; thinking "x", or any third key, returns null.
        if (!(part.opt("thinking") instanceof String)
            || !part.optString("thinking", "").isEmpty()
            || part.length() != 2
            || !part.has("type") || !part.has("thinking")) return null;
        removed = true;
      }
      if (removed) {
        if (kept.length() == 0) {
          // A message left with no parts gets one empty text part, so content is never an empty
          // array.
          kept.put(new JSONObject().put("type", "text").put("text", ""));
        }
        msg.put("content", kept);
        changed = true;
      }
    }
    return changed ? candidate : original;
  }

  private static boolean containsProtectedHistory(JSONObject original) {
    JSONArray messages = original == null ? null : original.optJSONArray("messages");
    for (int m = 0; messages != null && m < messages.length(); m++) {
      JSONObject msg = messages.optJSONObject(m);
      if (msg == null || !"assistant".equals(msg.optString("role"))) continue;
      if (containsProtected(msg)) return true;
    }
    return false;
  }

  /**
   * Walks every nested object and array, so a signature key at any depth counts.
   */
  private static boolean containsProtected(Object value) {
    if (value instanceof JSONObject) {
      JSONObject o = (JSONObject) value;
      if (o.has("signature") || "redacted_thinking".equals(o.optString("type", ""))) return true;
      Iterator<String> keys = o.keys();
      while (keys.hasNext()) if (containsProtected(o.opt(keys.next()))) return true;
    } else if (value instanceof JSONArray) {
      JSONArray a = (JSONArray) value;
      for (int i = 0; i < a.length(); i++) if (containsProtected(a.opt(i))) return true;
    }
    return false;
  }

  /**
   * A retry carries the stripped candidate and a null reason; a stop carries a copy of the
   * original and its reason.
   */
  public static final class Decision {
    public final boolean retry;
    public final JSONObject body;
    public final StopReason reason;
    private Decision(boolean retry, JSONObject body, StopReason reason) {
      this.retry = retry;
      this.body = body;
      this.reason = reason;
    }
  }

  /** Thread-safe guard that issues at most one retry candidate. */
  public static final class Session {
    private final boolean retryEnabled;
    private final boolean enterpriseAccount;
    /**
     * Set once a retry is issued and never cleared; read and written only under the session lock.
     */
    private boolean retryCandidateIssued;

    private Session(boolean retryEnabled, boolean enterpriseAccount) {
      this.retryEnabled = retryEnabled;
      this.enterpriseAccount = enterpriseAccount;
    }

    /**
     * Synchronized, so two concurrent failures cannot both receive retry true.
     */
    public synchronized Decision decide(JSONObject original, int statusCode, String errorBody,
        boolean httpOutcomeUnknown) throws JSONException {
      Decision decision = WorkBuddySignatureRetryPolicy.evaluate(original, statusCode, errorBody,
          retryEnabled, retryCandidateIssued, httpOutcomeUnknown, enterpriseAccount);
      if (decision.retry) retryCandidateIssued = true;
      return decision;
    }

    public synchronized boolean retryCandidateIssued() { return retryCandidateIssued; }
  }

  /**
   * Each value matches exactly one exit of evaluate.
   */
  public enum StopReason {
    NOT_SIGNATURE_REJECTION, HTTP_STATUS_NOT_RETRYABLE, RETRY_DISABLED, ALREADY_RETRIED,
    OUTCOME_UNKNOWN, ENTERPRISE_SKIPPED, PROTECTED_HISTORY, RETRY_WOULD_BE_LOSSY, NOTHING_SAFE_TO_RETRY
  }
}
