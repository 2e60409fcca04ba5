/*
 * Fetches a provider's model ids from <base>/v1/models, following cursor pagination, and returns
 * them in first-seen order without duplicates. The base URL must be http or https with a host and
 * no user info or fragment; trailing slashes and one trailing /v1 are stripped and any configured
 * query is kept. Each page is fetched without following redirects, with time and body limits, and
 * must hold exactly one model array; pages continue while has_more is true, using last_id as
 * after_id. Every failure, including non-2xx status, limits, schema errors or a repeated cursor,
 * is reported as an empty list rather than an exception.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Strict, bounded, non-redirecting model-list read for OpenAI-standard and Anthropic-compatible catalogs.
 */
final class StandardModelCatalog {
    /**
     * Limits are per-page body bytes, total model entries across all pages, and number of pages.
     */
    private static final int MAX_BODY = 2 * 1024 * 1024;
    private static final int MAX_MODELS = 10000;
    private static final int MAX_PAGES = 20;

    interface ConnectionFactory { HttpURLConnection open(String url) throws IOException; }

    static List<String> fetch(String providerId, String profileBaseUrl, String secret,
                              JSONObject provenance, ConnectionFactory factory) {
        try {
            URI base = new URI(profileBaseUrl == null ? "" : profileBaseUrl.trim());
            String host = base.getHost();
            if (host == null || base.getUserInfo() != null || base.getFragment() != null ||
                    (!"http".equalsIgnoreCase(base.getScheme()) && !"https".equalsIgnoreCase(base.getScheme())))
                throw new IOException("Invalid catalog base URL");
            String rawPath = base.getRawPath() == null ? "" : base.getRawPath();
            while (rawPath.endsWith("/")) rawPath = rawPath.substring(0, rawPath.length() - 1);
            if (rawPath.endsWith("/v1")) rawPath = rawPath.substring(0, rawPath.length() - 3);
            String base0 = rawPath;
            String query = base.getRawQuery();
            // A configured after_id is refused because the loop appends its own; keys are
            // URL-decoded so encoded spellings are caught too.
            if (query != null) for (String part : query.split("&")) {
                String key = part.split("=", 2)[0];
                if ("after_id".equals(URLDecoder.decode(key, "UTF-8"))) throw new IOException("Configured pagination cursor");
            }
            String endpoint = base.getScheme() + "://" + base.getRawAuthority() + base0 + "/v1/models" +
                (query == null || query.isEmpty() ? "" : "?" + query);
            LinkedHashSet<String> ids = new LinkedHashSet<String>();
            HashSet<String> seen = new HashSet<String>();
            String after = null;
            int models = 0;
            for (int page = 0; page < MAX_PAGES; page++) {
                String url = endpoint + (after == null ? "" :
                    ((endpoint.contains("?") ? "&" : "?") + "after_id=" + URLEncoder.encode(after, "UTF-8")));
                HttpURLConnection c = null;
                try {
                    c = factory.open(url);
                    c.setInstanceFollowRedirects(false);
                    c.setRequestMethod("GET");
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(15000);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("User-Agent", "MagpiePocket/1.0");
                    // This provider id gets x-api-key plus a version header; every other id gets a
                    // Bearer Authorization header.
                    if ("anthropic".equals(providerId)) {
                        c.setRequestProperty("x-api-key", secret);
                        c.setRequestProperty("anthropic-version", "2023-06-01");
                    } else c.setRequestProperty("Authorization", "Bearer " + secret);
                    int code = c.getResponseCode();
                    if (code < 200 || code >= 300) throw new IOException("Catalog HTTP " + code);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[8192]; int n;
                    try (InputStream in = c.getInputStream()) {
                        while ((n = in.read(b)) != -1) {
                            // Written as n > MAX_BODY - size to avoid overflow; the body may reach
                            // exactly MAX_BODY bytes.
                            if (n > MAX_BODY - out.size()) throw new IOException("Catalog body limit");
                            out.write(b, 0, n);
                        }
                    }
                    JSONObject root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                    // Having both data and models, or neither, is rejected.
                    if (root.has("data") == root.has("models")) throw new IOException("Ambiguous catalog schema");
                    Object arrObj = root.opt(root.has("data") ? "data" : "models");
                    if (!(arrObj instanceof JSONArray)) throw new IOException("Invalid model array");
                    JSONArray arr = (JSONArray) arrObj;
                    // The count includes duplicates; e.g. with 9990 counted, an 11-item page fails
                    // since 11 > 10.
                    if (arr.length() > MAX_MODELS - models) throw new IOException("Catalog model limit");
                    models += arr.length();
                    for (int i = 0; i < arr.length(); i++) {
                        // An item may be a bare string or an object; an object's id falls back to
                        // name when id is missing, JSON null or empty, but a whitespace-only id
                        // fails rather than falling back.
                        Object item = arr.opt(i); Object id = item;
                        if (item instanceof JSONObject) {
                            JSONObject r = (JSONObject) item;
                            id = r.opt("id");
                            if (id == null || JSONObject.NULL.equals(id) || "".equals(id)) id = r.opt("name");
                        }
                        if (!(id instanceof String) || ((String) id).trim().isEmpty()) throw new IOException("Invalid model id");
                        ids.add((String) id);
                    }
                    Object more = root.opt("has_more");
                    // A missing has_more ends the listing, except for the x-api-key provider,
                    // where a non-boolean value fails.
                    if (more == null && !"anthropic".equals(providerId)) return new ArrayList<String>(ids);
                    if (!(more instanceof Boolean)) throw new IOException("Invalid pagination flag");
                    if (!((Boolean) more)) return new ArrayList<String>(ids);
                    Object cursor = root.opt("last_id");
                    // The seen set rejects a cursor returned twice, stopping a loop that would
                    // otherwise repeat pages.
                    if (!(cursor instanceof String) || ((String) cursor).trim().isEmpty() || !seen.add((String) cursor))
                        throw new IOException("Invalid pagination cursor");
                    after = (String) cursor;
                } finally {
                    // Runs on every exit from the page, including the early returns.
                    if (c != null) c.disconnect();
                }
            }
            // Reached when 20 pages all report has_more true, which the catch turns into an empty
            // list.
            throw new IOException("Catalog page limit");
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }
}
