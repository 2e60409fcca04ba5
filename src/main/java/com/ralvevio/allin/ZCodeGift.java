package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** What a ZCode gift summary (ZCodeAuth.giftSummary, cached by ZCodeGiftControl) allows. */
final class ZCodeGift {
    private ZCodeGift() {}

    /** The platform word ZCode's gift and client-config endpoints are told. */
    static String platform() {
        return "android";
    }

    /** The models of the summary's live, unspent gift plans; none for a null summary. */
    static Collection<String> allowedModels(JSONObject summary) {
        List<String> out = new ArrayList<>();
        JSONArray models = summary == null || !summary.optBoolean("ok", false) ? null : summary.optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            String model = models.optString(i, "").trim();
            if (!model.isEmpty() && !out.contains(model)) out.add(model);
        }
        return out;
    }
}
