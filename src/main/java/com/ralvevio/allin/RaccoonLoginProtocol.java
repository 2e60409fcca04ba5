/*
 * Builds the authorization-code exchange body and turns the exchange response into Credentials, or
 * throws RaccoonAccountService.Failure. parseExchange checks the envelope code before the HTTP
 * status, then requires both tokens. It then reads expiry, user id and name from JSON claims
 * decoded from the access token's second dot-separated segment. Missing or unreadable claims give
 * zero expiry and empty strings instead of errors.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raccoon desktop browser-login protocol: builds the authorization-code exchange body
 * and parses the exchange response. User IDs taken from hex claims are rendered as
 * decimal strings.
 */
public final class RaccoonLoginProtocol {
  public static final String PROVIDER_ID = "raccoon";
  public static final String LOGIN_PATH = "/api/web/auth/v1/login_with_authorization_code";

  /**
   * accountId falls back from the name to "Raccoon-" plus uid, then to a fixed default label.
   */
  public static final class Credentials {
    public final String providerId = PROVIDER_ID;
    public final String source = "browser";
    public final String access;
    public final String refresh;
    /**
     * Epoch milliseconds from the exp claim, or 0 when it is absent or unusable.
     */
    public final long expires;
    public final String uid;
    public final String name;
    public final String accountId;

    private Credentials(String access, String refresh, long expires, String uid, String name) {
      this.access = access;
      this.refresh = refresh;
      this.expires = expires;
      this.uid = uid;
      this.name = name;
      this.accountId =
          !name.isEmpty()
              ? name
              : !uid.isEmpty() ? ("Raccoon-" + uid) : "商汤小浣熊";
    }
  }

  private RaccoonLoginProtocol() {}

  /**
   * A null code is treated as empty. The trimmed code must be 1 to 4096 characters, the same bound
   * the callback receiver uses.
   */
  public static JSONObject exchangeBody(String authorizationCode) throws JSONException {
    String code = authorizationCode != null ? authorizationCode.trim() : "";
    if (code.isEmpty() || code.length() > 4096) {
      throw new IllegalArgumentException("authorization code missing or too long");
    }
    return new JSONObject().put("authorization_code", code);
  }

  /**
   * The envelope code is checked first, so an API error inside an error status reports the API's
   * own message. For example, code 200035 gives an expired failure, and status 400 with code 0
   * gives an HTTP 400 failure with expired true. A 5xx status is never marked expired.
   */
  public static Credentials parseExchange(int status, JSONObject envelope) throws IOException {
    if (envelope == null) throw new RaccoonAccountService.Failure("Raccoon login response missing", false);
    if (envelope.has("code") && !envelope.isNull("code")) {
      int code = envelope.optInt("code", -1);
      if (code != 0) {
        boolean expired = code == 200035;
        throw new RaccoonAccountService.Failure(
            error(envelope, expired ? "authorization code expired" : "Raccoon API error " + code), expired);
      }
    }
    if (status < 200 || status >= 300) {
      throw new RaccoonAccountService.Failure(error(envelope, "HTTP " + status), status >= 400 && status < 500);
    }
    JSONObject data = envelope.optJSONObject("data");
    // clean trims the value and strips a leading Bearer prefix, so "Bearer abc" becomes "abc".
    String access = clean(data != null ? data.optString("access_token", "") : "");
    String refresh = clean(data != null ? data.optString("refresh_token", "") : "");
    if (access.isEmpty() || refresh.isEmpty()) {
      throw new RaccoonAccountService.Failure(
          "Raccoon login response requires access_token and refresh_token", false);
    }
    JSONObject claims = jwtClaims(access);
    long expires = expiryMillis(claims);
    String uid = userId(claims);
    String name = claims != null ? claims.optString("name", "").trim() : "";
    return new Credentials(access, refresh, expires, uid, name);
  }

  /**
   * Uses the first non-blank of details, message and msg, else the fallback.
   */
  private static String error(JSONObject envelope, String fallback) {
    if (envelope == null) return fallback;
    for (String key : new String[] {"details", "message", "msg"}) {
      String value = envelope.optString(key, "").trim();
      if (!value.isEmpty()) return value;
    }
    return fallback;
  }

  /**
   * A token with no second segment, bad base64url or non-JSON content gives null.
   */
  private static JSONObject jwtClaims(String token) {
    String[] segments = token.split("\\.");
    if (segments.length < 2 || segments[1].isEmpty()) return null;
    try {
      return new JSONObject(
          new String(decodeBase64Url(segments[1]), StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Accepts exp as a number or numeric string of seconds. Fractions are truncated, so 3600 becomes
   * 3600000. Values at or below zero, or that would overflow when multiplied by 1000, give 0.
   */
  private static long expiryMillis(JSONObject claims) {
    if (claims == null) return 0;
    Object raw = claims.opt("exp");
    long seconds = 0;
    if (raw instanceof Number) seconds = ((Number) raw).longValue();
    else if (raw instanceof String) {
      try {
        seconds = Long.parseLong(((String) raw).trim());
      } catch (NumberFormatException ignored) {
      }
    }
    return seconds > 0 && seconds <= Long.MAX_VALUE / 1000 ? seconds * 1000 : 0;
  }

  /**
   * sid, then iss, is used when it is hex with an optional 0x prefix, and converted to decimal, so
   * "0x1f" gives "31". A non-hex value falls through to the next key, and after these to the first
   * non-blank of sub, id and user_id.
   */
  private static String userId(JSONObject claims) {
    if (claims == null) return "";
    for (String key : new String[] {"sid", "iss"}) {
      String value = claims.optString(key, "").trim().replaceFirst("(?i)^0x", "");
      if (value.isEmpty() || !value.matches("(?i)[0-9a-f]+")) continue;
      try {
        return new BigInteger(value, 16).toString(10);
      } catch (NumberFormatException ignored) {
      }
    }
    for (String key : new String[] {"sub", "id", "user_id"}) {
      String value = claims.optString(key, "").trim();
      if (!value.isEmpty()) return value;
    }
    return "";
  }

  /**
   * Decoding stops at the first '=' padding. Characters outside the URL-safe alphabet, including
   * '+' and '/', throw. Leftover bits short of a byte are dropped. Only the low bits of buffer are
   * read, so the shift overflowing an int does no harm.
   */
  private static byte[] decodeBase64Url(String value) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    ByteArrayOutputStream output =
        new ByteArrayOutputStream(value.length() * 3 / 4);
    int buffer = 0;
    int bits = 0;
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '=') break;
      int code = alphabet.indexOf(ch);
      if (code < 0) throw new IllegalArgumentException("invalid base64url");
      buffer = (buffer << 6) | code;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        output.write((buffer >> bits) & 0xff);
      }
    }
    return output.toByteArray();
  }

  /**
   * A null value becomes "". The Bearer prefix match ignores case.
   */
  private static String clean(String value) {
    return value != null ? value.trim().replaceFirst("(?i)^Bearer\\s+", "").trim() : "";
  }
}
