package com.ralvevio.allin;

import org.json.JSONObject;

/** The device identity that a trae-cn account signs in with, and that TraeAccounts fingerprints. */
final class TraeDevice {
    private TraeDevice() {}

    /** A restored trae-cn account must carry its device id and key as non-blank strings. */
    static void validate(JSONObject account) {
        if (!nonBlank(account.opt("deviceId")) || !nonBlank(account.opt("devicePrivateKey")))
            throw new IllegalArgumentException("invalid trae-cn device");
    }

    private static boolean nonBlank(Object value) {
        return value instanceof String && !((String) value).trim().isEmpty();
    }
}
