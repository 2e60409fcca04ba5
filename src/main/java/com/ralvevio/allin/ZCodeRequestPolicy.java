package com.ralvevio.allin;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure request policy for ZCode upstreams.
 *
 * <p>It keeps user content intact while renaming the {@code developer} role,
 * and adds a user marker to metadata only for the known HTTPS
 * Anthropic-compatible messages endpoints.</p>
 */
final class ZCodeRequestPolicy {
    private ZCodeRequestPolicy() {}

    /**
     * Returns a deep-copied request with {@code developer} messages normalized to
     * {@code system}. Unknown roles are rejected.
     */
    static JSONObject chat(JSONObject source) throws Exception {
        // The string round trip yields an independent copy, so the caller's object is never
        // modified.
        JSONObject copy = new JSONObject(source.toString());
        Object rawMessages = copy.opt("messages");
        if (!(rawMessages instanceof JSONArray)) {
            throw new IllegalArgumentException("messages must be an array");
        }
        JSONArray messages = (JSONArray) rawMessages;
        for (int i = 0; i < messages.length(); i++) {
            Object rawMessage = messages.get(i);
            if (!(rawMessage instanceof JSONObject)) {
                throw new IllegalArgumentException("messages[" + i + "] must be an object");
            }
            JSONObject message = (JSONObject) rawMessage;
            Object rawRole = message.opt("role");
            if (!(rawRole instanceof String)) {
                throw new IllegalArgumentException("messages[" + i + "].role must be a supported string");
            }
            // Role matching is case-sensitive, so "Developer" is rejected.
            switch ((String) rawRole) {
                case "developer":
                    message.put("role", "system");
                    break;
                case "system":
                case "user":
                case "assistant":
                case "tool":
                    break;
                default:
                    throw new IllegalArgumentException("messages[" + i + "].role is unsupported");
            }
        }
        return copy;
    }

    /**
     * True only for HTTPS Anthropic-compatible messages URLs on api.z.ai or
     * open.bigmodel.cn.
     */
    static boolean isOfficialMessages(String url) {
        // Narrower than ZCodeRefusalPolicy.trustedOrigin. The zcode.z.ai plan route and
        // chat/completions are excluded. A null or unparsable URL returns false.
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return false;
            }
            String host = uri.getHost();
            if (!"api.z.ai".equalsIgnoreCase(host)
                    && !"open.bigmodel.cn".equalsIgnoreCase(host)) return false;
            String path = uri.getRawPath();
            return "/api/coding/paas/v4/messages".equals(path)
                    || "/api/anthropic/v1/messages".equals(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Adds a {@code user_id} marker with the device and session IDs to the
     * request metadata. Metadata is additive only: an existing user ID or
     * non-object metadata is left unchanged.
     */
    static JSONObject marked(JSONObject source, String deviceId,
                             String sessionId) throws Exception {
        JSONObject copy = new JSONObject(source.toString());
        // Blank IDs or a missing messages array return the copy unchanged.
        if (deviceId == null || deviceId.trim().isEmpty()
                || sessionId == null || sessionId.trim().isEmpty()
                || copy.optJSONArray("messages") == null) return copy;

        Object rawMetadata = copy.opt("metadata");
        // An explicit JSON null or any non-object metadata is left as is rather than replaced.
        if (copy.has("metadata") && !(rawMetadata instanceof JSONObject)) return copy;
        JSONObject metadata = rawMetadata instanceof JSONObject
                ? (JSONObject) rawMetadata : new JSONObject();
        if (metadata.has("user_id")) return copy;

        JSONObject identity = new JSONObject();
        // The account UUID is left empty.
        identity.put("device_id", deviceId);
        identity.put("account_uuid", "");
        identity.put("session_id", sessionId);
        // user_id holds the identity as a JSON string, e.g.
        // {"device_id":"d","account_uuid":"","session_id":"s"}, not as a nested object.
        metadata.put("user_id", identity.toString());
        copy.put("metadata", metadata);
        return copy;
    }
}
