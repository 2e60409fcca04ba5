/*
 * Detects 2xx JSON responses from a fixed set of endpoints whose body is an error envelope, and
 * replaces them with an {"error":{...}} body and an error status derived from the numeric code.
 * inspect checks applicable, then buffers up to 64 KiB. A read failure, an oversized body,
 * anything other than one JSON object, or a body that is not an envelope all return the original
 * bytes, replayed ahead of the rest of the stream, with adapted=false.
 */
package com.ralvevio.allin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Turns Zhipu JSON error envelopes in 2xx responses into error bodies with a matching status. */
final class ZhipuEnvelope {
    /**
     * Reading stops at LIMIT+1 bytes, so an oversized body is detected without being read in full.
     */
    private static final int LIMIT = 64 << 10;
    /**
     * Maximum length, in chars, of the message copied into the adapted error.
     */
    private static final int FIELD_LIMIT = 4 << 10;
    static final class Result {
        /**
         * errorBody and code are null unless adapted is true, and code stays null when the
         * envelope code was 0.
         */
        final InputStream body; final int status; final String errorBody, code; final boolean adapted;
        Result(InputStream b,int s,String errorBody,String code,boolean a){body=b;status=s;this.errorBody=errorBody;this.code=code;adapted=a;}
    }
    /** Replays the bytes read before a failure, then rethrows the failure once. */
    private static final class ReplayFailure extends InputStream {
        /**
         * The failure field is cleared after it is thrown, so later reads continue from original.
         */
        private final ByteArrayInputStream prefix; private final InputStream original; private IOException failure;
        ReplayFailure(byte[] data, InputStream original, IOException failure) { prefix = new ByteArrayInputStream(data); this.original=original; this.failure=failure; }
        @Override public int read() throws IOException { int r = prefix.read(); if(r>=0)return r; if(failure!=null){IOException x=failure;failure=null;throw x;} return original.read(); }
        @Override public int read(byte[] b,int off,int len) throws IOException { if(len==0)return 0; int r=prefix.read(b,off,len); if(r>=0)return r; if(failure!=null){IOException x=failure;failure=null;throw x;} return original.read(b,off,len);}
        @Override public void close() throws IOException { original.close(); }
    }
    /**
     * Same as the four-argument form with trustedTest false.
     */
    static Result inspect(HttpURLConnection c, InputStream in, String url) throws IOException { return inspect(c, in, url, false); }
    static Result inspect(HttpURLConnection c, InputStream in, String url, boolean trustedTest) throws IOException {
        int s = c.getResponseCode();
        // Inapplicable responses and a null stream come back unwrapped with the connection's
        // status.
        if (in == null || !applicable(url, s, c.getContentType(), c.getContentEncoding(), trustedTest)) return new Result(in, s, null, null, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; IOException failure = null;
        // At most LIMIT+1 bytes are read. A zero-length read falls back to one single-byte read so
        // the loop cannot spin. At 65536 bytes buffered, the next request is capped at 1 byte, and
        // if that byte arrives the loop ends with data.length > LIMIT.
        try { while (out.size() <= LIMIT) { int n = in.read(b, 0, Math.min(b.length, LIMIT + 1 - out.size())); if (n < 0) break; if (n == 0) { int one = in.read(); if (one < 0) break; out.write(one); } else out.write(b, 0, n); } } catch (IOException e) { failure = e; }
        byte[] data = out.toByteArray();
        // The bytes already consumed are replayed, and then the same exception reaches the reader.
        if (failure != null) return new Result(new ReplayFailure(data, in, failure), s, null, null, false);
        // Buffered bytes are followed by whatever is still unread in in.
        InputStream replay = new SequenceInputStream(new ByteArrayInputStream(data), in);
        if (data.length > LIMIT) return new Result(replay, s, null, null, false);
        try {
            JSONTokener tk = new JSONTokener(new String(data, StandardCharsets.UTF_8)); Object parsed = tk.nextValue();
            // nextClean returning nonzero means text follows the value, so the body is not a
            // single JSON object.
            if (!(parsed instanceof JSONObject) || tk.nextClean() != 0) return new Result(replay, s, null, null, false); JSONObject o = (JSONObject) parsed;
            JSONObject er = o.optJSONObject("error");
            boolean envelope = Boolean.FALSE.equals(o.opt("success")) || er != null;
            // Bodies that also carry choices, content or output are treated as real results, not
            // errors.
            if (!envelope || o.has("choices") || o.has("content") || o.has("output")) return new Result(replay, s, null, null, false);
            Object cv = er == null ? o.opt("code") : er.opt("code");
            int code = 0;
            // "1302" and 1302 both parse; text such as "E1" or a fraction such as 1.5 leaves code
            // at 0.
            if (cv instanceof String || cv instanceof Number)
                try { code = Integer.parseInt(cv.toString()); } catch (NumberFormatException ignored) { }
            // The message comes from error.message, or from the top-level msg when there is no
            // error object; with neither a code nor a message, nothing is adapted.
            Object mv = er == null ? o.opt("msg") : er.opt("message"); String msg = mv instanceof String ? ((String) mv).trim() : ""; if(code==0 && msg.isEmpty()) return new Result(replay,s,null,null,false);
            if (msg.isEmpty()) msg = "request failed"; if(msg.length()>FIELD_LIMIT) msg=msg.substring(0,FIELD_LIMIT);
            String display = code == 0 ? null : Integer.toString(code);
            JSONObject error = new JSONObject().put("message", msg); if (display != null) error.put("code", display);
            String body = new JSONObject().put("error", error).toString();
            // data fit under LIMIT, so in is already at its end here; chaining it lets closing the
            // returned stream close it too.
            InputStream adapted = new SequenceInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), in);
            // The status comes from the code, for example 1302 gives 429 and 0 gives 502.
            return new Result(adapted, codeStatus(code), body, display, true);
        } catch (Exception x) { return new Result(replay, s, null, null, false); }
    }
    static boolean applicable(String url, int status, String contentType, String encoding, boolean trustedTest) {
        if (status < 200 || status >= 300 || contentType == null) return false;
        // Event streams are excluded even when the type also mentions json.
        String ct = contentType.toLowerCase(Locale.ROOT); if (!ct.contains("json") || ct.contains("event-stream")) return false;
        // A compressed body could not be parsed from its raw bytes, so only a missing, empty or
        // identity encoding qualifies.
        if (encoding != null && !encoding.trim().isEmpty() && !encoding.trim().equalsIgnoreCase("identity")) return false;
        try { URI x = new URI(url); String h = x.getHost();
            // Without trustedTest, only https on the default port or 443 and one of two fixed
            // hosts qualify; with it, http or https to any host and port. Either way, user info, a
            // query or a fragment disqualify the URL.
            if(h==null||(!trustedTest&&!"https".equalsIgnoreCase(x.getScheme()))||(trustedTest&&!"http".equalsIgnoreCase(x.getScheme())&&!"https".equalsIgnoreCase(x.getScheme()))||x.getUserInfo()!=null||x.getRawQuery()!=null||x.getRawFragment()!=null||(!trustedTest&&x.getPort()!=-1&&x.getPort()!=443)) return false; h=h.toLowerCase(Locale.ROOT); if(!trustedTest&&!h.equals("open.bigmodel.cn")&&!h.equals("api.z.ai")) return false;
            // Paths must match exactly, except that /api/monitor also matches everything beneath
            // it.
            String p=x.getRawPath(); if(p==null)return false; return p.equals("/api/v1")||p.equals("/api/v1/responses")||p.equals("/api/monitor")||p.startsWith("/api/monitor/")||p.equals("/api/anthropic/v1/messages")||p.equals("/api/coding/paas/v4/messages")||p.equals("/api/coding/paas/v4/chat/completions"); } catch (Exception e){return false;}
    }
    static int codeStatus(int code) {
        // 1220 is checked before the 1210–1229 range, so it maps to 403 rather than 400; codes
        // outside every range, including 0, map to 502.
        if (code >= 1000 && code <= 1005) return 401; if (code == 1113 || (code >= 1302 && code <= 1399)) return 429; if (code == 1220) return 403; if (code == 3012) return 405; if ((code >= 1210 && code <= 1229) || code == 1261 || code == 1301) return 400; return 502;
    }
}
