/*
 * Sends a chat request over HTTP and turns the SSE reply into chat completion chunk events that
 * callers read as plain bytes. open posts the encoded body and maps non-2xx replies to Failure. It
 * checks the content encoding and type, then wraps the response in a Stream and primes it, so the
 * first frame is parsed before open returns. Stream reads frames line by line, unwraps each
 * envelope, emits reasoning and content deltas at once and buffers tool-call fragments; on [DONE],
 * or a clean end after a finish reason, it validates the tools against the request and writes the
 * final chunk and data: [DONE]. aggregate reads that same byte stream back and folds it into one
 * chat.completion object, while size caps on frames, tool arguments and output bound memory
 * throughout.
 */
package com.ralvevio.allin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class QoderStream {
  /**
   * Caps the summed UTF-8 byte length of all tool argument text in one stream, structured and
   * text-encoded together, at 1 MiB.
   */
  private static final int TOOL_LIMIT = 1 << 20;
  /**
   * Caps one SSE frame, counted by line(), and any single JSON text passed to object(), at 1 MiB.
   */
  private static final int FRAME_LIMIT = 1 << 20;
  /**
   * Caps the bytes one fill() call may emit, the run of frames that emit nothing, and the text
   * aggregate() will read, at 8 MiB.
   */
  private static final int AGGREGATE_LIMIT = 8 << 20;
  private QoderStream() {}

  /**
   * status is the HTTP status to report, code and retryAfter come from the failure mapping,
   * maxTokensCap is clamped to zero or more, and sentOrUnknown tells whether the request may
   * already have reached upstream.
   */
  public static final class Failure extends IOException {
    public final int status, code, retryAfter, maxTokensCap;
    public final boolean sentOrUnknown;
    public Failure(int status, int code, int retryAfter, boolean unknown, String msg) {
      this(status, code, retryAfter, 0, unknown, msg);
    }
    public Failure(int status, int code, int retryAfter, int cap, boolean unknown, String msg) {
      super(msg); this.status = status; this.code = code; this.retryAfter = retryAfter;
      this.maxTokensCap = Math.max(0, cap);
      this.sentOrUnknown = unknown;
    }
  }
  /**
   * Fills a Failure from QoderFailurePolicy's JSON mapping of status and body, defaulting to
   * status 502, code 0, no retry and a generic message when fields are absent; the cap comes from
   * QoderFailurePolicy.rangeCap on the raw body. Any exception during mapping becomes a plain
   * IOException instead.
   */
  private static Failure failure(int status, String body, boolean unknown) throws IOException {
    try {
      JSONObject m = QoderFailurePolicy.failure(status, body);
      return new Failure(
        m.optInt("status", 502), m.optInt("qoder_code", 0), m.optInt("retry_after", 0),
        QoderFailurePolicy.rangeCap(body), unknown,
        m.optString("error", "Qoder request failed"));
    } catch (Exception e) { throw new IOException("Invalid Qoder failure"); }
  }

  /**
   * Single-reader translator: pending holds the bytes produced by the last processed frames and
   * offset how many were handed out; once any step throws, the exception is kept in failed and
   * every later read rethrows it.
   */
  public static final class Stream extends InputStream {
    /**
     * input points at this Stream, so code using the field reads translated events, not raw
     * response bytes.
     */
    public final HttpURLConnection connection;
    public final InputStream input;
    /**
     * Fixed at 200 because open() only builds a Stream after a 2xx response.
     */
    public final int status = 200;
    /**
     * Latest normalized usage, replaced by each chunk that carries usage; volatile, so a write is
     * visible to other threads reading the field.
     */
    public volatile JSONObject usage;
    private final JSONObject original; private final String id, model; private final long created;
    private final QoderTextTools textTools; private final List<Call> textCalls = new ArrayList<>();
    private final boolean allowTextTools;
    /**
     * Structured tool calls keyed by upstream index; the TreeMap yields them in ascending index
     * order when finish() renumbers them.
     */
    private final TreeMap<Integer, Call> calls = new TreeMap<>();
    /**
     * held stores one character read ahead after a carriage return, or -1 when none is held, so a
     * lone CR ends a line without losing the next character.
     */
    private final Reader reader; private byte[] pending = new byte[0]; private int offset,held=-1;
    /**
     * frameSize counts the current frame, toolSize all tool argument bytes, skipped consecutive
     * frames that emitted nothing; business records that content, reasoning or tools were emitted,
     * finishSeen that a finish_reason arrived, terminal that the final chunk and [DONE] were
     * written.
     */
    private int frameSize, toolSize,skipped; private boolean business,closed,finishSeen,terminal,textFlushed;
    private String finish = ""; private IOException failed;
    private final RequestContext context; private final Observer observer;
    private static final class Call { String id="", name=""; final StringBuilder args=new StringBuilder(); }
    /**
     * The chunk id and created time are made once, so every chunk of this response shares them;
     * text-encoded tools are looked for in content unless tool_choice is the string none.
     */
    Stream(HttpURLConnection c, InputStream in, JSONObject request, String model, RequestContext context, Observer observer) {
      connection=c; input=this; original=request; id="chatcmpl-"+UUID.randomUUID().toString().replace("-","");
      created=System.currentTimeMillis()/1000; this.model=model == null ? "" : model;
      this.context=context; this.observer=observer;
      textTools=new QoderTextTools(request == null ? null : request.optJSONArray("tools"));
      allowTextTools=request == null || !"none".equals(request.opt("tool_choice"));
      // REPORT makes malformed or unmappable UTF-8 throw during reads instead of being replaced,
      // so bad bytes fail the stream.
      CharsetDecoder dec=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
      reader=new InputStreamReader(in, dec);
    }
    /**
     * Order matters: a stored failure wins over closed, and the request context is asked to abort
     * only after both.
     */
    private void check() throws IOException {
      if (failed != null) throw failed;
      if (closed) throw new IOException("Qoder stream closed");
      if (context != null) context.check();
    }
    private int next() throws IOException {
      if (held >= 0) { int v=held; held=-1; return v; }
      return reader.read();
    }
    /**
     * Reads one line ending in LF, CR or CRLF without its terminator; returns null only at end of
     * input with nothing read, else a partial last line. check() runs whenever frameSize lands on
     * a multiple of 4096, including at frame start, so a cancelled context interrupts long frames.
     */
    private String line() throws IOException {
      StringBuilder s=new StringBuilder(); for(;;) {
        if((frameSize&4095)==0) check();
        int ch=next();
        // frameSize accumulates over all lines of the frame, each char counted at its UTF-8 width:
        // 'a' adds 1, 'é' adds 2, '中' adds 3.
        if(ch<0) return s.length()==0?null:s.toString(); frameSize += ch<=127 ? 1 : ch<=2047 ? 2 : 3;
        if(frameSize>FRAME_LIMIT) throw new IOException("Qoder SSE frame too large");
        // After CR, a following LF is consumed as part of the terminator and counted; any other
        // character is held for the next line; end of input just ends the line.
        if(ch=='\n') return s.toString(); if(ch=='\r') { int n=next(); if(n<0||n=='\n') ; else held=n;
          if(n=='\n' && ++frameSize>FRAME_LIMIT) throw new IOException("Qoder SSE frame too large");
          return s.toString(); } s.append((char)ch);
      }
    }
    /**
     * Wraps a delta in a single choice with index 0; a null finish becomes JSON null, which
     * aggregate() treats as no finish.
     */
    private JSONObject chunk(JSONObject delta, String finish) throws JSONException {
      JSONObject choice=new JSONObject().put("index",0).put("delta",delta).put("finish_reason",finish==null?JSONObject.NULL:finish);
      return new JSONObject().put("id",id).put("object","chat.completion.chunk").put("created",created).put("model",model).put("choices",new JSONArray().put(choice));
    }
    /**
     * The limit is checked before writing, so out never grows past AGGREGATE_LIMIT within one
     * fill() call.
     */
    private void emit(ByteArrayOutputStream out, JSONObject data) throws IOException {
      byte[] b=("data: "+data+"\n\n").getBytes(StandardCharsets.UTF_8);
      if(out.size()+b.length>AGGREGATE_LIMIT) throw new IOException("Qoder output too large"); out.write(b);
    }
    /**
     * Missing or null fields read as the empty string, so callers test isEmpty() for absence; a
     * non-string value fails instead of being coerced.
     */
    private static String stringField(JSONObject object, String name) throws IOException {
      Object v=object.opt(name); if(v==null||v==JSONObject.NULL) return ""; if(!(v instanceof String))
        throw new IOException("Invalid Qoder field type"); return (String)v;
    }
    /**
     * Merges one tool_calls delta array into calls: fragments sharing an index extend the same
     * Call, id and name may repeat but never change, and arguments append in arrival order.
     * Example: {index:0,function:{name:'f',arguments:'{"a"'}} then
     * {index:0,function:{arguments:':1}'}} leave call 0 named f with arguments {"a":1}.
     */
    private void collectTools(Object value) throws IOException {
      if(!(value instanceof JSONArray)) throw new IOException("Invalid Qoder tool list"); JSONArray list=(JSONArray)value;
      // Structured and text-encoded tools may not mix in one response; textPieces checks the
      // opposite order.
      if(list.length()>0 && !textCalls.isEmpty()) throw new IOException("Mixed Qoder tool encodings"); for(int i=0;i<list.length();i++){
      JSONObject item=list.optJSONObject(i); if(item==null) throw new IOException("Invalid Qoder tool call"); Object rawIndex=item.opt("index");
      // A lone item without index counts as index 0 only while calls is empty or holds just index
      // 0.
      if(rawIndex==null && list.length()==1 && (calls.isEmpty() || (calls.size()==1 && calls.containsKey(0)))) rawIndex=0;
      // Comparing doubleValue with intValue rejects fractions such as 1.5; valid indexes run 0 to
      // 1024, with at most 128 distinct calls.
      if(!(rawIndex instanceof Number) || ((Number)rawIndex).doubleValue()!=((Number)rawIndex).intValue() || ((Number)rawIndex).intValue()<0 || ((Number)rawIndex).intValue()>1024)
        throw new IOException("Invalid Qoder tool index"); int index=((Number)rawIndex).intValue();
      Call call=calls.get(index); if(call==null){ if(calls.size()>=128) throw new IOException("Too many Qoder tools"); call=new Call(); calls.put(index,call); }
      String tid=stringField(item,"id"); String type=stringField(item,"type"); if(!type.isEmpty() && !type.equals("function")) throw new IOException("Invalid Qoder tool type");
      if(!tid.isEmpty()){ if(!call.id.isEmpty() && !call.id.equals(tid)) throw new IOException("Qoder tool id changed"); call.id=tid; }
      Object rawFunction=item.opt("function"); if(rawFunction!=null && rawFunction!=JSONObject.NULL && !(rawFunction instanceof JSONObject)) throw new IOException("Invalid Qoder function");
      // An item without a function object contributes only its id and type check.
      JSONObject function=rawFunction instanceof JSONObject ? (JSONObject)rawFunction : null; if(function==null) continue;
      String name=stringField(function,"name"); String args=stringField(function,"arguments");
      if(!name.isEmpty()){ if(!call.name.isEmpty() && !call.name.equals(name)) throw new IOException("Qoder tool name changed"); call.name=name; }
      // toolSize is shared with text-encoded calls, so both kinds count toward one TOOL_LIMIT.
      toolSize += args.getBytes(StandardCharsets.UTF_8).length; if(toolSize>TOOL_LIMIT) throw new IOException("Qoder tools too large"); call.args.append(args);
    }}
    /**
     * Applies pieces returned by QoderTextTools: text is emitted at once as content, while each
     * call piece becomes a Call with a fresh call_ id and the piece's name and args, held until
     * finish().
     */
    private void textPieces(List<QoderTextTools.Piece> pieces, ByteArrayOutputStream out) throws Exception {
      for(QoderTextTools.Piece piece:pieces){
        if(piece.text!=null&&!piece.text.isEmpty()){ emit(out,chunk(new JSONObject().put("content",piece.text),null)); business=true; }
        if(piece.call!=null){ if(!calls.isEmpty()) throw new IOException("Mixed Qoder tool encodings");
          if(textCalls.size()>=128) throw new IOException("Too many Qoder tools"); Call c=new Call();
          c.id="call_"+UUID.randomUUID().toString().replace("-",""); c.name=stringField(piece.call,"name"); String a=stringField(piece.call,"args");
          toolSize+=a.getBytes(StandardCharsets.UTF_8).length; if(toolSize>TOOL_LIMIT) throw new IOException("Qoder tools too large");
          c.args.append(a); textCalls.add(c);
        }
      }
    }
    /**
     * Runs at most once, from finish(), to drain what QoderTextTools still buffers; with text
     * tools disabled, content was already emitted directly.
     */
    private void flushText(ByteArrayOutputStream out) throws Exception {
      if(textFlushed) return; textFlushed=true; if(allowTextTools) textPieces(textTools.flush(),out);
    }
    /**
     * True only when the request's tools array has an entry whose function.name equals name;
     * without a tools array every call counts as undeclared.
     */
    private boolean declared(String name) {
      JSONArray tools=original == null ? null : original.optJSONArray("tools"); if(tools==null) return false;
      for(int i=0;i<tools.length();i++){ JSONObject f=tools.optJSONObject(i), fn=f == null ?
        null : f.optJSONObject("function"); if(fn!=null&&name.equals(fn.optString("name"))) return true; }
      return false;
    }
    /**
     * none forbids calls and required demands one; a named choice, given as an object with
     * function.name or name, or as another non-empty string, needs at least one call and every
     * call using that name. Example: tool_choice {function:{name:'f'}} with calls f and g fails on
     * g.
     */
    private void checkToolChoice(JSONArray result) throws IOException {
      Object choice=original == null ? null : original.opt("tool_choice");
      if("none".equals(choice) && result.length()>0) throw new IOException("Qoder violated tool_choice none");
      if("required".equals(choice) && result.length()==0) throw new IOException("Qoder omitted required tool");
      String selected=""; if(choice instanceof JSONObject){ JSONObject fn=((JSONObject)choice).optJSONObject("function");
        selected=fn==null?((JSONObject)choice).optString("name",""):fn.optString("name",""); }
      else if(choice instanceof String&&!"auto".equals(choice)&&!"none".equals(choice)&&!"required".equals(choice)&&!"any".equals(choice))
        selected=((String)choice).trim(); if(!selected.isEmpty()){
        if(result.length()==0) throw new IOException("Qoder omitted selected tool");
        for(int i=0;i<result.length();i++){ JSONObject c=result.optJSONObject(i), f=c == null ?
          null : c.optJSONObject("function"); if(f==null||!selected.equals(f.optString("name"))) throw new IOException("Qoder violated selected tool"); }
      }
      // parallel_tool_calls false allows at most one call.
      if(original != null && Boolean.FALSE.equals(original.opt("parallel_tool_calls")) && result.length()>1)
        throw new IOException("Qoder returned parallel tools when disabled");
    }
    /**
     * Requires an earlier finish_reason, flushes text tools, then checks structured calls in index
     * order followed by text calls: each needs a non-blank unique id, a non-blank declared name,
     * and arguments that BoundedStrictJson accepts and that parse as one JSON object. Valid calls
     * are renumbered from 0 and sent in one chunk, then the final chunk with finish and usage,
     * then data: [DONE].
     */
    private void finish(ByteArrayOutputStream out) throws Exception {
      if(!finishSeen) throw new IOException("Qoder stream lacks finish reason"); flushText(out);
      JSONArray result=new JSONArray(); Set<String> ids=new HashSet<>(); int output=0;
      List<Call> all=new ArrayList<>(calls.values()); all.addAll(textCalls);
      for(Call c:all){
        if(c.id.trim().isEmpty()||!ids.add(c.id)||c.name.trim().isEmpty()||!declared(c.name)) throw new IOException("Invalid Qoder tool identity or undeclared name");
        try { new BoundedStrictJson(c.args.toString()).run(); }
        catch(IllegalArgumentException invalid) { throw new IOException("Invalid Qoder tool arguments"); }
        object(c.args.toString());
        result.put(new JSONObject().put("index",output++).put("id",c.id).put("type","function").put("function",new JSONObject().put("name",c.name).put("arguments",c.args.toString())));
      }
      checkToolChoice(result);
      if(original!=null&&"required".equals(original.opt("tool_choice"))&&result.length()==0) throw new IOException("Qoder omitted required tool");
      // A tool_calls finish needs calls, and calls with length mean arguments were cut off; any
      // other unknown reason is reported as stop, so 'end_turn' becomes stop.
      if(finish.equals("tool_calls")&&result.length()==0) throw new IOException("Missing Qoder tool calls"); if(result.length()>0&&finish.equals("length")) throw new IOException("Qoder tool call truncated"); if(!finish.equals("stop")&&!finish.equals("length")&&!finish.equals("tool_calls")&&!finish.equals("content_filter")) finish="stop";
      if(result.length()>0){ emit(out,chunk(new JSONObject().put("tool_calls",result),null)); business=true; }
      // A reply with no reasoning, content or tool output is an error, not an empty completion.
      if(!business) throw new IOException("Empty Qoder response");
      // Any calls force the reported finish to tool_calls, even when upstream said stop.
      JSONObject last=chunk(new JSONObject(),result.length()>0?"tool_calls":finish);
      if(usage!=null) last.put("usage",usage); emit(out,last); out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8)); terminal=true;
      // Fires once the terminal bytes are buffered, before the caller has read them.
      if(observer != null) observer.completed();
    }
    /**
     * total_tokens is recomputed as prompt plus completion, and cached or reasoning details appear
     * only when positive; cached tokens fall back to a details object. Example:
     * {prompt_tokens:10,completion_tokens:5,details:{cached_tokens:4}} gives total 15 with
     * prompt_tokens_details {cached_tokens:4}.
     */
    private static JSONObject normalizeUsage(JSONObject raw) throws IOException, JSONException {
      int in=count(raw.opt("prompt_tokens")), out=count(raw.opt("completion_tokens"));
      JSONObject result=new JSONObject().put("prompt_tokens",in).put("completion_tokens",out).put("total_tokens",in+out);
      JSONObject ind=raw.optJSONObject("prompt_tokens_details"), outd=raw.optJSONObject("completion_tokens_details");
      if(ind==null) ind=raw.optJSONObject("details"); int cached=ind==null?0:count(ind.opt("cached_tokens")),
        reasoning=outd==null?0:count(outd.opt("reasoning_tokens"));
      if(cached>0) result.put("prompt_tokens_details",new JSONObject().put("cached_tokens",cached)); if(reasoning>0) result.put("completion_tokens_details",new JSONObject().put("reasoning_tokens",reasoning));
      return result;
    }
    private static int count(Object v) throws IOException {
      // Null or missing counts as 0; otherwise the value must be a finite, non-negative whole
      // number up to Integer.MAX_VALUE, so 3.0 gives 3 while 3.5 or -1 fail.
      if(v==null||v==JSONObject.NULL) return 0; if(!(v instanceof Number)) throw new IOException("Invalid Qoder usage count"); double d=((Number)v).doubleValue();
      if(!Double.isFinite(d)||d<0||d>Integer.MAX_VALUE||d!=Math.rint(d)) throw new IOException("Invalid Qoder usage count"); return (int)d;
    }
    private void acceptChunk(JSONObject data, ByteArrayOutputStream out) throws Exception {
      JSONArray choices=data.optJSONArray("choices");
      // A choices-less object with error, or with code and message, is an upstream failure marked
      // as possibly sent.
      if(choices==null && (data.has("error") || (data.has("code") && data.has("message")))) throw failure(502,data.toString(),true);
      JSONObject u=data.optJSONObject("usage"); if(data.has("usage") && !data.isNull("usage") && u==null) throw new IOException("Invalid Qoder usage");
      // Usage is normalized and reported whenever present, even in chunks that carry choices.
      if(u!=null){ usage=normalizeUsage(u); if(observer != null) observer.usage(usage); }
      if(choices==null){ if(u==null) throw new IOException("Unknown Qoder event"); return; }
      // An empty choices array is ignored; only one choice, with index 0 or none, is accepted.
      if(choices.length()==0) return; if(choices.length()!=1) throw new IOException("Multiple Qoder choices unsupported");
      JSONObject choice=choices.optJSONObject(0); if(choice==null) throw new IOException("Invalid Qoder choice");
      Object idx=choice.opt("index"); if(idx!=null&&idx!=JSONObject.NULL&&(!(idx instanceof Number)||((Number)idx).doubleValue()!=0)) throw new IOException("Invalid Qoder choice index");
      String fr=stringField(choice,"finish_reason"); JSONObject delta=choice.optJSONObject("delta"); if(choice.has("delta") && !choice.isNull("delta") && delta==null) throw new IOException("Invalid Qoder delta");
      if(delta!=null) {
        JSONObject output=new JSONObject(); String reasoning=stringField(delta,"reasoning_content"), content=stringField(delta,"content");
        // Text after a finish_reason is rejected, but a later chunk may still carry usage or the
        // same finish_reason.
        if((!reasoning.isEmpty()||!content.isEmpty())&&finishSeen) throw new IOException("Qoder data after finish");
        if(!reasoning.isEmpty()){ output.put("reasoning_content",reasoning); business=true; emit(out,chunk(output,null)); }
        // With text tools on, QoderTextTools decides what content is emitted now and what may
        // become a call; business is set only when text is actually emitted.
        if(!content.isEmpty()) { if(allowTextTools) textPieces(textTools.feed(content),out); else { emit(out,chunk(new JSONObject().put("content",content),null)); business=true; } }
        if(delta.has("tool_calls") && !delta.isNull("tool_calls")){ if(finishSeen) throw new IOException("Qoder tools after finish"); collectTools(delta.opt("tool_calls")); }
      }
      // A repeated finish_reason must match the first.
      if(!fr.isEmpty()){ if(finishSeen&&!finish.equals(fr)) throw new IOException("Conflicting Qoder finish reason"); finish=fr; finishSeen=true; }
    }
    /**
     * statusCodeValue, if present, must parse as an integer equal to 200; body must be a string
     * holding the chunk JSON or [DONE]. A non-200 envelope becomes a Failure from its body string,
     * or from the whole envelope when body is not a string.
     */
    private void acceptEnvelope(String event, ByteArrayOutputStream out) throws Exception {
      if(event.equals("[DONE]")) { finish(out); return; } JSONObject env=object(event); Object rawStatus=env.opt("statusCodeValue"), body=env.opt("body");
      if(rawStatus!=null&&rawStatus!=JSONObject.NULL){ int status; try { status=Integer.parseInt(rawStatus.toString()); } catch(Exception bad) { throw new IOException("Invalid Qoder status"); } if(status!=200) throw failure(status,body instanceof String?(String)body:event,true); }
      if(!(body instanceof String)) throw new IOException("Invalid Qoder envelope"); String json=((String)body).trim(); if(json.equals("[DONE]")) finish(out); else acceptChunk(object(json),out);
    }
    /**
     * Returns at once while pending has unread bytes; otherwise parses frames until one emits
     * output or the stream turns terminal. Comment lines starting with ':' are skipped, fields
     * other than data are ignored, and multiple data lines join with newlines.
     */
    private void fill() throws IOException {
      try { while(!terminal && offset==pending.length){
      check(); frameSize=0; StringBuilder data=new StringBuilder(); boolean seen=false,end=false,lines=false;
      String v; while((v=line())!=null){ lines=true; if(v.isEmpty()){end=true;break;} if(v.charAt(0)==':') continue; int c=v.indexOf(':');
      String f=c<0?v:v.substring(0,c); String val=c<0?"":v.substring(c+1); if(val.startsWith(" ")) val=val.substring(1);
      if(f.equals("data")){ if(seen) data.append('\n'); data.append(val); seen=true; } }
      // Input ending mid-frame is truncation; input ending cleanly between frames is accepted only
      // after a finish_reason and then completes as if [DONE] arrived. Frames without data emit
      // nothing.
      ByteArrayOutputStream out=new ByteArrayOutputStream(); if(!end){ if(lines||!finishSeen) throw new IOException("Qoder stream truncated"); finish(out); } else if(seen) acceptEnvelope(data.toString().trim(),out);
      // skipped sums the size of consecutive frames that emitted nothing, so endless keep-alive or
      // usage-only frames fail past AGGREGATE_LIMIT; any frame with output resets it.
      pending=out.toByteArray(); offset=0; if(pending.length==0){ skipped += frameSize; if(skipped>AGGREGATE_LIMIT) throw new IOException("Qoder stream has no business events"); continue; } skipped=0; }
      } catch(IOException ex){ failed=ex; throw ex; } catch(Exception processingFailure){
        failed=new IOException("Invalid Qoder stream"); throw failed; }
    }
    /**
     * Called by open() so errors in the first frame surface before the Stream is returned.
     */
    public void prime() throws IOException { fill(); }
    @Override public int read() throws IOException { byte[] b=new byte[1]; int n=read(b,0,1); return n<0?-1:b[0]&255; }
    @Override public int read(byte[] b,int off,int len) throws IOException {
      if(b==null) throw new NullPointerException(); if(off<0||len<0||off>b.length-len) throw new IndexOutOfBoundsException();
      // check() before fill() makes a closed or cancelled stream fail even while pending bytes
      // remain; the first failure is kept and rethrown.
      if(len==0) return 0; try { check(); fill(); } catch(IOException ex){ if(failed==null)failed=ex; throw failed; }
      // -1 is returned only after terminal output is fully read, because fill() loops until it has
      // output or the stream is terminal.
      if(offset==pending.length) return -1; int n=Math.min(len,pending.length-offset); System.arraycopy(pending,offset,b,off,n); offset+=n; return n;
    }
    /**
     * The context detach and disconnect run even if closing the reader throws, and a second close
     * does nothing.
     */
    @Override public void close() throws IOException { if(!closed){ closed=true; try{ reader.close(); } finally { if(context != null) context.detach(connection); connection.disconnect(); } } }
    public JSONObject aggregate() throws Exception { return QoderStream.aggregate(this); }
  }

  public static Stream open(QoderAuth.SignIn si, JSONObject body, JSONObject original, String model, QoderAuth.ConnectionFactory factory, RequestContext context) throws Exception { return open(si, body, original, model, factory, context, null); }
  /**
   * body is encoded by QoderAuth.encodeBody and signed via QoderAuth.chatHeaders with
   * model_config's key and source; original is the caller's request used for tool checks. The
   * connection comes from factory, else the context's network, else NetworkPolicy.
   */
  public static Stream open(QoderAuth.SignIn si, JSONObject body, JSONObject original, String model, QoderAuth.ConnectionFactory factory, RequestContext context, Observer observer) throws Exception {
    String url="https://gateway.qoder.com.cn/algo/api/v2/service/pro/sse/agent_chat_generation?FetchKeys=llm_model_result&AgentId=agent_common&Encode=1";
    HttpURLConnection c=null; InputStream raw=null; boolean sent=false,attached=false; try { if(context != null) context.check();
      String wire=QoderAuth.encodeBody(body.toString()); JSONObject mc=body.optJSONObject("model_config");
      Map<String,String> h=QoderAuth.chatHeaders(url,si,wire,mc==null?"":mc.optString("key",""),mc==null?"":mc.optString("source",""));
      c=factory==null?(context!=null&&context.network!=null?context.network.openHttp(url):NetworkPolicy.openHttp(url)):factory.open(url);
      if(context!=null){ context.attach(c); attached=true; context.check(); } c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setDoOutput(true);
      c.setConnectTimeout(Math.min(15_000,timeout(context))); c.setReadTimeout(timeout(context)); byte[] payload=wire.getBytes(StandardCharsets.UTF_8);
      c.setFixedLengthStreamingMode(payload.length); c.setRequestProperty("Content-Type","application/json");
      // sent is set before upload, so every later failure carries sentOrUnknown true.
      for(Map.Entry<String,String> e:h.entrySet()) c.setRequestProperty(e.getKey(),e.getValue()); if(context!=null) context.check(); sent=true; if(observer != null) observer.sent();
      // The read timeout is refreshed before getResponseCode so it reflects the time left after
      // upload.
      try(OutputStream o=c.getOutputStream()){ if(context!=null) context.check(); o.write(payload); o.flush(); if(context!=null) context.check(); } if(context!=null) context.check(); c.setReadTimeout(timeout(context)); int s=c.getResponseCode();
      // Error replies pass through the same context wrapper and content decoding as successful
      // ones.
      raw=s>=200&&s<300?c.getInputStream():c.getErrorStream(); if(raw!=null) raw=contextInput(raw,c,context); String encoding=c.getContentEncoding(); raw=decodeEncoding(raw,encoding);
      // Failure bodies are read before the content-type check, so a non-2xx reply is mapped from
      // its body whatever its MIME type.
      if(s<200||s>=300) throw failure(s,readError(raw,declaredBytes(c,encoding)),true); verifyMime(c.getContentType());
      if(raw==null) throw new IOException("Missing Qoder response stream"); Stream stream=new Stream(c,raw,original,model,context,observer); stream.prime(); return stream;
    } catch(Exception ex){ if(raw!=null) try{raw.close();}catch(IOException ignored){} if(c!=null) { if(attached&&context!=null) context.detach(c); c.disconnect(); } if(ex instanceof Failure) throw ex; throw new Failure(502,0,0,sent,sent?"Qoder transport or stream failed":"Qoder request could not be started"); }
  }
  /**
   * Without a context 300 seconds; otherwise the remaining time clamped to 1..300000 ms, since a 0
   * timeout means wait forever for HttpURLConnection.
   */
  private static int timeout(RequestContext context) { return context == null ? 300_000 : (int) Math.max(1, Math.min(300_000, context.remainingMillis())); }
  /**
   * Checks the context before and after every raw read and resets the read timeout to the
   * remaining time first, so each blocking read waits at most that long.
   */
  private static InputStream contextInput(InputStream input, HttpURLConnection c, RequestContext context) {
    if(context == null) return input; return new FilterInputStream(input) {
      private void before() throws IOException { context.check(); c.setReadTimeout(timeout(context)); }
      @Override public int read() throws IOException { before(); int v=in.read(); context.check(); return v; }
      @Override public int read(byte[] b,int off,int len) throws IOException { before(); int n=in.read(b,off,len); context.check(); return n; }
    };
  }
  /**
   * Absent, identity and gzip are accepted, case-insensitively; any other encoding, or gzip with
   * no stream, throws.
   */
  private static InputStream decodeEncoding(InputStream raw, String header) throws IOException {
    if(header == null || header.trim().isEmpty() || header.trim().equalsIgnoreCase("identity")) return raw;
    if(header.trim().equalsIgnoreCase("gzip") && raw != null) return new GZIPInputStream(raw);
    throw new IOException("Unsupported Qoder content encoding");
  }
  /**
   * Parameters after ';', such as a charset, are ignored.
   */
  private static void verifyMime(String header) throws IOException {
    if(header == null || !header.split(";", 2)[0].trim().equalsIgnoreCase("text/event-stream"))
      throw new IOException("Invalid Qoder response content type");
  }
  /**
   * Content-Length matches the received bytes only without an encoding, so any other encoding
   * returns -1, meaning unknown.
   */
  private static long declaredBytes(HttpURLConnection c, String header) {
    if(header != null) { String value=header.trim(); if(!value.isEmpty() && !value.equalsIgnoreCase("identity")) return -1; }
    return c.getContentLength();
  }
  /**
   * Reads at most 16384 bytes in 2048-byte steps; a declared length within that cap that is not
   * fully received fails, while longer or unknown bodies are cut. Example: declared 500, got 300,
   * fails; declared 20000 keeps 16384.
   */
  private static String readError(InputStream in, long declared) throws IOException {
    if(in==null) return ""; ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[2048];
    while(out.size()<16384){ int n=in.read(b,0,Math.min(b.length,16384-out.size())); if(n<=0) break; out.write(b,0,n); }
    if(declared>=0&&declared<=16384&&out.size()<declared) throw new IOException("Qoder refusal body ended early"); return out.toString("UTF-8");
  }
  /**
   * The size check runs first and BoundedStrictJson must accept the text; only whitespace may
   * follow the single object, so '{} x' or '[1]' fails.
   */
  private static JSONObject object(String value) throws IOException {
    try { if(value.getBytes(StandardCharsets.UTF_8).length>FRAME_LIMIT) throw new IOException("Qoder JSON object too large");
      new BoundedStrictJson(value).run(); JSONTokener t=new JSONTokener(value);
      Object o=t.nextValue(); if(!(o instanceof JSONObject)||t.nextClean()!=0) throw new IOException("Expected JSON object"); return (JSONObject)o; }
    catch(JSONException | IllegalArgumentException e) { throw new IOException("Invalid JSON object"); }
  }

  /** Aggregates the internal Chat Completions SSE into one complete object. */
  public static JSONObject aggregate(Stream stream) throws Exception {
    // Reads through the Stream like any caller, so all its checks still apply; each line counts
    // its UTF-8 bytes plus one toward AGGREGATE_LIMIT.
    BufferedReader r=new BufferedReader(new InputStreamReader(stream,StandardCharsets.UTF_8));
    String v; StringBuilder content=new StringBuilder(),reasoning=new StringBuilder();
    JSONArray calls=new JSONArray(); JSONObject first=null; String finish=null; int aggregate=0;
    while((v=r.readLine())!=null) { aggregate += v.getBytes(StandardCharsets.UTF_8).length + 1;
      if(aggregate>AGGREGATE_LIMIT) throw new IOException("Qoder aggregate too large");
      // Only data lines carry chunks; blank separators and [DONE] are skipped.
      if(!v.startsWith("data: ")||v.equals("data: [DONE]")) continue; JSONObject chunk=object(v.substring(6));
      // id, created and model come from the first chunk, as every chunk carries the same values.
      if(first==null) first=chunk; JSONObject choice=chunk.getJSONArray("choices").getJSONObject(0);
      JSONObject delta=choice.getJSONObject("delta"); content.append(delta.optString("content",""));
      reasoning.append(delta.optString("reasoning_content",""));
      JSONArray deltaCalls=delta.optJSONArray("tool_calls");
      // finish() emits each call complete in one chunk, so each is appended whole with its index
      // removed.
      if(deltaCalls!=null) for(int i=0;i<deltaCalls.length();i++){ JSONObject call=deltaCalls.getJSONObject(i); call.remove("index"); calls.put(call); }
      // The last non-null finish_reason wins.
      if(!choice.isNull("finish_reason")) finish=choice.getString("finish_reason"); }
    if(first==null||finish==null) throw new IOException("Incomplete Qoder response");
    // Content is null rather than empty when only tools or reasoning arrived.
    JSONObject message=new JSONObject().put("role","assistant").put("content",content.length()==0?JSONObject.NULL:content.toString());
    if(reasoning.length()>0) message.put("reasoning_content",reasoning.toString());
    if(calls.length()>0) message.put("tool_calls",calls);
    JSONObject result=new JSONObject().put("id",first.get("id")).put("object","chat.completion")
      .put("created",first.get("created")).put("model",first.get("model"))
      .put("choices",new JSONArray().put(new JSONObject().put("index",0).put("message",message).put("finish_reason",finish)));
    // Usage is read after the stream is fully consumed, so it holds the last value reported.
    if(stream.usage!=null) result.put("usage",stream.usage); return result;
  }

  /** Lifecycle events of a Qoder request. */
  public interface Observer {
    /**
     * Called just before the request body is written.
     */
    default void sent() {}

    /**
     * Called with each normalized usage object, possibly several times per stream.
     */
    void usage(JSONObject usage);
    /**
     * Called after the final chunk and [DONE] are buffered.
     */
    default void completed() {}
  }
}
