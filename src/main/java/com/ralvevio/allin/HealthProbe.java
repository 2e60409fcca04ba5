/*
 * Checks whether the gateway answering on a loopback port is the expected instance by fetching its
 * /api/health JSON. The one-argument probe uses GatewayService.GATEWAY_PORT. The two-argument form
 * connects directly with no proxy or redirects, bounds time and body size, and returns the outcome
 * as a Result holding a success flag, the HTTP code and a short error name.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

final class HealthProbe {
    /**
     * Holds one probe outcome; code is 0 when no HTTP status was received, and error is empty on
     * success.
     */
    static final class Result {
        final boolean ok;
        final int code;
        final String error;

        Result(boolean ok, int code, String error) {
            this.ok = ok;
            this.code = code;
            this.error = error;
        }
    }

    static Result probe(String expectedInstance) {
        return probe(GatewayService.GATEWAY_PORT, expectedInstance);
    }

    /**
     * Succeeds only on HTTP 200 with ok true, service "com.ralvevio.allin" and instance equal to
     * expectedInstance. A null or empty expectation never succeeds. This method never throws:
     * failures become a Result carrying the exception's simple class name.
     */
    static Result probe(int port, String expectedInstance) {
        HttpURLConnection connection = null;
        int code = 0;
        try {
            URL url = new URL("http://127.0.0.1:" + port + "/api/health");
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            // The connect and read timeouts bound each blocking step, while the deadline below
            // bounds the whole body read.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1500);
            connection.setRequestProperty("Connection", "close");
            code = connection.getResponseCode();
            if (code != 200) return new Result(false, code, "HttpStatus");
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int count;
            // The 3-second deadline is checked only after each chunk arrives, so a single slow
            // read can still run for up to the read timeout first.
            long deadline = System.nanoTime() + 3_000_000_000L;
            while ((count = stream.read(chunk)) != -1) {
                if (System.nanoTime() > deadline) {
                    return new Result(false, code, "ProbeDeadline");
                }
                // The body may total at most 4096 bytes: after 3584 bytes a 512-byte chunk is
                // still accepted, but any further byte fails the probe.
                if (output.size() + count > 4096) {
                    return new Result(false, code, "ResponseTooLarge");
                }
                output.write(chunk, 0, count);
            }
            JSONObject health = new JSONObject(new String(output.toByteArray(), "UTF-8"));
            boolean ok = health.optBoolean("ok", false)
                    && "com.ralvevio.allin".equals(health.optString("service"))
                    && expectedInstance != null && !expectedInstance.isEmpty()
                    && expectedInstance.equals(health.optString("instance"));
            return new Result(ok, code, ok ? "" : "IdentityMismatch");
        } catch (Throwable error) {
            return new Result(false, code, error.getClass().getSimpleName());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

}
