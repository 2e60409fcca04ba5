/*
 * Rewrites a chat request for models that take images as tagged text instead of image parts. The
 * input is always deep-copied, and only the copy is changed. For a model whose lowercased name
 * contains "deepseek" and has no v4.1 or v4-1 tag, each data-URI image part is removed. Its URL,
 * wrapped in <image_base64> tags, is merged into a neighbouring text part or put in a new text
 * part at its place.
 */
package com.ralvevio.allin;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoomyImagePolicy {
    private LoomyImagePolicy() {}

    public static boolean usesTaggedImages(String model) {
        String m = model == null ? "" : model.toLowerCase(Locale.ROOT);
        // The lookahead stops a longer version from matching, so "deepseek-v4.1" returns false
        // while "deepseek-v4.10" and "deepseek-v3" return true.
        Pattern v41 = Pattern.compile("v4[.-]1(?![0-9])", Pattern.CASE_INSENSITIVE);
        return m.contains("deepseek") && !v41.matcher(m).find();
    }

    // For models that take tagged images, data-URI image parts are moved into adjacent text parts.
    public static JSONObject prepare(JSONObject input, String model) throws Exception {
        if (input == null) throw new IllegalArgumentException("missing request");
        JSONObject out = new JSONObject(input.toString());
        if (!usesTaggedImages(model)) return out;
        JSONArray messages = out.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject msg = messages.optJSONObject(i);
            JSONArray content = msg == null ? null : msg.optJSONArray("content");
            if (content == null) continue;
            // Walking backwards keeps removals and insertions at j from shifting the parts not yet
            // visited.
            for (int j = content.length() - 1; j >= 0; j--) {
                JSONObject part = content.optJSONObject(j);
                String type = part == null ? "" : part.optString("type", "").trim().toLowerCase(Locale.ROOT);
                if (!"image_url".equals(type) && !"input_image".equals(type)) continue;
                Object urlObj = part.opt("image_url"); String url = "";
                if (urlObj instanceof String) url = (String) urlObj;
                else if (urlObj instanceof JSONObject) url = ((JSONObject) urlObj).optString("url", "");
                // Only data: URLs are rewritten, and image parts with any other URL stay as they
                // are.
                if (!url.startsWith("data:")) continue;
                content.remove(j);
                String tagged = "<image_base64>" + url + "</image_base64>";
                JSONObject prev = j > 0 ? content.optJSONObject(j - 1) : null;
                if (prev != null && "text".equals(prev.optString("type"))) {
                    prev.put("text", prev.optString("text", "") + "\n" + tagged); continue;
                }
                // After the removal, index j holds the part that followed the image. The tag is
                // prepended there only when no text part came before the image.
                JSONObject next = content.optJSONObject(j);
                if (next != null && "text".equals(next.optString("type"))) {
                    next.put("text", tagged + "\n" + next.optString("text", "")); continue;
                }
                // No neighbouring text part: insert a new one at position j.
                for (int k = content.length(); k > j; k--) content.put(k, content.opt(k - 1));
                content.put(j, new JSONObject().put("type", "text").put("text", tagged));
            }
        }
        return out;
    }
}
