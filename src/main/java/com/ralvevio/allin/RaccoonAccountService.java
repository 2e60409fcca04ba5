/*
 * Reads a points balance, detects a daily check-in, and claims a desktop onboarding grant, all
 * through a caller-supplied Transport. Every request passes through get, which unwraps the
 * response envelope and turns a nonzero code into a Failure. Codes 200001 and 200003 set the
 * Failure's expired flag, and each public method rethrows expired failures at once instead of
 * falling back. balance tries two endpoints in turn. checkIn needs its authenticated settings
 * request to sit between two reads of the same bills page, so that it can find the rows that are
 * new.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Raccoon account calls: points balance, daily check-in and desktop onboarding grant. */
public final class RaccoonAccountService {
  /**
   * Only the settings request in checkIn and the onboarding POST pass auth as true. The returned
   * object is the raw envelope that get unwraps.
   */
  public interface Transport {
    JSONObject request(String method, String path, boolean auth) throws IOException;
  }

  /**
   * expired is true only for the codes checked in get, and, in RaccoonLoginProtocol.parseExchange,
   * for code 200035 or a 4xx status. Callers stop on it rather than trying an alternative.
   */
  public static final class Failure extends IOException {
    public final boolean expired;

    public Failure(String message, boolean expired) {
      super(message);
      this.expired = expired;
    }
  }

  private final Transport transport;

  public RaccoonAccountService(Transport transport) {
    if (transport == null) throw new IllegalArgumentException();
    this.transport = transport;
  }

  /**
   * A missing or JSON-null code counts as success. A non-numeric code reads as -1 and throws. The
   * result is the data object when present, else the whole envelope, so callers read fields the
   * same way in both shapes.
   */
  private JSONObject get(String method, String path, boolean auth) throws IOException {
    JSONObject envelope = transport.request(method, path, auth);
    if (envelope == null) throw new Failure("Raccoon response missing", false);
    if (envelope.has("code") && !envelope.isNull("code")) {
      int code = envelope.optInt("code", -1);
      if (code != 0) {
        throw new Failure("Raccoon API error " + code, code == 200001 || code == 200003);
      }
    }
    JSONObject data = envelope.optJSONObject("data");
    return data != null ? data : envelope;
  }

  /**
   * Accepts a number or numeric string, floors fractions (for example "12.9" gives 12), and
   * returns null for booleans, null, NaN, infinities, negatives and values too large for a long.
   * It returns null rather than throwing so balance can try its second source.
   */
  private static Long points(JSONObject data) {
    Object value = data.opt("available_points");
    if (value == null || value == JSONObject.NULL || value instanceof Boolean) return null;
    try {
      double number = Double.parseDouble(value.toString());
      if (Double.isNaN(number) || Double.isInfinite(number) || number < 0 || number >= Long.MAX_VALUE)
        return null;
      return (long) Math.floor(number);
    } catch (NumberFormatException error) {
      return null;
    }
  }

  /**
   * An expired failure from either endpoint is thrown immediately. Otherwise the settings endpoint
   * is tried, and if it also yields no points, the first endpoint's error is reported, not the
   * second's.
   */
  public long balance() throws IOException {
    IOException remembered = null;
    try {
      Long value = points(get("GET", "/api/web/points/v1/balance", false));
      if (value != null) return value;
      remembered = new Failure("Raccoon balance missing", false);
    } catch (Failure error) {
      if (error.expired) throw error;
      remembered = error;
    } catch (IOException error) {
      remembered = error;
    }
    try {
      Long value = points(get("GET", "/api/web/office/v3/setting_info", false));
      if (value != null) return value;
    } catch (Failure error) {
      if (error.expired) throw error;
    } catch (IOException ignored) {
    }
    // remembered is non-null here, because the first attempt either returns or assigns it on every
    // path except a runtime exception, which propagates.
    throw remembered;
  }

  /**
   * Returns outcome "claimed" with the summed credit, "done", or "unknown". Bill-read failures
   * that are not expired degrade to "unknown", but a failure of the settings request propagates.
   */
  public JSONObject checkIn(long now) throws IOException, JSONException {
    String url = "/api/web/points/v1/bills?paging.limit=20&paging.offset=0";
    JSONArray before = null;
    try {
      before = get("GET", url, false).optJSONArray("items");
    } catch (Failure error) {
      if (error.expired) throw error;
    } catch (IOException ignored) {
    }
    get("GET", "/api/web/office/v3/setting_info", true);
    if (before == null) return new JSONObject().put("outcome", "unknown");
    JSONArray after;
    try {
      after = get("GET", url, false).optJSONArray("items");
    } catch (Failure error) {
      if (error.expired) throw error;
      return new JSONObject().put("outcome", "unknown");
    } catch (IOException ignored) {
      return new JSONObject().put("outcome", "unknown");
    }
    if (after == null) return new JSONObject().put("outcome", "unknown");
    // A full page may hide older entries, so "done" is only reported when both pages are short.
    boolean incomplete = before.length() >= 20 || after.length() >= 20;

    // The day boundary is taken in UTC+8, so 20:00 UTC on one day already counts as the next day
    // here.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
    String today = formatter.format(new Date(now));
    // seen.add also returns false for a repeated key within the after page, so duplicate rows are
    // counted once.
    Set<String> seen = new HashSet<>();
    for (int index = 0; index < before.length(); index++) {
      JSONObject row = before.optJSONObject(index);
      if (row != null) seen.add(key(row));
    }
    long credit = 0;
    for (int index = 0; index < after.length(); index++) {
      JSONObject row = after.optJSONObject(index);
      if (row == null || !seen.add(key(row))) continue;
      String created = row.optString("created_at", "");
      String type = row.optString("biz_type", "");
      long points = row.optLong("points", 0);
      // created_at is matched by its yyyy-MM-dd prefix only, so any time suffix and format is
      // accepted.
      if (!created.startsWith(today) || points <= 0) continue;
      // An empty biz_type is accepted, and any other type than the two grant types is skipped.
      if (!type.isEmpty() && !type.equals("daily_grant") && !type.equals("reward_grant")) continue;
      // Checked before adding, so credit never wraps past Long.MAX_VALUE.
      if (Long.MAX_VALUE - credit < points) throw new Failure("Raccoon grant overflow", false);
      credit += points;
    }
    // For example, two new grant rows today worth 5 and 10 give claimed with credit 15. No new
    // credit with both pages under 20 rows gives done.
    return credit > 0
        ? new JSONObject().put("outcome", "claimed").put("credit", credit)
        : new JSONObject().put(
            "outcome", !incomplete ? "done" : "unknown");
  }

  /**
   * Falls back from bill_id to biz_id to a created_at:points:event_name composite. Distinct rows
   * sharing all three fallback fields collapse into one key.
   */
  private static String key(JSONObject row) {
    String value = row.optString("bill_id", "");
    return !value.isEmpty()
        ? value
        : !(value = row.optString("biz_id", "")).isEmpty()
            ? value
            : row.optString("created_at", "")
                + ":"
                + row.optString("points", "")
                + ":"
                + row.optString("event_name", "");
  }

  /**
   * A non-boolean or missing granted field means the grant state is not settled. credit is added
   * only when granted and popup.points is positive.
   */
  public JSONObject claimDesktopOnboarding() throws IOException, JSONException {
    JSONObject data = get("POST", "/api/web/desktop/v1/login/points/grant", true);
    if (!(data.opt("granted") instanceof Boolean)) {
      return new JSONObject().put("settled", false);
    }
    boolean granted = data.optBoolean("granted");
    JSONObject outcome = new JSONObject().put("settled", true).put("granted", granted);
    if (granted) {
      JSONObject popup = data.optJSONObject("popup");
      long points = popup == null ? 0 : popup.optLong("points", 0);
      if (points > 0) outcome.put("credit", points);
    }
    return outcome;
  }
}
