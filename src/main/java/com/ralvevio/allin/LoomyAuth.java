/*
 * Logs a user in by phone through a signed account service and then calls a gateway with the
 * returned session to list models, read point balances and trigger the daily points refresh. Calls
 * run in order: sendCode returns a msgid, checkCode exchanges phone, msgid and code for a session,
 * and the session-based methods take that session. Account calls are signed by signed, gateway
 * calls carry the session through tokenRequest, and both go through request, which sends JSON and
 * parses a capped JSON reply. HTTP errors and non-success business codes become Failure, whose
 * expired flag tells the caller to drop the session.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoomyAuth {
    /**
     * The expired flag is true only for HTTP 401/403 on session requests or for business codes
     * "020002" and "100002" in check.
     */
    public static final class Failure extends Exception {
        public final boolean expired;
        Failure(String message, boolean expired) { super(message); this.expired = expired; }
    }
    public static final class Wallets {
        public final Double permanent, daily, dailyLimit, dailyRemaining;
        Wallets(Double p, Double d, Double l, Double r) { permanent = p; daily = d; dailyLimit = l; dailyRemaining = r; }
        /**
         * Returns null when either figure is missing and clamps at zero, so limit 100 with
         * remaining 30 gives 70, and limit 100 with remaining 120 gives 0.
         */
        public Double dailyUsed() { return dailyLimit == null || dailyRemaining == null ? null : Math.max(0, dailyLimit - dailyRemaining); }
    }
    public static final class Refresh {
        /**
         * The outcome is "unknown", "claimed" or "done", as worked out in refreshDaily.
         */
        public final String outcome; public final Double before, after;
        Refresh(String o, Double b, Double a) { outcome = o; before = b; after = a; }
    }

    private static final String ACCOUNT = "https://account.xfinfr.com";
    private static final String GATEWAY = "https://loomyad.xunfei.cn";
    private static final String AK = "YOUR_ACCESS_KEY";
    private static final String SK = "YOUR_SECRET_KEY";
    private static final String RECORDS = "/api/v2/points/records?pageNo=1&pageSize=1&direction=debit&granularity=chat";
    private final String account, gateway, ak, sk;

    public LoomyAuth() { account = ACCOUNT; gateway = GATEWAY; ak = AK; sk = SK; }
    /**
     * Accepts only origins that pass testOrigin, so this constructor cannot point the client at a
     * non-loopback host.
     */
    LoomyAuth(String account, String gateway, String ak, String sk) {
        if (!testOrigin(account) || !testOrigin(gateway)) throw new IllegalArgumentException("Test endpoints must use loopback HTTP");
        this.account = account; this.gateway = gateway; this.ak = ak; this.sk = sk;
    }
    private static boolean testOrigin(String value) {
        try {
            URI u = new URI(value); String h = u.getHost();
            return "http".equals(u.getScheme()) && ("127.0.0.1".equals(h) || "::1".equals(h) || "[::1]".equals(h))
                && u.getPort() > 0 && (u.getRawPath() == null || u.getRawPath().isEmpty())
                && u.getRawUserInfo() == null && u.getRawQuery() == null && u.getRawFragment() == null;
        } catch (Exception ignored) { return false; }
    }
    /**
     * Strips whitespace and hyphens, then drops a "+86" prefix or a leading "86" on a 13-character
     * string. For example, "+86 139-0000-0000" becomes "13900000000". Null becomes empty and fails
     * the 11-digit pattern.
     */
    public static String normalizePhone(String raw) throws Failure {
        String p = raw == null ? "" : raw.replaceAll("[\\s-]", "");
        if (p.startsWith("+86")) p = p.substring(3);
        else if (p.length() == 13 && p.startsWith("86")) p = p.substring(2);
        if (!p.matches("1[3-9][0-9]{9}")) throw new Failure("手机号格式无效", false);
        return p;
    }
    private static JSONObject base() throws Exception {
        // The traceid is the lowercase hex of an MD5 over a random UUID, giving 32 characters that
        // differ on every request.
        byte[] h = MessageDigest.getInstance("MD5").digest(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder t = new StringBuilder(); for (byte v : h) t.append(String.format(Locale.US, "%02x", v & 255));
        return new JSONObject().put("appid","YOUR_APP_ID").put("modelid","Web").put("version","1.0.0").put("devid","web").put("ua","Loomy|Desktop|Electron|macOS").put("traceid",t.toString());
    }
    // Standard Base64 with padding.
    private static String toBase64(byte[] b) {
        char[] a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        StringBuilder out = new StringBuilder(((b.length + 2) / 3) * 4);
        for (int i = 0; i < b.length; i += 3) {
            // Up to three bytes are packed into a 24-bit n. Missing bytes stay zero and their
            // output slots become '=', so the single byte 0x4D yields "TQ==".
            int n = (b[i] & 255) << 16; if (i + 1 < b.length) n |= (b[i+1] & 255) << 8; if (i + 2 < b.length) n |= b[i+2] & 255;
            out.append(a[(n >>> 18) & 63]).append(a[(n >>> 12) & 63]).append(i + 1 < b.length ? a[(n >>> 6) & 63] : '=').append(i + 2 < b.length ? a[n & 63] : '=');
        }
        return out.toString();
    }
    // Signs the request with HMAC-SHA1 over a canonical string of method, path, body MD5, date and nonce.
    private JSONObject signed(String path, JSONObject param) throws Exception {
        // The body is serialized once, and these exact bytes are both hashed for Content-MD5 and
        // sent; re-serializing later would break the hash match.
        String body = new JSONObject().put("base", base()).put("param", param).toString();
        String md5 = toBase64(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
        // Formats the date in RFC 1123 style in GMT with the US locale, so day and month names are
        // English whatever the default locale is.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US); df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = df.format(new Date()), nonce = UUID.randomUUID().toString();
        String toSign = "POST\n" + path + "\n\n" + md5 + "\napplication/json\n" + date + "\n" + nonce + "\n\n";
        Mac mac = Mac.getInstance("HmacSHA1"); mac.init(new SecretKeySpec(sk.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        Map<String,String> h = new HashMap<>();
        h.put("Authorization", "account " + ak + ":" + toBase64(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))));
        h.put("Date", date); h.put("Nonce", nonce); h.put("Content-MD5", md5);
        // Passes false for sessionRequest, so a 401/403 here is a plain failure, not an expired
        // one.
        return request(account + path, "POST", h, body, false);
    }
    /**
     * The returned msgid must be passed to checkCode with the code the user received. A missing or
     * blank msgid fails even when the business code succeeded.
     */
    public String sendCode(String phone) throws Exception {
        JSONObject p = new JSONObject().put("ccode", "86").put("phone", normalizePhone(phone)).put("expire", 300);
        JSONObject r = signed("/login/phone/sendMsgCode", p); check(r);
        String id = r.optJSONObject("data") == null ? "" : r.optJSONObject("data").optString("msgid", "").trim();
        if (id.isEmpty()) throw new Failure("上游未返回验证码标识", false);
        return id;
    }
    public String checkCode(String phone, String code, String msgid) throws Exception {
        // Checks for a six-digit code and a non-blank msgid before any network call.
        if (code == null || !code.matches("[0-9]{6}") || msgid == null || msgid.trim().isEmpty()) throw new Failure("验证码或标识无效", false);
        JSONObject p = new JSONObject().put("ccode", "86").put("phone", normalizePhone(phone)).put("mcode", code).put("msgid", msgid).put("expire", 1209600);
        JSONObject r = signed("/login/phone/checkCode", p); check(r);
        String s = r.optJSONObject("data") == null ? "" : r.optJSONObject("data").optString("session", "").trim();
        if (s.isEmpty()) throw new Failure("上游未返回 session", false);
        return s;
    }
    private JSONObject tokenRequest(String method, String path, String session, String body) throws Exception {
        // Rejects blank values and any control character, CR and LF included, so the session
        // cannot break the header lines it is written into; the trimmed value is sent both as
        // "token" and as a Bearer Authorization header.
        if (session == null || session.trim().isEmpty() || session.indexOf('\n') >= 0 || session.indexOf('\r') >= 0) throw new Failure("session 无效", false);
        String s = session.trim(); for (int i = 0; i < s.length(); i++) if (s.charAt(i) < 32 || s.charAt(i) == 127) throw new Failure("session 无效", false);
        Map<String,String> h = new HashMap<>(); h.put("token", s); h.put("Authorization", "Bearer " + s);
        return request(gateway + path, method, h, body, true);
    }
    private JSONObject request(String url, String method, Map<String,String> headers, String body, boolean sessionRequest) throws Exception {
        HttpURLConnection c = NetworkPolicy.openHttp(url);
        try {
            // Redirects are not followed, and connect and read each time out after 20 seconds.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(20000); c.setReadTimeout(20000);
            c.setRequestMethod(method); for (Map.Entry<String,String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                byte[] b = body.getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(b.length);
                try (OutputStream o = c.getOutputStream()) { o.write(b); }
            }
            // The status is checked before the body is read, so an error reply's body is never
            // parsed.
            int status = c.getResponseCode();
            if (sessionRequest && (status == 401 || status == 403)) throw new Failure("登录态已失效", true);
            if (status < 200 || status >= 300) throw new Failure("上游 HTTP " + status, false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) != -1) {
                    // The size check runs before each write, so the stored body never exceeds 1
                    // MiB.
                    if (out.size() + n > 1024 * 1024) throw new Failure("上游响应过大", false); out.write(buf, 0, n);
                }
            }
            // Any reply that is not a JSON object, arrays included, becomes a non-expired Failure.
            // The connection is disconnected in every case.
            try { return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)); }
            catch (Exception e) { throw new Failure("上游响应格式无效", false); }
        } finally { c.disconnect(); }
    }
    private static void check(JSONObject o) throws Failure {
        String code = o.optString("code", "").trim();
        if (!"000000".equals(code)) {
            if ("020002".equals(code) || "100002".equals(code)) throw new Failure("登录态已失效", true);
            throw new Failure("上游业务请求失败", false);
        }
    }
    /**
     * Unwraps up to two nested "data" objects, so {"data":{"data":{"balance":5}}} yields the inner
     * object. Without "data" it returns an empty object, which makes every num lookup null.
     */
    private static JSONObject data(JSONObject o) { JSONObject d = o.optJSONObject("data"); if (d == null) return new JSONObject(); JSONObject n = d.optJSONObject("data"); return n == null ? d : n; }
    /**
     * Accepts numbers or numeric strings, so " 12.5 " gives 12.5; other types, unparseable text,
     * NaN and infinities give null.
     */
    private static Double num(JSONObject o, String name) {
        Object v = o.opt(name); if (!(v instanceof Number) && !(v instanceof String)) return null;
        try { double d = Double.parseDouble(v.toString().trim()); return Double.isNaN(d) || Double.isInfinite(d) ? null : d; } catch (Exception ignored) { return null; }
    }
    public List<String> models(String session, JSONObject metadata) throws Exception {
        // Runs the business-code check only when the reply carries a "code" field.
        JSONObject r = tokenRequest("GET", "/api/v1/models", session, null); if (r.has("code")) check(r);
        JSONArray arr = r.optJSONArray("data"); if (arr == null || arr.length() == 0) throw new Failure("模型目录为空或格式无效", false);
        List<String> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            // One malformed entry, blank id or duplicate id fails the whole catalog. Entries
            // already written to metadata before the failure stay there.
            JSONObject item = arr.optJSONObject(i); if (item == null || !(item.opt("id") instanceof String)) throw new Failure("模型目录格式无效", false);
            String id = item.optString("id", "").trim(); if (id.isEmpty() || !seen.add(id)) throw new Failure("模型目录标识无效", false);
            // Metadata gets a copy keyed by id, overwriting any earlier entry for that id. The
            // returned list keeps the catalog order.
            out.add(id); JSONObject copy = new JSONObject(item.toString());
            // Replace full-width parentheses in names, keeping the original value.
            for (String key : new String[]{"name", "display_name"}) {
                Object v = copy.opt(key); if (!(v instanceof String)) continue;
                // For example, "X（beta）" becomes "X(beta)", and "original_name" keeps "X（beta）";
                // unchanged names get no original_ field.
                String original = (String) v, fixed = original.replace('（', '(').replace('）', ')');
                if (!original.equals(fixed)) { copy.put("original_" + key, original); copy.put(key, fixed); }
            }
            metadata.put(id, copy);
        }
        return out;
    }
    public Wallets usage(String session) throws Exception {
        JSONObject r = tokenRequest("GET", RECORDS, session, null); check(r); JSONObject d = data(r);
        Double p = num(d, "balance"), daily = num(d, "dailyBalance"), lim = num(d, "dailyLimitPoints"), rem = num(d, "dailyRemainingPoints");
        // Succeeds if balance or dailyBalance is present, or if limit and remaining are both
        // present; any other combination fails.
        if (p != null || daily != null || (lim != null && rem != null)) return new Wallets(p, daily, lim, rem);
        throw new Failure("积分响应缺少余额", false);
    }
    /**
     * A Failure with expired true means the session is no longer valid; any other failure leaves
     * the session's state unknown.
     */
    public Wallets validateSession(String session) throws Exception { return usage(session); }
    public Refresh refreshDaily(String session) throws Exception {
        Wallets before = usage(session);
        JSONObject r = tokenRequest("POST", "/api/v1/points/first-login", session, "{}"); check(r);
        Double after = num(data(r), "dailyBalance");
        // If the refresh reply has no dailyBalance, a second usage call supplies it. Only an
        // expired Failure from that fallback propagates, and other errors leave after null.
        if (after == null) try { after = usage(session).daily; } catch (Failure e) { if (e.expired) throw e; } catch (Exception ignored) {}
        // A daily balance going from 0 to 50 gives "claimed", 50 to 50 gives "done", and a missing
        // value on either side gives "unknown".
        String outcome = before.daily == null || after == null ? "unknown" : after > before.daily ? "claimed" : "done";
        return new Refresh(outcome, before.daily, after);
    }
}
