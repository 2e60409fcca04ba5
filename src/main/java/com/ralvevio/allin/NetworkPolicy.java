/*
 * Holds the outbound network policy as an immutable Snapshot in one of four modes (default,
 * direct, http_proxy or blocked) and uses it to open HTTP connections and raw tunnel sockets.
 * configure parses a JSON object and publishes the result process-wide, while use pins a snapshot
 * on the calling thread until its Scope is closed. capture prefers the thread's pinned snapshot
 * over the process-wide one. Snapshot picks a route per target: loopback hosts and direct mode go
 * without a proxy, http_proxy uses the configured address, blocked refuses other hosts, and
 * default defers to the platform's proxy selection.
 */
package com.ralvevio.allin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class NetworkPolicy {
  /**
   * Volatile so a snapshot published by configure or block is seen by other threads without
   * locking; starts in default mode.
   */
  private static volatile Snapshot current = new Snapshot("default", null, 0);
  /**
   * Per-thread override installed by Scope; holds null when no scope is active on the thread.
   */
  private static final ThreadLocal<Snapshot> scoped = new ThreadLocal<>();

  private NetworkPolicy() {}

  public static Snapshot current() {
    return current;
  }

  public static Snapshot snapshot() {
    return current;
  }

  /** Returns the snapshot scoped to this thread, or the process-wide snapshot if no scope is active. */
  public static Snapshot capture() {
    Snapshot s = scoped.get();
    return s == null ? current : s;
  }

  /** Returns the snapshot scoped to this thread, or null if none is active. */
  public static Snapshot currentScope() {
    return scoped.get();
  }

  /** Pins a snapshot on this thread until the returned scope is closed. */
  public static Scope use(Snapshot snapshot) {
    if (snapshot == null) throw new IllegalArgumentException("null snapshot");
    return new Scope(snapshot);
  }

  /**
   * Blocked mode can only be set here, because parse accepts no such mode; threads with an active
   * scope keep their pinned snapshot.
   */
  public static void block() {
    current = new Snapshot("blocked", null, 0);
  }

  /**
   * Parsing finishes before the assignment, so invalid input throws and leaves the current policy
   * unchanged.
   */
  public static Snapshot configure(JSONObject network) {
    Snapshot snapshot = parse(network);
    current = snapshot;
    return snapshot;
  }

  /** Validates and creates a complete snapshot without changing process state. */
  public static Snapshot parse(JSONObject network) {
    // A null object yields default mode.
    if (network == null) return new Snapshot("default", null, 0);
    Object modeValue = network.opt("mode");
    if (!(modeValue instanceof String)) throw new IllegalArgumentException("mode required");
    String mode = (String) modeValue;
    if (!mode.equals("default")
        && !mode.equals("direct")
        && !mode.equals("http_proxy"))
      throw new IllegalArgumentException("invalid mode");
    // Only http_proxy may carry extra keys, and only host and port; for example
    // {"mode":"direct","port":80} throws "unknown field".
    Iterator<String> fields = network.keys();
    while (fields.hasNext()) {
      String field = fields.next();
      if (field.equals("mode")) continue;
      if (!mode.equals("http_proxy") || (!field.equals("host") && !field.equals("port")))
        throw new IllegalArgumentException("unknown field");
    }
    if (!mode.equals("http_proxy")) return new Snapshot(mode, null, 0);
    Object hostValue = network.opt("host");
    Object portValue = network.opt("port");
    if (!(hostValue instanceof String) || !(portValue instanceof Number))
      throw new IllegalArgumentException("host and integer port required");
    String host = validHost((String) hostValue);
    Number port = (Number) portValue;
    // Range and whole-number check through double: 8080.5 fails the floor test and 70000 fails the
    // range. The type check below then rejects Float and Double even when the value is whole, such
    // as 8080.0. Because the range is already bounded, intValue cannot overflow.
    double value = port.doubleValue();
    if (value < 1 || value > 65535 || value != Math.floor(value))
      throw new IllegalArgumentException("invalid port");
    if (!(portValue instanceof Byte)
        && !(portValue instanceof Short)
        && !(portValue instanceof Integer)
        && !(portValue instanceof Long)
        && !(portValue instanceof BigInteger))
      throw new IllegalArgumentException("port must be integer");
    return new Snapshot(mode, host, port.intValue());
  }

  /**
   * Returns the host with one outer pair of brackets removed, so "[::1]" becomes "::1". Whitespace
   * padding, more than 253 characters, control or non-ASCII characters and URL delimiters are all
   * rejected. A name containing a colon must be accepted by InetAddress as an IPv6 address;
   * anything else must consist only of letters, digits, dots, underscores and hyphens.
   */
  private static String validHost(String host) {
    if (host == null || host.isEmpty() || !host.equals(host.trim()))
      throw new IllegalArgumentException("invalid host");
    if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
    if (host.isEmpty() || host.length() > 253) throw new IllegalArgumentException("invalid host");
    for (int i = 0; i < host.length(); i++) {
      char c = host.charAt(i);
      if (c <= 0x20 || c >= 0x7f || "/\\@?#[]%".indexOf(c) >= 0)
        throw new IllegalArgumentException("invalid host");
    }
    if (host.indexOf(':') >= 0) {
      try {
        if (!(InetAddress.getByName(host) instanceof Inet6Address))
          throw new IllegalArgumentException("invalid IPv6");
      } catch (UnknownHostException e) {
        throw new IllegalArgumentException("invalid IPv6");
      }
    } else if (!host.matches("[A-Za-z0-9._-]+"))
      throw new IllegalArgumentException("invalid host");
    return host;
  }

  private static boolean loopback(String host) {
    if (host == null) return false;
    if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
    if (host.equalsIgnoreCase("localhost")) return true;
    if (host.indexOf(':') >= 0) {
      try {
        return InetAddress.getByName(host).isLoopbackAddress();
      } catch (Exception e) {
        return false;
      }
    }
    if (!host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) return false;
    String[] parts = host.split("\\.");
    try {
      for (String part : parts) {
        if (part.length() > 3 || Integer.parseInt(part) > 255) return false;
      }
      return Integer.parseInt(parts[0]) == 127;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Routes through the thread's scoped snapshot when one is active.
   */
  public static HttpURLConnection openHttp(String url) throws IOException {
    return capture().openHttp(url);
  }

  /**
   * Immutable; host and port are set only in http_proxy mode, otherwise they are null and 0.
   */
  public static final class Snapshot {
    public final String mode;
    public final String host;
    public final int port;

    private Snapshot(String mode, String host, int port) {
      this.mode = mode;
      this.host = host;
      this.port = port;
    }

    public JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("mode", mode);
        if (host != null) {
          json.put("host", host);
          json.put("port", port);
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      return json;
    }

    /**
     * The loopback test runs before the mode checks, so loopback hosts skip any proxy and stay
     * reachable even in blocked mode. In default mode the plain openConnection leaves proxy choice
     * to the platform. The scheme check limits the URL to http and https.
     */
    public HttpURLConnection openHttp(String spec) throws IOException {
      URL url = new URL(spec);
      if (!url.getProtocol().equalsIgnoreCase("http")
          && !url.getProtocol().equalsIgnoreCase("https"))
        throw new IOException("unsupported URL scheme");
      if (this.mode.equals("blocked") && !loopback(url.getHost()))
        throw new IOException("Outbound network configuration is invalid");
      URLConnection connection;
      if (loopback(url.getHost()) || this.mode.equals("direct")) {
        connection = url.openConnection(Proxy.NO_PROXY);
      } else if (this.mode.equals("http_proxy")) {
        connection =
            url.openConnection(
                new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(this.host, this.port)));
      } else {
        connection = url.openConnection();
      }
      return (HttpURLConnection) connection;
    }

    /**
     * In default mode, asks the system ProxySelector about an https URI for the target and uses
     * only the first entry. A missing selector means a direct connection, and SOCKS entries are
     * rejected.
     */
    private Proxy select(String target, int targetPort) throws IOException {
      if (loopback(target) || this.mode.equals("direct")) return Proxy.NO_PROXY;
      if (this.mode.equals("blocked"))
        throw new IOException("Outbound network configuration is invalid");
      if (this.mode.equals("http_proxy"))
        return new Proxy(
            Proxy.Type.HTTP, InetSocketAddress.createUnresolved(this.host, this.port));
      ProxySelector selector = ProxySelector.getDefault();
      if (selector == null) return Proxy.NO_PROXY;
      try {
        List<Proxy> selected = selector.select(new URI("https", null, target, targetPort, null, null, null));
        if (selected == null || selected.isEmpty() || selected.get(0) == null)
          throw new IOException("proxy selection failed");
        Proxy proxy = selected.get(0);
        if (proxy.type() != Proxy.Type.DIRECT && proxy.type() != Proxy.Type.HTTP)
          throw new IOException("unsupported system proxy type");
        return proxy;
      } catch (URISyntaxException | IllegalArgumentException e) {
        throw new IOException("proxy selection failed", e);
      }
    }

    /**
     * The target is validated first, so a malformed host throws IllegalArgumentException, and
     * blocked mode throws IOException for any non-loopback target.
     */
    public boolean isDirectFor(String target, int port) throws IOException {
      return select(validHost(target), port).type() == Proxy.Type.DIRECT;
    }

    /**
     * Returns a connected socket that the caller owns, either straight to the target or through an
     * HTTP proxy after a CONNECT that returned 200. On any failure the socket is closed before the
     * exception propagates.
     */
    public Socket connectTunnel(String target, int targetPort, int connectMs, int readMs)
        throws IOException {
      target = validHost(target);
      if (targetPort < 1
          || targetPort > 65535
          || connectMs <= 0
          || readMs <= 0)
        throw new IllegalArgumentException("invalid connection parameters");
      Proxy proxy = select(target, targetPort);
      // NO_PROXY stops the socket from applying system SOCKS settings; the proxy chosen by select
      // is dialed explicitly below.
      Socket socket = new Socket(Proxy.NO_PROXY);
      try {
        if (proxy.type() == Proxy.Type.DIRECT)
          socket.connect(new InetSocketAddress(target, targetPort), connectMs);
        else {
          if (!(proxy.address() instanceof InetSocketAddress))
            throw new IOException("invalid proxy address");
          InetSocketAddress p = (InetSocketAddress) proxy.address();
          // Builds a fresh address so that a proxy name left unresolved by createUnresolved is
          // resolved here.
          socket.connect(new InetSocketAddress(p.getHostString(), p.getPort()), connectMs);
        }
        socket.setSoTimeout(readMs);
        if (proxy.type() == Proxy.Type.HTTP) {
          // IPv6 targets are bracketed, e.g. ::1 on port 443 gives "[::1]:443".
          String authority =
              (target.indexOf(':') >= 0 ? "[" + target + "]" : target) + ":" + targetPort;
          OutputStream output = socket.getOutputStream();
          output.write(
              ("CONNECT "
                      + authority
                      + " HTTP/1.1\r\nHost: "
                      + authority
                      + "\r\n\r\n")
                  .getBytes(StandardCharsets.US_ASCII));
          output.flush();
          InputStream input = socket.getInputStream();
          // Caps the response header at 32768 bytes; filling it without reaching a blank line is
          // reported as oversized below.
          byte[] head = new byte[32768];
          int length = 0;
          // One deadline covers the whole header. Each read's timeout is the remaining time plus 1
          // ms, at least 1 and at most readMs; with readMs 5000 and 1200.4 ms left, the timeout is
          // 1201. Reading single bytes leaves any tunneled data after the blank line unread in the
          // stream.
          long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(readMs);
          // Read the proxy response header byte by byte until the blank line, within one overall deadline.
          while (length < head.length) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) throw new SocketTimeoutException("proxy header deadline exceeded");
            long milliseconds = TimeUnit.NANOSECONDS.toMillis(remaining);
            socket.setSoTimeout((int)Math.max(1, Math.min(readMs, milliseconds + 1)));
            int value = input.read();
            if (value == -1) break;
            head[length++] = (byte) value;
            if (length >= 4
                && head[length - 4] == '\r'
                && head[length - 3] == '\n'
                && head[length - 2] == '\r'
                && head[length - 1] == '\n')
              break;
          }
          // Restores the full read timeout for the caller's use of the tunnel.
          socket.setSoTimeout(readMs);
          if (length < 4
              || head[length - 4] != '\r'
              || head[length - 3] != '\n'
              || head[length - 2] != '\r'
              || head[length - 1] != '\n')
            throw new IOException("incomplete or oversized proxy response");
          // The status line runs up to the first CRLF and must be HTTP/1.0 or 1.1 with code 200;
          // "HTTP/1.1 200 Connection established" passes, while "HTTP/1.1 407 Proxy Authentication
          // Required" fails.
          int lineEnd = 0;
          while (lineEnd + 1 < length && (head[lineEnd] != '\r' || head[lineEnd + 1] != '\n')) lineEnd++;
          String status = new String(head, 0, lineEnd, StandardCharsets.US_ASCII);
          if (!status.matches("HTTP/1\\.[01] 200(?: [^\\r\\n]*)?"))
            throw new IOException("proxy CONNECT rejected");
        }
        return socket;
      } catch (IOException | RuntimeException e) {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
        throw e;
      }
    }
  }

  /**
   * Nested scopes restore in reverse order. close acts on the ThreadLocal of whichever thread
   * calls it, so it belongs on the opening thread, typically in try-with-resources; a second close
   * does nothing.
   */
  public static final class Scope implements AutoCloseable {
    private final Snapshot previous;
    private boolean closed;

    private Scope(Snapshot s) {
      // Remembers the outer scope so that closing this one reinstates it.
      previous = scoped.get();
      scoped.set(s);
    }

    @Override
    public void close() {
      if (closed) return;
      closed = true;
      // Removes the value rather than setting null when there was no outer scope, so no entry
      // lingers on a reused thread.
      if (previous == null) scoped.remove();
      else scoped.set(previous);
    }
  }
}
