/*
 * Rewrites the model field of upstream responses, either a whole JSON body or a single SSE data
 * line, to the model name the client asked for, and picks the sign-in state value.
 */
package com.ralvevio.allin;

import org.json.JSONException;
import org.json.JSONObject;

/** 将响应 JSON 与 SSE 帧中的 model 字段改写为请求的模型名。 */
public final class RaccoonResponsePolicy {
  public static final String SIGN_IN_HEADER = "X-Magpie-Sign-In";

  private RaccoonResponsePolicy() {}

  public static String signInState(int upstreamStatus, boolean renewed, boolean ok) {
    // A 401 wins over renewal; "renewed" needs both renewed and ok, and anything else is "kept".
    if (upstreamStatus == 401) return "expired";
    return renewed && ok ? "renewed" : "kept";
  }

  public static String rewriteJson(String body, String requestModel) throws JSONException {
    if (body == null || body.isEmpty() || requestModel == null || requestModel.isEmpty()) return body;
    JSONObject payload;
    try {
      payload = new JSONObject(body);
    } catch (Exception ignored) {
      return body;
    }
    if (!payload.has("model")) return body;
    payload.put("model", requestModel);
    return payload.toString();
  }

  public static String rewriteSseLine(String line, String requestModel) throws JSONException {
    if (line == null || requestModel == null || requestModel.isEmpty() || !line.startsWith("data:")) {
      return line;
    }
    String data = line.substring(5).trim();
    // Empty data lines and the stream end marker are left alone.
    if (data.isEmpty() || "[DONE]".equals(data)) return line;
    JSONObject payload;
    try {
      payload = new JSONObject(data);
    } catch (Exception ignored) {
      return line;
    }
    // Unchanged lines come back exactly as given, while rewritten lines are rebuilt with a single
    // space after "data:".
    if (!payload.has("model") || requestModel.equals(payload.optString("model", ""))) return line;
    payload.put("model", requestModel);
    return "data: " + payload.toString();
  }
}
