/*
 * Stand-in for Cline's API (api.cline.bot): the OpenAI-compatible chat endpoint of OpenAiUpstream
 * under /api/v1, answering in Cline's error forms when the user text asks for them
 * ("cline:no-credits", "cline:signed-out", "cline:not-subscribed", "cline:spend-limit"), and the
 * account balance at /api/v1/users/me/balance, derived from the account's token.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the balance request and four error markers in the chat body itself, and passes every
 * other request to OpenAiUpstream.handle; the balance accepts any non-empty bearer token, where
 * the real service checks that the token belongs to an account.
 */
final class ClineUpstream {
    private ClineUpstream() {}

    static void handle(StandIn.Request r, OutputStream out) throws IOException {
        try {
            String auth = r.header("authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "").trim();
            if ("GET".equals(r.method) && r.path.equals("/api/v1/users/me/balance")) {
                if (token.isEmpty()) {
                    StandIn.reply(out, 401, "application/json", "{\"error\":{\"code\":\"unauthorized\",\"message\":\"Unauthorized\"}}");
                    return;
                }
                int used = Math.floorMod(token.hashCode(), 100);
                JSONObject limit = new JSONObject().put("type", "daily").put("percentUsed", used)
                    .put("resetsAt", System.currentTimeMillis() + 86_400_000L);
                StandIn.reply(out, 200, "application/json", new JSONObject().put("balanceUSD", (100 - used) / 4.0)
                    .put("limits", new JSONArray().put(limit)).toString());
                return;
            }
            if ("POST".equals(r.method) && r.path.equals("/api/v1/chat/completions")) {
                String prompt = r.text();
                if (prompt.contains("cline:no-credits")) {
                    error(out, 402, "insufficient_credits", "Insufficient balance. Your Cline Credits balance is $0.00");
                    return;
                }
                if (prompt.contains("cline:signed-out")) {
                    error(out, 401, "unauthorized", "Unauthorized");
                    return;
                }
                if (prompt.contains("cline:not-subscribed")) {
                    error(out, 403, "entitlement_error", "This model requires a subscription");
                    return;
                }
                if (prompt.contains("cline:spend-limit")) {
                    error(out, 429, "spend_limit_exceeded", "Spend limit exceeded");
                    return;
                }
            }
            OpenAiUpstream.handle(r, out);
        } catch (JSONException e) {
            StandIn.reply(out, 500, "application/json", "{\"error\":{\"message\":\"stand-in\"}}");
        }
    }

    private static void error(OutputStream out, int status, String code, String message) throws IOException {
        StandIn.reply(out, status, "application/json", "{\"error\":{\"code\":\"" + code + "\",\"message\":" + JSONObject.quote(message) + "}}");
    }
}
