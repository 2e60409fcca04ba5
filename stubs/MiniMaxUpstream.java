/*
 * Stand-in for MiniMax Code: the token endpoint (account.minimax.cn/oauth2/token, each refresh
 * token "mm-refresh-<seed>-<n>" good once, answered with the pair <n+1>) and the agent API
 * (agent.minimax.cn/mavis/api/v1): Anthropic messages answered like AnthropicUpstream for access
 * tokens "mm-access-..." (not "...revoked..."), refusing max_tokens over 8192, and the daily
 * check-in and usage of each account.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the refresh path on the token host to token() and everything else to agent(); USED and
 * CHECKED_IN live only as long as the process, so spent refresh tokens and check-ins are forgotten
 * on restart.
 */
final class MiniMaxUpstream {
    private static final Set<String> USED = ConcurrentHashMap.newKeySet();
    private static final Set<String> CHECKED_IN = ConcurrentHashMap.newKeySet();

    private MiniMaxUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            if ("account.minimax.cn".equals(r.host) && r.path.equals("/oauth2/token")) token(new JSONObject(r.text()), out);
            else agent(r, out);
        } catch (JSONException e) {
            StandIn.reply(out, 400, "application/json", "{\"error\":\"invalid_request\"}");
        }
    }

    private static void token(JSONObject body, OutputStream out) throws IOException, JSONException {
        String refresh = body.optString("refresh_token");
        String[] parts = refresh.split("-");
        if (!"refresh_token".equals(body.optString("grant_type")) || !refresh.startsWith("mm-refresh-") || parts.length != 4 || !USED.add(refresh)) {
            StandIn.reply(out, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        int next = Integer.parseInt(parts[3]) + 1;
        StandIn.reply(out, 200, "application/json", new JSONObject().put("access_token", "mm-access-" + parts[2] + "-" + next)
            .put("refresh_token", "mm-refresh-" + parts[2] + "-" + next).put("expires_in", 3600).toString());
    }

    private static void agent(StandIn.Request r, OutputStream out) throws IOException, JSONException {
        String auth = r.header("authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        // Access tokens pass on their prefix alone, without a check that token() issued them or
        // that their expires_in has run out, unlike a real token service.
        if (!token.startsWith("mm-access-") || token.contains("revoked")) {
            StandIn.reply(out, 401, "application/json", "{\"type\":\"error\",\"error\":{\"type\":\"authentication_error\",\"message\":\"invalid token\"}}");
            return;
        }
        String seed = token.split("-")[2];
        if (r.path.endsWith("/llm/v1/messages")) {
            JSONObject body = new JSONObject(r.text());
            if (body.optInt("max_tokens", 0) > 8192) {
                StandIn.reply(out, 400, "application/json",
                    "{\"type\":\"error\",\"error\":{\"type\":\"invalid_request_error\",\"message\":\"max_tokens must be less than or equal to 8192\"}}");
                return;
            }
            AnthropicUpstream.messages(body, out);
        } else if (r.path.endsWith("/checkin")) {
            boolean claimed = CHECKED_IN.add(seed);
            StandIn.reply(out, 200, "application/json", new JSONObject().put("outcome", claimed ? "claimed" : "done").put("credit", claimed ? 50 : 0).toString());
        } else if (r.path.endsWith("/usage")) {
            int used = Math.floorMod(seed.hashCode(), 100);
            JSONObject general = new JSONObject().put("model_name", "general").put("current_interval_status", 1)
                .put("current_interval_remaining_percent", 100 - used).put("current_weekly_status", 1)
                .put("current_weekly_remaining_percent", 100 - used / 2).put("end_time", System.currentTimeMillis() + 18_000_000L);
            StandIn.reply(out, 200, "application/json", new JSONObject().put("base_resp", new JSONObject().put("status_code", 0))
                .put("model_remains", new JSONArray().put(general)).toString());
        } else {
            PlatformUpstream.handle(r, out);
        }
    }
}
