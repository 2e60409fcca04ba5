/*
 * Relays a server-sent-event stream line by line and inspects each data: JSON chunk for reasoning
 * text, answer text, tool or function calls, refusals, errors, multiple choices or unparsable
 * data. If a chunk ends with finish_reason length after reasoning was seen, with no answer text
 * and none of the other signals, the stream emits an extra chunk whose content is NOTICE. It then
 * emits the original chunk with finish_reason changed to stop. Every other line passes through
 * re-encoded as UTF-8 and ending in a single newline.
 */
package com.ralvevio.allin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ThinkingTruncationStream extends InputStream {
  static final String NOTICE = "（思考输出已达到上限，未生成正文）";
  private final BufferedReader in;
  /**
   * Holds the bytes of the current output line, and offset is the next byte to hand out; when
   * offset reaches buffer.length, fill reads another line.
   */
  private byte[] buffer = new byte[0];
  private int offset;
  private boolean reasoning;
  private boolean content;
  /**
   * This flag is sticky and is set by any tool call, function call, refusal, error, multi-choice
   * chunk or parse failure; once it is set, no notice is injected.
   */
  private boolean tools;

  ThinkingTruncationStream(InputStream source) {
    in = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8));
  }

  private boolean fill() throws IOException {
    while (offset >= buffer.length) {
      String line = in.readLine();
      if (line == null) return false;
      if (line.startsWith("data:")) {
        String raw = line.substring(5).trim();
        if (!raw.isEmpty() && !"[DONE]".equals(raw)) {
          try {
            JSONObject j = new JSONObject(raw);
            JSONArray cs = j.optJSONArray("choices");
            if (j.has("error") && !j.isNull("error")) tools = true;
            if (cs != null && cs.length() == 1) {
              JSONObject c = cs.optJSONObject(0);
              JSONObject d = c == null ? null : c.optJSONObject("delta");
              if (d != null) {
                Object r = d.opt("reasoning_content");
                Object t = d.opt("content");
                if (r instanceof String && !((String) r).isEmpty()) reasoning = true;
                if (t instanceof String && !((String) t).isEmpty()) content = true;
                if ((d.optJSONArray("tool_calls") != null && d.optJSONArray("tool_calls").length() > 0) ||
                    (d.has("function_call") && !d.isNull("function_call")) ||
                    (d.has("refusal") && !d.isNull("refusal"))) tools = true;
              }
              if (c != null && "length".equals(c.optString("finish_reason")) && reasoning && !content && !tools) {
                // The injected chunk is a deep copy of the original, so it keeps the id and other
                // fields, and only the first choice's delta and finish_reason are replaced.
                JSONObject injected = new JSONObject(j.toString());
                JSONObject ic = injected.getJSONArray("choices").getJSONObject(0);
                ic.put("delta", new JSONObject().put("content", NOTICE));
                ic.put("finish_reason", JSONObject.NULL);
                c.put("finish_reason", "stop");
                line = "data: " + injected.toString() + "\n\ndata: " + j.toString();
                // Marking content as seen stops a later length chunk in the same stream from
                // injecting a second notice.
                content = true;
              }
            } else if (cs != null && cs.length() > 1) tools = true;
          } catch (RuntimeException | JSONException e) {
            tools = true;
          }
        }
      }
      buffer = (line + "\n").getBytes(StandardCharsets.UTF_8);
      offset = 0;
    }
    return true;
  }

  @Override public int read() throws IOException { return fill() ? buffer[offset++] & 0xff : -1; }
  @Override public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) return 0; if (!fill()) return -1; int n = Math.min(len, buffer.length - offset);
    System.arraycopy(buffer, offset, b, off, n); offset += n; return n;
  }
  @Override public void close() throws IOException { in.close(); }
}
