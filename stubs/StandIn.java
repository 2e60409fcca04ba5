/*
 * Stand-in for every upstream that All In talks to and that can't be had here: the LLM providers,
 * their sign-in pages and the quirks update server. One small server on 127.0.0.1:3426 takes plain
 * HTTP, absolute-form proxy requests and CONNECT tunnels (TLS ended with target/stubs/stubs.p12),
 * then hands each request to the handler of its host. The app reaches it through its own setting:
 * config.json "network": {"mode":"http_proxy","host":"127.0.0.1","port":3426}, or a provider
 * baseUrl of http://127.0.0.1:3426/... Every answer is computed from the request.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandIn {
    public static final int PORT = 3426;
    private static ServerSocket server;
    private static SSLContext tls;

    /** One request as the upstream sees it. */
    public static final class Request {
        public String method, host, path, query = "";
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** Writes the whole answer on the connection; the connection closes after it. */
    public interface Handler {
        void handle(Request request, OutputStream out) throws IOException;
    }

    private StandIn() {}

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        server.setReuseAddress(true);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket), "stand-in");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30_000);
            Request request = read(s.getInputStream(), null);
            if (request == null) return;
            if ("CONNECT".equals(request.method)) {
                String target = request.path;
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(s, target, s.getPort(), true);
                secure.setUseClientMode(false);
                try (SSLSocket t = secure) {
                    Request inner = read(t.getInputStream(), target.replaceFirst(":\\d+$", ""));
                    if (inner != null) dispatch(inner, t.getOutputStream());
                }
                return;
            }
            dispatch(request, s.getOutputStream());
        } catch (Exception ignored) {
        }
    }

    private static void dispatch(Request request, OutputStream out) throws IOException {
        handlerFor(request).handle(request, out);
        out.flush();
    }

    /** The stand-in of each upstream host. */
    static Handler handlerFor(Request request) {
        switch (request.host) {
            case "127.0.0.1": case "localhost":
                return request.path.endsWith("/messages") ? AnthropicUpstream::handle : OpenAiUpstream::handle;
            case "zcode.z.ai": case "api.z.ai": case "bigmodel.cn": case "open.bigmodel.cn":
                return ZCodeUpstream::handle;
            case "www.trae.cn": case "api.trae.cn": case "trae-api-cn.mchost.guru":
                return TraeUpstream::handle;
            case "qoder.cn": case "openapi.qoder.com.cn": case "gateway.qoder.com.cn":
                return QoderUpstream::handle;
            case "xiaohuanxiong.com":
                return RaccoonUpstream::handle;
            case "copilot.tencent.com": case "www.workbuddy.ai":
                return WorkBuddyUpstream::handle;
            case "agent.minimax.cn": case "account.minimax.cn":
                return MiniMaxUpstream::handle;
            case "account.xfinfr.com": case "loomyad.xunfei.cn":
                return LoomyUpstream::handle;
            case "chat.deepseek.com":
                return DeepSeekUpstream::handle;
            case "ai.catpaw.meituan.com":
                return CatPawUpstream::handle;
            case "api.cline.bot":
                return ClineUpstream::handle;
            case "api.anthropic.com":
                return AnthropicUpstream::handle;
            case "chatgpt.com":
                return request.path.endsWith("/wham/usage") ? PlatformUpstream::handle : OpenAiUpstream::handle;
            case "api.openai.com": case "api.deepseek.com": case "openrouter.ai": case "api.siliconflow.cn":
            case "api.hunyuan.cloud.tencent.com":
                return OpenAiUpstream::handle;
            default:
                return PlatformUpstream::handle;
        }
    }

    /** Reads one HTTP/1.1 request; tlsHost is the tunnel's host for origin-form requests inside it. */
    private static Request read(InputStream in, String tlsHost) throws Exception {
        String line = line(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        Request r = new Request();
        r.method = parts[0];
        String target = parts[1];
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        if ("CONNECT".equals(r.method)) {
            r.path = target;
            r.host = target.replaceFirst(":\\d+$", "");
            return r;
        }
        URI uri = target.startsWith("http") ? new URI(target) : new URI("http://" + (tlsHost != null ? tlsHost : r.header("host")) + target);
        r.host = uri.getHost();
        r.path = uri.getRawPath();
        r.query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String length = r.header("content-length");
        if (length != null) {
            // Only a body with Content-Length is read; a request sent with Transfer-Encoding:
            // chunked reaches its handler with an empty body, whereas an HTTP/1.1 server must
            // accept chunked request bodies.
            r.body = in.readNBytes(Integer.parseInt(length.trim()));
        }
        return r;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') if (b != '\r') out.write(b);
        if (b < 0 && out.size() == 0) return null;
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    /** A whole answer with a Content-Length. */
    public static void reply(OutputStream out, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every status below 400 goes out with the reason phrase OK and every other status with
        // Error, where HTTP servers usually send each code's own phrase; clients go by the number,
        // not the phrase.
        out.write(("HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
    }

    /** Starts an event stream that runs until the connection closes; write events, then return. */
    public static void beginEvents(OutputStream out) throws IOException {
        out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            char[] password = System.getProperty("stubs.password", "allin-stubs").toCharArray();
            try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/stubs.p12"))) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
        }
        return tls;
    }
}
