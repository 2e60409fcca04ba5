package com.ralvevio.allin;

import org.json.JSONObject;

/** Cline currently rejects client-supplied providerOptions model routing. */
final class ClineRoutingPolicy {
    private ClineRoutingPolicy() {
    }

    /**
     * All arguments are ignored and the payload is never changed.
     */
    static void apply(JSONObject payload, String model, String exactUrl) {
        // Intentionally empty: the backend returns 403 when providerOptions is present.
    }
}
