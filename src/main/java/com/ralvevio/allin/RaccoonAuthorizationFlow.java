package com.ralvevio.allin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Loopback OAuth callback receiver used by Raccoon's desktop browser flow. */
public final class RaccoonAuthorizationFlow implements AutoCloseable {
  public static final String AUTHORIZE_URL = "https://xiaohuanxiong.com/code/authorize";
  public static final String CALLBACK_PATH = "/auth/callback";
  /**
   * Ten minutes, which is also the largest timeout the constructor accepts.
   */
  public static final long DEFAULT_TIMEOUT_MILLIS = 10 * 60 * 1000L;

  /**
   * The request line may use up to 8 KiB. The byte counter carries on into the headers, so 16 KiB
   * caps the request line and all headers together.
   */
  private static final int MAX_REQUEST_LINE = 8 * 1024;
  private static final int MAX_HEADER_BYTES = 16 * 1024;

  public interface Listener {
    void onCallback(Callback callback);
  }

  /**
   * A successful callback has a non-empty code. Denied and timed-out callbacks carry an empty
   * code.
   */
  public static final class Callback {
    public final String code;
    public final boolean denied;
    public final boolean timedOut;

    private Callback(String code, boolean denied, boolean timedOut) {
      this.code = code;
      this.denied = denied;
      this.timedOut = timedOut;
    }
  }

  private static final class Request {
    final String method;
    final String target;
    /**
     * Null when the request had no Host header, which validHost then rejects.
     */
    final String host;

    Request(String method, String target, String host) {
      this.method = method;
      this.target = target;
      this.host = host;
    }
  }

  private final ServerSocket server;
  private final Listener listener;
  /**
   * 64 lowercase hex characters, sent in authorizeUrl and required back unchanged in every
   * callback.
   */
  private final String state;
  /**
   * A monotonic deadline read by both acceptLoop and validateQuery, so late navigations are
   * rejected too.
   */
  private final long deadlineNanos;
  private final AtomicBoolean finished = new AtomicBoolean();
  private final Thread acceptThread;

  /**
   * The timeout must be above zero and at most DEFAULT_TIMEOUT_MILLIS. The accept thread starts
   * last, after every field it reads is assigned.
   */
  private RaccoonAuthorizationFlow(long timeoutMillis, Listener listener) throws IOException {
    if (timeoutMillis <= 0
        || timeoutMillis > DEFAULT_TIMEOUT_MILLIS
        || listener == null) {
      throw new IllegalArgumentException("invalid Raccoon authorization flow arguments");
    }
    this.listener = listener;
    this.state = randomState();
    this.server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
    // accept wakes every second, so the loop can notice the deadline or a finished flag set by
    // another thread.
    server.setSoTimeout(1000);
    this.deadlineNanos =
        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    acceptThread = new Thread(this::acceptLoop, "raccoon-oauth-callback");
    acceptThread.setDaemon(true);
    acceptThread.start();
  }

  public static RaccoonAuthorizationFlow start(Listener listener) throws IOException {
    return new RaccoonAuthorizationFlow(DEFAULT_TIMEOUT_MILLIS, listener);
  }

  /**
   * Same as start, but allows a shorter deadline.
   */
  static RaccoonAuthorizationFlow startForTest(long timeoutMillis, Listener listener)
      throws IOException {
    return new RaccoonAuthorizationFlow(timeoutMillis, listener);
  }

  /**
   * The state is hex, so it needs no encoding. The redirect points at this instance's bound port.
   */
  public String authorizeUrl() {
    int port = server.getLocalPort();
    String redirect = "http://127.0.0.1:" + port + CALLBACK_PATH;
    return AUTHORIZE_URL
        + "?login_source=desktop"
        + "&appname="
        + encode("办公小浣熊客户端")
        + "&state="
        + state
        + "&desktop_callback=loopback"
        + "&redirect="
        + encode(redirect);
  }

  public String stateForTest() {
    return state;
  }

  public int portForTest() {
    return server.getLocalPort();
  }

  public boolean ownsCallbackUrl(String rawUrl) {
    try {
      URI uri = new URI(rawUrl);
      return "http".equalsIgnoreCase(uri.getScheme())
          && "127.0.0.1".equals(uri.getHost())
          && uri.getPort() == server.getLocalPort()
          && uri.getRawUserInfo() == null
          && CALLBACK_PATH.equals(uri.getPath())
          && uri.getRawFragment() == null;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Completes the flow from a navigation to this flow's callback URL. Returns true only
   * when the URL belongs to this flow and its query validates.
   */
  public boolean acceptCallbackNavigation(String rawUrl) {
    // The finished check is only a fast exit. complete still guards against a race with the accept
    // thread.
    if (!ownsCallbackUrl(rawUrl) || finished.get()) return false;
    try {
      URI uri = new URI(rawUrl);
      Callback callback = validateQuery(uri.getRawQuery());
      if (callback == null) return false;
      complete(callback);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Each rejected connection gets an error reply and the loop continues, so a stray request never
   * ends the flow. Every socket is closed in the finally block.
   */
  private void acceptLoop() {
    while (!finished.get() && System.nanoTime() < deadlineNanos) {
      Socket socket = null;
      try {
        socket = server.accept();
        socket.setSoTimeout(3000);
        // Non-loopback peers are refused before any of the request is read.
        if (!socket.getInetAddress().isLoopbackAddress()) {
          reply(socket, 403, "Forbidden");
          continue;
        }
        Request request = readRequest(socket);
        if (request == null
            || !validHost(request.host)
            || !"GET".equals(request.method)) {
          reply(socket, 400, "Invalid callback");
          continue;
        }
        // A malformed target throws URISyntaxException, which the generic catch answers with a
        // 400.
        URI uri = new URI(request.target);
        if (!uri.getPath().equals(CALLBACK_PATH)) {
          reply(socket, 404, "Not found");
          continue;
        }
        Callback callback = validateQuery(uri.getRawQuery());
        if (callback == null) {
          reply(socket, 400, "Callback validation failed");
          continue;
        }
        // The page is written before complete, so the browser gets its answer before the listener
        // runs. If writing fails, the catch sends a 400 and the loop keeps waiting.
        reply(socket, 200, "Authorization received. Return to All In.");
        complete(callback);
        return;
      } catch (SocketTimeoutException timedOut) {
        // Loop again so the deadline is re-checked.
      } catch (Exception ignored) {
        // After close, accept throws with no socket, and the loop then exits on the finished flag.
        if (socket != null) {
          try {
            reply(socket, 400, "Invalid callback");
          } catch (Exception ignoredToo) {
          }
        }
      } finally {
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException ignored) {
          }
        }
      }
    }
    // Reached on the deadline or after close. The flag check stops a timeout from being reported
    // when close or a navigation already finished the flow.
    if (!finished.get()) complete(new Callback("", false, true));
  }

  private boolean validHost(String host) {
    return host != null && host.equals("127.0.0.1:" + server.getLocalPort());
  }

  /**
   * The state must appear exactly once and match. Then error is checked before code. For example,
   * state plus error=access_denied gives a denied callback, state plus code=abc gives code abc,
   * and two code values are rejected.
   */
  private Callback validateQuery(String rawQuery) {
    if (System.nanoTime() >= deadlineNanos || finished.get()) return null;

    Map<String, List<String>> values = parseQuery(rawQuery);
    if (values == null || values.get("state") == null || values.get("state").size() != 1) {
      return null;
    }
    if (!constantTimeEquals(state, values.get("state").get(0))) return null;

    // An error must be single and non-empty and must not come together with a code, or the query
    // is rejected.
    if (values.get("error") != null) {
      // Provider-controlled error text and error_description are discarded.
      if (values.containsKey("code")
          || values.get("error").size() != 1
          || values.get("error").get(0).isEmpty()) return null;
      return new Callback("", true, false);
    }

    // Callbacks carrying code_verifier or redirect_uri are rejected.
    if (values.containsKey("code_verifier") || values.containsKey("redirect_uri")) {
      return null;
    }

    List<String> codes = values.get("code");
    if (codes == null || codes.size() != 1) return null;
    String code = codes.get(0);
    // Uses the same 1 to 4096 character limit that RaccoonLoginProtocol.exchangeBody enforces.
    if (code.isEmpty() || code.length() > 4096) return null;
    return new Callback(code, false, false);
  }

  /**
   * Returns null for a null query, a query over 12 KiB, or bad percent-encoding such as %zz. An
   * empty query gives an empty map, which then fails the state check. A part without '=' gets the
   * value "". Because of the -1 limit, a trailing '&' adds an empty name.
   */
  private static Map<String, List<String>> parseQuery(String rawQuery) {
    if (rawQuery == null || rawQuery.length() > 12 * 1024) return null;
    Map<String, List<String>> result = new HashMap<>();
    if (rawQuery.isEmpty()) return result;
    try {
      for (String part : rawQuery.split("&", -1)) {
        int equals = part.indexOf('=');
        String name = URLDecoder.decode(equals < 0 ? part : part.substring(0, equals), "UTF-8");
        String value =
            URLDecoder.decode(equals < 0 ? "" : part.substring(equals + 1), "UTF-8");
        result.computeIfAbsent(name, ignored -> new ArrayList<String>()).add(value);
      }
      return result;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * The request line must have three single-space-separated parts, an HTTP/1.0 or 1.1 version and
   * a target starting with '/'. A header with no name before its colon, a second Host header, or
   * end of stream before the blank line all give null.
   */
  private Request readRequest(Socket socket) throws IOException {
    BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
    int usedHeaderBytes[] = new int[] {0};
    String requestLine = readLine(input, usedHeaderBytes, MAX_REQUEST_LINE);
    if (requestLine == null || requestLine.isEmpty()) return null;
    String[] parts = requestLine.split(" ", -1);
    if (parts.length != 3
        || !parts[2].matches("HTTP/1\\.[01]")
        || !parts[1].startsWith("/")) {
      return null;
    }

    String host = null;
    String line;
    while ((line = readLine(input, usedHeaderBytes, MAX_HEADER_BYTES)) != null) {
      if (line.isEmpty()) return new Request(parts[0], parts[1], host);
      int separator = line.indexOf(":");
      if (separator <= 0) return null;
      String name = line.substring(0, separator).trim();
      String value = line.substring(separator + 1).trim();
      if ("host".equalsIgnoreCase(name)) {
        if (host != null) return null;
        host = value;
      }
    }
    return null;
  }

  /**
   * Only CRLF ends a line. A lone CR is kept as data, and a bare LF stays inside the line. Every
   * byte counts toward the shared limit, and reaching it throws, which acceptLoop answers with a
   * 400.
   */
  private static String readLine(
      BufferedInputStream input, int[] usedHeaderBytes, int maxBytes) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    boolean carriageReturn = false;
    while (usedHeaderBytes[0] < maxBytes) {
      int value = input.read();
      if (value < 0) return null;
      usedHeaderBytes[0]++;
      if (carriageReturn) {
        if (value == '\n') return new String(output.toByteArray(), StandardCharsets.US_ASCII);
        output.write('\r');
        carriageReturn = false;
      }
      if (value == '\r') carriageReturn = true;
      else output.write(value);
    }
    throw new IOException("callback headers too large");
  }

  /**
   * Any status other than 200, 403 or 404 gets the reason Bad Request. Content-Length is the UTF-8
   * byte count, not the character count.
   */
  private void reply(Socket socket, int status, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    BufferedOutputStream output =
        new BufferedOutputStream(socket.getOutputStream());
    String reason =
        status == 200 ? "OK" :
            status == 403 ? "Forbidden" :
                status == 404 ? "Not Found" :
                    "Bad Request";
    String headers =
        "HTTP/1.1 "
            + status
            + " "
            + reason
            + "\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Length: "
            + body.length
            + "\r\n"
            + "Cache-Control: no-store\r\nPragma: no-cache\r\n"
            + "Referrer-Policy: no-referrer\r\n"
            + "Connection: close\r\n\r\n";
    output.write(headers.getBytes(StandardCharsets.US_ASCII));
    output.write(body);
    output.flush();
  }

  /**
   * The compare-and-set allows only one delivery. Closing the server makes a blocked accept fail
   * so the loop ends. The listener runs on whichever thread called complete.
   */
  private void complete(Callback callback) {
    if (!finished.compareAndSet(false, true)) return;
    try {
      server.close();
    } catch (IOException ignored) {
    }
    listener.onCallback(callback);
  }

  @Override
  public void close() {
    // Unlike complete, this never calls the listener.
    if (finished.compareAndSet(false, true)) {
      try {
        server.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * 32 SecureRandom bytes, each written as two lowercase hex digits.
   */
  private static String randomState() {
    byte[] value = new byte[32];
    new SecureRandom().nextBytes(value);
    char[] hex = "0123456789abcdef".toCharArray();
    StringBuilder builder = new StringBuilder(value.length * 2);
    for (byte item : value) {
      builder.append(hex[(item >>> 4) & 0x0f]).append(hex[item & 0x0f]);
    }
    return builder.toString();
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * MessageDigest.isEqual compares the bytes without stopping at the first difference, and returns
   * false when the lengths differ.
   */
  private static boolean constantTimeEquals(String expected, String actual) {
    if (actual == null) return false;
    return MessageDigest.isEqual(
        expected.getBytes(StandardCharsets.US_ASCII), actual.getBytes(StandardCharsets.US_ASCII));
  }
}
