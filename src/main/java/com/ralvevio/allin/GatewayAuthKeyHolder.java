package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/** Caches the gateway authKey read from config.json. */
final class GatewayAuthKeyHolder {
  private static File filesDir;
  private static String cached;

  private GatewayAuthKeyHolder() {}

  static synchronized void init(File dir) {
    // Moving to a different directory drops the cache, so the old directory's key is never
    // returned.
    boolean changed = filesDir == null ? dir != null : !filesDir.equals(dir);
    if (changed) cached = null;
    filesDir = dir;
    GatewayManagementCredential.init(dir);
  }

  /** Returns the configured server authKey, or {@code ""} when none is set or it cannot be read. */
  static synchronized String get() {
    // An empty key is stored but not served from the cache. config.json is reread on every call
    // until a non-empty key appears.
    if (cached != null && !cached.isEmpty()) return cached;
    if (filesDir == null) return "";
    FileInputStream in = null;
    try {
      File f = new File(filesDir, "config.json");
      if (!f.exists()) return "";
      String key;
      in = new FileInputStream(f);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      int n;
      while ((n = in.read(b)) != -1) bo.write(b, 0, n);
      JSONObject cfg = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
      JSONObject srv = cfg.optJSONObject("server");
      key = srv == null ? "" : srv.optString("authKey", "").trim(); cached = key;
      return key;
    } catch (Throwable ignored) {
      return "";
    } finally {
      if (in != null) {
        try { in.close(); } catch (Throwable ignored) {}
      }
    }
  }

  /** Drops the cached key so the next {@link #get()} rereads config.json. */
  static synchronized void invalidate() { cached = null; }
}
