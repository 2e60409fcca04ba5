package com.ralvevio.allin;

import java.util.Locale;

import org.json.JSONObject;

// Classifies an upstream failure by provider, status and body.
public final class UpstreamFailure {
  public enum Kind { RATE, ACCOUNT_THROUGHPUT, QUOTA, AUTH, REQUEST, OVERLOAD, NETWORK, PROXY, UNKNOWN_EXECUTION, OTHER }
  public final Kind kind;
  public final String code;
  public final boolean fallback;
  public final boolean sameCredentialReplay;
  private UpstreamFailure(Kind kind, String code, boolean fallback, boolean sameCredentialReplay) {
    this.kind = kind;
    this.code = code;
    this.fallback = fallback;
    this.sameCredentialReplay = sameCredentialReplay;
  }

  // body may be an upstream error body or local transport reason. sentUpstream
  // is meaningful only when status is absent (<= 0). business marks an upstream
  // business error, which is always classified as an unknown execution.
  public static UpstreamFailure classify(String provider, int status, String body, boolean sentUpstream,
      boolean business) {
    String text = body == null ? "" : body.toLowerCase(Locale.ROOT), code = "";
    // The code is taken from error.code, or else from the top-level code. A null or non-JSON body
    // leaves it empty.
    try { JSONObject object = new JSONObject(body); JSONObject error = object.optJSONObject("error");
      code = error != null ? error.optString("code", "") : object.optString("code", ""); }
    catch (Exception ignored) {}
    if (business) return new UpstreamFailure(Kind.UNKNOWN_EXECUTION, code, false, false);
    // Without a status, a request that was already sent may have run, so it is not retried on
    // another credential.
    if (status <= 0) return new UpstreamFailure(sentUpstream ? Kind.UNKNOWN_EXECUTION : Kind.NETWORK, code, false, false);
    if (status == 407) return new UpstreamFailure(Kind.PROXY, code, false, false);
    // Raccoon's per-user model rate limit is treated as a same-account throughput limit.
    if ("raccoon".equals(provider) && "user_model_rate_limited".equals(code))
      return new UpstreamFailure(Kind.ACCOUNT_THROUGHPUT, code, true, false);
    // Checked before the status rules, so any status whose lowercased body mentions balance or
    // credit counts as QUOTA.
    if (text.contains("insufficient_quota") || text.contains("balance") || text.contains("credit") || status == 402)
      return new UpstreamFailure(Kind.QUOTA, code, true, false);
    if (status == 401 || status == 403) return new UpstreamFailure(Kind.AUTH, code, true, false);
    // Request-shaped errors do not fall back to other credentials.
    if (status == 400 || status == 413 || status == 422) return new UpstreamFailure(Kind.REQUEST, code, false, false);
    if (status == 429) return new UpstreamFailure(Kind.RATE, code, true, false);
    if (status == 503 || status == 502) return new UpstreamFailure(Kind.OVERLOAD, code, false, false);
    // Only ACCOUNT_THROUGHPUT, QUOTA, AUTH and RATE allow fallback. sameCredentialReplay is never
    // set here.
    return new UpstreamFailure(Kind.OTHER, code, false, false);
  }
}
