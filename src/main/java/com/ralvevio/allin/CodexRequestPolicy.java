/*
 * Builds the exact body sent to the Codex backend and derives the cache-affinity headers for it.
 * prepareFinalOutbound deep-copies the request and checks every output-limit field against the
 * caller and Guard caps. It refuses the request whenever Guard applied a cap; otherwise it strips
 * unsupported fields and fills fixed wire defaults such as streaming and reasoning includes.
 * sessionHeaders takes session-id and thread-id from prompt_cache_key, from inbound headers, or
 * from a SHA-256 of the instructions and leading input items, formatted 8-4-4-4-12.
 * OutputConstraints carries caps into preparation, and Prepared carries the result out.
 */
package com.ralvevio.allin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Runtime Codex request canonicalization for every outbound Codex request. */
public final class CodexRequestPolicy {
    /** Origin of an output cap retained or rejected during runtime canonicalization. */
    public enum OutputLimitSource {
        /** The client request explicitly supplied the cap. */
        CLIENT_EXPLICIT,
        /** Local Context Guard applied the cap. */
        CONTEXT_GUARD,
        /** A cap already present in the body could not be proven to come from Guard. */
        UNATTRIBUTED
    }

    /**
     * Zero means "no cap" for either limit; every factory rejects negatives, and none() stands in
     * when callers pass null.
     */
    public static final class OutputConstraints {
        public final int clientExplicitLimit;
        public final int guardAppliedLimit;

        private OutputConstraints(int clientExplicitLimit, int guardAppliedLimit) {
            this.clientExplicitLimit = clientExplicitLimit;
            this.guardAppliedLimit = guardAppliedLimit;
        }

        public static OutputConstraints none() {
            return new OutputConstraints(0, 0);
        }

        /** Build constraints from the actual gateway boundary used for this request. */
        public static OutputConstraints fromGateway(int clientExplicitLimit,
                                                    ContextGuard.Result guardResult) {
            if (clientExplicitLimit < 0) {
                throw new IllegalArgumentException("client output limit cannot be negative");
            }
            // A missing Guard result or a null applied cap counts as 0, meaning Guard imposed
            // nothing.
            int guardAppliedLimit = guardResult == null || guardResult.appliedMaxOutputTokens == null
                ? 0
                : guardResult.appliedMaxOutputTokens;
            if (guardAppliedLimit < 0) {
                throw new IllegalArgumentException("Guard output limit cannot be negative");
            }
            return new OutputConstraints(clientExplicitLimit, guardAppliedLimit);
        }

        /** Builds constraints from explicitly given limits. */
        public static OutputConstraints of(int clientExplicitLimit, int guardAppliedLimit) {
            if (clientExplicitLimit < 0 || guardAppliedLimit < 0) {
                throw new IllegalArgumentException("output limits cannot be negative");
            }
            return new OutputConstraints(clientExplicitLimit, guardAppliedLimit);
        }
    }

    /**
     * Result of prepareFinalOutbound. body is the rewritten copy, and both limits are copied from
     * the constraints used.
     */
    public static final class Prepared {
        public final JSONObject body;
        public final int clientExplicitLimit;
        public final int guardAppliedLimit;
        /**
         * Smallest positive value among the body's limit fields and the known caps, or 0 when none
         * is set.
         */
        public final int effectiveOutputLimit;
        /** A pre-existing body cap is tighter than every known gateway cap but lacks provenance. */
        public final boolean hasUnattributedTighterBodyLimit;

        private Prepared(JSONObject body,
                         OutputConstraints constraints,
                         int effectiveOutputLimit,
                         boolean hasUnattributedTighterBodyLimit) {
            this.body = body;
            this.clientExplicitLimit = constraints.clientExplicitLimit;
            this.guardAppliedLimit = constraints.guardAppliedLimit;
            this.effectiveOutputLimit = effectiveOutputLimit;
            this.hasUnattributedTighterBodyLimit = hasUnattributedTighterBodyLimit;
        }
    }

    /** Raised when Codex cannot keep a caller/guard output cap verified at the backend. */
    public static final class UnpreservableOutputLimitException extends IllegalArgumentException {
        public final int clientExplicitLimit;
        public final int guardAppliedLimit;
        public final int bodyOutputLimit;
        public final boolean unattributedBodyLimit;
        public final List<OutputLimitSource> sources;

        private UnpreservableOutputLimitException(int clientExplicitLimit,
                                                  int guardAppliedLimit,
                                                  int bodyOutputLimit,
                                                  boolean unattributedBodyLimit,
                                                  List<OutputLimitSource> sources) {
            super(message(clientExplicitLimit, guardAppliedLimit,
                bodyOutputLimit, unattributedBodyLimit));
            this.clientExplicitLimit = clientExplicitLimit;
            this.guardAppliedLimit = guardAppliedLimit;
            this.bodyOutputLimit = bodyOutputLimit;
            this.unattributedBodyLimit = unattributedBodyLimit;
            // Copied into an unmodifiable list, so changing the caller's list afterwards does not
            // alter the exception.
            this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
        }

        private static String message(int clientExplicitLimit,
                                      int guardAppliedLimit,
                                      int bodyOutputLimit,
                                      boolean unattributedBodyLimit) {
            // Only positive parts are appended. For example, client 0, Guard 512 and body 1000 add
            // "; Context Guard applied limit=512; body limit=1000".
            StringBuilder message = new StringBuilder(
                "Codex backend output limit enforcement is not verified; the explicitly "
                    + "configured Context Guard output cap cannot be guaranteed; request was "
                    + "not sent. Set Context Guard maxOutputTokens=0 (or disable Guard), "
                    + "or choose a provider with verified output caps");
            if (clientExplicitLimit > 0) {
                message.append("; client explicit limit=").append(clientExplicitLimit);
            }
            if (guardAppliedLimit > 0) {
                message.append("; Context Guard applied limit=").append(guardAppliedLimit);
            }
            if (bodyOutputLimit > 0) {
                message.append("; body limit=").append(bodyOutputLimit);
            }
            if (unattributedBodyLimit) {
                message.append("; body limit provenance is unknown");
            }
            return message.toString();
        }
    }

    /** A Codex output-limit field is present but cannot represent a positive bounded cap. */
    public static final class InvalidOutputLimitException extends IllegalArgumentException {
        public InvalidOutputLimitException(String message) {
            super(message);
        }
    }

    /**
     * All three are validated and compared for the tightest body cap. Only the two in
     * CODEX_REMOVED_OUTPUT_FIELDS are dropped afterwards, so max_tokens stays in the body.
     */
    private static final String[] OUTPUT_LIMIT_FIELDS = {
        "max_tokens", "max_completion_tokens", "max_output_tokens"
    };
    private static final String[] CODEX_REMOVED_OUTPUT_FIELDS = {
        "max_completion_tokens", "max_output_tokens"
    };
    private static final String[] CODEX_REMOVED_FIELDS = {
        "temperature", "top_p", "previous_response_id", "user", "safety_identifier", "prompt_cache_options"
    };
    /**
     * Lookup table for hex(), one lowercase digit per nibble value 0–15.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CodexRequestPolicy() {
    }

    /** Creates the exact Codex-backend request, including AllIn's Codex-only wire shape. */
    public static Prepared prepareFinalOutbound(JSONObject request, OutputConstraints outputConstraints) throws JSONException {
        if (request == null) throw new IllegalArgumentException("Codex request is required");
        OutputConstraints constraints = outputConstraints == null ? OutputConstraints.none() : outputConstraints;
        final JSONObject body;
        try {
            // Round-tripping through text gives an independent deep copy, so the removals and puts
            // below leave the caller's object unchanged.
            body = new JSONObject(request.toString());
        } catch (Exception invalid) {
            throw new IllegalArgumentException("Codex request cannot be copied", invalid);
        }
        int bodyOutputLimit = 0;
        // Every present field must be a positive integer, and the smallest wins; max_tokens 4000
        // with max_output_tokens 1500 gives 1500.
        for (String field : OUTPUT_LIMIT_FIELDS) {
            if (!body.has(field)) continue;
            int current = positiveInteger(body.opt(field), field);
            if (bodyOutputLimit == 0 || current < bodyOutputLimit) bodyOutputLimit = current;
        }
        // For example, client 2000 and Guard 0 give 2000, and client 0 and Guard 0 give 0.
        int knownAttributedLimit = minPositive(
            constraints.clientExplicitLimit, constraints.guardAppliedLimit);
        int effectiveOutputLimit = minPositive(bodyOutputLimit, knownAttributedLimit);
        // True when the body cap has no known cap to explain it, or is strictly smaller. Body 1500
        // against known 2000 is true; body 2000 against 2000 is false.
        boolean hasUnattributedTighterBodyLimit = bodyOutputLimit > 0
            && (knownAttributedLimit <= 0 || bodyOutputLimit < knownAttributedLimit);

        // A Guard cap cannot be verified at the Codex backend, so the request is rejected before it is sent.
        if (constraints.guardAppliedLimit > 0) {
            // Because any positive Guard cap throws here, the stripping and defaults below only
            // run when Guard applied no cap. Sources are recorded in a fixed order: client, Guard,
            // unattributed.
            List<OutputLimitSource> sources = new ArrayList<>();
            if (constraints.clientExplicitLimit > 0) sources.add(OutputLimitSource.CLIENT_EXPLICIT);
            if (constraints.guardAppliedLimit > 0) sources.add(OutputLimitSource.CONTEXT_GUARD);
            if (hasUnattributedTighterBodyLimit) sources.add(OutputLimitSource.UNATTRIBUTED);
            throw new UnpreservableOutputLimitException(
                constraints.clientExplicitLimit,
                constraints.guardAppliedLimit,
                bodyOutputLimit,
                hasUnattributedTighterBodyLimit,
                sources);
        }

        // Drops the alternate limit names but not max_tokens, together with sampling, chaining and
        // identity fields.
        for (String field : CODEX_REMOVED_OUTPUT_FIELDS) body.remove(field);
        for (String field : CODEX_REMOVED_FIELDS) body.remove(field);
        // Kept only when the value is exactly the string "priority" or "ultrafast"; any other
        // value, including a non-string, is removed.
        Object serviceTier = body.opt("service_tier");
        if (!"priority".equals(serviceTier) && !"ultrafast".equals(serviceTier)) body.remove("service_tier");
        // stream, store and tool_choice are overwritten outright. instructions,
        // parallel_tool_calls and text are filled only when absent, so client values for those
        // survive.
        body.put("stream", true);
        body.put("store", false);
        if (!body.has("instructions")) body.put("instructions", "");
        body.put("tool_choice", "auto");
        if (!body.has("parallel_tool_calls")) body.put("parallel_tool_calls", true);
        if (!body.has("text")) body.put("text", new JSONObject().put("verbosity", "medium"));
        normalizeReasoning(body);
        normalizeStringInput(body);
        // Reached only without a Guard cap, so guardAppliedLimit in the result is 0.
        return new Prepared(body, constraints, effectiveOutputLimit, hasUnattributedTighterBodyLimit);
    }

    /**
     * Returns the only cache-affinity identifiers a Codex request may send.
     *
     * <p>An explicit non-empty prompt_cache_key is echoed as both identifiers. Otherwise any
     * non-empty session-id and thread-id request headers are passed on as given. If neither is
     * present, a stable body-derived conversation key supplies both headers; no stable
     * conversation source yields no affinity headers.</p>
     */
    public static Map<String, String> sessionHeaders(JSONObject body, Map<String, String> requestHeaders) throws JSONException {
        // Insertion order puts session-id before thread-id.
        Map<String, String> headers = new LinkedHashMap<>();
        String cacheKey = body == null ? null : nonEmptyString(body.opt("prompt_cache_key"));
        // A non-string or empty prompt_cache_key is ignored and the next source is tried.
        if (cacheKey != null) return named(headers, cacheKey);

        String inboundSession = requestHeaders == null ? null : nonEmptyString(requestHeaders.get("session-id"));
        String inboundThread = requestHeaders == null ? null : nonEmptyString(requestHeaders.get("thread-id"));
        // When only one inbound header is present, only that one is returned; the other is not
        // filled in.
        if (inboundSession != null || inboundThread != null) {
            if (inboundSession != null) headers.put("session-id", validHeader(inboundSession));
            if (inboundThread != null) headers.put("thread-id", validHeader(inboundThread));
            return headers;
        }

        // A null key, meaning no array input, no user item or no SHA-256, yields an empty map.
        String bodyConversationKey = body == null ? null : conversationKey(body);
        if (bodyConversationKey != null) {
            return named(headers, bodyConversationKey);
        }
        return headers;
    }

    private static Map<String, String> named(Map<String, String> headers, String value) {
        // The same checked value goes into both headers; a length over 2048 or any CR/LF throws
        // IllegalArgumentException.
        String checked = validHeader(value);
        headers.put("session-id", checked);
        headers.put("thread-id", checked);
        return headers;
    }

    private static String nonEmptyString(Object value) {
        // Null, non-strings and empty strings all map to null.
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    private static String conversationKey(JSONObject body) throws JSONException {
        Object inputValue = body.opt("input");
        if (inputValue instanceof String) {
            // Wraps string input in the same user-message shape normalizeStringInput writes, so a
            // string input and its equivalent array hash the same.
            inputValue = new JSONArray().put(new JSONObject()
                .put("type", "message")
                .put("role", "user")
                .put("content", new JSONArray().put(new JSONObject()
                    .put("type", "input_text")
                    .put("text", (String) inputValue))));
        }
        // Null, objects and other non-array input give no key.
        if (!(inputValue instanceof JSONArray)) return null;
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            // Without SHA-256, the caller sends no affinity headers instead of failing.
            return null;
        }
        // Instructions are hashed first; when absent they contribute an empty string.
        digest.update(body.optString("instructions", "").getBytes(StandardCharsets.UTF_8));
        JSONArray input = (JSONArray) inputValue;
        boolean hasUser = false;
        for (int i = 0; i < input.length(); i++) {
            Object item = input.opt(i);
            JSONObject object = item instanceof JSONObject ? (JSONObject) item : null;
            // item_reference entries are skipped, so adding or removing them does not change the
            // key.
            if (object != null && "item_reference".equals(object.optString("type"))) continue;
            // Non-object items are canonicalized as they are. A JSONObject is passed on as itself,
            // so the null branch in canonical only covers non-object items.
            digest.update(canonical(object == null ? item : object).getBytes(StandardCharsets.UTF_8));
            // Hashing stops after the first user item. Later items do not affect the key, and
            // input without a user item yields none.
            if (object != null && "user".equals(object.optString("role"))) { hasUser = true; break; }
        }
        if (!hasUser) return null;
        String hex = hex(digest.digest());
        StringBuilder id = new StringBuilder();
        // Uses 32 of the 64 hex digits, giving a 36-character id.
        id.append(hex.substring(0, 8)).append('-')
            .append(hex.substring(8, 12)).append('-')
            .append(hex.substring(12, 16)).append('-')
            .append(hex.substring(16, 20)).append('-')
            .append(hex.substring(20, 32));
        return id.toString();
    }

    private static String canonical(Object value) {
        StringBuilder out = new StringBuilder();
        canonical(value, out);
        return out.toString();
    }

    /**
     * Produces deterministic text: object keys are sorted, "id" is always dropped, and "status" is
     * dropped for untyped, message and reasoning objects. For example,
     * {"status":"completed","type":"message","id":"x","role":"user"} becomes
     * {"role":"user","type":"message"}.
     */
    private static void canonical(Object value, StringBuilder out) {
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String type = object.optString("type", "");
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if ("id".equals(key)
                    || ("status".equals(key)
                        && (type.isEmpty() || "message".equals(type) || "reasoning".equals(type)))) {
                    continue;
                }
                keys.add(key);
            }
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) out.append(',');
                out.append(JSONObject.quote(keys.get(i))).append(':');
                canonical(object.opt(keys.get(i)), out);
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                canonical(array.opt(i), out);
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else if (value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans are written with toString, unquoted.
            out.append(value.toString());
        } else { out.append(JSONObject.quote(value.toString())); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The mask with 15 discards sign extension, so byte -1 yields "ff" and byte 10 yields
            // "0a".
            out.append(HEX[(bytes[i] >> 4) & 15]).append(HEX[bytes[i] & 15]);
        }
        return out.toString();
    }

    private static String validHeader(String value) {
        // Rejects values that would be too long or could split an HTTP header line.
        if (value.length() > 2048 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid Codex session header");
        }
        return value;
    }

    /**
     * Accepts only a JSON number whose exact value is a positive int. 100 and 100.0 pass, while
     * 100.5, 0, -3, a value above the int range and the string "100" each throw
     * InvalidOutputLimitException.
     */
    private static int positiveInteger(Object value, String field) {
        if (!(value instanceof Number)) {
            throw new InvalidOutputLimitException(
                "Invalid Codex output limit in " + field + ": expected a positive integer");
        }
        try {
            BigDecimal decimal = new BigDecimal(value.toString());
            int parsed = decimal.intValueExact();
            if (parsed <= 0) {
                throw new InvalidOutputLimitException(
                    "Invalid Codex output limit in " + field + ": expected a positive integer");
            }
            return parsed;
        } catch (NumberFormatException | ArithmeticException invalid) {
            throw new InvalidOutputLimitException(
                "Invalid Codex output limit in " + field + ": expected a positive integer");
        }
    }

    /**
     * Smallest positive argument, or 0 when neither is positive; for example, (500, 300) gives
     * 300, (0, 300) gives 300 and (0, -5) gives 0.
     */
    private static int minPositive(int first, int second) {
        if (first <= 0) return Math.max(0, second);
        if (second <= 0) return first;
        return Math.min(first, second);
    }

    /**
     * An effort of "ultra" is rewritten to "max". An effort of "none" removes include and returns
     * before summary is defaulted. Otherwise summary defaults to "auto" on an existing reasoning
     * object, and include gains "reasoning.encrypted_content" once, even when there is no
     * reasoning object.
     */
    private static void normalizeReasoning(JSONObject body) throws JSONException {
        JSONObject reasoning = body.optJSONObject("reasoning");
        String effort = reasoning == null ? "" : reasoning.optString("effort", "");
        if ("ultra".equals(effort)) reasoning.put("effort", "max");
        if ("none".equals(effort)) {
            body.remove("include");
            return;
        }
        if (reasoning != null && !reasoning.has("summary")) reasoning.put("summary", "auto");
        JSONArray include = body.optJSONArray("include");
        // A missing or non-array include is replaced by a fresh array.
        if (include == null) include = new JSONArray();
        boolean present = false;
        for (int i = 0; i < include.length(); i++) {
            if ("reasoning.encrypted_content".equals(include.opt(i))) present = true;
        }
        if (!present) include.put("reasoning.encrypted_content");
        body.put("include", include);
    }

    private static void normalizeStringInput(JSONObject body) throws JSONException {
        Object input = body.opt("input");
        // Only string input is rewritten, into one user message with a single input_text part;
        // arrays and other values are left untouched.
        if (!(input instanceof String)) return;
        body.put("input", new JSONArray().put(new JSONObject()
            .put("type", "message")
            .put("role", "user")
            .put("content", new JSONArray().put(new JSONObject()
                .put("type", "input_text")
                .put("text", (String) input)))));
    }
}
