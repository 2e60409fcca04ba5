/*
 * Turns a chat request (messages, tools, tool_choice) into one text prompt that teaches the model
 * a <tool_call> markup, and parses the model's streamed reply back into tool calls. analyze
 * validates the request and returns a Prepared holding copies of the messages and tools plus the
 * set of allowed tool names. Prepared.buildPrompt flattens everything into text, and newParser
 * creates a StreamParser that is fed chunks, sends plain text to Listener.onText and recognised
 * calls to onToolCall, and is closed by finish. Both <tool_call>JSON</tool_call> blocks and DSML
 * calls/invoke blocks are recognised, and any block that fails to parse is passed on as ordinary
 * text.
 */
package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DeepSeekToolBridge {
  /**
   * Largest tag block, in chars, that the parser will hold or parse (65536); a held block that
   * grows past this is released as text.
   */
  public static final int MAX_BLOCK = 64 * 1024;

  /**
   * Matches either the literal <tool_call> or an opening DSML calls/invoke tag, where each
   * separator may be any mix of fullwidth bars, ASCII bars and whitespace; \b keeps "callsX" from
   * matching.
   */
  private static final Pattern START = Pattern.compile(
      "<(?:tool_call>|[｜|\\s]*DSML[｜|\\s]*(?:calls|invoke)\\b[^>]*>)");
  private static final Pattern DS_OPEN = Pattern.compile(
      "<[｜|\\s]*DSML[｜|\\s]*(calls|invoke)\\b[^>]*>");
  /**
   * Group 1 holds the invoke attributes and group 2 its body; the lazy body pairs each invoke with
   * the nearest closing invoke tag.
   */
  private static final Pattern INVOKE = Pattern.compile(
      "<[｜|\\s]*DSML[｜|\\s]*invoke\\b([^>]*)>([\\s\\S]*?)"
      + "<[｜|\\s]*/[｜|\\s]*DSML[｜|\\s]*invoke\\s*>");
  private static final Pattern PARAM = Pattern.compile(
      "<[｜|\\s]*DSML[｜|\\s]*parameter\\b([^>]*)>([\\s\\S]*?)"
      + "<[｜|\\s]*/[｜|\\s]*DSML[｜|\\s]*parameter\\s*>");
  private static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*\"([^\"]+)\"");

  private DeepSeekToolBridge() {}

  /**
   * Callbacks run synchronously from feed and finish, in the order the text and calls appear in
   * the stream.
   */
  public interface Listener {
    void onText(String chunk);
    void onToolCall(ToolCall call);
  }

  public static final class ToolCall {
    /**
     * Each instance gets its own id: "call_" followed by the 32 hex digits of a random UUID with
     * dashes removed.
     */
    public final String id = "call_" + UUID.randomUUID().toString().replace("-", "");
    public final String name;
    /**
     * JSON object text; both parsers check it with validObject before constructing a call.
     */
    public final String arguments;

    ToolCall(String name, String arguments) {
      this.name = name;
      this.arguments = arguments;
    }
  }

  /**
   * Built only by analyze; enabled is true only when tool_choice is not "none" and at least one
   * tool was declared.
   */
  public static final class Prepared {
    private final JSONArray messages;
    private final JSONArray tools;
    private final Set<String> names;
    public final boolean enabled;

    private Prepared(JSONArray messages, JSONArray tools, Set<String> names,
                     boolean enabled) {
      this.messages = messages;
      this.tools = tools;
      this.names = Collections.unmodifiableSet(names);
      this.enabled = enabled;
    }

    public Set<String> allowedNames() {
      return names;
    }

    /**
     * The parser keeps its own buffer and call list, so one parser serves one streamed reply.
     */
    public StreamParser newParser(Listener listener) {
      return new StreamParser(enabled, names, listener);
    }

    public String buildPrompt() {
      return buildPrompt(0);
    }

    /**
     * Messages before suffixStart are left out of the transcript (negative values count as 0), but
     * the id-to-name map below still scans the whole history so a tool result in the suffix can
     * name a call made earlier; the tool instructions are added whenever enabled, whatever the
     * suffix.
     */
    public String buildPrompt(int suffixStart) {
      ArrayList<String> parts = new ArrayList<>();
      if (enabled) {
        StringBuilder s = new StringBuilder();
        s.append("[Tool calling]\n")
            .append("You can call the tools listed at the end of this block. ")
            .append("To call one, end your reply with a line of exactly this shape:\n")
            .append("<tool_call>{\"name\":\"tool name\",\"arguments\":{}}</tool_call>\n")
            .append("- \"arguments\" carries the tool's parameters as JSON, following its schema.\n")
            .append("You may output several <tool_call> blocks in one reply to call tools in parallel.\n")
            .append("Do not wrap a call in code fences, and write nothing after the calls: ")
            .append("their results arrive with the next turn.\n")
            .append("Use exactly this markup — never the DSML/内部工具 format, never ")
            .append("any other tag style.\nWhen no tool fits, answer normally and call nothing.\n")
            .append("The tools:");
        for (int i = 0; i < tools.length(); i++) {
          // analyze has already rejected tool entries without a function object, so f is not null
          // here.
          JSONObject f = tools.optJSONObject(i).optJSONObject("function");
          JSONObject compact = new JSONObject();
          try {
            compact.put("name", f.optString("name"));
            compact.put("description", f.optString("description", ""));
            // A missing parameters schema is sent as an empty object.
            compact.put("parameters", f.opt("parameters") == null
                ? new JSONObject() : f.opt("parameters"));
          } catch (JSONException e) {
            // put declares a checked JSONException; it is rethrown unchecked.
            throw new IllegalStateException(e);
          }
          s.append('\n').append(compact);
        }
        parts.add(s.toString());
      }

      // Tool call id -> tool name, across the whole history.
      Map<String, String> callNames = new HashMap<>();
      for (int i = 0; i < messages.length(); i++) {
        JSONObject m = messages.optJSONObject(i);
        JSONArray calls = m == null ? null : m.optJSONArray("tool_calls");
        if (calls == null) {
          continue;
        }
        for (int j = 0; j < calls.length(); j++) {
          JSONObject c = calls.optJSONObject(j);
          if (c == null || c.optJSONObject("function") == null) {
            continue;
          }
          callNames.put(c.optString("id"), c.optJSONObject("function").optString("name"));
        }
      }
      // The first user-style message is written bare and later ones get a "User: " prefix; for two
      // user messages "hi" and "more" the output is "hi" and then "User: more".
      boolean first = true;
      for (int n = Math.max(0, suffixStart); n < messages.length(); n++) {
        JSONObject m = messages.optJSONObject(n);
        if (m == null) {
          continue;
        }
        String role = m.optString("role");
        String text = content(m.opt("content"));
        if ("system".equals(role) || "developer".equals(role)) {
          if (!text.isEmpty()) {
            parts.add(text);
          }
        } else if ("assistant".equals(role)) {
          StringBuilder a = new StringBuilder(text);
          JSONArray calls = m.optJSONArray("tool_calls");
          if (calls != null) {
            for (int j = 0; j < calls.length(); j++) {
              JSONObject c = calls.optJSONObject(j);
              JSONObject f = c == null ? null : c.optJSONObject("function");
              if (f == null || f.optString("name").isEmpty()) {
                continue;
              }
              // Arguments may be a JSON string or an object; any other type becomes "{}". Calls
              // whose arguments are not a JSON object, or that lack a name, are left out of the
              // transcript.
              Object rawArguments = f.opt("arguments");
              String argumentsJson = rawArguments instanceof String
                  ? (String) rawArguments
                  : rawArguments instanceof JSONObject
                      ? rawArguments.toString() : "{}";
              if (!validObject(argumentsJson)) {
                continue;
              }
              if (a.length() > 0) {
                a.append('\n');
              }
              // Rebuilds the call in the same markup the model is told to use, e.g.
              // <tool_call>{"id":"call_1","name":"f","arguments":{"x":1}}</tool_call>.
              a.append("<tool_call>{");
              // The id is written only when it is a string; JSONObject.quote adds quotes and
              // escapes.
              if (c.opt("id") instanceof String) {
                a.append("\"id\":").append(JSONObject.quote(c.optString("id"))).append(',');
              }
              a.append("\"name\":").append(JSONObject.quote(f.optString("name")))
                  .append(",\"arguments\":").append(argumentsJson).append("}</tool_call>");
            }
          }
          // An assistant turn with no text and no usable calls adds nothing.
          if (a.length() > 0) {
            parts.add("Assistant: " + a);
          }
        } else if ("tool".equals(role)) {
          if (!text.isEmpty()) {
            String name = callNames.get(m.optString("tool_call_id"));
            // The label becomes " (name, id=x)" when the call id maps to a name, " (id=x)" when
            // only the id is known, and nothing otherwise.
            String id = m.opt("tool_call_id") instanceof String ? m.optString("tool_call_id") : "";
            String label = "";
            if (name != null && !name.isEmpty()) {
              label = " (" + name + (id.isEmpty() ? "" : ", id=" + id) + ")";
            } else if (!id.isEmpty()) {
              label = " (id=" + id + ")";
            }
            parts.add("Tool result" + label + ": " + text);
          }
        } else if (!text.isEmpty()) {
          parts.add((first ? "" : "User: ") + text);
          first = false;
        }
      }
      return join(parts, "\n\n");
    }
  }

  /**
   * Text waits in pending until scan can tell whether it starts a tag: plain text is emitted at
   * once, while a possible tag is held until it closes, grows past MAX_BLOCK, or finish is called.
   */
  public static final class StreamParser {
    private final boolean enabled;
    private final Set<String> names;
    private final Listener listener;
    private final StringBuilder pending = new StringBuilder();
    private final ArrayList<ToolCall> calls = new ArrayList<>();
    /**
     * Set by finish; after that feed throws and further finish calls only return the same list.
     */
    private boolean finished;

    private StreamParser(boolean enabled, Set<String> names, Listener listener) {
      if (listener == null) {
        throw new IllegalArgumentException("listener required");
      }
      this.enabled = enabled;
      this.names = names;
      this.listener = listener;
    }

    public void feed(String chunk) {
      if (finished) {
        throw new IllegalStateException("already finished");
      }
      if (chunk == null || chunk.isEmpty()) {
        return;
      }
      // With tools disabled, chunks go straight to the listener with no buffering.
      if (!enabled) {
        listener.onText(chunk);
        return;
      }
      // Append in bounded slices, cutting after each '>' so tags are scanned as soon as they close.
      for (int i = 0; i < chunk.length();) {
        // Slices are at most 4096 chars and sized so pending stays near MAX_BLOCK + 1; Math.max(1,
        // ...) makes sure each pass appends at least one char. With 65000 chars pending, capacity
        // is 537, so the slice is at most 537 chars.
        int capacity = MAX_BLOCK + 1 - pending.length();
        int limit = Math.min(chunk.length(),
            i + Math.max(1, Math.min(4096, capacity)));
        // Ending a slice just after the first '>' lets a closing tag be scanned, and its call
        // reported, before the text that follows it is appended.
        int indexedEnd = chunk.indexOf('>', i);
        if (indexedEnd < 0 || indexedEnd >= limit) {
          indexedEnd = limit;
        } else {
          indexedEnd++;
        }
        pending.append(chunk, i, indexedEnd);
        i = indexedEnd;
        scan(false);
      }
    }

    /**
     * Scanning with eof releases any held partial tag as text; the returned list is a copy of all
     * calls found so far.
     */
    public List<ToolCall> finish() {
      if (!finished) {
        scan(true);
        finished = true;
      }
      return Collections.unmodifiableList(new ArrayList<>(calls));
    }

    private void emit(String s) {
      if (!s.isEmpty()) {
        listener.onText(s);
      }
    }

    private void scan(boolean eof) {
      while (pending.length() > 0) {
        String s = pending.toString();
        Matcher m = START.matcher(s);
        if (m.find()) {
          int i = m.start();
          // Text before a tag start is emitted first, so from here on pending always begins with
          // the tag.
          if (i > 0) {
            emit(s.substring(0, i));
            pending.delete(0, i);
            continue;
          }
          String start = m.group();
          boolean plain = start.equals("<tool_call>");
          String plainClose = plain ? "</tool_call>" : null;
          Matcher dm = DS_OPEN.matcher(start);
          String dsml = !plain && dm.matches() ? dm.group(1) : null;
          Matcher close = null;
          if (dsml != null) {
            // The closing pattern is built from the captured kind, so a calls block ends only at a
            // closing calls tag and an invoke block only at a closing invoke tag.
            close = Pattern.compile("<[｜|\\s]*/[｜|\\s]*DSML[｜|\\s]*"
                + dsml + "\\s*>").matcher(s);
          }
          int end = -1;
          // Plain blocks end at the first </tool_call> outside a JSON string.
          int plainEnd = plain ? findToolClose(s, start.length()) : -1;
          if (plainEnd >= 0) {
            end = plainEnd + plainClose.length();
          }
          if (close != null && close.find(start.length())) {
            end = close.end();
          }
          // A block that is complete but longer than MAX_BLOCK is not parsed; it stays pending and
          // is released as text once the buffer passes the limit or at eof.
          if (end >= 0 && end <= MAX_BLOCK) {
            String block = s.substring(0, end);
            List<ToolCall> parsed = plain
                ? parsePlain(block) : parseDsml(block);
            // A block that parses to no calls is passed on verbatim as text.
            if (parsed.isEmpty()) {
              emit(block);
            } else {
              for (ToolCall c : parsed) {
                calls.add(c);
                listener.onToolCall(c);
              }
            }
            pending.delete(0, end);
            continue;
          }
          // An unclosed block is released as text only when it is too long or the stream has
          // ended; otherwise scan waits for more input.
          if (pending.length() > MAX_BLOCK || eof) {
            emit(s);
            pending.setLength(0);
          }
          return;
        }
        // With no tag start present, only the text from the last '<' can still become one, so
        // everything before it is emitted. For "hello <DS", "hello " is emitted and "<DS" is kept.
        int lt = s.lastIndexOf('<');
        if (lt < 0) {
          emit(s);
          pending.setLength(0);
          return;
        }
        if (lt > 0) {
          emit(s.substring(0, lt));
          pending.delete(0, lt);
          continue;
        }
        // A buffer that starts with its only '<' is released once the stream ends, it is too long,
        // or it can no longer become a start tag; "<b" is released, "<DSM" is kept.
        if (eof || s.length() > MAX_BLOCK || !possibleStart(s)) {
          emit(s);
          pending.setLength(0);
        }
        return;
      }
    }

    // Finds the closing tag, ignoring any that appear inside JSON strings.
    private int findToolClose(String s, int from) {
      // Backslash escapes are tracked so that \" does not end a string; in {"a":"</tool_call>"}
      // the tag inside the string is skipped.
      boolean quoted = false;
      boolean escaped = false;
      for (int i = from; i < s.length(); i++) {
        char c = s.charAt(i);
        if (quoted) {
          if (escaped) {
            escaped = false;
          } else if (c == '\\') {
            escaped = true;
          } else if (c == '"') {
            quoted = false;
          }
          continue;
        }
        if (c == '"') {
          quoted = true;
        } else if (c == '<' && s.startsWith("</tool_call>", i)) {
          return i;
        }
      }
      return -1;
    }

    // True if s could still grow into an opening tag.
    private boolean possibleStart(String s) {
      // The nested optional groups accept every prefix of "<", separators, "DSML", separators and
      // then "calls" or "invoke", plus anything after the full keyword. "<｜DSM" and "<DSMLc"
      // match, while "<DSMLx" does not.
      return "<tool_call>".startsWith(s) || s.matches(
          "<[｜|\\s]*(?:D(?:S(?:M(?:L(?:[｜|\\s]*(?:(?:c(?:a(?:l(?:l(?:s(?:\\b[\\s\\S]*)?)?)?)?)?)|(?:i(?:n(?:v(?:o(?:k(?:e(?:\\b[\\s\\S]*)?)?)?)?)?)?))?)?)?)?)?)?");
    }

    /**
     * Yields at most one call: the body may be wrapped in a single code fence, the name must be a
     * string in the allowed set, and arguments must be an object or a string holding a JSON
     * object. Any failure, including an exception, gives an empty list, so the block is shown as
     * text.
     */
    private List<ToolCall> parsePlain(String block) {
      try {
        String json = block.substring(
            "<tool_call>".length(),
            block.length() - "</tool_call>".length()).trim();
        if (json.startsWith("```")) {
          // For "```json\n{...}\n```" the fence line up to the first newline and the trailing
          // three backticks are removed, leaving {...}.
          int nl = json.indexOf('\n');
          if (nl < 0 || !json.endsWith("```")) {
            return Collections.emptyList();
          }
          json = json.substring(nl + 1, json.length() - 3).trim();
        }
        // Only input that passes the strict checker is handed to the org.json parser.
        if (!validObject(json)) {
          return Collections.emptyList();
        }
        JSONObject o = new JSONObject(json);
        Object rawName = o.opt("name");
        Object rawArguments = o.opt("arguments");
        if (!(rawName instanceof String) || !names.contains(rawName)) {
          return Collections.emptyList();
        }
        // String arguments are kept verbatim, while object arguments are serialised again.
        String arguments = rawArguments instanceof String
            ? (String) rawArguments
            : rawArguments instanceof JSONObject
                ? rawArguments.toString() : null;
        if (arguments == null || !validObject(arguments)) {
          return Collections.emptyList();
        }
        return Collections.singletonList(new ToolCall((String) rawName, arguments));
      } catch (Exception ignored) {
        return Collections.emptyList();
      }
    }

    /**
     * All or nothing: every invoke must name an allowed tool, each parameter needs a name not
     * already used in that invoke, and any failure rejects the whole block.
     */
    private List<ToolCall> parseDsml(String block) {
      try {
        ArrayList<ToolCall> out = new ArrayList<>();
        Matcher invokes = INVOKE.matcher(block);
        while (invokes.find()) {
          Map<String, String> attrs = parseAttributes(invokes.group(1));
          String name = attrs == null ? null : attrs.get("name");
          if (name == null || !names.contains(name)) {
            return Collections.emptyList();
          }
          JSONObject args = new JSONObject();
          Matcher params = PARAM.matcher(invokes.group(2));
          // Collects the body text between and around parameters; anything other than whitespace
          // there rejects the block.
          StringBuilder extra = new StringBuilder();
          int last = 0;
          while (params.find()) {
            extra.append(invokes.group(2), last, params.start());
            last = params.end();
            Map<String, String> pa = parseAttributes(params.group(1));
            String pname = pa == null ? null : pa.get("name");
            if (pname == null || args.has(pname)) {
              return Collections.emptyList();
            }
            String raw = params.group(2);
            String mode = pa.get("string");
            Object value;
            // string="true" keeps the raw text, "false" requires valid JSON, and when the
            // attribute is absent valid JSON is parsed and anything else is kept as a string. With
            // no attribute, "42" becomes the number 42, while "hello" and an empty body stay
            // strings.
            if ("true".equals(mode)) {
              value = raw;
            } else if ("false".equals(mode)) {
              if (!validJson(raw)) {
                return Collections.emptyList();
              }
              value = new JSONTokener(raw).nextValue();
            } else if (mode == null) {
              value = validJson(raw)
                  ? new JSONTokener(raw).nextValue() : raw;
            } else {
              return Collections.emptyList();
            }
            args.put(pname, value);
          }
          extra.append(invokes.group(2).substring(last));
          if (!extra.toString().trim().isEmpty()) {
            return Collections.emptyList();
          }
          out.add(new ToolCall(name, args.toString()));
        }
        // A block with no invoke at all yields no calls and is shown as text.
        if (out.isEmpty()) {
          return out;
        }
        // After the invokes and any calls tags are removed, nothing may remain; stray text makes
        // the whole block fail.
        String leftover = INVOKE.matcher(block).replaceAll("")
            .replaceAll("<[｜|\\s]*/?[｜|\\s]*DSML[｜|\\s]*calls\\s*>", "")
            .trim();
        return leftover.isEmpty() ? out : Collections.emptyList();
      } catch (Exception ignored) {
        return Collections.emptyList();
      }
    }
  }

  /**
   * tool_choice defaults to "auto" and only the strings "auto" and "none" are accepted, so
   * "required" and named choices throw. Each tool must have type "function" and a non-blank,
   * unique name. For assistant messages, tool_calls must be an array whose entries have a
   * non-blank function name, an optional non-empty id that is unique across all messages, and
   * arguments that form a JSON object.
   */
  public static Prepared analyze(JSONObject request) {
    if (request == null) {
      throw new IllegalArgumentException("request required");
    }
    Object choice = request.opt("tool_choice");
    if (choice == null || choice == JSONObject.NULL) {
      choice = "auto";
    }
    if (!(choice instanceof String)
        || (!"auto".equals(choice) && !"none".equals(choice))) {
      throw new IllegalArgumentException(
          "tool_choice required or named is unsupported");
    }

    Object rawTools = request.opt("tools");
    if (rawTools != null && rawTools != JSONObject.NULL
        && !(rawTools instanceof JSONArray)) {
      throw new IllegalArgumentException("tools must be an array");
    }
    JSONArray tools = rawTools instanceof JSONArray
        ? (JSONArray) rawTools : new JSONArray();
    Set<String> names = new LinkedHashSet<>();
    for (int i = 0; i < tools.length(); i++) {
      JSONObject t = tools.optJSONObject(i);
      JSONObject f = t == null ? null : t.optJSONObject("function");
      Object name = f == null ? null : f.opt("name");
      if (t == null || !"function".equals(t.optString("type"))
          || !(name instanceof String)
          || ((String) name).trim().isEmpty()
          || !names.add((String) name)) {
        throw new IllegalArgumentException("invalid or duplicate tool name");
      }
    }

    // A missing or non-array messages field counts as an empty history.
    JSONArray messages = request.optJSONArray("messages");
    if (messages == null) {
      messages = new JSONArray();
    }
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < messages.length(); i++) {
      JSONObject m = messages.optJSONObject(i);
      // Only assistant messages are checked; entries that are not objects are skipped.
      if (m == null || !"assistant".equals(m.optString("role"))) {
        continue;
      }
      Object rawCalls = m.opt("tool_calls");
      if (rawCalls == null || rawCalls == JSONObject.NULL) {
        continue;
      }
      if (!(rawCalls instanceof JSONArray)) {
        throw new IllegalArgumentException(
            "messages[" + i + "].tool_calls must be an array");
      }
      JSONArray calls = (JSONArray) rawCalls;
      for (int j = 0; j < calls.length(); j++) {
        JSONObject c = calls.optJSONObject(j);
        JSONObject f = c == null ? null : c.optJSONObject("function");
        String path = "messages[" + i + "].tool_calls[" + j + "]";
        if (f == null || !(f.opt("name") instanceof String)
            || f.optString("name").trim().isEmpty()) {
          throw new IllegalArgumentException(path + ".function.name is invalid");
        }
        Object id = c.opt("id");
        if (id != null && id != JSONObject.NULL
            && (!(id instanceof String) || ((String) id).isEmpty()
                || !ids.add((String) id))) {
          throw new IllegalArgumentException(path + ".id is invalid or duplicate");
        }
        Object raw = f.opt("arguments");
        String arguments = raw instanceof String
            ? (String) raw : raw instanceof JSONObject ? raw.toString() : null;
        if (arguments == null || !validObject(arguments)) {
          throw new IllegalArgumentException(
              path + ".function.arguments must be a JSON object");
        }
      }
    }
    try {
      // Serialising and parsing again gives Prepared its own JSON trees, so later changes to the
      // request do not reach it.
      return new Prepared(new JSONArray(messages.toString()),
          new JSONArray(tools.toString()), names,
          !"none".equals(choice) && !names.isEmpty());
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * A string is returned as is. For an array, string parts and the "text" fields of object parts
   * are joined with no separator, so ["a", {"text":"b"}, {"type":"image"}] gives "ab"; anything
   * else gives "".
   */
  private static String content(Object o) {
    if (o instanceof String) {
      return (String) o;
    }
    if (o instanceof JSONArray) {
      StringBuilder s = new StringBuilder();
      JSONArray a = (JSONArray) o;
      for (int i = 0; i < a.length(); i++) {
        Object p = a.opt(i);
        if (p instanceof String) {
          s.append((String) p);
        } else if (p instanceof JSONObject) {
          s.append(((JSONObject) p).optString("text", ""));
        }
      }
      return s.toString();
    }
    return "";
  }

  private static String join(List<String> parts, String sep) {
    StringBuilder s = new StringBuilder();
    for (String p : parts) {
      if (s.length() > 0) {
        s.append(sep);
      }
      s.append(p);
    }
    return s.toString();
  }

  private static String name(String attrs) {
    Matcher m = NAME.matcher(attrs);
    return m.find() ? m.group(1) : null;
  }

  // Returns null on malformed or duplicate attributes.
  private static Map<String, String> parseAttributes(String source) {
    // Each attribute is name="value" with optional whitespace, matched with lookingAt from the
    // current offset so stray text fails. ' name="f" string="true"' gives {name=f, string=true}, '
    // name=f' and a repeated name both give null, and an empty source gives an empty map.
    Map<String, String> result = new HashMap<>();
    Matcher m = Pattern.compile(
        "\\s*([A-Za-z_][A-Za-z0-9_-]*)\\s*=\\s*\"([^\"]*)\"").matcher(source);
    int offset = 0;
    while (offset < source.length()) {
      if (source.substring(offset).trim().isEmpty()) {
        return result;
      }
      m.region(offset, source.length());
      if (!m.lookingAt() || result.put(m.group(1), m.group(2)) != null) {
        return null;
      }
      offset = m.end();
    }
    return result;
  }

  private static boolean validObject(String s) {
    // The value must be syntactically valid JSON whose top level is an object; leading whitespace
    // is allowed.
    return validJson(s) && s.trim().startsWith("{");
  }

  private static boolean validJson(String source) {
    try {
      new Strict(source).run();
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  // Strict JSON syntax check; throws on the first error.
  private static final class Strict {
    /**
     * Recursive descent over s, with i as the shared cursor that each method advances.
     */
    final String s;
    int i;
    Strict(String source) {
      s = source;
    }

    /**
     * After the single top-level value, only whitespace may follow; "{} x" fails.
     */
    void run() {
      value(0);
      ws();
      if (i != s.length()) {
        fail();
      }
    }

    /**
     * Only the four JSON whitespace characters are skipped.
     */
    void ws() {
      while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
        i++;
      }
    }

    boolean take(char ch) {
      ws();
      if (i < s.length() && s.charAt(i) == ch) {
        i++;
        return true;
      }
      return false;
    }

    void fail() {
      throw new IllegalArgumentException();
    }

    void value(int depth) {
      // Nesting deeper than 128 levels fails, which keeps the recursion shallow.
      if (depth > 128) {
        fail();
      }
      ws();
      if (i >= s.length()) {
        fail();
      }
      char c = s.charAt(i);
      if (c == '"') {
        str();
      } else if (c == '{') {
        i++;
        if (take('}')) {
          return;
        }
        // Keys must be strings. A trailing comma fails because str then sees '}' instead of a
        // quote.
        do {
          ws();
          str();
          if (!take(':')) {
            fail();
          }
          value(depth + 1);
          if (take('}')) {
            return;
          }
          if (!take(',')) {
            fail();
          }
        } while (true);
      } else if (c == '[') {
        i++;
        if (take(']')) {
          return;
        }
        // A trailing comma fails because value sees ']', which reaches the literal branch with an
        // empty token.
        do {
          value(depth + 1);
          if (take(']')) {
            return;
          }
          if (!take(',')) {
            fail();
          }
        } while (true);
      } else {
        // A bare token runs up to a delimiter and must be true, false, null or a JSON number;
        // "-0.5e3" passes, while "01", "1." and "+1" fail.
        int st = i;
        while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
          i++;
        }
        String t = s.substring(st, i);
        if (!t.equals("true") && !t.equals("false") && !t.equals("null")
            && !t.matches(
                "-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
          fail();
        }
      }
    }

    void str() {
      if (i >= s.length() || s.charAt(i++) != '"') {
        fail();
      }
      while (i < s.length()) {
        char c = s.charAt(i++);
        if (c == '"') {
          return;
        }
        // Raw control characters below 0x20 are not allowed inside strings.
        if (c < 0x20) {
          fail();
        }
        if (c == '\\') {
          if (i >= s.length()) {
            fail();
          }
          c = s.charAt(i++);
          if (c == 'u') {
            for (int k = 0; k < 4; k++) {
              if (i >= s.length() || Character.digit(s.charAt(i++), 16) < 0) {
                fail();
              }
            }
          } else if ("\"\\/bfnrt".indexOf(c) < 0) {
            fail();
          }
        }
      }
      // Reached when input ends before the closing quote.
      fail();
    }
  }
}
