package com.ralvevio.allin;

import org.json.JSONException;
import org.json.JSONObject;

/** A catalogue entry's vendor billing and display hints under one provider-neutral "billing" block. */
final class ModelBillingMetadata {
    private ModelBillingMetadata() {}

    /** The entry itself, mutable, with its raw display_contact_config moved into billing {provider, display}. */
    static JSONObject normalize(String provider, JSONObject info) throws JSONException {
        Object display = info.remove("display_contact_config");
        if (display instanceof JSONObject) info.put("billing", new JSONObject().put("provider", provider).put("display", display));
        return info;
    }
}
