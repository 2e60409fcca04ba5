package com.ralvevio.allin;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONObject;

/**
 * Pure, Java 8 clean local Qoder pooled credit-spend summary.
 *
 * <p>A read-only derivation over the {@code {quota, qoderUsage, displayMode}}
 * envelope. It adds no upstream request: every value it reads is response
 * data already held locally. Numeric display serialization is fixed here
 * independent of any saved preference.
 */
public final class QoderCredits {
  public static final String[] TURN_POOLS = { "Credits", "Add-on credits", "Shared credits" };

  // Canonical keys first; snake_case mirrors rank second.
  private static final String[][] POOL_FIELDS = {
    { "userQuota", "user_quota" },
    { "addOnQuota", "add_on_quota" },
    { "orgResourcePackage", "org_resource_package" }
  };

  private QoderCredits() {}

  /** {@code "<spent> / <cap> credits"} once the counted pools are fully spent;
   *  empty for any other provider, shape, or spend below the total cap. */
  public static String spent(JSONObject envelope) {
    if (envelope == null) return "";
    if (!"qoder".equals(envelope.optString("displayMode", ""))) return "";
    Object usage = envelope.opt("qoderUsage");
    if (!(usage instanceof JSONObject)) return "";
    JSONObject u = (JSONObject) usage;
    double used = 0;
    double total = 0;
    int pools = 0;
    for (String[] names : POOL_FIELDS) {
      // Both names of a pair are one pool; the first present name wins.
      Object value = null;
      boolean present = false;
      // Presence is decided by has(). A canonical key holding a non-object skips the pool without
      // consulting the snake_case name.
      if (u.has(names[0])) { present = true; value = u.opt(names[0]); }
      else if (u.has(names[1])) { present = true; value = u.opt(names[1]); }
      if (!present || !(value instanceof JSONObject)) continue;
      JSONObject pool = (JSONObject) value;
      Double cap = number(opt(pool, "total"));
      // "total" wins over "cap"; JSON null counts as absent through opt().
      if (cap == null) cap = number(opt(pool, "cap"));
      // A pool without a usable cap is not counted.
      if (cap == null || cap < 0) continue;
      double c = cap;
      Double usedNumber = number(opt(pool, "used"));
      // "remaining" is read only when "used" is absent. For example, cap 100 with remaining 20
      // gives used 80.
      Double remaining = usedNumber == null ? number(opt(pool, "remaining")) : null;
      if (usedNumber == null && remaining != null) usedNumber = c - remaining;
      // A positive cap with neither used nor remaining makes the summary
      // unprovable; a zero cap with absent usage counts as an empty pool.
      if (c > 0 && usedNumber == null) return "";
      pools += 1;
      total += c;
      // Clamping to [0, cap] keeps overspend in one pool from covering another's shortfall. A
      // fully spent pool adds exactly its cap, so rounding cannot throw off the final comparison.
      // Example: caps 100 and 50 with used 120 and 50 give "150 / 150 credits".
      used += c > 0 ? Math.min(Math.max(usedNumber, 0), c) : 0;
    }
    if (pools == 0 || used < total) return "";
    return count(used) + " / " + count(total) + " credits";
  }

  /** Whether the envelope proves the counted Qoder credit pools fully spent. */
  public static boolean exhausted(JSONObject envelope) {
    return !spent(envelope).isEmpty();
  }

  private static Object opt(JSONObject o, String key) {
    // Gives null for a missing key and for JSON null alike.
    return o != null && o.has(key) && !o.isNull(key) ? o.opt(key) : null;
  }

  private static Double number(Object value) {
    if (!(value instanceof Number)) return null;
    double n = ((Number) value).doubleValue();
    return Double.isNaN(n) || Double.isInfinite(n) ? null : n;
  }

  /**
   * Fixed serialization, independent of any saved display preference: plain
   * positional notation for magnitudes from 1e-4 up to 1e6, and exponent
   * notation with an explicitly signed two-digit exponent and a significand
   * rounded to 15 digits outside that range.
   */
  public static String count(double n) {
    // Non-finite input renders as "0", so the output is always numeric text.
    if (Double.isNaN(n) || Double.isInfinite(n)) return "0";
    if (n == 0) return "0";
    double magnitude = Math.abs(n);
    if (magnitude < 1e-4 || magnitude >= 1e6) {
      // Example: 1234567 has exponent 6 and renders "1.234567e+06"; 0.00005 renders "5e-05".
      int exponent = (int) Math.floor(Math.log10(magnitude));
      double mantissa = n / Math.pow(10, exponent);
      String sign = exponent < 0 ? "-" : "+";
      String digits = Integer.toString(Math.abs(exponent));
      if (digits.length() < 2) digits = "0" + digits;
      // new BigDecimal(double) keeps the division's binary error exactly. Rounding to 15
      // significant digits drops that noise before trailing zeros are stripped.
      String significand =
          new BigDecimal(mantissa)
              .round(new MathContext(15))
              .stripTrailingZeros()
              .toPlainString();
      return significand + "e" + sign + digits;
    }
    // Whole values print without a fraction, e.g. 150.0 gives "150".
    if (n == Math.rint(n) && magnitude < 1e15) return Long.toString((long) n);
    return shortest(n);
  }

  private static String shortest(double n) {
    // valueOf goes through Double.toString, so 2.5 prints "2.5" and 0.0001 prints "0.0001" rather
    // than an exponent form.
    return BigDecimal.valueOf(n).stripTrailingZeros().toPlainString();
  }
}
