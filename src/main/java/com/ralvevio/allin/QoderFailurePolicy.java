package com.ralvevio.allin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure, Android-free Qoder request/range/failure rules.
 *
 * <p>This is the home for Qoder token-limit and failure classification policy,
 * kept free of the Android runtime.
 */
public final class QoderFailurePolicy {
  /**
   * Used only when the payload names neither max_tokens nor max_completion_tokens.
   */
  public static final int DEFAULT_MAX_TOKENS = 32000;
  /**
   * Compared against String length in chars, not encoded bytes. Longer texts skip JSON parsing and
   * range matching.
   */
  public static final int MAX_ERROR_BYTES = 16 * 1024;
  /**
   * 5 × 60 × 1000 = 300,000 ms.
   */
  public static final long RELOGIN_GAP_MS = 5 * 60 * 1000;

  private static final String QUEUED = "10605";
  /**
   * Holds at most 64 learned ceilings; the earliest-inserted model is evicted first.
   */
  private static final int LEARNED_LIMIT = 64;
  static final int LMODEL_CAP = 131072;
  private static final Set<String> QUOTA =
      new HashSet<String>(Arrays.asList("110", "112", "113", "114", "115", "116", "117", "118", "119", "122"));
  private static final Set<String> REQUEST =
      new HashSet<String>(Arrays.asList("406", "416", "430", "80411", "80412", "100400", "100401", "100403"));
  /**
   * Insertion-ordered and shared by all callers; every access holds its monitor.
   */
  private static final LinkedHashMap<String, Integer> LEARNED = new LinkedHashMap<String, Integer>();
  /**
   * Matches text such as "Range of max_tokens should be [1, 8192]"; group 2 is the ceiling.
   */
  private static final Pattern RANGE = Pattern.compile("(?i)\\brange of max_tokens should be \\[\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\]");
  private static final Pattern VENDOR_FAILED =
      Pattern.compile("(?i)\\berror in upstream response\\b");

  private QoderFailurePolicy() {}

  /**
   * The smaller of the two present fields wins, e.g. max_tokens 4096 with max_completion_tokens
   * 2048 gives 2048. A present but invalid field throws IllegalArgumentException.
   */
  public static int payloadLimit(JSONObject payload) {
    Integer max = limit(payload, "max_tokens");
    Integer completion = limit(payload, "max_completion_tokens");
    if (max == null) return completion == null ? DEFAULT_MAX_TOKENS : completion;
    return completion == null ? max : Math.min(max, completion);
  }

  /** Validate the receiver's optional token field, returning null when absent.
   * Only a positive exact JSON integer token is safe to bound and forward. */
  private static Integer limit(JSONObject payload, String field) {
    if (payload == null || !payload.has(field)) return null;
    Object raw = payload.opt(field);
    if (!(raw instanceof Number)) throw new IllegalArgumentException("Invalid " + field);
    try {
      // Parsing the text accepts 100.0 as 100. Values like 100.5, NaN or anything beyond int range
      // throw and are rethrown as invalid.
      BigDecimal value = new BigDecimal(raw.toString());
      int number = value.intValueExact();
      if (number <= 0) throw new IllegalArgumentException("Invalid " + field);
      return number;
    } catch (ArithmeticException | NumberFormatException error) {
      throw new IllegalArgumentException("Invalid " + field);
    }
  }

  private static int positive(Integer value) {
    return value == null || value <= 0 ? 0 : value;
  }

  /** The upper bound from Qoder's max-output-token rejection, else 0. */
  public static int rangeCap(String upstreamBody) {
    if (upstreamBody == null || upstreamBody.isEmpty()
        || upstreamBody.length() > MAX_ERROR_BYTES) {
      return 0;
    }
    Matcher match = RANGE.matcher(upstreamBody);
    if (!match.find()) return 0;
    long low;
    long high;
    try {
      low = Long.parseLong(match.group(1));
      high = Long.parseLong(match.group(2));
    } catch (NumberFormatException ignored) {
      return 0;
    }
    // Parsing as long lets digits past int range be rejected here instead of overflowing. The
    // bounds must be ordered, and the ceiling must be at least 1.
    if (low < 0 || high < 1 || high > Integer.MAX_VALUE || high < low) return 0;
    return (int) high;
  }

  /** Learn the ceiling from a refusal; only lower ceilings replace known ones. */
  public static int learnRangeCap(String model, String upstreamBody) {
    int cap = rangeCap(upstreamBody);
    if (cap <= 0) return 0;
    return rememberRangeCap(model, cap);
  }

  /** Record a validated refusal ceiling for the live process lifetime. */
  public static int rememberRangeCap(String model, int cap) {
    if (cap <= 0 || model == null || model.trim().isEmpty()) return 0;
    String key = model.trim();
    // A lowered value keeps its key's insertion slot, so eviction follows first learning, not last
    // update. A new key is inserted last and survives eviction, so the get below is never null.
    // The returned value may be lower than cap when an earlier refusal was lower.
    synchronized (LEARNED) {
      Integer previous = LEARNED.get(key);
      if (previous == null || cap < previous) LEARNED.put(key, cap);
      while (LEARNED.size() > LEARNED_LIMIT) {
        Iterator<String> oldest = LEARNED.keySet().iterator();
        if (!oldest.hasNext()) break;
        oldest.next();
        oldest.remove();
      }
      return LEARNED.get(key);
    }
  }

  /** Clamp only an already-materialized body to a current/prospective cap. */
  public static boolean reclampTo(JSONObject body, String model, int cap) throws JSONException {
    // A missing or non-numeric max_tokens reads as 0 and is left alone. The cap is remembered only
    // when it actually lowers the body.
    if (cap <= 0 || body == null) return false;
    JSONObject parameters = body.optJSONObject("parameters");
    if (parameters == null) return false;
    int current = parameters.optInt("max_tokens", 0);
    if (current <= cap) return false;
    rememberRangeCap(model, cap);
    parameters.put("max_tokens", cap);
    return true;
  }

  public static void clearLearnedCaps() {
    synchronized (LEARNED) { LEARNED.clear(); }
  }

  /**
   * The Qoder total-output ceiling for a model: live learned cap, then
   * catalog declaration, then the conservative fallback for the "lmodel"
   * model. Other models without a declaration have no ceiling (0).
   */
  public static int outputCap(String model, JSONObject entry) {
    String key = model == null ? "" : model.trim();
    int learned = 0;
    if (!key.isEmpty()) {
      synchronized (LEARNED) { learned = positive(LEARNED.get(key)); }
    }
    if (learned > 0) return learned;
    // snake_case is tried before camelCase. A malformed first field falls through to the second.
    for (String field : new String[] {"max_output_tokens", "maxOutputTokens"}) {
      try {
        int declared = positive(limit(entry, field));
        if (declared > 0) return declared;
      } catch (IllegalArgumentException ignored) {
        // A malformed optional declaration is skipped rather than trusted.
      }
    }
    return "lmodel".equals(key) ? LMODEL_CAP : 0;
  }

  /**
   * Clamp a forwardable request ceiling to the model's total output ceiling.
   * The result is never higher than the requested value.
   */
  public static int modelLimit(int requested, String model, JSONObject entry) {
    String key = model == null ? "" : model.trim();
    int cap = outputCap(key, entry);
    // The "lmodel" ceiling never exceeds its conservative fallback.
    if ("lmodel".equals(key) && (cap == 0 || cap > LMODEL_CAP)) cap = LMODEL_CAP;
    return cap > 0 ? Math.min(requested, cap) : requested;
  }

  /** Lower only an already-materialized request; requests within the cap stay untouched. */
  public static boolean reclampMaxTokens(JSONObject body, String model, String upstreamBody) throws JSONException {
    // The body takes this refusal's ceiling even when a lower one is already learned;
    // learnRangeCap parses the same body again.
    int cap = rangeCap(upstreamBody);
    if (cap <= 0 || body == null) return false;
    JSONObject parameters = body.optJSONObject("parameters");
    if (parameters == null) return false;
    int current = parameters.optInt("max_tokens", 0);
    if (current <= cap) return false;
    learnRangeCap(model, upstreamBody);
    parameters.put("max_tokens", cap);
    return true;
  }

  private static JSONObject object(Object raw) {
    if (raw instanceof JSONObject) return (JSONObject) raw;
    // Anything that is neither an object nor a string, an over-long string, or invalid JSON gives
    // null.
    if (!(raw instanceof String) || ((String) raw).length() > MAX_ERROR_BYTES) return null;
    try { return new JSONObject(((String) raw).trim()); }
    catch (Exception ignored) { return null; }
  }

  private static String code(JSONObject payload) {
    if (payload == null) return "";
    Object value = payload.opt("code");
    // Only 1–9 plain digits count. A Double 110.0 becomes "110.0" and is rejected, and so is a
    // negative code.
    String raw = value instanceof String || value instanceof Number ? String.valueOf(value) : "";
    return raw.matches("[0-9]{1,9}") ? raw : "";
  }

  // JavaScript-style truthiness: null, empty strings, false and zero are falsy.
  static boolean jsTruthy(Object value) {
    if (value == null || value == JSONObject.NULL) return false;
    if (value instanceof String) return !((String) value).isEmpty();
    if (value instanceof Boolean) return ((Boolean) value).booleanValue();
    if (value instanceof Number) {
      double n = ((Number) value).doubleValue();
      return n != 0;
    }
    return true;
  }

  // JavaScript-style String(value): whole doubles render without a ".0" tail.
  static String jsString(Object value) {
    if (value == null || value == JSONObject.NULL) return "null";
    if (value instanceof String) return (String) value;
    if (value instanceof Boolean) return String.valueOf(value);
    if (value instanceof Integer || value instanceof Long) return String.valueOf(value);
    if (value instanceof Number) {
      double n = ((Number) value).doubleValue();
      // Example: 3.0 renders "3" and 2.5 renders "2.5".
      if (n == Math.rint(n) && !Double.isInfinite(n)) return Long.toString((long) n);
      return String.valueOf(n);
    }
    // Arrays join their items with commas and no brackets.
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      StringBuilder joined = new StringBuilder();
      for (int i = 0; i < array.length(); i++) {
        if (i > 0) joined.append(',');
        joined.append(jsString(array.opt(i)));
      }
      return joined.toString();
    }
    return "[object Object]";
  }

  private static JSONObject queueState(JSONObject envelope) {
    if (envelope == null) return null;
    Object direct = envelope.opt("queue");
    JSONObject queue = direct instanceof JSONObject ? (JSONObject) direct : null;
    // A queue object may also be nested as JSON inside the message. Parse it
    // only when no explicit queue field exists, and accept it only with a
    // queue field present.
    Object message = envelope.opt("message");
    if (queue == null && message instanceof String && ((String) message).trim().startsWith("{")) {
      JSONObject nested = object(((String) message).trim());
      if (nested != null && (nested.has("isQueued") || nested.has("serviceAvailable")
          || nested.has("retryAfterSeconds"))) {
        queue = nested;
      }
    }
    return queue;
  }

  /** A Qoder HTTP 401 that attests a genuine credential rejection. Queue,
   * quota and request codes that ride on a 401 status are not rejections. */
  public static boolean lapsedFailure(int upstreamStatus, int upstreamCode) {
    if (upstreamStatus != 401) return false;
    // A missing or non-positive code becomes "" and so counts as a rejection.
    String code = upstreamCode > 0 ? Integer.toString(upstreamCode) : "";
    return !QUEUED.equals(code) && !QUOTA.contains(code) && !REQUEST.contains(code);
  }

  public static JSONObject failure(int upstreamStatus, String upstreamBody, String model)
      throws Exception {
    JSONObject result = failure(upstreamStatus, upstreamBody);
    // Learn the lower ceiling only when the failure was classified as a
    // max_tokens refusal; the result carries the parsed ceiling, not the
    // provider text.
    if (upstreamBody != null
        && "Qoder refused the request max_tokens".equals(result.optString("error"))) {
      int cap = learnRangeCap(model, upstreamBody);
      if (cap > 0) result.put("max_tokens_cap", cap);
    }
    return result;
  }

  public static JSONObject failure(int upstreamStatus, String upstreamBody)
      throws Exception {
    // Only the outgoing status is normalized; upstream_status keeps the raw value.
    int status = upstreamStatus >= 400 && upstreamStatus <= 599 ? upstreamStatus : 502;
    String body = upstreamBody == null ? "" : upstreamBody.trim();
    JSONObject envelope = object(body);
    if (envelope != null) {
      String outerCode = code(envelope);
      Object message = envelope.opt("message");
      // A message holding a queued envelope (code 10605, as a string or a number) is unwrapped
      // only when the outer code is absent, 401 or 403. Any other outer code stays authoritative.
      if ((outerCode.isEmpty() || "401".equals(outerCode) || "403".equals(outerCode))
          && message instanceof String) {
        JSONObject nested = object(((String) message).trim());
        if (nested != null && nested.opt("code") != null
            && QUEUED.equals(String.valueOf(nested.opt("code")))) {
          envelope = nested;
        }
      }
    }
    String upstreamCode = code(envelope);
    // Text used only for local classification; never returned.
    String text = body;
    JSONObject queue = null;
    if (envelope != null) {
      Object message = envelope.opt("message");
      // The message replaces the raw body as classification text only when it is truthy.
      if (jsTruthy(message)) text = jsString(message);
      Object details = envelope.opt("details");
      boolean detailsFailed = false;
      JSONObject detailObject = null;
      if (details instanceof String) {
        // String details are parsed with the same length bound as the body.
        detailObject = object(((String) details).trim());
        // A string details value that fails to parse also suppresses queue detection below.
        detailsFailed = detailObject == null;
      } else if (details instanceof JSONObject) {
        detailObject = (JSONObject) details;
      }
      JSONObject nestedError = detailObject == null ? null : object(detailObject.opt("error"));
      Object detailMessage = nestedError == null ? null : nestedError.opt("message");
      if (jsTruthy(detailMessage)) text += ": " + jsString(detailMessage);
      if (!detailsFailed) queue = queueState(envelope);
    }
    // serviceAvailable counts only as a JSON boolean false, not the string "false".
    boolean isQueued = QUEUED.equals(upstreamCode)
      || (queue != null && (queue.optBoolean("isQueued", false)
        || (queue.has("serviceAvailable") && Boolean.FALSE.equals(queue.opt("serviceAvailable")))));
    // A range match wins over the vendor pattern, so a refusal that also mentions the upstream
    // error stays a request error.
    Matcher range = RANGE.matcher(text);
    boolean rangeFailure = text.length() <= MAX_ERROR_BYTES && range.find();
    boolean vendorFailure = !rangeFailure
        && VENDOR_FAILED.matcher(text).find();

    int outgoing;
    String kind;
    String message;
    boolean lapsed = false;
    int retry = 0;
    // Precedence runs queue, quota code, request code, range text, vendor text, 401/403, then 429
    // or "quota" text. Each rule sees only what the earlier ones missed.
    if (isQueued) {
      outgoing = 503; kind = "queue"; message = "Qoder queued the request; try again later";
      double raw = queue == null ? 0 : queue.optDouble("retryAfterSeconds", 0);
      // A missing or non-positive wait defaults to 30 s. Other waits round up and are capped at
      // 3600, e.g. 12.2 gives 13.
      retry = Double.isNaN(raw) || Double.isInfinite(raw) || raw <= 0
          ? 30
          : (int) Math.min(3600, Math.ceil(raw));
    } else if (QUOTA.contains(upstreamCode)) {
      outgoing = 429; kind = "quota"; message = "Qoder usage limit reached";
    } else if (REQUEST.contains(upstreamCode)) {
      outgoing = 400; kind = "request"; message = "Qoder refused the request";
    } else if (rangeFailure) {
      outgoing = 400; kind = "request"; message = "Qoder refused the request max_tokens";
    } else if (vendorFailure) {
      // The text reports a failure of the provider behind Qoder.
      outgoing = 502; kind = "upstream"; message = "Qoder upstream provider failed";
    } else if (status == 401 || status == 403) {
      // A 401 or 403 without a more specific class is an expired sign-in.
      outgoing = 401; kind = "auth"; message = "Qoder sign-in expired"; lapsed = true;
    } else if (status == 429 || text.toLowerCase(Locale.ROOT).contains("quota")) {
      // Reached for status 429, or for any status whose text contains "quota" in any case, such as
      // a 500.
      outgoing = 429; kind = "quota"; message = "Qoder usage limit reached";
    } else {
      outgoing = status; kind = "upstream"; message = "Qoder request failed";
    }
    // qoder_code is "" when no valid code was found.
    JSONObject result = new JSONObject()
        .put("error", message)
        .put("status", outgoing)
        .put("upstream_status", upstreamStatus)
        .put("qoder_code", upstreamCode)
        .put("error_kind", kind)
        .put("lapsed", lapsed);
    // Only the queue branch sets retry, and it is always above zero there.
    if (retry > 0) result.put("retry_after", retry);
    return result;
  }
}
