package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The API keys of a key-served provider, and the Retry-After deadline that rests one. */
final class CommercialKeyPool {
    private CommercialKeyPool() {}

    static final class Credential {
        private final String secret;
        private final int index;

        Credential(String secret, int index) {
            this.secret = secret;
            this.index = index;
        }

        String secret() { return secret; }

        /** The key's position in the provider's keys[]. */
        int index() { return index; }
    }

    /**
     * The usable keys in their configured order: bare strings or {key, off, enabled} objects,
     * trimmed; blank, off and disabled keys are left out. A null array has none.
     */
    static List<Credential> list(JSONArray keys) {
        List<Credential> out = new ArrayList<>();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            Object item = keys.opt(i);
            String secret = null;
            if (item instanceof String) secret = (String) item;
            else if (item instanceof JSONObject) {
                JSONObject key = (JSONObject) item;
                if (key.optBoolean("off", false) || !key.optBoolean("enabled", true)) continue;
                Object value = key.opt("key");
                if (value instanceof String) secret = (String) value;
            }
            if (secret != null && !secret.trim().isEmpty()) out.add(new Credential(secret.trim(), i));
        }
        return out;
    }

    /**
     * The wall-clock time a Retry-After header (delta-seconds or an HTTP date) asks to wait until,
     * at most capMillis ahead; nowWall when the header is absent, invalid or already past.
     */
    static long retryAfterDeadline(String header, long nowWall, long capMillis) {
        return nowWall + Math.min(capMillis, ZCodeAuth.parseRetryAfter(header, nowWall));
    }
}
