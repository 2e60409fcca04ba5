/*
 * Turns an upstream event stream into OpenAI-style SSE bytes, one event at a time, as the caller
 * reads. Each read calls fill, which reads the lines of one event through readLineLimited, gathers
 * its event and data fields, finds the event name in the JSON payload when needed, and passes the
 * payload to the decoder. The decoder's chunks are written as "data: ...\n\n" lines into pending,
 * which read then copies out from offset. A terminal event adds a usage chunk and "data: [DONE]"
 * and stops all further upstream reads. aggregate reads this same stream back and merges the
 * chunks into one chat.completion object.
 */
package com.ralvevio.allin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Converts a framed Trae event stream into an OpenAI-compatible SSE stream as
// the upstream bytes arrive. Frame limits are enforced before buffering grows.
public final class TraeStream extends InputStream {
  /**
   * Limit on characters counted for one event, 1024 * 1024 = 1048576; a CRLF ending counts as two.
   */
  private static final int FRAME_LIMIT = 1024 * 1024;
  /**
   * 8 MiB limit used three ways: output bytes of one event, the run of events that produce no
   * output, and the text that aggregate reads.
   */
  private static final int TOTAL_LIMIT = 8 * 1024 * 1024;

  /**
   * Called only when the decoder exposes a usage object that is a different instance from the last
   * one reported.
   */
  public interface UsageSink { void accept(JSONObject usage); }
  private final Reader reader;
  private final TraeProtocol.Decoder decoder;
  private final RequestContext context;
  private final UsageSink usageSink;
  /**
   * Encoded output of the last event that produced any; bytes before offset have already been
   * returned, and offset == pending.length means it is used up.
   */
  private byte[] pending = new byte[0];
  private int offset;
  private boolean done;
  private boolean closed;
  /**
   * A character read just past a lone CR, handed back by the next read1; -1 means none is waiting.
   */
  private int held = -1;
  /**
   * Characters read so far in the current event; fill resets it to 0 at the start of each event.
   */
  private int frameBytes;
  /**
   * Running total of frameBytes over consecutive events that produced no output bytes; any event
   * with output resets it to 0.
   */
  private int skippedBytes;
  private JSONObject lastUsage;

  public TraeStream(InputStream source, JSONArray requestTools, String publicModel,
      RequestContext context, UsageSink usageSink) {
    if (source == null) throw new IllegalArgumentException("upstream");
    // REPORT makes invalid UTF-8 raise an exception instead of turning into replacement
    // characters; read1 then rethrows it as its own IOException.
    reader = new InputStreamReader(source, StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT));
    decoder = new TraeProtocol.Decoder(requestTools, publicModel);
    this.context = context;
    this.usageSink = usageSink;
  }

  /**
   * With no context, no check is made.
   */
  private void guard() throws IOException {
    if (context != null) context.check();
  }

  private int read1() throws IOException {
    if (held >= 0) { int result = held; held = -1; return result; }
    // The original exception and its message are replaced by a fixed IOException.
    try { return reader.read(); } catch (IOException ex) { throw new IOException("Trae 上游读取失败"); }
  }

  private String readLineLimited() throws IOException {
    StringBuilder line = new StringBuilder();
    while (true) {
      // Runs the context check at counts 0, 4096, 8192 and so on; since frameBytes is 0 at the
      // start of each event, the check also runs before the first character.
      if ((frameBytes & 0xFFF) == 0) guard();
      int value = read1();
      // Text cut off by EOF is still returned as a line; null is returned only at EOF with nothing
      // pending, which fill takes as the end of the stream.
      if (value < 0) return line.length() == 0 ? null : line.toString();
      if (++frameBytes > FRAME_LIMIT) throw new IOException("Trae 事件超过大小限制");
      if (value == '\n') return line.toString();
      // A lone CR and a CRLF both end a line. For "a\rb", the 'b' goes into held and starts the
      // next line.
      if (value == '\r') {
        int second = read1();
        if (second >= 0 && second != '\n') held = second;
        else if (second == '\n' && ++frameBytes > FRAME_LIMIT) throw new IOException("Trae 事件超过大小限制");
        return line.toString();
      }
      // Each char is appended in order, so a supplementary character arrives as its two
      // surrogates.
      line.append((char) value);
    }
  }

  private void fill() throws IOException {
    // Keeps reading events until one yields output or a terminal event sets done; events that
    // yield nothing loop straight back.
    while (!done && offset == pending.length) {
      guard();
      frameBytes = 0;
      String event = "", line;
      StringBuilder data = new StringBuilder();
      boolean hasData = false;
      boolean terminatedEvent = false;
      // A blank line sets terminatedEvent and ends the event.
      while ((line = readLineLimited()) != null) {
        if (line.isEmpty()) { terminatedEvent = true; break; }
        // Lines starting with ':' are comments and are ignored.
        if (line.charAt(0) == ':') continue;
        int separator = line.indexOf(':');
        // "data: x" gives the name "data" and the value "x", and only one leading space is
        // removed. A line with no colon is all name, with an empty value.
        String name = separator < 0 ? line : line.substring(0, separator);
        String value = separator < 0 ? "" : line.substring(separator + 1);
        if (value.startsWith(" ")) value = value.substring(1);
        if (name.equals("event")) event = value;
        else if (name.equals("data")) {
          // Several data lines are joined with '\n'; event keeps only the last value given.
          if (hasData) data.append('\n');
          data.append(value);
          hasData = true;
        }
      }
      // Reaching EOF before the blank line is an error, even at the very start of an event, so the
      // upstream must not close before a terminal event.
      if (!terminatedEvent) throw new IOException("Trae 流在结束事件前中断");
      // Events with no data still count their characters against the skipped-bytes budget.
      if (!hasData) { skippedBytes += frameBytes; if (skippedBytes > TOTAL_LIMIT) throw new IOException("Trae 流缺少有效数据"); continue; }
      String raw = data.toString();
      try {
        // For unnamed or "message" events, the name is taken from the payload's string "event"
        // field, or from its "type" field if "event" is missing, empty or not a string. If neither
        // is a string, the SSE name is kept. A "[DONE]" payload is never parsed.
        if ((event.isEmpty() || event.equals("message")) && !raw.equals("[DONE]")) {
          JSONObject envelope = new JSONObject(raw);
          Object value = envelope.opt("event");
          if (!(value instanceof String) || ((String) value).isEmpty()) value = envelope.opt("type");
          if (value instanceof String) event = (String) value;
        }
        List<JSONObject> chunks = decoder.accept(event, raw);
        // Compares by reference, so a usage object that is kept and repeated is reported only
        // once.
        if (decoder.usage != null && decoder.usage != lastUsage) {
          lastUsage = decoder.usage;
          if (usageSink != null) usageSink.accept(lastUsage);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (JSONObject chunk : chunks) {
          byte[] bytes = ("data: " + chunk.toString() + "\n\n").getBytes(StandardCharsets.UTF_8);
          // Only the decoder's chunks count toward the per-event limit; the usage chunk and [DONE]
          // added below do not.
          if (out.size() + bytes.length > TOTAL_LIMIT) throw new IOException("Trae 输出超过大小限制");
          out.write(bytes);
        }
        if (decoder.terminal) {
          if (decoder.usage != null) {
            // The usage chunk has an empty choices array, and aggregate skips it for that reason.
            JSONObject usageChunk = new JSONObject().put("id", decoder.chunkId())
                .put("object", "chat.completion.chunk").put("created", decoder.createdAt())
                .put("model", decoder.modelName()).put("choices", new JSONArray())
                .put("usage", decoder.usage);
            out.write(("data: " + usageChunk.toString() + "\n\n").getBytes(StandardCharsets.UTF_8));
          }
          out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
          done = true;
        }
        pending = out.toByteArray();
        offset = 0;
        // For example, eight events of 1.1 MB in a row with no output pass 8 MiB on the eighth and
        // fail.
        if (pending.length == 0) {
          skippedBytes += frameBytes;
          if (skippedBytes > TOTAL_LIMIT) throw new IOException("Trae 流缺少有效数据");
        } else {
          skippedBytes = 0;
        }
      } catch (TraeProtocol.UpstreamError error) {
        throw error;
      } catch (Exception ex) {
        throw new IOException("Trae 流数据无效或上游报错");
      }
    }
  }

  /**
   * Reads up to the first event with output, so upstream errors show up before the caller starts
   * consuming; the result waits in pending.
   */
  public void prime() throws IOException {
    if (closed) throw new IOException("流已关闭");
    fill();
  }

  @Override public int read() throws IOException {
    byte[] one = new byte[1];
    int count = read(one, 0, 1);
    return count < 0 ? -1 : one[0] & 0xFF;
  }

  @Override public int read(byte[] buffer, int start, int length) throws IOException {
    if (buffer == null) throw new NullPointerException();
    // Written as start > buffer.length - length so that start + length cannot overflow.
    if (start < 0 || length < 0 || start > buffer.length - length) throw new IndexOutOfBoundsException();
    if (length == 0) return 0;
    if (closed) throw new IOException("流已关闭");
    fill();
    // After fill, an empty pending happens only once done is set and all output has been handed
    // out.
    if (offset == pending.length) return -1;
    int copied = Math.min(length, pending.length - offset);
    System.arraycopy(pending, offset, buffer, start, copied);
    offset += copied;
    return copied;
  }

  /**
   * Only the first call closes the reader.
   */
  @Override public void close() throws IOException { if (!closed) { closed = true; reader.close(); } }

  public JSONObject aggregate() throws Exception {
    // Reads its own SSE output as text, so fill and its limits still apply.
    BufferedReader buffered = new BufferedReader(new InputStreamReader(this, StandardCharsets.UTF_8));
    StringBuilder content = new StringBuilder(), reasoning = new StringBuilder();
    JSONArray calls = new JSONArray();
    JSONObject first = null;
    String line, finishReason = null; int bytes = 0;
    while ((line = buffered.readLine()) != null) {
      // Adds one byte per line for the newline that readLine removed.
      bytes += line.getBytes(StandardCharsets.UTF_8).length + 1;
      if (bytes > TOTAL_LIMIT) throw new IOException("Trae 聚合响应超过大小限制");
      if (!line.startsWith("data: ") || line.equals("data: [DONE]")) continue;
      JSONObject chunk = new JSONObject(line.substring(6));
      if (first == null) first = chunk;
      JSONArray choices = chunk.optJSONArray("choices");
      if (choices == null || choices.length() == 0) {
        // Chunks that carry only usage are skipped; the final usage comes from lastUsage.
        if (chunk.optJSONObject("usage") != null) continue;
        throw new IOException("Trae chunk has no choice");
      }
      JSONObject choice = choices.getJSONObject(0), delta = choice.getJSONObject("delta");
      content.append(delta.optString("content", ""));
      reasoning.append(delta.optString("reasoning_content", ""));
      JSONArray deltaCalls = delta.optJSONArray("tool_calls");
      if (deltaCalls != null) for (int i = 0; i < deltaCalls.length(); i++) {
        JSONObject call = deltaCalls.getJSONObject(i);
        // Each tool-call delta is added as its own entry with its index removed; fragments are not
        // merged by index.
        call.remove("index");
        calls.put(call);
      }
      // The last non-null finish_reason seen wins.
      if (!choice.isNull("finish_reason")) finishReason = choice.optString("finish_reason");
    }
    if (first == null) throw new IOException("Trae 响应为空");
    JSONObject message = new JSONObject().put("role", "assistant")
        .put("content", content.length() == 0 ? JSONObject.NULL : content.toString());
    if (reasoning.length() > 0) message.put("reasoning_content", reasoning.toString());
    if (calls.length() > 0) message.put("tool_calls", calls);
    // id, created and model come from the first data chunk.
    JSONObject payload = new JSONObject().put("id", first.get("id")).put("object", "chat.completion")
        .put("created", first.get("created")).put("model", first.get("model"))
        .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
            .put("message", message).put("finish_reason", finishReason)));
    if (lastUsage != null) payload.put("usage", lastUsage);
    return payload;
  }

  public static JSONObject aggregate(InputStream source, JSONArray requestTools, String publicModel,
      RequestContext context, UsageSink usageSink) throws Exception {
    // try-with-resources closes the stream, and so its reader, even if aggregation fails.
    try (TraeStream stream = new TraeStream(source, requestTools, publicModel, context, usageSink)) {
      return stream.aggregate();
    }
  }
}
