/*
 * Puts client tool names back into WorkBuddy chat responses, using the Prepared request's map from
 * upstream names to client names. restoreChatObject and restoreCalls rename function.name in each
 * choice's message and delta tool calls. restoreStream wraps an upstream byte stream and feeds
 * decoded text to the plan's SseRestorer, 2048 chars at a time, then re-encodes what it returns.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Gateway-facing WorkBuddy Chat response boundary. Restores client tool names
 * in responses using the Prepared request's upstream-to-client name map. */
public final class WorkBuddyChatResponsePolicy {
  private WorkBuddyChatResponsePolicy() {}

  public static String restore(WorkBuddyChatPolicy.Prepared plan, String contentType, String body) {
    // With no plan, the body is returned unchanged.
    return plan == null ? body : plan.restoreResponse(contentType, body);
  }

  public static void restoreChatObject(JSONObject response, Map<String, String> map) throws JSONException {
    // Nothing is changed when the response or map is null or the map is empty.
    if (response == null || map == null || map.isEmpty()) return;
    JSONArray choices = response.optJSONArray("choices");
    for (int i = 0; choices != null && i < choices.length(); i++) {
      JSONObject choice = choices.optJSONObject(i); if (choice == null) continue;
      restoreCalls(choice.optJSONObject("message"), map);
      restoreCalls(choice.optJSONObject("delta"), map);
    }
  }

  public static InputStream restoreStream(WorkBuddyChatPolicy.Prepared plan, InputStream upstream) {
    // With nothing to rename, the upstream stream is returned as is, with no wrapper.
    if (plan == null || plan.upstreamToClientNames().isEmpty()) return upstream;
    return new InputStream() {
      final Reader reader = new InputStreamReader(upstream, StandardCharsets.UTF_8);
      final WorkBuddyChatPolicy.SseRestorer sse = plan.newSseRestorer();
      final char[] chars = new char[2048]; byte[] ready = new byte[0]; int position; boolean eof;
      private boolean fill() throws IOException {
        // Reads until some restored bytes are ready or EOF has been fed. Empty results from feed
        // just cause another read.
        while (position == ready.length && !eof) {
          int count = reader.read(chars); eof = count < 0;
          // At EOF, feed is called once with null and true so the restorer can release any text it
          // still holds.
          try { String restored = sse.feed(eof ? null : new String(chars, 0, count), eof);
            ready = restored.getBytes(StandardCharsets.UTF_8); position = 0; }
          catch (RuntimeException e) { throw new IOException("Invalid WorkBuddy Chat SSE", e); }
        }
        return position < ready.length;
      }
      // Masks with 255 so bytes read as 0..255, keeping -1 for end of stream.
      @Override public int read() throws IOException { return fill() ? ready[position++] & 255 : -1; }
      @Override public int read(byte[] data, int start, int length) throws IOException {
        if (data == null) throw new NullPointerException();
        if (start < 0 || length < 0 || start > data.length - length) throw new IndexOutOfBoundsException();
        // A zero-length request returns 0 without touching the upstream.
        if (length == 0) return 0; if (!fill()) return -1;
        int count = Math.min(length, ready.length - position); System.arraycopy(ready, position, data, start, count);
        position += count; return count;
      }
      @Override public void close() throws IOException { reader.close(); }
    };
  }

  private static void restoreCalls(JSONObject source, Map<String, String> map) throws JSONException {
    JSONArray calls = source == null ? null : source.optJSONArray("tool_calls");
    for (int i = 0; calls != null && i < calls.length(); i++) {
      JSONObject call = calls.optJSONObject(i), function = call == null ? null : call.optJSONObject("function");
      // Names missing from the map are left as they are; a call with no name looks up the empty
      // string.
      String restored = function == null ? null : map.get(function.optString("name", ""));
      if (restored != null) function.put("name", restored);
    }
  }
}
