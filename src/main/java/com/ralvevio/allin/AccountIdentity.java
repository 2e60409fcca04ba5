package com.ralvevio.allin;

import org.json.JSONObject;

/** Detects reconnects of the same upstream account across every
 *  authentication type. A presented token must match one of the stored
 *  credential fields; the display name is only consulted when no token is
 *  presented. The token is not displayed, logged, persisted, or returned by
 *  this helper.
 */
public final class AccountIdentity {
    /**
     * A presented token matches if it equals any one of these stored fields after trimming, so a
     * refresh token or key also identifies the account.
     */
    private static final String[] ID_FIELDS =
        {"token", "access", "refresh", "key", "githubToken"};

    private AccountIdentity() {}

    public static boolean matches(JSONObject existing, String name, String token) {
        if (existing == null) return false;
        // Null and whitespace-only tokens both count as no token, which hands the decision to the
        // name comparison.
        String presented = token == null ? "" : token.trim();
        String presentedName = name == null ? "" : name.trim();
        if (!presented.isEmpty()) {
            for (String field : ID_FIELDS) {
                if (presented.equals(existing.optString(field, "").trim())) {
                    return true;
                }
            }
            return false;
        }
        // Fall back to the display name only when no credential is presented;
        // a non-empty token that does not match never merges on its label.
        return !presentedName.isEmpty()
            && presentedName.equalsIgnoreCase(existing.optString("name", "").trim());
    }
}
