/*
 * Decides when stored provider credentials should be refreshed and builds new credentials from a
 * refresh response. Credentials normalizes raw token text on construction. Both predicates share
 * one gate: desktop credentials or an empty refresh token never qualify.
 */
package com.ralvevio.allin;

import org.json.JSONObject;

/** expires 是绝对毫秒，过期前五分钟刷新，401 最多重试一次。 */
public final class RaccoonRefreshPolicy {
  /**
   * With expiry at 1,000,000 ms, a refresh becomes due from 700,000 ms onward.
   */
  public static final long EARLY_REFRESH_MILLIS = 5L * 60L * 1000L;

  private RaccoonRefreshPolicy() {}

  public static final class Credentials {
    public final String access;
    public final String refresh;
    public final long expiresAtMillis;
    public final boolean desktop;

    public Credentials(String access, String refresh, long expiresAtMillis, boolean desktop) {
      this.access = clean(access);
      this.refresh = clean(refresh);
      // A negative expiry clamps to 0, which shouldRefresh treats as unknown and so never
      // refreshes.
      this.expiresAtMillis = Math.max(0L, expiresAtMillis);
      this.desktop = desktop;
    }

    private static String clean(String value) {
      // Null becomes empty, and a leading case-insensitive "Bearer " prefix is stripped, so tokens
      // compare by their bare value.
      return value == null ? "" : value.trim().replaceFirst("(?i)^Bearer\\s+", "").trim();
    }
  }

  public static boolean shouldRefresh(Credentials credentials, long nowMs) {
    return credentials != null
        && !credentials.desktop
        && !credentials.refresh.isEmpty()
        && credentials.expiresAtMillis > 0
        && nowMs >= credentials.expiresAtMillis - EARLY_REFRESH_MILLIS;
  }

  public static boolean mayRetry401(Credentials credentials, int status, int priorRetries) {
    // priorRetries must be exactly 0, so a negative count also blocks the retry.
    return credentials != null
        && !credentials.desktop
        && !credentials.refresh.isEmpty()
        && status == 401
        && priorRetries == 0;
  }

  /**
   * 桌面凭证或缺少可用 access_token 属于明确拒绝；
   * 成功响应省略 refresh_token 时保留旧值。
   */
  public static Credentials parseRefresh(JSONObject response, Credentials previous, long expiresAtMs)
      throws RaccoonAccountService.Failure {
    if (previous == null || previous.desktop) {
      throw new RaccoonAccountService.Failure("Raccoon refresh not allowed for desktop credentials", true);
    }
    JSONObject data = response == null ? null : response.optJSONObject("data");
    String access = data == null ? "" : data.optString("access_token", "").trim()
        .replaceFirst("(?i)^Bearer\\s+", "").trim();
    if (access.isEmpty()) {
      throw new RaccoonAccountService.Failure("Raccoon refresh returned no access token", true);
    }
    String refresh = data.optString("refresh_token", "").trim()
        .replaceFirst("(?i)^Bearer\\s+", "").trim();
    if (refresh.isEmpty()) refresh = previous.refresh;
    // The result is always non-desktop because desktop input was rejected above, and its expiry
    // comes from the caller, not the response.
    return new Credentials(access, refresh, expiresAtMs, false);
  }
}
