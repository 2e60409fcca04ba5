/*
 * Rewrites an OpenAI Chat Completions request into the shape sent to WorkBuddy, working on a
 * re-parsed copy so the caller's object is not changed. transform checks n, folds
 * max_completion_tokens into max_tokens, turns developer roles into system, merges assistant
 * reasoning fields into one reasoning string, puts a default system message first when none leads,
 * and reduces tool_choice to a plain string or drops tools entirely. The dashboard flag chooses
 * between WorkBuddyHarnessPolicy.apply on the whole copy and the local text rewriting in
 * dashboardMessage. Each rejection is an IOException whose message starts with "WorkBuddy: ".
 */
package com.ralvevio.allin;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Normalizes OpenAI Chat Completions request bodies for WorkBuddy. */
public final class WorkBuddyRequestPolicy {
  private WorkBuddyRequestPolicy() {}
  private static IOException bad(String s) { return new IOException("WorkBuddy: " + s); }

  /**
   * Accepts only a finite whole number from 1 to Integer.MAX_VALUE: 256.0 returns 256, while 0,
   * 2.5, NaN or the string "256" are rejected.
   */
  private static long limit(Object v) throws IOException {
    if (!(v instanceof Number)) throw bad("invalid output limit");
    double d = ((Number) v).doubleValue();
    if (!Double.isFinite(d) || d < 1 || d > Integer.MAX_VALUE || d != Math.rint(d))
      throw bad("invalid output limit");
    return (long) d;
  }

  /**
   * The regex is multiline and case-insensitive, so it matches only at the start of a line, and
   * only when the line ends there or continues with an optional period and trailing spaces or
   * tabs; that period is kept after the replacement.
   */
  private static String dashboardDescription(String text) {
    return text
        .replaceAll("(?im)^You are an AI agent powered by DeepSeek Harness(?=\\.?[ \\t]*(?:$|\\r?$))",
            "You are an AI agent, powered by DeepSeek Harness")
        .replace(
            "Web GUI whose URL the runtime context names. When the user refers",
            "Web GUI whose URL the runtime context names. The interface, when the user refers");
  }

  /**
   * Only system and assistant messages are touched; array parts that are not objects, not of type
   * text, or whose text is not a string are left as they are.
   */
  private static void dashboardMessage(JSONObject msg) throws JSONException {
    String role = msg.optString("role", "");
    if (!"system".equals(role) && !"assistant".equals(role)) return;
    Object c = msg.opt("content");
    if (c instanceof String) {
      msg.put("content", dashboardDescription((String) c));
    } else if (c instanceof JSONArray) {
      JSONArray parts = (JSONArray) c;
      for (int i = 0; i < parts.length(); i++) {
        JSONObject part = parts.optJSONObject(i);
        if (part != null && "text".equals(part.optString("type"))
            && part.opt("text") instanceof String) {
          part.put("text", dashboardDescription(part.getString("text")));
        }
      }
    }
  }

  /**
   * Same as transform(c, false, null).
   */
  public static JSONObject transform(JSONObject c) throws Exception { return transform(c, false); }

  public static JSONObject transform(JSONObject c, boolean dashboard) throws Exception {
    return transform(c, dashboard, null);
  }

  public static JSONObject transform(JSONObject c, boolean dashboard, WorkBuddyHarnessPolicy.Report report) throws Exception {
    if (c == null) throw bad("missing request");
    // All later edits go to this copy, including the messages array read below.
    JSONObject r = new JSONObject(c.toString());
    if (dashboard) {
      WorkBuddyHarnessPolicy.Report changed = WorkBuddyHarnessPolicy.apply(r);
      // The report fields are copied only when a report was passed in.
      if (report != null) {
        report.messages = changed.messages;
        report.descriptions = changed.descriptions;
      }
    }
    // An absent or null n passes; 1 and 1.0 pass, while 2 or the string "1" are rejected.
    if (r.has("n") && !r.isNull("n") && (!(r.opt("n") instanceof Number)
        || ((Number) r.opt("n")).doubleValue() != 1)) throw bad("only n=1 supported");

    // When both limits are present, max_tokens wins, and max_completion_tokens is always removed;
    // {max_completion_tokens: 500} becomes {max_tokens: 500}.
    boolean hasMax = r.has("max_tokens") && !r.isNull("max_tokens");
    boolean hasMaxComp = r.has("max_completion_tokens") && !r.isNull("max_completion_tokens");
    if (hasMax) r.put("max_tokens", limit(r.opt("max_tokens")));
    else if (hasMaxComp) r.put("max_tokens", limit(r.opt("max_completion_tokens")));
    r.remove("max_completion_tokens");

    JSONArray messages = r.optJSONArray("messages");
    if (messages == null) throw bad("missing messages");
    for (int i = 0; i < messages.length(); i++) {
      JSONObject m = messages.optJSONObject(i);
      if (m == null) throw bad("invalid message");
      // The rename runs before dashboardMessage, so former developer messages get the system-text
      // rewrite too.
      if ("developer".equals(m.optString("role"))) m.put("role", "system");
      if (!dashboard) dashboardMessage(m);
      if ("assistant".equals(m.optString("role"))) {
        Object existing = m.opt("reasoning");
        if (existing != null && existing != JSONObject.NULL && !(existing instanceof String))
          throw bad("invalid reasoning");

        Object plain = m.opt("reasoning_content");
        Object details = m.opt("reasoning_details");
        if (plain != null && plain != JSONObject.NULL && !(plain instanceof String))
          throw bad("invalid reasoning_content");
        String text = plain instanceof String ? (String) plain : "";
        if (details != null && details != JSONObject.NULL) {
          if (!(details instanceof JSONArray)) throw bad("invalid reasoning_details");
          StringBuilder b = new StringBuilder();
          JSONArray arr = (JSONArray) details;
          for (int j = 0; j < arr.length(); j++) {
            JSONObject d = arr.optJSONObject(j);
            if (d == null) throw bad("invalid reasoning_details");
            // Each detail contributes its text key when it has one, otherwise its summary.
            Object v = d.opt(d.has("text") ? "text" : "summary");
            if (!(v instanceof String)) throw bad("unsupported reasoning detail");
            b.append((String) v);
          }
          // Details are still checked, but a non-empty reasoning_content takes priority over them.
          if (text.isEmpty()) text = b.toString();
        }
        // An existing non-empty reasoning is kept; reasoning "" with reasoning_content "abc"
        // becomes reasoning "abc".
        if ((existing == null || existing == JSONObject.NULL || ((String) existing).isEmpty())
            && !text.isEmpty()) m.put("reasoning", text);
        m.remove("reasoning_content");
        m.remove("reasoning_details");
      }
    }

    // An empty messages array gets no default system message.
    if (messages.length() > 0 && !"system".equals(
        messages.getJSONObject(0).optString("role"))) {
      JSONArray a = new JSONArray()
          .put(new JSONObject().put("role", "system").put("content", "You are a helpful assistant."));
      for (int i = 0; i < messages.length(); i++) a.put(messages.get(i));
      r.put("messages", a);
    }

    Object tc = r.opt("tool_choice");
    if (tc == null || tc == JSONObject.NULL) return r;
    String choice;
    // A bare string is trimmed but can only be none, auto or required; only the object form can
    // force a function.
    if (tc instanceof String) choice = ((String) tc).trim();
    else if (tc instanceof JSONObject) {
      JSONObject o = (JSONObject) tc; String type = o.optString("type");
      if ("function".equals(type)) {
        JSONObject f = o.optJSONObject("function");
        choice = f == null ? "" : f.optString("name").trim();
        if (choice.isEmpty()) throw bad("invalid forced tool");
      } else if ("none".equals(type) || "auto".equals(type) || "required".equals(type)) choice = type;
      else throw bad("unsupported tool choice");
    } else throw bad("unsupported tool choice");
    // none drops tool_choice, tools and functions together.
    if ("none".equals(choice)) {
      r.remove("tool_choice"); r.remove("tools"); r.remove("functions");
    } else if ("auto".equals(choice) || "required".equals(choice)) {
      r.put("tool_choice", choice);
    } else if (choice.matches("[A-Za-z0-9_-]+") && tc instanceof JSONObject) {
      // A forced function is passed on by name only.
      r.put("tool_choice", choice);
    } else throw bad("unsupported tool choice");
    return r;
  }
}
