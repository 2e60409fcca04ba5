/*
 * Checks an HTTP method and a path-plus-query, returning them as a Request or throwing
 * IllegalArgumentException. A null or blank method becomes GET; any other method is upper-cased
 * and matched against a fixed list. The path must be printable ASCII without spaces, and it gains
 * a leading slash if it lacks one. It is refused when it could be read as an absolute or
 * scheme-relative URI, or when it carries a fragment, a backslash, or a percent-encoded CR, LF or
 * NUL.
 */
package com.ralvevio.allin;

import java.util.Locale;

public final class BridgeRequestValidator {
  private BridgeRequestValidator() {}

  private static final String[] ALLOWED_METHODS = new String[] {
    "GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS"
  };

  public static final int MAX_METHOD_LENGTH = 16;

  public static final int MAX_PATH_LENGTH = 8192;

  public static final class Request {
    public final String method;

    public final String pathAndQuery;

    private Request(String method, String pathAndQuery) {
      this.method = method;
      this.pathAndQuery = pathAndQuery;
    }

    @Override
    public String toString() {
      return method + " " + pathAndQuery;
    }
  }

  public static Request validate(String method, String pathAndQuery) {
    String normalizedMethod = normalizeMethod(method);
    String normalizedPath = normalizePath(pathAndQuery);
    return new Request(normalizedMethod, normalizedPath);
  }

  static String normalizeMethod(String raw) {
    if (raw == null) {
      return "GET";
    }
    // Control characters are checked before trim, so a tab or newline anywhere is refused even
    // though trim would strip it. Plain spaces around the method are removed, so " get " becomes
    // GET.
    for (int i = 0; i < raw.length(); i++) {
      char c = raw.charAt(i);
      if (c < 0x20 || c == 0x7f) {
        throw new IllegalArgumentException("method 含控制字符");
      }
    }
    String trimmed = raw.trim();
    String upper = trimmed.toUpperCase(Locale.ROOT);
    if (upper.isEmpty()) {
      return "GET";
    }
    if (upper.length() > MAX_METHOD_LENGTH) {
      throw new IllegalArgumentException("method 长度异常（上限 " + MAX_METHOD_LENGTH + " 字符）");
    }
    // After upper-casing, only letters are allowed, so M-SEARCH is refused before the list is
    // checked.
    for (int i = 0; i < upper.length(); i++) {
      char c = upper.charAt(i);
      if (c < 'A' || c > 'Z') {
        throw new IllegalArgumentException("method 含非法字符（只允许 A-Z）");
      }
    }
    for (String allowed : ALLOWED_METHODS) {
      if (allowed.equals(upper)) {
        return upper;
      }
    }
    throw new IllegalArgumentException("method 不在白名单");
  }

  static String normalizePath(String raw) {
    if (raw == null || raw.isEmpty()) {
      return "/";
    }
    if (raw.length() > MAX_PATH_LENGTH) {
      throw new IllegalArgumentException("path 长度异常（上限 " + MAX_PATH_LENGTH + " 字符）");
    }
    // A leading // reads as a scheme-relative host, so it is refused before the character scan.
    if (raw.startsWith("//")) {
      throw new IllegalArgumentException("path 不允许绝对 URI / 协议相对形式");
    }
    for (int i = 0; i < raw.length(); i++) {
      char c = raw.charAt(i);
      if (c == '\r' || c == '\n') {
        throw new IllegalArgumentException("path 含 CRLF");
      }
      if (c < 0x20 || c == 0x7f) {
        throw new IllegalArgumentException("path 含控制字符");
      }
      if (c == ' ') {
        throw new IllegalArgumentException("path 含空白字符");
      }
      if (c > 0x7e) {
        throw new IllegalArgumentException("path 含非 ASCII 字符");
      }
    }
    String normalized = raw;
    // A relative path gains a leading slash only if no colon comes before the query: api/v1?t=a:b
    // becomes /api/v1?t=a:b, while http:x is refused.
    if (normalized.charAt(0) != '/') {
      int qIdx = normalized.indexOf('?');
      String beforeQuery = (qIdx >= 0) ? normalized.substring(0, qIdx) : normalized;
      if (beforeQuery.indexOf(':') >= 0) {
        throw new IllegalArgumentException("path 不允许绝对 URI / scheme");
      }
      normalized = "/" + normalized;
    }
    int qIdx = normalized.indexOf('?');
    String pathPart = (qIdx >= 0) ? normalized.substring(0, qIdx) : normalized;
    if (pathPart.indexOf("://") >= 0) {
      throw new IllegalArgumentException("path 不允许绝对 URI");
    }
    if (pathPart.indexOf('\\') >= 0) {
      throw new IllegalArgumentException("path 不允许反斜杠");
    }
    if (normalized.indexOf('#') >= 0) {
      throw new IllegalArgumentException("path 不允许片段标识符 #");
    }
    // Encoded CR, LF and NUL are looked for in the path part only.
    if (hasEncodedCrLfOrNul(pathPart)) {
      throw new IllegalArgumentException("path 含编码后的 CRLF/NUL");
    }
    return normalized;
  }

  private static boolean hasEncodedCrLfOrNul(String path) {
    // The bound guarantees two characters after each %. A % followed by non-hex characters is
    // skipped, while %0D decodes to 0x0d and returns true.
    for (int i = 0; i + 2 < path.length(); i++) {
      if (path.charAt(i) != '%') {
        continue;
      }
      int h1 = hexValue(path.charAt(i + 1));
      int h2 = hexValue(path.charAt(i + 2));
      if (h1 < 0 || h2 < 0) {
        continue;
      }
      int value = (h1 << 4) | h2;
      if (value == 0x0d || value == 0x0a || value == 0x00) {
        return true;
      }
    }
    return false;
  }

  private static int hexValue(char c) {
    if (c >= '0' && c <= '9') {
      return c - '0';
    }
    if (c >= 'a' && c <= 'f') {
      return c - 'a' + 10;
    }
    if (c >= 'A' && c <= 'F') {
      return c - 'A' + 10;
    }
    return -1;
  }
}
