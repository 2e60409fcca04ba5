/*
 * Turns a failed Cline HTTP response into a small JSON error holding a normalized status and a
 * fixed public message, without passing on any backend text. classify pulls an error code and
 * message out of the body and lowercases them. It then tests categories in a fixed order (routing
 * rejection, subscription, credits, sign-in, usage limits), where the first match wins and may
 * rewrite the status. A body that is not JSON leaves code and message empty, so only the status
 * can pick the category.
 */
package com.ralvevio.allin;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Classifies known Cline failures without exposing backend messages or response bodies. */
public final class ClineFailurePolicy {
    private static final String NOT_SUBSCRIBED = "the user is not subscribed to required model plan";
    private static final String NOT_SUBSCRIBED_FORMATTED =
        "no access to clinepass subscription models yet. subscribe to clinepass";
    private static final Pattern SIGNED_OUT = Pattern.compile(
        "(?:unauthorized|invalid[ _]token|sign[ -]?in|not signed in|"
            + "token (?:expired|invalid|revoked)|(?:access |refresh )?token expired)");
    private static final Pattern LIMIT = Pattern.compile(
        "\\b(?:rate limit|too many requests|quota exceeded|spend limit)\\b");
    /**
     * Must match the whole trimmed message, across newlines because of (?s). An "error 403:"
     * prefix is optional, straight or curly quotes may surround providerOptions, and the final
     * period is optional.
     */
    private static final Pattern ROUTING_REJECTION = Pattern.compile(
        "(?s)^(?:error\\s+403:\\s*)?client-supplied [\"\u201c]provideroptions[\"\u201d] "
            + "model routing is not supported\\.?$");

    private ClineFailurePolicy() {
    }

    public static JSONObject classify(int httpStatus, String body) {
        // Statuses outside 400–599 are reported as 502; for example, 200 or 0 becomes 502.
        int status = httpStatus >= 400 && httpStatus <= 599 ? httpStatus : 502;
        String raw = body == null ? "" : body;
        String code = "";
        String backendMessage = "";
        try {
            // Code comes from error.code, then top-level code, then error.error; the message comes
            // from error.message, falling back to top-level message. Any parse failure leaves both
            // empty.
            JSONObject parsed = new JSONObject(raw);
            JSONObject nested = parsed.optJSONObject("error");
            code = nested == null ? "" : nested.optString("code", "");
            if (code.isEmpty()) code = parsed.optString("code", "");
            if (code.isEmpty() && nested != null) code = nested.optString("error", "");
            backendMessage = nested == null
                ? parsed.optString("message", "")
                : nested.optString("message", parsed.optString("message", ""));
        } catch (Exception ignored) {}
        code = code.toLowerCase(Locale.ROOT);
        String message = backendMessage.toLowerCase(Locale.ROOT);
        // The trimmed form feeds the anchored matches() checks and the subscription checks; the
        // untrimmed message feeds the credit and limit checks.
        String lower = message.trim();
        String publicMessage;
        // Checked first, so a 403 routing rejection is not mistaken for a sign-in or limit
        // failure.
        if (status == 403 && ROUTING_REJECTION.matcher(lower).matches()) {
            publicMessage = "Cline has disabled client-supplied providerOptions model routing; "
                + "remove providerOptions and retry";
        } else if (code.equals("entitlement_error")
                || lower.contains(NOT_SUBSCRIBED)
                || lower.contains(NOT_SUBSCRIBED_FORMATTED)) {
            // Subscription failures become 403 whatever status came in.
            status = 403;
            publicMessage = "\u8be5\u6a21\u578b\u9700\u8981 ClinePass \u8ba2\u9605";
        } else if (status == 402
                || code.equals("insufficient_credits")
                || message.contains("insufficient_credits")
                || (message.contains("insufficient balance")
                    && message.contains("cline credits balance"))) {
            // Credit exhaustion, including a plain HTTP 402, is reported as 429.
            status = 429;
            publicMessage = "Cline \u8d26\u53f7\u4f59\u989d\u4e0d\u8db3\uff0c\u8bf7\u5230 "
                + "app.cline.bot/credits \u5145\u503c";
        } else if (status == 401 || (status == 403 && SIGNED_OUT.matcher(lower).matches())) {
            // Reached for any 401, or for a 403 whose entire trimmed message matches SIGNED_OUT.
            // "token expired" qualifies, while "token expired, retry" does not, because matches()
            // is anchored.
            status = 401;
            publicMessage = "Cline \u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55";
        } else if (status == 429 || code.equals("spend_limit_exceeded")
                || LIMIT.matcher(message).find()) {
            // LIMIT is searched with find(), so a phrase such as "rate limit" may appear anywhere
            // between word boundaries.
            status = 429;
            publicMessage = "Cline \u7528\u91cf\u6216\u652f\u51fa\u9650\u989d\u5df2\u8fbe\u5230";
        } else {
            // For example, a 500 with an unrecognized body keeps status 500, and that number is
            // embedded in the message.
            publicMessage = "Cline \u8bf7\u6c42\u5931\u8d25 (HTTP " + status + ")";
        }
        // Result shape: {"status": s, "error": {"type": "cline_error", "code": s, "message":
        // ...}}, with the same s in both places.
        JSONObject error = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            error.put("type", "cline_error");
            error.put("code", status);
            error.put("message", publicMessage);
            result.put("status", status);
            result.put("error", error);
            return result;
        } catch (Exception impossible) {
            // Putting fixed keys and non-null values into fresh objects is not expected to fail;
            // any exception is rethrown unchecked.
            throw new IllegalStateException(impossible);
        }
    }
}
