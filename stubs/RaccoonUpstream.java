/*
 * Stand-in for Raccoon (xiaohuanxiong.com): the authorize page (redirects to the flow's callback
 * with a code derived from its state), the code exchange and refresh (JWT-shaped access tokens
 * with exp, sid and name claims; each refresh token good once), the points balance, the bills and
 * the settings visit that books the day's grant, the desktop onboarding grant, and the chat
 * endpoint, answered like OpenAiUpstream's "echo" for a live access token.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RaccoonUpstream {
    private static final Set<String> USED_REFRESH = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> POINTS = new ConcurrentHashMap<>();
    private static final Map<String, JSONArray> BILLS = new ConcurrentHashMap<>();
    private static final Set<String> GRANTED = ConcurrentHashMap.newKeySet();

    private RaccoonUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            if (r.path.equals("/code/authorize")) {
                String state = param(r.query, "state"), redirect = java.net.URLDecoder.decode(param(r.query, "redirect"), "UTF-8");
                out.write(("HTTP/1.1 302 Found\r\nLocation: " + redirect + "?state=" + state + "&code=rc-" + Integer.toHexString(state.hashCode())
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } else if (r.path.equals("/api/web/auth/v1/login_with_authorization_code")) {
                String code = new JSONObject(r.text()).optString("authorization_code");
                if (!code.startsWith("rc-")) envelope(out, 200035, null);
                else tokens(out, code.substring(3), 0);
            } else if (r.path.equals("/api/web/auth/v1/refresh")) {
                String refresh = new JSONObject(r.text()).optString("refresh_token");
                String[] parts = refresh.split("-");
                if (parts.length != 3 || !"rr".equals(parts[0]) || !USED_REFRESH.add(refresh)) envelope(out, 200001, null);
                else tokens(out, parts[1], Integer.parseInt(parts[2]) + 1);
            } else {
                String uid = uid(r.header("authorization"));
                if (uid == null) {
                    StandIn.reply(out, 401, "application/json", "{\"code\":200001,\"msg\":\"token expired\"}");
                } else if (r.path.equals("/api/web/llm/v2/chat/completions")) {
                    OpenAiUpstream.chat(new JSONObject(r.text()).put("model", "echo"), out);
                } else if (r.path.equals("/api/web/points/v1/balance")) {
                    envelope(out, 0, new JSONObject().put("available_points", POINTS.getOrDefault(uid, 100L)));
                } else if (r.path.equals("/api/web/points/v1/bills")) {
                    envelope(out, 0, new JSONObject().put("items", BILLS.getOrDefault(uid, new JSONArray())));
                } else if (r.path.equals("/api/web/office/v3/setting_info")) {
                    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US), time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                    time.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                    JSONArray bills = BILLS.computeIfAbsent(uid, u -> new JSONArray());
                    String billId = uid + "-" + day.format(new Date());
                    boolean booked = false;
                    for (int i = 0; i < bills.length(); i++) booked |= billId.equals(bills.getJSONObject(i).optString("bill_id"));
                    if (!booked) {
                        bills.put(new JSONObject().put("bill_id", billId).put("biz_type", "daily_grant").put("points", 50).put("created_at", time.format(new Date())));
                        POINTS.merge(uid, 150L, (a, b) -> a + 50);
                    }
                    envelope(out, 0, new JSONObject().put("available_points", POINTS.getOrDefault(uid, 100L)));
                } else if (r.path.equals("/api/web/desktop/v1/login/points/grant")) {
                    boolean granted = GRANTED.add(uid);
                    if (granted) POINTS.merge(uid, 200L, (a, b) -> a + 100);
                    JSONObject data = new JSONObject().put("granted", granted);
                    if (granted) data.put("popup", new JSONObject().put("points", 100));
                    envelope(out, 0, data);
                } else {
                    PlatformUpstream.handle(r, out);
                }
            }
        } catch (JSONException e) {
            StandIn.reply(out, 400, "application/json", "{\"code\":400,\"msg\":\"bad request\"}");
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return "";
    }

    /** The user of a live access token, or null. */
    private static String uid(String auth) {
        try {
            String[] parts = auth.replaceFirst("^Bearer ", "").split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.getLong("exp") * 1000L > System.currentTimeMillis() ? claims.getString("sid") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void tokens(OutputStream out, String seed, int n) throws IOException, JSONException {
        String sid = Integer.toHexString(Math.abs(seed.hashCode()));
        JSONObject claims = new JSONObject().put("exp", System.currentTimeMillis() / 1000 + 7200).put("sid", sid).put("name", "Raccoon-" + sid).put("n", n);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String access = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".sig";
        envelope(out, 0, new JSONObject().put("access_token", access).put("refresh_token", "rr-" + seed + "-" + n).put("expires_in", 7200));
    }

    private static void envelope(OutputStream out, int code, JSONObject data) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("code", code).put("msg", code == 0 ? "ok" : "error");
        if (data != null) body.put("data", data);
        StandIn.reply(out, 200, "application/json", body.toString());
    }
}
