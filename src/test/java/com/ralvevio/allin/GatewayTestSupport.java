package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Starts GatewayService as Android would before each test, and stops it after. */
public abstract class GatewayTestSupport {
    /**
     * stopGateway destroys whatever this holds, so tests that restart the service store the
     * controller they get back here.
     */
    protected ServiceController<GatewayService> service;

    @BeforeClass
    public static void startStandIn() throws Exception {
        stubs.StandIn.start();
    }

    @Before
    public void startGateway() throws Exception {
        // create and then startCommand(0, 1) mirror the calls Android makes; the server is up only
        // once isRunning turns true.
        service = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        waitFor(GatewayService::isRunning);
    }

    @After
    public void stopGateway() throws Exception {
        service.destroy();
        // Shutdown counts as done only once the probe fails with code 0 rather than an HTTP
        // status, so the next test starts on a free port.
        waitFor(() -> !HealthProbe.probe("").ok && HealthProbe.probe("").code == 0);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 800 times at 50 ms each, about 40 seconds, and also advances the main looper
        // so that work posted to the main thread runs. On timeout the assertion message carries
        // the service's health status.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out: " + GatewayService.healthStatus(org.robolectric.RuntimeEnvironment.getApplication()), condition.getAsBoolean());
    }

    /** Status and body of a request to the gateway; headers come in name, value pairs. */
    protected static String[] call(String method, String path, String body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:3425" + path).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        // Header names and values alternate, so an odd count would throw on headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = c.getResponseCode();
        // HttpURLConnection gives error bodies only through getErrorStream, which can be null,
        // hence the null check; an absent body becomes an empty string.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return new String[] {String.valueOf(status), out.toString(StandardCharsets.UTF_8)};
    }

    protected static String[] manage(String method, String path, String body) throws Exception {
        // Adds the management credential header to the request.
        return call(method, path, body, "X-All-In-Management", GatewayManagementCredential.get());
    }

    protected static final String PROVIDER = "{\"id\":\"demo\",\"baseUrl\":\"http://127.0.0.1:3426/v1\",\"keys\":[\"sk-demo\"],\"models\":[\"echo\",\"reverse\"]}";

    protected static void configureDemo(String extra) throws Exception {
        configure("", extra);
    }

    /** The demo provider, then more providers (each after a comma), then more sections. */
    protected static void configure(String providers, String extra) throws Exception {
        // extra follows the providers array, so it must begin with a comma. The PUT replaces the
        // whole config, so settings from an earlier configure do not carry over.
        assertEquals("200", manage("PUT", "/api/config", "{\"server\":{},\"providers\":[" + PROVIDER + providers + "]" + extra + "}")[0]);
    }

    /**
     * A one-message user chat in OpenAI form, with the stream flag set explicitly.
     */
    protected static String chatBody(String model, String prompt, boolean stream) throws Exception {
        return new JSONObject().put("model", model).put("stream", stream)
                .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", prompt))).toString();
    }

    protected static String answer(String[] response) throws Exception {
        // Fails with the body as the message unless the status is 200, then returns
        // choices[0].message.content.
        assertEquals(response[1], "200", response[0]);
        return new JSONObject(response[1]).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
    }
}
