/*
 * Holds the provider rules for the gateway: the built-in rules, or a cached verified update
 * restored once in the constructor, or a newer signed envelope installed by check(). check()
 * fetches the trust descriptor's address, reads a size-capped body and hands it to
 * SignedQuirksStore.install, then records the outcome in volatile fields that status() reads
 * without taking check's lock. check() is synchronized, so only one fetch runs at a time, and
 * after close() every check fails with "closed".
 */
package com.ralvevio.allin;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Keeps the provider rules current: the built-in rules, replaced by the last verified update
 * cached in lkgCache, replaced again by a newer signed envelope fetched on check(). Updates are
 * off when the app ships no trust descriptor.
 */
final class QuirksUpdateController {
    /** The update address and the RSA key that signs updates, from assets/quirks_trust.json. */
    static final class TrustConfig {
        final String updateUrl;
        final PublicKey publicKey;

        private TrustConfig(String updateUrl, PublicKey publicKey) {
            this.updateUrl = updateUrl;
            this.publicKey = publicKey;
        }

        /** A missing descriptor disables updates; a damaged one throws. */
        static TrustConfig fromApkAsset(byte[] descriptor) throws Exception {
            // With no descriptor both fields are null; check() stops at store.enabled() before it
            // would read the null address.
            if (descriptor == null) return new TrustConfig(null, null);
            JSONObject o = new JSONObject(new String(descriptor, StandardCharsets.UTF_8));
            String url = o.getString("updateUrl");
            // An address that is not https throws, so a damaged or plain-http descriptor fails
            // setup instead of quietly turning updates off.
            if (!url.startsWith("https://")) throw new IllegalArgumentException("update address must be https");
            // The publicKey field holds Base64 of an X.509 SubjectPublicKeyInfo; bad Base64 or a
            // key that is not RSA throws here.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(o.getString("publicKey"))));
            return new TrustConfig(url, key);
        }
    }

    /** A status or check outcome as the management API shows it. */
    static final class Report {
        private final JSONObject json;

        Report(JSONObject json) {
            this.json = json;
        }

        JSONObject toJson() {
            return json;
        }
    }

    private final TrustConfig trust;
    private final SignedQuirksStore store;
    private final int sdk;
    /**
     * These are volatile so status() on another thread sees the latest values written by the
     * synchronized check().
     */
    private volatile boolean closed;
    private volatile long lastCheckAt;
    private volatile String lastResult = "never", lastError = "";

    QuirksUpdateController(TrustConfig trust, File lkgCache, byte[] builtin, int sdk) throws Exception {
        this.trust = trust;
        this.sdk = sdk;
        // trust must be non-null; fromApkAsset always returns an instance, even when no descriptor
        // is given.
        store = new SignedQuirksStore(lkgCache, trust.publicKey, builtin);
        if (store.enabled()) {
            try {
                // OlderRulesException means the cached envelope is older than the built-in rules;
                // any other failure still lets construction succeed, and status() then shows it as
                // "cache: <exception class>".
                store.restore();
            } catch (SignedQuirksStore.OlderRulesException older) {
                // The built-in rules are newer than the cached update: they stay.
            } catch (Exception damaged) {
                lastError = "cache: " + damaged.getClass().getSimpleName();
            }
        }
    }

    ProviderQuirks.Snapshot snapshot() {
        return store.snapshot();
    }

    Report status() {
        JSONObject o = new JSONObject();
        try {
            ProviderQuirks.Snapshot s = store.snapshot();
            o.put("enabled", store.enabled()).put("ruleVersion", s.ruleVersion).put("source", s.source)
                .put("lastCheckAt", lastCheckAt).put("lastResult", lastResult).put("lastError", lastError);
        } catch (Exception ignored) {
        }
        // If a put throws, the partly filled object is still returned.
        return new Report(o);
    }

    /** Fetches the update address once and installs a newer verified envelope. */
    synchronized Report check() {
        JSONObject o = new JSONObject();
        try {
            // The time is stamped before the closed test, so a refused check still shows when it
            // was tried.
            lastCheckAt = System.currentTimeMillis();
            if (closed) throw new IllegalStateException("closed");
            if (!store.enabled()) {
                lastResult = "disabled";
                return new Report(o.put("ok", false).put("error", "规则更新未启用"));
            }
            String current = store.snapshot().ruleVersion;
            // The current version is URL-encoded for the query; a version "v 2" on sdk 34 is sent
            // as current=v+2&sdk=34.
            HttpURLConnection c = NetworkPolicy.openHttp(trust.updateUrl + "?current=" + URLEncoder.encode(current, "UTF-8") + "&sdk=" + sdk);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            byte[] envelope;
            try {
                // Any status but 200 is a failure, for example "IllegalStateException: HTTP 503"
                // in lastError.
                if (c.getResponseCode() != 200) throw new IllegalStateException("HTTP " + c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    // readBounded caps the body at maxEnvelope() bytes before any verification.
                    envelope = SignedQuirksStore.readBounded(in, SignedQuirksStore.maxEnvelope());
                }
            } finally {
                // The connection is dropped in finally, on error statuses and read failures too.
                c.disconnect();
            }
            // install verifies the envelope; false means nothing newer was installed, which is
            // reported as "current".
            boolean updated = store.install(envelope);
            lastResult = updated ? "updated" : "current";
            lastError = "";
            return new Report(o.put("ok", true).put("updated", updated).put("ruleVersion", store.snapshot().ruleVersion));
        } catch (Exception e) {
            lastResult = "failed";
            // The class name plus message, when there is one, becomes both lastError and the
            // reported error.
            lastError = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
            try {
                o.put("ok", false).put("error", lastError);
            } catch (Exception ignored) {
            }
            return new Report(o);
        }
    }

    void close() {
        closed = true;
    }
}
