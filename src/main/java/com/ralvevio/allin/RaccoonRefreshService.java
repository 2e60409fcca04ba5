/*
 * Refreshes a stored provider account's tokens, either when expiry is near or after a 401, by
 * passing refreshCandidate to AccountTokenCoordinator.ensure. Both entry points reread the account
 * from the store, return null for a missing or disabled account and a copy when no refresh
 * applies. refreshCandidate posts the refresh token, maps HTTP and API errors to rejected or
 * non-rejected failures, and returns an updated copy of the account. Transport errors go through
 * RaccoonRefreshSend, so an uncertain send stays marked as possibly executed.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** 刷新 transport 只负责协议；这里统一解释过期、经 coordinator 合并刷新和保守失败状态。 */
public final class RaccoonRefreshService {
  public static final String PROVIDER = "raccoon";
  public static final String REFRESH_PATH = "/api/web/auth/v1/refresh";

  /**
   * complete set to false means the body may be cut short; refreshCandidate then treats the
   * refresh as possibly executed.
   */
  public static final class Response {
    public final int status;
    public final JSONObject body;
    public final boolean complete;
    public Response(int status, JSONObject body) { this(status, body, true); }
    public Response(int status, JSONObject body, boolean complete) {
      this.status = status;
      this.body = body;
      this.complete = complete;
    }
  }

  /**
   * Implementations may throw RaccoonRefreshSend.Failure to declare how far the request got; any
   * other IOException or runtime error is treated as possibly sent.
   */
  public interface Transport {
    Response postJson(String endpoint, JSONObject payload) throws IOException;
  }

  private final AccountTokenCoordinator coordinator;
  private final Transport transport;

  public RaccoonRefreshService(AccountTokenCoordinator coordinator, Transport transport) {
    if (coordinator == null || transport == null) {
      throw new IllegalArgumentException("coordinator and transport required");
    }
    this.coordinator = coordinator;
    this.transport = transport;
  }

  /** 从存储重新读取账号，禁用则返回 null；临近过期时交给 coordinator 刷新。 */
  public JSONObject ensureFresh(String accountId, AccountTokenCoordinator.Store store) throws Exception {
    JSONObject latest = readEnabled(accountId, store);
    if (latest == null) return null;
    RaccoonRefreshPolicy.Credentials credentials = credentials(latest);
    // shouldRefresh applies the same gate and also skips an unknown expiry of 0 and an expiry more
    // than five minutes ahead.
    if (credentials.desktop || credentials.refresh.isEmpty()
        || !RaccoonRefreshPolicy.shouldRefresh(credentials, System.currentTimeMillis())) {
      return copy(latest);
    }
    // Passes null where refreshAfter401 passes the failed access token.
    return coordinator.ensure(PROVIDER, accountId, RaccoonRefreshPolicy.EARLY_REFRESH_MILLIS,
        null, store, this::refreshCandidate);
  }

  /** 仅当失败的 access 仍是当前存储的 access 时才在 401 后刷新。 */
  public JSONObject refreshAfter401(String accountId, String failedAccess, int priorRetries,
      AccountTokenCoordinator.Store store) throws Exception {
    JSONObject latest = readEnabled(accountId, store);
    if (latest == null) return null;
    RaccoonRefreshPolicy.Credentials credentials = credentials(latest);
    // The status is fixed at 401, so this checks only for a non-desktop account with a refresh
    // token and priorRetries of 0; otherwise the stored account is returned as is.
    if (!RaccoonRefreshPolicy.mayRetry401(credentials, 401, priorRetries)) return copy(latest);
    String current = credentials.access;
    // The failed token is normalized the same way as stored ones, so "Bearer abc" matches a stored
    // "abc".
    String observed = clean(failedAccess);
    if (!current.equals(observed)) {
      // 另一个请求可能已经完成刷新，直接使用存储中的新凭证。
      return copy(latest);
    }
    return coordinator.ensure(PROVIDER, accountId, RaccoonRefreshPolicy.EARLY_REFRESH_MILLIS,
        failedAccess, store, this::refreshCandidate);
  }

  private JSONObject readEnabled(String accountId, AccountTokenCoordinator.Store store) throws Exception {
    if (accountId == null || accountId.trim().isEmpty() || store == null) {
      throw new IllegalArgumentException("accountId and store required");
    }
    JSONObject account = store.read(PROVIDER, accountId);
    // An account without an enabled field counts as enabled, and the copy keeps later edits here
    // off the object store.read returned.
    return account == null || !account.optBoolean("enabled", true) ? null : copy(account);
  }

  private JSONObject refreshCandidate(JSONObject latest, boolean force) throws IOException, JSONException {
    RaccoonRefreshPolicy.Credentials previous = credentials(latest);
    // With nothing to refresh with, a copy is returned without touching the transport.
    if (previous.desktop || previous.refresh.isEmpty()) return copyUnchecked(latest);
    Response response;
    try {
      response = transport.postJson(REFRESH_PATH, new JSONObject().put("refresh_token", previous.refresh));
    } catch (RaccoonRefreshSend.Failure typed) {
      throw typed;
    } catch (IOException stillWritingOrWaiting) {
      throw RaccoonRefreshSend.wrap(stillWritingOrWaiting);
    } catch (RuntimeException crashedAfterPossibleWrite) {
      throw RaccoonRefreshSend.wrapCrash(crashedAfterPossibleWrite);
    }
    // A null response still means the request may have been sent, so it counts as possibly
    // executed.
    if (response == null) {
      throw RaccoonRefreshSend.unknown(RaccoonRefreshSend.Stage.UNSPECIFIED,
          -1, -1, "Raccoon refresh response missing", null);
    }
    if (!response.complete) {
      throw RaccoonRefreshSend.unknown(RaccoonRefreshSend.Stage.READING_BODY,
          -1, -1, "Raccoon refresh response incomplete", null);
    }
    JSONObject body = response.body;
    if (response.status < 200 || response.status >= 300) {
      // Every 4xx status, such as 400, 403 or 429, is marked rejected; 5xx and other non-2xx codes
      // such as 302 are not.
      boolean rejected = response.status == 401 || response.status == 403 || (response.status >= 400 && response.status < 500);
      throw new RaccoonAccountService.Failure(errorMessage(body, "HTTP " + response.status), rejected);
    }
    if (body == null) {
      throw RaccoonRefreshSend.unknown(RaccoonRefreshSend.Stage.READING_BODY,
          -1, -1, "Raccoon refresh response carried no body", null);
    }
    // A code that is absent, null or 0 means success; a non-numeric code reads as -1 and fails.
    // Only codes 100002, 200001 and 200003 are marked rejected.
    if (body.has("code") && !body.isNull("code") && body.optInt("code", -1) != 0) {
      int code = body.optInt("code", -1);
      throw new RaccoonAccountService.Failure(errorMessage(body, "Raccoon API error " + code),
          code == 100002 || code == 200001 || code == 200003);
    }
    long refreshedAtMs = System.currentTimeMillis();
    // Falls back to the previous expiry when the response yields none.
    long expiresAtMs = expiryFromResponse(body, previous.expiresAtMillis);
    RaccoonRefreshPolicy.Credentials refreshed = RaccoonRefreshPolicy.parseRefresh(body, previous, expiresAtMs);
    JSONObject candidate = copyUnchecked(latest);
    candidate.put("access", refreshed.access);
    // token is rewritten only when present, so accounts without it don't gain the field.
    if (candidate.has("token")) {
      // 旧形状的 token 字段与 access 保持同一份凭证。
      candidate.put("token", refreshed.access);
    }
    candidate.put("refresh", refreshed.refresh);
    candidate.put("expires", refreshed.expiresAtMillis);
    candidate.put("lastRefresh", refreshedAtMs);
    return candidate;
  }

  private static String errorMessage(JSONObject body, String fallback) {
    if (body != null) {
      // Lookup order is details, message, msg, then error.message, then the fallback; blank values
      // are skipped.
      for (String key : new String[] {"details", "message", "msg"}) {
        String message = body.optString(key, "").trim();
        if (!message.isEmpty()) return message;
      }
      JSONObject nested = body.optJSONObject("error");
      if (nested != null) {
        String message = nested.optString("message", "").trim();
        if (!message.isEmpty()) return message;
      }
    }
    return fallback;
  }

  /**
   * 优先使用相对秒数 expires_in；没有时退回 access_token JWT 的 exp，
   * 都不可用时保留原过期时间。
   */
  private static long expiryFromResponse(JSONObject body, long defaultExpiresAtMs) {
    JSONObject data = body == null ? null : body.optJSONObject("data");
    Object rawExpiresIn = data == null ? null : data.opt("expires_in");
    long expiresInSeconds = 0L;
    if (rawExpiresIn instanceof Number) {
      expiresInSeconds = ((Number) rawExpiresIn).longValue();
    } else if (rawExpiresIn instanceof String) {
      try { expiresInSeconds = Long.parseLong(((String) rawExpiresIn).trim()); }
      catch (NumberFormatException ignored) {}
    }
    long nowMs = System.currentTimeMillis();
    // The bound keeps nowMs + seconds * 1000 from overflowing; for example, expires_in 3600 at now
    // 1,000,000 gives 4,600,000.
    if (expiresInSeconds > 0 && expiresInSeconds <= (Long.MAX_VALUE - nowMs) / 1000L) {
      return nowMs + expiresInSeconds * 1000L;
    }
    String accessToken = data == null ? "" : clean(data.optString("access_token", ""));
    String[] segments = accessToken.split("\\.");
    // A token with fewer than two dot-separated segments goes straight to the default; otherwise
    // only the second segment is parsed as JSON.
    if (segments.length >= 2) {
      try {
        String payloadSegment = segments[1];
        JSONObject payload = new JSONObject(new String(decodeBase64Url(payloadSegment),
            StandardCharsets.UTF_8));
        long expSeconds = payload.optLong("exp", 0L);
        // exp is in seconds, so 2000 becomes 2,000,000 ms; values whose milliseconds would
        // overflow are ignored.
        if (expSeconds > 0 && expSeconds <= Long.MAX_VALUE / 1000L) return expSeconds * 1000L;
      } catch (Exception ignored) {}
    }
    return defaultExpiresAtMs;
  }

  private static RaccoonRefreshPolicy.Credentials credentials(JSONObject account) {
    String access = account.optString("access", "");
    // The older token field is used only when access is blank.
    if (access.trim().isEmpty()) access = account.optString("token", "");
    String source = account.optString("source", "");
    // Either a true desktop flag or a source of "desktop" in any letter case marks desktop
    // credentials.
    boolean desktop = account.optBoolean("desktop", false) || "desktop".equalsIgnoreCase(source);
    return new RaccoonRefreshPolicy.Credentials(access,
        account.optString("refresh", ""), account.optLong("expires", 0L), desktop);
  }

  /**
   * Accumulates 6 bits per character and emits a byte whenever 8 are available, dropping leftover
   * bits; for example, "QQ" gives 12 bits, writes one byte 0x41 and drops 4.
   */
  private static byte[] decodeBase64Url(String value) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    ByteArrayOutputStream out = new ByteArrayOutputStream(value.length() * 3 / 4);
    int buffer = 0, bits = 0;
    for (int index = 0; index < value.length(); index++) {
      char c = value.charAt(index);
      // Padding ends decoding, and any characters after it are ignored.
      if (c == '=') break;
      int digit = alphabet.indexOf(c);
      if (digit < 0) throw new IllegalArgumentException("invalid base64url");
      buffer = (buffer << 6) | digit;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        out.write((buffer >> bits) & 0xff);
      }
    }
    return out.toByteArray();
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim().replaceFirst("(?i)^Bearer\\s+", "").trim();
  }

  /**
   * Deep copy by a serialize-and-parse round trip; a null source stays null.
   */
  private static JSONObject copy(JSONObject source) throws Exception {
    return source == null ? null : new JSONObject(source.toString());
  }

  /**
   * Turns copy's broad checked exception into IOException, so refreshCandidate declares only
   * IOException and JSONException.
   */
  private static JSONObject copyUnchecked(JSONObject source) throws IOException {
    try {
      return copy(source);
    } catch (Exception error) {
      throw new IOException("Could not copy Raccoon account", error);
    }
  }
}
