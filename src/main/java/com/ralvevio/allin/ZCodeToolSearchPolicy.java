/*
 * Rewrites a request body so a tool named ToolSearch is sent as ToolSearchTool, then maps that
 * name back in JSON or SSE responses. transform first scans the tools array, and only when
 * ToolSearch is present and ToolSearchTool is absent does it deep-copy the body. It then drops
 * DeferredToolPlaceholder entries and strips defer_loading, and renames the tool definition,
 * assistant tool_use blocks and a forced tool_choice. The returned Result records whether a rename
 * happened, and responses must be restored through that same Result. restoreStream wraps event
 * streams in EventStream, which cuts one blank-line-terminated event at a time (at most 1 MiB) and
 * passes it to rewriteEvent. rewriteEvent decodes it as UTF-8, joins its data lines, and
 * re-encodes only a content_block_start whose tool_use block is named ToolSearchTool; every other
 * event keeps its original bytes.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Renames the ToolSearch tool to ToolSearchTool in requests and back in responses. */
public final class ZCodeToolSearchPolicy {
    /**
     * SEARCH is the name in incoming requests and in restored responses; ALIAS is the name the
     * rewritten request carries, and rename maps between them in either direction.
     */
    private static final String SEARCH = "ToolSearch", ALIAS = "ToolSearchTool";
    private ZCodeToolSearchPolicy() {}
    /**
     * Returns the given body itself with renamed=false unless rewriting applies; for example,
     * tools [{name:ToolSearch},{name:Read}] become [{name:ToolSearchTool},{name:Read}] with
     * renamed=true.
     */
    public static Result transform(JSONObject body) {
        if (body == null) throw new IllegalArgumentException("body == null");
        JSONArray tools = body.optJSONArray("tools");
        boolean search = false, alias = false;
        // Entries that are not objects are skipped, and a match anywhere in the array sets its
        // flag.
        if (tools != null) for (int i = 0; i < tools.length(); i++) { JSONObject t = tools.optJSONObject(i); if (t == null) continue; search |= SEARCH.equals(t.optString("name")); alias |= ALIAS.equals(t.optString("name")); }
        // If ALIAS is already taken, restoring would turn calls to that real tool into ToolSearch,
        // so the body passes through unchanged.
        if (!search || alias) return new Result(body, false);
        try {
            // A serialize-and-parse round trip gives a deep copy, so the caller's body is not
            // mutated by the edits below.
            JSONObject b = new JSONObject(body.toString());
            JSONArray old = b.getJSONArray("tools"), tt = new JSONArray();
            // Every object entry loses defer_loading, not only the renamed one; non-object entries
            // are kept in their original order.
            for (int i = 0; i < old.length(); i++) { Object o = old.get(i); if (o instanceof JSONObject) { JSONObject t=(JSONObject)o; if ("DeferredToolPlaceholder".equals(t.optString("name"))) continue; t.remove("defer_loading"); if (SEARCH.equals(t.optString("name"))) t.put("name", ALIAS); } tt.put(o); }
            b.put("tools", tt);
            // Only assistant messages whose content is an array are rewritten; string content and
            // other roles pass as they are.
            JSONArray ms = b.optJSONArray("messages"); if (ms != null) for (int i = 0; i < ms.length(); i++) { JSONObject m = ms.optJSONObject(i); if (m != null && "assistant".equals(m.optString("role"))) { JSONArray c = m.optJSONArray("content"); if (c != null) for (int j = 0; j < c.length(); j++) rename(c.optJSONObject(j), SEARCH, ALIAS); } }
            // A forced choice of {type:tool,name:ToolSearch} must follow the rename or it would
            // name a tool no longer in the list.
            JSONObject tc = b.optJSONObject("tool_choice"); if (tc != null && "tool".equals(tc.optString("type")) && SEARCH.equals(tc.optString("name"))) tc.put("name", ALIAS);
            return new Result(b, true);
        } catch (JSONException e) { throw new IllegalArgumentException("Invalid JSON body", e);} }
    /**
     * Changes only a tool_use block whose name equals a exactly, and returns false for null or any
     * other block; rewriteEvent uses the result to decide whether to re-encode an event.
     */
    private static boolean rename(JSONObject b, String a, String c) throws JSONException { if (b!=null && "tool_use".equals(b.optString("type")) && a.equals(b.optString("name"))) { b.put("name", c); return true; } return false; }
    /**
     * Renames back only top-level content blocks, on a copy of r; when restore is false the same
     * instance is returned.
     */
    public static JSONObject restoreJson(JSONObject r, boolean restore) { if (r == null || !restore) return r; try { JSONObject o=new JSONObject(r.toString()); if (restore) { JSONArray c=o.optJSONArray("content"); if(c!=null)for(int i=0;i<c.length();i++)rename(c.optJSONObject(i),ALIAS,SEARCH);} return o;} catch(JSONException e){ throw new IllegalArgumentException("Invalid JSON response", e);} }
    /**
     * The body is held as a JSON string so each body() call returns an independent object;
     * restoreStream wraps the stream only when renamed and event are both true, otherwise it
     * returns in itself.
     */
    public static final class Result { private final String json; public final boolean renamed; private Result(JSONObject b, boolean r){json=b.toString();renamed=r;} public JSONObject body(){try{return new JSONObject(json);}catch(JSONException e){throw new IllegalStateException(e);}} public JSONObject restoreJson(JSONObject r){return ZCodeToolSearchPolicy.restoreJson(r,renamed);} public InputStream restoreStream(InputStream in, boolean event){return renamed&&event?new EventStream(in):in;}}
    /** Splits an SSE stream into events at blank lines and rewrites each one. */
    private static final class EventStream extends InputStream { private static final int LIMIT=1<<20; private final PushbackInputStream in; private byte[] ready=new byte[0]; private int pos; private boolean eof, pendingCR, closed; private int lineLength; private IOException failure; EventStream(InputStream in){ if(in==null)throw new NullPointerException("in"); this.in=new PushbackInputStream(in,1);} private boolean boundary(int b){ if(pendingCR){pendingCR=false; if(b=='\n') return false;} if(b=='\r'||b=='\n'){boolean e=lineLength==0; lineLength=0; if(b=='\r') pendingCR=true; return e;} lineLength++; return false;} private void fill() throws IOException { if(failure!=null)throw failure; if(pos<ready.length||eof)return; ByteArrayOutputStream event=new ByteArrayOutputStream(); int b; while((b=in.read())>=0){event.write(b); if(event.size()>LIMIT)throw fail("SSE event exceeds 1 MiB"); if(boundary(b)){ if(b=='\r'){int n=in.read(); if(n=='\n'){event.write(n); if(event.size()>LIMIT)throw fail("SSE event exceeds 1 MiB"); } else if(n>=0)in.unread(n); pendingCR=false; } break; } } if(b<0) eof=true; byte[] raw=event.toByteArray(); try{ready=rewriteEvent(raw);}catch(IOException e){failure=e;throw e;} pos=0;} private IOException fail(String m){return failure=new IOException(m);} public int read() throws IOException { if(closed)throw new IOException("stream closed"); fill(); return pos<ready.length?ready[pos++]&0xff:-1;} public int read(byte[]b,int off,int len)throws IOException{ if(b==null)throw new NullPointerException(); if(off<0||len<0||off>b.length-len)throw new IndexOutOfBoundsException(); if(closed)throw new IOException("stream closed"); if(len==0)return 0; fill(); if(pos==ready.length)return -1; int n=Math.min(len, ready.length-pos); System.arraycopy(ready,pos,b,off,n); pos+=n; return n; } public int available()throws IOException{ if(closed)throw new IOException("stream closed"); return ready.length-pos; } public void close()throws IOException{ if(!closed){closed=true; in.close();}} }
    /** Renames a ToolSearchTool content block in one SSE event back to ToolSearch, merging its data lines into one. */
    private static byte[] rewriteEvent(byte[] raw) throws IOException { String text; try { text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString(); } catch (CharacterCodingException e) { throw new IOException("Invalid UTF-8 in SSE event", e); }String[] lines=text.split("(?<=\\n)|(?<=\\r)(?!\\n)",-1); StringBuilder data=new StringBuilder(); int first=-1; for(int i=0;i<lines.length;i++){ String h=lines[i]; int n=h.length(); while(n>0&&(h.charAt(n-1)=='\n'||h.charAt(n-1)=='\r'))n--; String line=h.substring(0,n); if(line.equals("data")||line.startsWith("data:")){if(first<0)first=i; else data.append('\n'); String v=line.length()==4?"":line.substring(5); if(v.startsWith(" "))v=v.substring(1); data.append(v);} } if(first<0||"[DONE]".equals(data.toString()))return raw; try{ JSONObject e=new JSONObject(data.toString()); JSONObject cb=e.optJSONObject("content_block"); if("content_block_start".equals(e.optString("type")) && (cb==null || !(cb.opt("type") instanceof String) || ("tool_use".equals(cb.optString("type")) && !(cb.opt("name") instanceof String)))) throw new IOException("Malformed SSE content block"); if(!rename(cb,ALIAS,SEARCH))return raw; StringBuilder out=new StringBuilder(); for(int i=0;i<lines.length;i++){ String h=lines[i]; int n=h.length(); while(n>0&&(h.charAt(n-1)=='\n'||h.charAt(n-1)=='\r'))n--; String line=h.substring(0,n), ll=h.substring(n); if(line.equals("data")||line.startsWith("data:")){ if(i==first)out.append("data: ").append(e.toString()).append(ll);} else out.append(h); } return out.toString().getBytes(StandardCharsets.UTF_8);}catch(JSONException x){throw new IOException("Invalid JSON in SSE data", x);} }
}
