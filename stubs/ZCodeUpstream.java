/*
 * Stand-in for ZCode (zcode.z.ai) and the Z.ai / BigModel consoles and coding bases (api.z.ai,
 * bigmodel.cn, open.bigmodel.cn). The CLI sign-in: init answers a flow whose authorize page
 * completes it when fetched, and poll hands out the flow's ZCode session and site token. The
 * consoles: Z.ai's token swap, the account's organisation, its "zcode-api-key" (listed once
 * created) with its secret, and a valid coding plan for that key. ZCode's client configs and
 * provider config (plans grant "echo", the gift grants "reverse"), the touch feed offering the
 * gift plan until the session claims it, the balance of the claimed plan, and the claim. The
 * messages endpoints answer like AnthropicUpstream: the plan bases for the project key, the gift
 * endpoint for a session holding the gift; a last user text "code:3012" is refused with Zhipu's
 * error envelope, in a 2xx on the plan bases and with 405 on the gift endpoint.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests for the zcode.z.ai host to zcode and every other host to console, with all state
 * held in static collections shared by every request. A CLI flow records the caller's whole
 * Authorization header, the site and "pending"; fetching the authorize page marks it "ready". Only
 * a poll with the identical header then gets the session "zjwt-<flow>" and the token
 * "<site>-oauth-<flow>". The console turns "zai-oauth-X" into "zai-biz-X" and keys everything by
 * X, stripped from the bearer. A POST to api_keys registers X, copy returns "secret-X", and the
 * coding bases accept only the bearer "key-X.secret-X". A claim adds the session to CLAIMED, which
 * decides the touch offer, the balance and access to the gift endpoint.
 */
final class ZCodeUpstream {
    private static final String GIFT_PLAN = "gift-reverse";
    private static final AtomicInteger FLOW = new AtomicInteger();
    /** Flow id → its poll bearer, site and whether its authorize page was fetched. */
    private static final Map<String, String[]> FLOWS = new ConcurrentHashMap<>();
    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();
    private static final Set<String> CLAIMED = ConcurrentHashMap.newKeySet();

    private ZCodeUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            String auth = r.header("authorization") == null ? "" : r.header("authorization");
            if ("zcode.z.ai".equals(r.host)) zcode(r, auth, out);
            else console(r, auth, out);
        } catch (JSONException e) {
            StandIn.reply(out, 400, "application/json", "{\"code\":400,\"msg\":\"bad request\"}");
        }
    }

    private static void zcode(StandIn.Request r, String auth, OutputStream out) throws IOException, JSONException {
        String jwt = auth.replaceFirst("^Bearer ", "");
        long now = System.currentTimeMillis() / 1000;
        if (r.path.equals("/api/v1/oauth/cli/init")) {
            String id = "flow-" + FLOW.incrementAndGet(), site = new JSONObject(r.text()).optString("provider");
            FLOWS.put(id, new String[] {auth, site, "pending"});
            ok(out, new JSONObject().put("flow_id", id).put("authorize_url", "https://zcode.z.ai/oauth/authorize?flow=" + id + "&redirect_uri=zcode%3A%2F%2Fnone")
                .put("poll_interval_sec", 1).put("expires_at", now + 300));
        } else if (r.path.equals("/oauth/authorize")) {
            String[] flow = FLOWS.get(r.query.replaceAll(".*flow=([^&]*).*", "$1"));
            if (flow != null) flow[2] = "ready";
            StandIn.reply(out, flow == null ? 404 : 200, "text/html", flow == null ? "<p>unknown flow</p>" : "<p>Signed in to ZCode. You may close this page.</p>");
        } else if (r.path.startsWith("/api/v1/oauth/cli/poll/")) {
            String id = r.path.substring("/api/v1/oauth/cli/poll/".length());
            String[] flow = FLOWS.get(id);
            if (flow == null || !flow[0].equals(auth)) {
                StandIn.reply(out, 404, "application/json", "{\"code\":404,\"msg\":\"no flow\"}");
                return;
            }
            JSONObject data = new JSONObject().put("status", flow[2]);
            if ("ready".equals(flow[2])) data.put("user", new JSONObject().put("email", id + "@zcode.test")).put("token", "zjwt-" + id)
                .put(flow[1], new JSONObject().put("access_token", flow[1] + "-oauth-" + id));
            ok(out, data);
        } else if (r.path.equals("/api/v1/client/configs")) {
            ok(out, new JSONObject().put("configs", new JSONObject().put("captcha", new JSONObject().put("enabled", false))
                .put("builtin_provider_config_json", "https://zcode.z.ai/api/v1/client/provider-config")));
        } else if (r.path.equals("/api/v1/client/provider-config")) {
            JSONArray rules = new JSONArray();
            for (String plan : new String[] {"zai-individual-coding-plan", "bigmodel-individual-coding-plan", "zai-start-plan"})
                rules.put(new JSONObject().put("providerId", "account:" + plan).put("builtinModelIds", new JSONArray().put(plan.contains("start") ? "reverse" : "echo")));
            JSONObject output = new JSONObject().put("maxOutputTokens", new JSONObject().put("max", 8192));
            JSONObject model = new JSONObject().put("modelMatch", "echo|reverse").put("config", new JSONObject()
                .put("properties", new JSONObject().put("contextWindow", 128000)).put("optionSpecs", output));
            StandIn.reply(out, 200, "application/json", new JSONObject().put("config", new JSONObject()
                .put("providerConfigRules", new JSONObject().put("providerRules", rules))
                .put("modelConfigRules", new JSONObject().put("modelRules", new JSONArray().put(model)))).toString());
        } else if (!jwt.startsWith("zjwt-")) {
            StandIn.reply(out, 401, "application/json", "{\"code\":1001,\"msg\":\"sign in required\"}");
        } else if (r.path.equals("/api/v1/marketing/touch")) {
            JSONArray deliveries = new JSONArray();
            if (!CLAIMED.contains(jwt)) deliveries.put(new JSONObject().put("zcode_plan", new JSONObject().put("name", "Reverse gift").put("ends_at", now + 86400))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "claim_zcode_plan").put("args", new JSONObject().put("plan_id", GIFT_PLAN)))));
            ok(out, new JSONObject().put("deliveries", deliveries));
        } else if (r.path.equals("/api/v1/zcode-plan/billing/balance")) {
            JSONArray plans = new JSONArray(), balances = new JSONArray();
            if (CLAIMED.contains(jwt)) {
                plans.put(new JSONObject().put("plan_id", GIFT_PLAN).put("status", "active").put("starts_at", now - 60).put("ends_at", now + 86400));
                balances.put(new JSONObject().put("plan_id", GIFT_PLAN).put("show_name", "Reverse gift").put("total_units", 100).put("used_units", 0)
                    .put("capabilities", new JSONArray().put("model:reverse")).put("expires_at", now + 86400));
            }
            ok(out, new JSONObject().put("server_time", now).put("plans", plans).put("balances", balances));
        } else if (r.path.equals("/api/v1/zcode-plan/billing/claim")) {
            if (!GIFT_PLAN.equals(new JSONObject(r.text()).optString("plan_id"))) StandIn.reply(out, 200, "application/json", "{\"code\":1004,\"msg\":\"not eligible\"}");
            else if (CLAIMED.add(jwt)) ok(out, new JSONObject().put("plan_id", GIFT_PLAN));
            else StandIn.reply(out, 200, "application/json", "{\"code\":1003,\"msg\":\"already claimed\"}");
        } else if (r.path.equals("/api/v1/zcode-plan/anthropic/v1/messages") && CLAIMED.contains(jwt)) {
            messages(new JSONObject(r.text()), "reverse", 405, out);
        } else {
            StandIn.reply(out, 403, "application/json", "{\"code\":1220,\"msg\":\"no gift for this session\"}");
        }
    }

    /** The Z.ai / BigModel consoles and coding bases. */
    private static void console(StandIn.Request r, String auth, OutputStream out) throws IOException, JSONException {
        String token = auth.replaceFirst("^Bearer ", "");
        String flow = token.replaceAll("^(zai-biz|bigmodel-oauth|key-.*\\.secret)-", "");
        if (r.path.equals("/api/auth/z/login")) {
            String access = new JSONObject(r.text()).optString("token");
            if (access.startsWith("zai-oauth-")) ok(out, new JSONObject().put("access_token", "zai-biz-" + access.substring(10)));
            else StandIn.reply(out, 401, "application/json", "{\"code\":1001,\"msg\":\"bad token\"}");
        } else if (r.path.startsWith("/api/coding/paas/v4/") || r.path.equals("/api/biz/subscription/list")) {
            if (!token.equals("key-" + flow + ".secret-" + flow) || !KEYS.contains(flow)) {
                StandIn.reply(out, 401, "application/json", "{\"code\":1000,\"msg\":\"invalid api key\"}");
            } else if (r.path.endsWith("/messages")) {
                messages(new JSONObject(r.text()), "echo", 200, out);
            } else if (r.path.endsWith("/models")) {
                StandIn.reply(out, 200, "application/json", "{\"data\":[{\"id\":\"echo\"}]}");
            } else {
                StandIn.reply(out, 200, "application/json", new JSONObject().put("code", 200).put("data", new JSONArray()
                    .put(new JSONObject().put("status", "VALID").put("productName", "GLM Coding Lite"))).toString());
            }
        } else if (!token.startsWith("zai-biz-") && !token.startsWith("bigmodel-oauth-")) {
            StandIn.reply(out, 401, "application/json", "{\"code\":1001,\"msg\":\"sign in required\"}");
        } else if (r.path.equals("/api/biz/customer/getCustomerInfo")) {
            JSONObject project = new JSONObject().put("projectId", "proj-1").put("projectName", "默认项目").put("projectType", "1");
            ok(out, new JSONObject().put("organizations", new JSONArray().put(new JSONObject().put("organizationId", "org-1")
                .put("organizationName", "默认机构").put("projects", new JSONArray().put(project)))));
        } else if (r.path.equals("/api/biz/v1/organization/org-1/projects/proj-1/api_keys")) {
            if ("POST".equals(r.method)) KEYS.add(flow);
            JSONObject key = new JSONObject().put("name", "zcode-api-key").put("apiKey", "key-" + flow);
            if ("POST".equals(r.method)) ok(out, key);
            else StandIn.reply(out, 200, "application/json", new JSONObject().put("code", 200)
                .put("data", KEYS.contains(flow) ? new JSONArray().put(key) : new JSONArray()).toString());
        } else if (r.path.equals("/api/biz/v1/organization/org-1/projects/proj-1/api_keys/copy/key-" + flow) && KEYS.contains(flow)) {
            ok(out, new JSONObject().put("secretKey", "secret-" + flow));
        } else {
            StandIn.reply(out, 404, "application/json", "{\"code\":404,\"msg\":\"no route\"}");
        }
    }

    /** The model's answer; a last user text "code:3012" is the account refusal in Zhipu's envelope, with that status. */
    private static void messages(JSONObject body, String model, int refusal, OutputStream out) throws IOException, JSONException {
        JSONArray messages = body.optJSONArray("messages");
        JSONObject last = messages == null || messages.length() == 0 ? null : messages.optJSONObject(messages.length() - 1);
        if (last != null && "code:3012".equals(AnthropicUpstream.text(last.opt("content")))) {
            StandIn.reply(out, refusal, "application/json", "{\"success\":false,\"error\":{\"code\":\"3012\",\"message\":\"account temporarily refused\"}}");
        } else if (!model.equals(body.optString("model"))) {
            StandIn.reply(out, 400, "application/json", "{\"type\":\"error\",\"error\":{\"type\":\"invalid_request_error\",\"message\":\"model not in this plan\"}}");
        } else {
            AnthropicUpstream.messages(body, out);
        }
    }

    private static void ok(OutputStream out, JSONObject data) throws IOException, JSONException {
        StandIn.reply(out, 200, "application/json", new JSONObject().put("code", 0).put("data", data).toString());
    }
}
