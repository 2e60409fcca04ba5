package com.ralvevio.allin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZCodeAuth {
    public static final String ZAI_BASE = "https://api.z.ai/api/coding/paas/v4";
    

    public static final String BIGMODEL_BASE = "https://open.bigmodel.cn/api/coding/paas/v4";
    

    public static final String ZAI_API = "https://api.z.ai";
    

    public static final String BIGMODEL_API = "https://bigmodel.cn";
    

    public static final String ZCODE = "https://zcode.z.ai";

    public static final String GIFT_BASE = "https://zcode.z.ai/api/v1/zcode-plan";

    static final String CLIENT_CONFIGS = "https://zcode.z.ai/api/v1/client/configs";

    private static final String TOUCH = "https://zcode.z.ai/api/v1/marketing/touch";

    public static final String APP_VERSION = "3.17.2";

    public static final String UA = "ZCode/" + APP_VERSION;

    public static final long MAX_RETRY_AFTER_MS = 6L * 60L * 60L * 1000L;

    private static final class GiftDataException extends Exception {
        GiftDataException(String m) { super(m); }
    }

    public static class Flow {
        public String flowId, authorizeUrl, device, site, pollAuth;
        public long deadline, intervalMs;
    }
    public static class PollResult {
        public String status, error, account, access;
        public SignIn signIn;
    }
    public static class SignIn {
        public String key, jwt, base, device, plan, error;
    }

    private static void log(String s) {
        Log.i("MagpieZCode", s);
    }

    /**
     * Line breaks are dropped, which is harmless for the JSON bodies read here. A null stream
     * reads as "".
     */
    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line; while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    /**
     * Accepts either delta-seconds or an HTTP-date, and returns milliseconds capped at
     * MAX_RETRY_AFTER_MS. For example, "120" gives 120000 and "90000" gives 21600000. Blank,
     * non-positive, non-finite, past or unparsable values give 0.
     */
    static long parseRetryAfter(String raw, long nowMs) {
        if (raw == null || raw.trim().isEmpty()) return 0L;
        String s = raw.trim();
        try {
            double seconds = Double.parseDouble(s);
            if (!Double.isFinite(seconds) || seconds <= 0) return 0L;
            double ms = seconds * 1000d;
            return (long) Math.min((double) MAX_RETRY_AFTER_MS, ms);
        } catch (NumberFormatException none) {
        }
        try {
            SimpleDateFormat http = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            // Strict parsing, together with the full-length check below, rejects dates that have
            // trailing text or out-of-range fields.
            http.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date target = http.parse(s, pos);
            if (target == null || pos.getIndex() != s.length()) return 0L;
            long targetMs = target.getTime();
            if (targetMs <= nowMs) return 0L;
            long delta = targetMs - nowMs;
            return delta < 0 ? MAX_RETRY_AFTER_MS : Math.min(MAX_RETRY_AFTER_MS, delta);
        } catch (Exception wrong) {
            return 0L;
        }
    }

    private static JSONObject call(String method, String url, String auth, JSONObject body,
                                   String mid, int readMs) throws Exception {
        return call(method, url, auth, body, mid, readMs, null);
    }

    private static JSONObject call(String method, String url, String auth, JSONObject body,
                                   String mid, int readMs,
                                   Map<String, String> extraHeaders) throws Exception {
        JSONObject env = callEnvelope(method, url, auth, body, mid, readMs, extraHeaders);
        JSONObject data = env.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static JSONObject callEnvelope(String method, String url, String auth, JSONObject body,
                                           String mid, int readMs,
                                           Map<String, String> extraHeaders) throws Exception {
        String host = "";
        try { host = new URL(url).getHost(); } catch (Exception ignored) {}
        HttpURLConnection c = NetworkPolicy.openHttp(url);
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(readMs);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", UA);
        if (auth != null && !auth.isEmpty()) c.setRequestProperty("Authorization", auth);

        // The device header goes only to the ZCode host. Without a device id, each call gets a
        // fresh random UUID.
        if (url.startsWith(ZCODE + "/"))
            c.setRequestProperty("X-Device-Mid",
                mid == null || mid.isEmpty() ? UUID.randomUUID().toString() : mid);
        if (extraHeaders != null) {
            for (Map.Entry<String, String> h : extraHeaders.entrySet()) {
                if (h.getKey() != null && h.getValue() != null)
                    c.setRequestProperty(h.getKey(), h.getValue());
            }
        }

        if (body != null && !"GET".equals(method)) {
            c.setDoOutput(true);
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.flush(); os.close();
        }
        int code; String text; JSONObject j = null;
        try {
            code = c.getResponseCode();

            // Error statuses are read from the error stream so that their JSON body can still
            // supply the business code.
            InputStream is = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
            text = readAll(is);
        } catch (Exception e) {

            // The DNS hint is only looked up after the request itself has failed. It replaces the
            // generic message only when resolution fails or yields a proxy-style address.
            String hint = dnsHint(host);
            throw new Exception(hint != null ? hint
                : (e.getMessage() != null ? e.getMessage() : "网络错误"));
        }
        try { j = new JSONObject(text); } catch (Exception ignored) {}
        String bizCode = j == null || j.isNull("code") ? "" : String.valueOf(j.opt("code"));
        int businessCode = 0;
        try { businessCode = Integer.parseInt(bizCode); } catch (Exception ignored) {}
        // The HTTP status must be 2xx or 3xx, and any business code present must be "0" or "200".
        // An absent or null code passes here. A non-numeric code still fails, but it is reported
        // with businessCode 0.
        if (code < 200 || code >= 400 || (!bizCode.isEmpty() && !"0".equals(bizCode)
                && !"200".equals(bizCode))) {
            throw new ServiceException(code, businessCode,
                parseRetryAfter(c.getHeaderField("Retry-After"), System.currentTimeMillis()));
        }
        if (j == null) throw new Exception("上游返回的不是 JSON");

        JSONObject data = j.optJSONObject("data");
        // The preview and touch feeds are stricter than other calls. The business code must be
        // present and successful, and "data" must be an object when it is present at all.
        if ((GIFT_BASE + "/billing/preview").equals(url) || url.startsWith(TOUCH + "?")) {
            if (!"0".equals(bizCode) && !"200".equals(bizCode))
                throw new GiftDataException("gift 可领取计划响应缺少成功标志");
            if (data == null && j.has("data") && !j.isNull("data"))
                throw new GiftDataException("gift 可领取计划数据不完整");
        }
        // A claim or client-config response without an explicit success code is treated as a
        // service failure, not as an empty result.
        if (((GIFT_BASE + "/billing/claim").equals(url) || url.startsWith(CLIENT_CONFIGS + "?"))
                && !"0".equals(bizCode) && !"200".equals(bizCode))
            throw new ServiceException(code, businessCode,
                parseRetryAfter(c.getHeaderField("Retry-After"), System.currentTimeMillis()));
        return j;
    }

    /**
     * Returns null when the host resolves to ordinary addresses. In that case the caller keeps the
     * original error message.
     */
    private static String dnsHint(String host) {
        if (host == null || host.isEmpty()) return null;
        String fake = null;
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) {
                String ip = a.getHostAddress();
                if (ip != null && looksLikeFakeIp(ip)) { fake = ip; break; }
            }
        } catch (Exception e) {

            return "解析不了 " + host + "，请检查手机网络";
        }
        if (fake == null) return null;
        return "连不上 " + host + "：它被解析到 " + fake
            + "（代理软件的 fake-ip 假地址）。请关闭代理，或把本应用设为直连后重试。";
    }

    private static boolean looksLikeFakeIp(String ip) {
        if (ip == null) return false;

        if (ip.startsWith("28.")
            || ip.startsWith("198.18.") || ip.startsWith("198.19.")
            || ip.startsWith("0.")) return true;
        return false;
    }

    private static final Map<String, Flow> FLOWS = new LinkedHashMap<String, Flow>();

    /**
     * Replaces the first occurrence of name, drops later duplicates and skips empty segments. The
     * name is appended when absent. For example, "u?a=1&r=x&r=y" with r=V gives "u?a=1&r=V". The
     * value is inserted as given, so the caller must encode it.
     */
    private static String setQueryParam(String url, String name, String value) {
        int q = url.indexOf('?');
        String head = q < 0 ? url : url.substring(0, q);
        String query = q < 0 ? "" : url.substring(q + 1);
        StringBuilder kept = new StringBuilder(); boolean done = false;
        if (!query.isEmpty()) {
            for (String p : query.split("&")) {
                if (p.isEmpty()) continue;
                int eq = p.indexOf('=');
                String k = eq < 0 ? p : p.substring(0, eq);
                if (name.equals(k)) {
                    if (!done) { if (kept.length() > 0) kept.append('&');
                        kept.append(k).append('=').append(value); done = true; }
                } else { if (kept.length() > 0) kept.append('&'); kept.append(p); }
            }
        }
        if (!done) { if (kept.length() > 0) kept.append('&');
            kept.append(name).append('=').append(value); }
        return head + "?" + kept.toString();
    }

    private static String first(String... v) {
        for (String s : v) if (s != null && !s.trim().isEmpty()) return s.trim();
        return "";
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes]; new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString();
    }

    public static Flow start(String site) throws Exception {
        String s = "bigmodel".equals(site) ? "bigmodel" : "zai";
        Flow f = new Flow(); f.site = s;
        f.device = UUID.randomUUID().toString();
        // 32 random bytes give a 64-character hex bearer, which only this flow's init and poll
        // calls use.
        f.pollAuth = "Bearer " + hex(32);
        JSONObject body = new JSONObject(); body.put("provider", s);
        JSONObject d;
        try { d = call("POST", ZCODE + "/api/v1/oauth/cli/init", f.pollAuth, body, f.device, 20000); }
        catch (Exception e) { throw new Exception("ZCode 登录初始化失败: " + e.getMessage()); }
        f.flowId = d.optString("flow_id", "");
        String authorizeUrl = d.optString("authorize_url", "");
        if (f.flowId.isEmpty() || authorizeUrl.isEmpty())
            throw new Exception("ZCode 没有返回登录页");

        if (!authorizeUrl.startsWith("https://"))
            throw new Exception("ZCode 返回的登录页地址不合法");
        String back = ZCODE + "/app/oauth/login?redirect="
            + URLEncoder.encode("zcode://oauth/callback", "UTF-8")
            + "&app_version=" + APP_VERSION;
        String param = "bigmodel".equals(s) ? "redirect" : "redirect_uri";

        // back already carries an encoded redirect and is encoded again here because the whole of
        // it becomes a single query value.
        f.authorizeUrl = setQueryParam(authorizeUrl, param,
            URLEncoder.encode(back, "UTF-8"));
        // The poll interval is at least one second. A missing or zero poll_interval_sec gives 1000
        // ms, and 5 gives 5000 ms.
        f.intervalMs = Math.max(d.optInt("poll_interval_sec", 0), 1) * 1000L;
        long exp = d.optLong("expires_at", 0);
        // expires_at is in epoch seconds. Without it, the flow expires five minutes from now.
        f.deadline = exp > 0 ? exp * 1000L : System.currentTimeMillis() + 5 * 60 * 1000L;
        FLOWS.put(f.flowId, f);
        log("flow started: " + f.flowId + " site=" + s);
        return f;
    }

    public static PollResult poll(String flowId) throws Exception {
        // A flow is removed on every terminal outcome, so polling a finished flow throws here.
        Flow f = FLOWS.get(flowId);
        if (f == null) throw new Exception("登录流程不存在或已结束，请重新发起");
        PollResult r = new PollResult();
        if (System.currentTimeMillis() > f.deadline) {
            FLOWS.remove(flowId); r.status = "failed"; r.error = "登录已超时，请重新发起"; return r;
        }
        JSONObject d;
        try {
            d = call("GET", ZCODE + "/api/v1/oauth/cli/poll/" + URLEncoder.encode(f.flowId, "UTF-8"),
                f.pollAuth, null, f.device, 20000);
        } catch (Exception e) {

            String msg = e.getMessage() == null ? "" : e.getMessage();
            // A rate-limited ServiceException reads "ZCode rate limited" and has no "(4" in it, so
            // 429, 408 and any non-HTTP failure leave the flow pending. Other 4xx statuses,
            // formatted as "(4xx)", end the flow.
            boolean fatal = msg.contains("(4") && !msg.contains("(408") && !msg.contains("(429");
            if (fatal) { FLOWS.remove(flowId); r.status = "failed"; r.error = "ZCode 登录: " + msg; return r; }
            r.status = "pending"; return r;
        }
        String st = d.optString("status", "");
        JSONObject u = d.optJSONObject("user");
        // The account label is the first non-blank value among email, name and id.
        r.account = u == null ? "" : first(u.optString("email"), u.optString("name"), u.optString("id"));
        if (st.isEmpty() || "pending".equals(st)) { r.status = "pending"; return r; }
        if ("failed".equals(st)) { FLOWS.remove(flowId); r.status = "failed"; r.error = "登录被拒绝"; return r; }
        if (!"ready".equals(st)) { FLOWS.remove(flowId); r.status = "failed"; r.error = "未知状态: " + st; return r; }
        String access = "";
        if ("bigmodel".equals(f.site)) {
            JSONObject b = d.optJSONObject("bigmodel");
            if (b != null) access = first(b.optString("access_token"), b.optString("accessToken"));
        } else { JSONObject zai = d.optJSONObject("zai");
            if (zai != null) access = first(zai.optString("access_token"), zai.optString("accessToken")); }
        String jwt = d.optString("token", "");
        if (access.isEmpty()) { FLOWS.remove(flowId); r.status = "failed";
            r.error = "ZCode 没有返回访问令牌"; return r; }
        try {

            r.signIn = signedIn(f.site, access, jwt, f.device);
            // The project API key is preferred as the access value, with the ZCode JWT as a
            // fallback.
            r.status = "ready"; r.access = first(r.signIn.key, r.signIn.jwt);
            FLOWS.remove(flowId);
        } catch (Exception e) { FLOWS.remove(flowId); r.status = "failed"; r.error = e.getMessage(); }
        return r;
    }

    static String clientConfigsUrl() {
        return CLIENT_CONFIGS + "?app_version=" + APP_VERSION
            + "&platform=" + ZCodeGift.platform();
    }

    private static volatile JSONObject clientConfigsCached;
    private static volatile long clientConfigsAt;
    private static final long CLIENT_CONFIGS_TTL_MS = 10L * 60L * 1000L;

    private static Map<String, String> marketingHeaders() {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("X-ZCode-App-Version", APP_VERSION);
        headers.put("X-Platform", ZCodeGift.platform());
        headers.put("X-Client-Language", clientLanguage());
        return headers;
    }

    /**
     * Any language starting with "zh" maps to zh-CN. Every other language maps to en-US.
     */
    private static String clientLanguage() {
        String lang = "";
        try {
            Locale loc = Locale.getDefault();
            lang = loc == null ? "" : loc.getLanguage();
        } catch (Exception ignored) {}
        return lang != null && lang.toLowerCase(Locale.US).startsWith("zh")
            ? "zh-CN" : "en-US";
    }

    private static final AtomicInteger TOUCH_SEQ = new AtomicInteger();

    static void resetGiftClientConfigsCache() {
        clientConfigsCached = null;
        clientConfigsAt = 0L;
    }

    /**
     * A blank token gives "", and callEnvelope then sends no Authorization header. A value that
     * already starts with "Bearer " is not prefixed twice.
     */
    private static String giftAuth(String jwt) {
        if (jwt == null || jwt.trim().isEmpty())
            return "";
        String value = jwt.trim();
        return value.startsWith("Bearer ") ? value : "Bearer " + value;
    }

    public static JSONObject giftPreview(String jwt, String device) throws Exception {
        return call("GET", GIFT_BASE + "/billing/preview", giftAuth(jwt), null, device, 20000);
    }

    public static JSONObject giftBalance(String jwt, String device) throws Exception {
        return call("GET", GIFT_BASE + "/billing/balance?app_version=" + APP_VERSION, giftAuth(jwt),
            null, device, 20000);
    }

    public static final class CaptchaRequiredException extends Exception {
        CaptchaRequiredException(String m) { super(m); }
    }

    /**
     * The result has three states. FALSE means no captcha entry. null means the entry exists but
     * is not an object, so it cannot be read. Otherwise the result is the "enabled" flag, which
     * defaults to true when that flag is missing.
     */
    static Boolean giftClaimNeedsCaptcha(JSONObject clientConfigs) {
        JSONObject configs = clientConfigs == null ? null : clientConfigs.optJSONObject("configs");
        if (configs == null || !configs.has("captcha") || configs.isNull("captcha"))
            return Boolean.FALSE;
        Object captcha = configs.opt("captcha");
        if (!(captcha instanceof JSONObject)) return null;
        return Boolean.valueOf(((JSONObject) captcha).optBoolean("enabled", true));
    }

    /**
     * The claim request is sent only when the config was read and clearly says no captcha. Every
     * other outcome throws before anything is posted.
     */
    public static JSONObject giftClaim(String jwt, String device, String planId)
            throws Exception {
        Boolean needsCaptcha;
        try {
            needsCaptcha = giftClaimNeedsCaptcha(giftClientConfigs(jwt, device));
        } catch (Exception readFailed) {
            throw new ClaimUnknownException("读不到 ZCode 的领取校验配置，未发送领取请求");
        }
        if (needsCaptcha == null)
            throw new ClaimUnknownException("ZCode 的领取校验配置读不懂，未发送领取请求");
        if (needsCaptcha.booleanValue())
            throw new CaptchaRequiredException("ZCode 的领取要它自己客户端的验证码，"
                + "请在 ZCode 客户端里领取");
        JSONObject body = new JSONObject(); body.put("plan_id", planId);
        return call("POST", GIFT_BASE + "/billing/claim", giftAuth(jwt),
            body, device, 20000, marketingHeaders());
    }

    /**
     * The client config is cached process-wide for ten minutes. The now >= cachedAt check forces a
     * refetch if the clock has moved backwards.
     */
    public static JSONObject giftClientConfigs(String jwt, String device) throws Exception {
        JSONObject cached = clientConfigsCached;
        long cachedAt = clientConfigsAt;
        long now = System.currentTimeMillis();
        if (cached != null && now >= cachedAt
            && now - cachedAt < CLIENT_CONFIGS_TTL_MS) return cached;
        JSONObject data = call("GET", clientConfigsUrl(), null, null, device, 20000);
        clientConfigsCached = data;
        clientConfigsAt = now;
        return data;
    }

    public static JSONObject giftTouch(String jwt, String device) throws Exception {
        int seq = TOUCH_SEQ.getAndIncrement();
        // restart the sequence once the counter wraps around
        if (seq < 0) {
            TOUCH_SEQ.set(0);
            seq = 0;
        }
        return callEnvelope("GET", TOUCH + "?seq=" + seq,
            giftAuth(jwt), null,
            device, 20000, marketingHeaders());
    }

    /**
     * Returns null for a malformed feed, meaning "data" is not an object or "deliveries" is not an
     * array. Returns an empty array when those are simply absent. Plan ids are deduplicated across
     * all deliveries.
     */
    static JSONArray touchPlans(JSONObject envelope) {
        if (envelope == null) return new JSONArray();
        JSONObject data = envelope.optJSONObject("data");
        if (data == null && envelope.has("data") && !envelope.isNull("data")) return null;
        if (data == null) return new JSONArray();
        if (!data.has("deliveries") || data.isNull("deliveries")) return new JSONArray();
        JSONArray deliveries = data.optJSONArray("deliveries");
        if (deliveries == null) return null;
        JSONArray out = new JSONArray();
        for (int i = 0; i < deliveries.length(); i++) {
            JSONObject delivery = deliveries.optJSONObject(i);
            if (delivery == null) continue;
            List<String> ids = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            List<Long> ends = new ArrayList<Long>();
            collectClaimActions(delivery, 0, ids);
            collectPlanNames(delivery, 0, names, ends);
            for (int k = 0; k < ids.size(); k++) {
                String id = ids.get(k);
                if (id == null || id.isEmpty() || containsPlan(out, id)) continue;
                try {
                    JSONObject p = new JSONObject().put("planId", id);
                    p.put("name", names.isEmpty() ? id : names.get(0));
                    Long end = ends.isEmpty() ? null : ends.get(0);
                    // Only a positive end time is exported. An ends_at of 0 or a missing one is
                    // omitted.
                    if (end != null && end > 0L) p.put("endsAt", end.longValue());
                    out.put(p);
                } catch (Exception ignored) {}
            }
        }
        return out;
    }

    private static final String CLAIM_ACTION = "claim_zcode_plan";

    private static boolean containsPlan(JSONArray plans, String id) {
        for (int i = 0; i < plans.length(); i++) {
            JSONObject p = plans.optJSONObject(i);
            if (p != null && id.equals(p.optString("planId", "")))
                return true;
        }
        return false;
    }

    /**
     * The depth limit of 12 bounds recursion on deeply nested payloads. Ids are collected in
     * traversal order.
     */
    private static void collectClaimActions(Object node, int depth, List<String> out) {
        if (node == null || depth > 12) return;
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++)
                collectClaimActions(a.opt(i), depth + 1, out);
            return;
        }
        if (!(node instanceof JSONObject)) return;
        JSONObject o = (JSONObject) node;
        if (CLAIM_ACTION.equals(o.optString("type", ""))) {
            JSONObject args = o.optJSONObject("args");
            String id = args == null ? "" : args.optString("plan_id", "").trim();
            if (!id.isEmpty()) out.add(id);
        }
        Iterator<String> it = o.keys();
        while (it.hasNext()) collectClaimActions(o.opt(it.next()), depth + 1, out);
    }

    private static void collectPlanNames(Object node, int depth,
                                         List<String> names, List<Long> ends) {
        if (node == null || depth > 12) return;
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++)
                collectPlanNames(a.opt(i), depth + 1, names, ends);
            return;
        }
        if (!(node instanceof JSONObject)) return;
        JSONObject o = (JSONObject) node;
        JSONObject plan = o.optJSONObject("zcode_plan");
        if (plan != null) {
            String name = plan.optString("name", "");
            if (name != null && !name.trim().isEmpty()) names.add(name);
            ends.add(plan.optLong("ends_at", 0L));
        }
        Iterator<String> it = o.keys();
        while (it.hasNext()) collectPlanNames(o.opt(it.next()), depth + 1, names, ends);
    }

    /**
     * Accepts a JSON number or a numeric string. Missing, null, blank, unparsable, NaN and
     * infinite values all give null.
     */
    static Double giftNum(JSONObject o, String k) {
        if (o == null || k == null || !o.has(k) || o.isNull(k)) return null;
        Object v = o.opt(k);
        double n;
        if (v instanceof Number) n = ((Number) v).doubleValue();
        else if (v instanceof String) {
            String s = ((String) v).trim(); if (s.isEmpty()) return null;
            try { n = Double.parseDouble(s); } catch (Exception e) { return null; }
        } else return null;
        return Double.isFinite(n) ? Double.valueOf(n) : null;
    }

    /**
     * Whole numbers become Long so that they serialize without ".0". For example, 3.0 gives 3,
     * while 2.5 stays 2.5. The 9e15 bound keeps the cast within the range where doubles represent
     * integers exactly.
     */
    static Object giftNumber(double n) {
        return n == Math.rint(n) && Math.abs(n) < 9.0E15 ? (Object) Long.valueOf((long) n) : (Object) Double.valueOf(n);
    }

    private static String giftStatus(JSONObject p) {
        return p == null ? "" : p.optString("status", "").trim().toLowerCase(Locale.US);
    }
    /**
     * Times here are in the same unit as now, which giftSummary supplies in seconds. A plan marked
     * expired is never reported as not yet started.
     */
    static boolean giftNotStarted(JSONObject p, long now) {
        Double start = giftNum(p, "starts_at"); return start != null && start > now && !"expired".equals(giftStatus(p));
    }
    /**
     * Only "active" plans count as live. An ends_at of zero or less means the plan has no end.
     */
    static boolean giftPlanLive(JSONObject p, long now) {
        if (p == null || !"active".equals(giftStatus(p))) return false;
        Double end = giftNum(p, "ends_at"); if (end != null && end > 0.0 && end <= now) return false;
        return !giftNotStarted(p, now);
    }

    /**
     * user_plan_id is compared only when both sides have it. Otherwise plan_id is compared.
     */
    static boolean giftSamePlan(JSONObject bucket, JSONObject plan) {
        if (bucket == null || plan == null) return false;
        String exactBucket = bucket.optString("user_plan_id", "");
        String exactPlan = plan.optString("user_plan_id", "");
        return !exactBucket.isEmpty() && !exactPlan.isEmpty()
            ? exactBucket.equals(exactPlan)
            : bucket.optString("plan_id", "").equals(plan.optString("plan_id", ""));
    }

    /**
     * "model:glm" yields "glm", and a bare "glm" is kept as it is. Any other prefixed capability
     * is dropped. Duplicates are matched case-insensitively and keep their first spelling.
     */
    static JSONArray giftBucketModels(JSONObject bucket) {
        JSONArray out = new JSONArray();
        JSONArray capabilities = bucket == null ? null : bucket.optJSONArray("capabilities");
        List<String> descriptors = new ArrayList<String>();
        for (int i = 0; capabilities != null && i < capabilities.length(); i++) {
            Object raw = capabilities.opt(i);
            if (!(raw instanceof String)) continue;
            String capability = ((String) raw).trim();
            if (capability.isEmpty()) continue;
            String model;
            if (capability.startsWith("model:")) {
                model = capability.substring(6).trim();
            } else {
                if (capability.indexOf(':') >= 0) continue;
                model = capability;
            }
            if (model.isEmpty()) continue;
            boolean duplicate = false;
            for (int k = 0; k < descriptors.size(); k++) {
                if (descriptors.get(k).equalsIgnoreCase(model)) {
                    duplicate = true; break;
                }
            }
            if (!duplicate) {
                descriptors.add(model);
                out.put(model);
            }
        }
        return out;
    }

    private static boolean modelsHas(JSONArray models, String model) {
        for (int i = 0; i < models.length(); i++)
            if (model.equals(models.optString(i, ""))) return true;
        return false;
    }

    /**
     * Never throws. Failures are reported through "ok" and "error". A failing claimable feed only
     * sets claimableKnown to false, while a failing balance read fails the whole summary.
     */
    public static JSONObject giftSummary(String jwt, String device) {
        JSONObject out = new JSONObject();
        try {
            JSONArray claimable; String claimableError = "";
            try {
                claimable = touchPlans(giftTouch(jwt, device));
                if (claimable == null) {
                    claimable = new JSONArray();
                    claimableError = "gift 可领取计划数据不完整";
                }
            } catch (Exception feedFailed) {
                claimable = new JSONArray();
                claimableError = feedFailed instanceof ServiceException
                    || feedFailed instanceof GiftDataException
                    ? feedFailed.getMessage() : "gift 可领取计划读取失败";
            }
            out.put("claimable", claimable);
            out.put("claimableKnown", claimableError.isEmpty());
            if (!claimableError.isEmpty()) out.put("claimableError", claimableError);

            JSONObject bal = giftBalance(jwt, device);
            JSONArray bs = bal.optJSONArray("balances");
            if (bs == null) throw new GiftDataException("gift 余额数据不完整");
            if (!bal.has("plans") || bal.isNull("plans") || bal.optJSONArray("plans") == null)
                throw new GiftDataException("gift 计划数据不完整");
            // The server's clock, in seconds, is preferred so that liveness checks follow the
            // server. The device clock is used only when server_time is missing or not positive.
            Double serverNow = giftNum(bal, "server_time");
            long now = serverNow != null && serverNow > 0
                ? (long) Math.floor(serverNow)
                : System.currentTimeMillis() / 1000L;
            JSONArray plans = bal.optJSONArray("plans");
            JSONArray live = new JSONArray(), ready = new JSONArray(), all = new JSONArray();
            double total = 0; boolean unknown = false; int livePlans = 0;
            for (int p = 0; p < plans.length(); p++)
                if (giftPlanLive(plans.optJSONObject(p), now)) livePlans++;
            for (int i = 0; i < bs.length(); i++) {
                JSONObject b = bs.optJSONObject(i);
                if (b == null) throw new GiftDataException("gift 余额数据不完整");
                JSONObject plan = null;
                for (int p = 0; plans != null && p < plans.length(); p++) {
                    JSONObject candidate = plans.optJSONObject(p);
                    if (giftSamePlan(b, candidate)) { plan = candidate; break; }
                }

                // A bucket counts only if it matches a live plan, has not expired and reports at
                // least one unit field.
                if (plan == null || !giftPlanLive(plan, now)) continue;
                Double expiresAt = giftNum(b, "expires_at");
                if (expiresAt != null && expiresAt > 0 && expiresAt <= now) continue;
                Double rem = giftNum(b, "remaining_units");
                Double tot = giftNum(b, "total_units");
                Double used = giftNum(b, "used_units");
                if (rem == null && tot == null && used == null) continue;
                // remaining_units wins when it is present. Otherwise remaining is total minus
                // used, floored at 0: for example, 100 and 30 give 70, and 100 and 120 give 0 and
                // spent. With neither source, remaining stays at -1 and is flagged as unknown.
                boolean spent = false; double remaining = -1; boolean unknownRemaining;
                if (rem != null) { spent = rem <= 0; remaining = spent ? 0 : rem.doubleValue(); }
                else if (tot != null && used != null) {
                    spent = used >= tot;
                    remaining = Math.max(0, tot.doubleValue() - used.doubleValue());
                }
                unknownRemaining = remaining < 0;
                JSONArray caps = b.optJSONArray("capabilities");
                boolean modelsKnown = caps != null;
                if (caps == null) caps = new JSONArray();
                JSONArray models = giftBucketModels(b);
                JSONObject o = new JSONObject();
                o.put("planId", b.optString("plan_id", ""));
                o.put("name", b.optString("show_name", b.optString("name", "")));
                if (tot != null) o.put("total", giftNumber(tot.doubleValue()));
                if (used != null) o.put("used", giftNumber(used.doubleValue()));
                o.put("remaining", giftNumber(remaining));
                o.put("remainderUnknown", unknownRemaining);
                o.put("spent", spent);
                o.put("expiresAt", expiresAt == null ? Long.valueOf(0) : giftNumber(expiresAt.doubleValue()));
                o.put("capabilities", caps);
                o.put("models", models);
                o.put("modelsKnown", modelsKnown);
                live.put(o);
                for (int k = 0; k < models.length(); k++) {
                    String modelName = models.optString(k, "");
                    if (modelName.isEmpty()) continue;
                    if (!modelsHas(all, modelName)) all.put(modelName);
                    // Spent buckets still add their models to allModels, but never to the ready
                    // list.
                    if (!spent && !modelsHas(ready, modelName)) ready.put(modelName);
                }
                if (remaining > 0) total += remaining;
                if (unknownRemaining) unknown = true;
            }
            out.put("buckets", live); out.put("models", ready);
            out.put("allModels", all); out.put("livePlans", livePlans);
            out.put("noLivePlan", livePlans == 0);
            out.put("plansKnown", true);
            // The total is published only when every counted bucket reported a known remainder.
            if (!unknown) out.put("remainingUnits", giftNumber(total));
            out.put("remainingKnown", !unknown);
            out.put("hasGift", ready.length() > 0);
            out.put("ok", true);
        } catch (Exception e) {
            try {
                out.put("ok", false);
                // Only service and data-shape messages are passed through. Other exceptions are
                // replaced with a generic network message.
                out.put("error", e instanceof ServiceException || e instanceof GiftDataException
                    ? e.getMessage() : "gift 查询失败，请检查网络后重试");
                if (e instanceof ServiceException) {
                    ServiceException se = (ServiceException) e;
                    out.put("status", se.status);
                    out.put("businessCode", se.businessCode);
                    out.put("retryAfterMs", se.retryAfterMs);
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    public static class ServiceException extends Exception {
        public final int status;
        public final int businessCode;
        public final long retryAfterMs;
        public ServiceException(int status, int businessCode, long retryAfterMs) {
            // HTTP 429 and business code 3002 are both treated as rate limiting.
            super(businessCode == 3002 || status == 429
                ? "ZCode rate limited"
                : "ZCode request failed (" + status + ")"
                    + (businessCode == 0 ? "" : " code " + businessCode));
            this.status = status;
            this.businessCode = businessCode;
            // retryAfterMs is clamped to the range 0 to MAX_RETRY_AFTER_MS, whatever the caller
            // passes.
            this.retryAfterMs = Math.max(0L, Math.min(MAX_RETRY_AFTER_MS, retryAfterMs));
        }
        public boolean isRateLimited() {
            return status == 429 || businessCode == 3002;
        }
    }

    public static final class ClaimUnknownException extends Exception {
        ClaimUnknownException(String message) { super(message); }
    }

    /**
     * BigModel takes the OAuth access token directly as the Authorization value. Z.ai first
     * exchanges it for a business token, which is then sent with a Bearer prefix.
     */
    private static String bizAuth(String site, String access) throws Exception {
        if ("bigmodel".equals(site)) return access;
        JSONObject b = new JSONObject(); b.put("token", access);
        JSONObject d;
        try { d = call("POST", ZAI_API + "/api/auth/z/login", null, b, null, 20000); }
        catch (Exception e) { throw new Exception("Z.ai 登录: " + e.getMessage()); }
        String t = d.optString("access_token", "");
        if (t.isEmpty()) throw new Exception("Z.ai 登录: 没有返回业务令牌");
        return "Bearer " + t;
    }

    private static String keysUrl(String root, String org, String proj) throws Exception {
        return root + "/api/biz/v1/organization/" + URLEncoder.encode(org, "UTF-8")
            + "/projects/" + URLEncoder.encode(proj, "UTF-8") + "/api_keys";
    }

    /**
     * An existing key with this name is reused, and the last match wins. A key is created only
     * when none matches. The secret is then fetched separately and the result is returned as
     * "key.secret".
     */
    private static String projectKey(String site, String keys, String auth, JSONObject body, String name) throws Exception {
        String who = "bigmodel".equals(site) ? "BigModel" : "Z.ai";
        JSONArray items; try { items = fetchArray("GET", keys, auth, null); }
            catch (Exception e) { throw new Exception(who + " API keys: " + e.getMessage()); }
        String key = "";
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject k = items.optJSONObject(i);
            if (k != null && name.equals(k.optString("name")) && !first(k.optString("apiKey")).isEmpty())
                key = first(k.optString("apiKey"));
        }
        if (key.isEmpty()) {
            JSONObject b = new JSONObject(); b.put("name", name);
            JSONObject d;
            try { d = postForData(keys, auth, b); }
            catch (Exception e) { throw new Exception(who + " API key: " + e.getMessage()); }
            key = first(d.optString("apiKey"));
        }
        String secret = "";
        if (!key.isEmpty()) {
            try { JSONObject d = call("GET", keys + "/copy/" + URLEncoder.encode(key, "UTF-8"), auth, null, null, 20000);
                secret = first(d.optString("secretKey")); }
            catch (Exception e) { throw new Exception(who + " API key: " + e.getMessage()); }
        }
        if (key.isEmpty() || secret.isEmpty()) throw new Exception(who + " 没有给出可用的 API Key");
        return key + "." + secret;
    }

    /**
     * Accepts either an envelope whose "data" is an array or a bare JSON array. Returns null when
     * neither form parses.
     */
    private static JSONArray fetchArray(String method, String url, String auth, JSONObject body) throws Exception {
        HttpURLConnection c = NetworkPolicy.openHttp(url);
        c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", UA);
        if (auth != null && !auth.isEmpty()) c.setRequestProperty("Authorization", auth);
        int code = c.getResponseCode();
        InputStream is = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
        String text = readAll(is);
        try { JSONObject j = new JSONObject(text);
            if (j.has("code")) { String cc = String.valueOf(j.opt("code"));
                if (!"0".equals(cc) && !"200".equals(cc)) throw new Exception(j.optString("msg", "error " + cc)); }
            return j.optJSONArray("data");
        } catch (JSONException e) {
            try { return new JSONArray(text); } catch (Exception x) { return null; }
        }
    }

    private static JSONObject postForData(String url, String auth, JSONObject body) throws Exception {
        return call("POST", url, auth, body, null, 20000);
    }

    private static SignIn signedIn(String site, String access, String jwt, String device) throws Exception {
        String root = "bigmodel".equals(site) ? BIGMODEL_API : ZAI_API;
        String base = "bigmodel".equals(site) ? BIGMODEL_BASE : ZAI_BASE;
        String who = "bigmodel".equals(site) ? "BigModel" : "Z.ai";
        String auth = bizAuth(site, access);
        JSONObject info; try { info = call("GET", root + "/api/biz/customer/getCustomerInfo", auth, null, null, 20000); }
            catch (Exception e) { throw new Exception(who + " 账号: " + e.getMessage()); }
        String org = "", proj = "";
        JSONArray orgs = info.optJSONArray("organizations");
        if (orgs != null) for (int i = 0; i < orgs.length(); i++) {
            JSONObject o = orgs.optJSONObject(i); if (o == null) continue;
            String oid = o.optString("organizationId", "");
            JSONArray projs = o.optJSONArray("projects"); if (projs == null || oid.isEmpty()) continue;
            String pid = ""; int n = 0;
            for (int j = 0; j < projs.length(); j++) {
                JSONObject p = projs.optJSONObject(j); if (p == null) continue;
                String id = p.optString("projectId", "");
                // Projects of type "2" are skipped. Within an organization, a project named 默认项目
                // is preferred; otherwise the first eligible project is used.
                if (id.isEmpty() || "2".equals(String.valueOf(p.opt("projectType")))) continue;
                n++; if (pid.isEmpty()) pid = id;
                if (p.optString("projectName", "").contains("默认项目")) pid = id;
            }
            if (n == 0 || pid.isEmpty()) continue;
            boolean def = o.optString("organizationName", "").contains("默认机构");
            // An organization named 默认机构 wins and ends the search. Otherwise the first
            // organization with an eligible project is kept.
            if (org.isEmpty() || def) { org = oid; proj = pid; if (def) break; }
        }
        if (org.isEmpty()) throw new Exception("这个 " + who + " 账号还没有可用于创建 API Key 的项目");
        SignIn s = new SignIn(); s.jwt = jwt; s.device = device; s.base = base;
        s.key = projectKey(site, keysUrl(root, org, proj), auth, null, "zcode-api-key");
        // A failed plan lookup is ignored, and plan then stays null.
        try { JSONArray subs = fetchArray("GET", root + "/api/biz/subscription/list", s.key, null);
            if (subs != null) for (int i = 0; i < subs.length(); i++) {
                JSONObject su = subs.optJSONObject(i); if (su == null) continue;
                if ("VALID".equalsIgnoreCase(su.optString("status", ""))) { s.plan = su.optString("productName", ""); break; } }
        } catch (Exception e) { }
        return s;
    }

    public static String planOf(String site, String key) {
        try {
            String root = "bigmodel".equals(site) ? BIGMODEL_API : ZAI_API;
            JSONArray subs = fetchArray("GET", root + "/api/biz/subscription/list", key, null);
            if (subs != null) for (int i = 0; i < subs.length(); i++) {
                JSONObject su = subs.optJSONObject(i); if (su == null) continue;
                if ("VALID".equalsIgnoreCase(su.optString("status", ""))) return su.optString("productName", ""); }
        } catch (Exception e) { }
        return "";
    }

    public static String baseOf(String site) {
        return "bigmodel".equals(site) ? BIGMODEL_BASE : ZAI_BASE;
    }

    /**
     * Only an HTTP 200 from /models counts as reachable. Trailing slashes on the base are stripped
     * first, and the short timeouts keep the probe quick.
     */
    public static boolean probeBase(String base, String key) {
        HttpURLConnection c = null;
        try {
            String url = base.replaceAll("/+$", "") + "/models";
            c = NetworkPolicy.openHttp(url);
            c.setRequestMethod("GET");
            c.setConnectTimeout(4000); c.setReadTimeout(6000);
            c.setRequestProperty("Authorization", "Bearer " + key);
            int code = c.getResponseCode();
            return code == 200;
        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * The site's own base is tried first, then the other one. Returns null when neither answers.
     */
    public static String pickReachableBase(String site, String key) {
        String first = baseOf(site);
        String second = BIGMODEL_BASE.equals(first) ? ZAI_BASE : BIGMODEL_BASE;
        if (probeBase(first, key)) return first;
        if (probeBase(second, key)) return second;
        return null;
    }
}
