/*
 * Classifies request paths into model API, management and public routes, and decides whether a
 * request's Host and Origin headers are acceptable. Hosts must be localhost or IP literals.
 * Origins must be plain http and match the Host, and an Origin of "null" falls back to a
 * management credential.
 */
package com.ralvevio.allin;

import java.net.URI;
import java.util.Map;

/** Classifies gateway request paths and checks the Host and Origin headers of incoming requests. */
final class GatewayAccessPolicy {
  /**
   * Only "/responses" is rewritten, so model() treats it the same as "/v1/responses".
   */
  static String canonical(String path) { return "/responses".equals(path) ? "/v1/responses" : path; }
  static boolean responses(String path) { return "/responses".equals(path) || "/v1/responses".equals(path); }
  static boolean model(String path) { String s=canonical(path); return "/v1/chat/completions".equals(s) || "/v1/messages".equals(s) || "/v1/responses".equals(s) || "/v1/models".equals(s) || "/v1/images/generations".equals(s) || "/backend-api/codex/responses".equals(s) || "/backend-api/codex/responses/compact".equals(s) || "/backend-api/codex/models".equals(s); }
  /**
   * "/api/health" is left out here because publicRoute covers it.
   */
  static boolean management(String path) { return path != null && ("/api".equals(path) || path.startsWith("/api/")) && !"/api/health".equals(path); }
  /** Pages, icons, the auth callback and the health check. */
  static boolean publicRoute(String path) { return "/".equals(path) || "/index.html".equals(path) || "/dashboard.html".equals(path) || "/icon.png".equals(path) || "/favicon.ico".equals(path) || "/favicon.png".equals(path) || "/auth/callback".equals(path) || "/api/health".equals(path) || (path != null && path.matches("/provider-icons/[a-z0-9_-]+\\.(svg|png)")); }
  static boolean known(String path) { return model(path) || management(path) || publicRoute(path); }
  /**
   * Header names are looked up in lowercase; the "Bearer " prefix is matched ignoring case over
   * its 7 characters before the rest is trimmed.
   */
  static boolean managementCredential(java.util.Map<String, String> headers) { if (headers == null) return false; if (GatewayManagementCredential.matches(headers.get("x-all-in-management"))) return true; String auth = headers.get("authorization"); return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) && GatewayManagementCredential.matches(auth.substring(7).trim()); }
  static boolean hostAllowed(String authority) {
    if (authority == null || authority.isEmpty()) return false;
    try {
      URI uri = new URI("http://" + authority); String host = uri.getHost();
      if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !"".equals(uri.getRawPath()) || host == null || uri.getPort() < -1 || uri.getPort() > 65535) return false;
      if ("localhost".equalsIgnoreCase(host)) return true; if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1); if (host.indexOf(':') >= 0) return host.matches("[0-9a-fA-F:.]+");
      // The -1 limit keeps empty parts, so "1.2.3." splits into four parts and fails on the empty
      // one.
      String[] parts = host.split("\\.", -1); if (parts.length != 4) return false; for (String p : parts) if (!p.matches("[0-9]{1,3}") || Integer.parseInt(p) > 255) return false; return true;
    } catch (Exception ignored) { return false; }
  }
  static boolean originAllowed(java.util.Map<String, String> headers) {
    if (headers == null) return false; String host = headers.get("host"), origin = headers.get("origin"); if (host == null || !hostAllowed(host)) return false; if (origin == null) return true; if ("null".equals(origin)) return managementCredential(headers); if (host == null || !hostAllowed(host)) return false; try { URI u = new URI(origin), target = new URI("http://" + host); if (!"http".equals(u.getScheme()) || u.getUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null || !u.getRawPath().isEmpty()) return false; int uPort = u.getPort() < 0 ? 80 : u.getPort(), targetPort = target.getPort() < 0 ? 80 : target.getPort(); return u.getHost() != null && u.getHost().equalsIgnoreCase(target.getHost()) && uPort == targetPort; } catch (Exception ignored) { return false; }
  }
}
