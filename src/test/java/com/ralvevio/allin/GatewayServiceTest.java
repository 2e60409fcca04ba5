/*
 * Checks the running GatewayService: health probing by instance id, the management API's
 * credential, Host and Origin checks, saving and validating config, and an encrypted backup round
 * trip that replaces the config and restarts the server. Requests go to port 3425 through the
 * support helpers, or through raw when the Host header must be set by hand.
 */
package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest extends GatewayTestSupport {
    /**
     * Each server start has its own instance id, read from /api/health, so a changed id reveals a
     * restart.
     */
    private static String instance() throws Exception {
        return new JSONObject(call("GET", "/api/health", null)[1]).getString("instance");
    }

    /**
     * Writes a hand-built request head over a plain socket, so that Host can be set freely. The
     * head must end each line with CRLF; Connection: close plus the blank line ends it and lets
     * readAllBytes return once the server closes.
     */
    private static String raw(String head) throws Exception {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 3425)) {
            socket.getOutputStream().write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void serviceStartsItsServerAndTheHealthCheckKnowsIt() throws Exception {
        // The probe succeeds only when given the running instance's id.
        assertTrue(HealthProbe.probe(instance()).ok);
        assertFalse(HealthProbe.probe("another-instance").ok);
        JSONObject status = new JSONObject(manage("GET", "/api/status", null)[1]);
        assertEquals(200, status.getInt("lastProbeCode"));
        assertTrue(status.getBoolean("listenerAlive"));
        assertEquals("default", status.getJSONObject("network").getString("mode"));
    }

    @Test
    public void managementApiRefusesMissingCredentialAndForeignHost() throws Exception {
        // Management routes need X-All-In-Management: both a missing header and a wrong
        // 64-character value give 401.
        assertEquals("401", call("GET", "/api/config", null)[0]);
        assertEquals("401", call("GET", "/api/config", null, "X-All-In-Management", "0".repeat(64))[0]);
        String credential = "X-All-In-Management: " + GatewayManagementCredential.get() + "\r\n";
        // Even with the right credential, a Host other than the loopback address, or an Origin
        // from another site, is refused with 403, while a matching loopback Origin is served.
        assertTrue(raw("GET /api/config HTTP/1.1\r\nHost: attacker.example:3425\r\n" + credential).startsWith("HTTP/1.1 403"));
        assertTrue(raw("GET /api/status HTTP/1.1\r\nHost: 127.0.0.1:3425\r\nOrigin: http://attacker.example\r\n" + credential).startsWith("HTTP/1.1 403"));
        assertTrue(raw("GET /api/status HTTP/1.1\r\nHost: 127.0.0.1:3425\r\nOrigin: http://127.0.0.1:3425\r\n" + credential).startsWith("HTTP/1.1 200"));
        assertEquals("404", call("GET", "/nothing-here", null)[0]);
    }

    @Test
    public void savedConfigIsWhatGetAndTheFileReturn() throws Exception {
        String config = "{\"server\":{\"authKey\":\"client-key\"},\"providers\":[{\"id\":\"p\",\"keys\":[\"sk-1\"]}],"
                + "\"network\":{\"mode\":\"direct\"}}";
        assertEquals("200", manage("PUT", "/api/config", config)[0]);
        JSONObject saved = new JSONObject(manage("GET", "/api/config", null)[1]);
        // jsonEquivalent compares structure, so key order is ignored. The sent config, the GET
        // reply and config.json must agree, and saving applies the network mode and authKey at
        // once.
        assertTrue(GatewayServer.jsonEquivalent(new JSONObject(config), saved));
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "config.json");
        assertTrue(GatewayServer.jsonEquivalent(saved, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))));
        assertEquals("direct", NetworkPolicy.current().mode);
        assertEquals("client-key", GatewayAuthKeyHolder.get());
        // A config the backup schema refuses is not saved.
        assertEquals("400", manage("PUT", "/api/config", "{\"server\":{},\"providers\":[{\"id\":\"\"}]}")[0]);
        assertEquals("400", manage("PUT", "/api/config", "{\"server\":{},\"providers\":[],\"network\":{\"mode\":\"x\"}}")[0]);
        assertTrue(GatewayServer.jsonEquivalent(saved, new JSONObject(manage("GET", "/api/config", null)[1])));
    }

    @Test
    public void backupRoundTripRestoresAChangedConfigAndRestartsTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The backend gives the backup code read and write access to the service's config.
        BackupCoordinator.Backend backend = GatewayService.backupBackend(app);
        byte[] current = backend.readConfig();
        assertTrue(new String(current, StandardCharsets.UTF_8).contains("providers"));
        byte[] changed = "{\"server\":{},\"providers\":[{\"id\":\"restored\",\"keys\":[\"sk-r\"]}]}".getBytes(StandardCharsets.UTF_8);
        byte[] envelope = EncryptedConfigBackup.encrypt(changed, "pass".toCharArray());
        // The encrypted envelope adds at most 56 bytes to the plaintext.
        assertTrue(envelope.length <= changed.length + 56);
        try {
            // A wrong password must throw already at preview, before anything is applied.
            BackupCoordinator.preview(backend, envelope, "wrong".toCharArray());
            fail("a wrong password must be refused");
        } catch (Exception expected) {
        }
        String before = instance();
        BackupCoordinator.Preview preview = BackupCoordinator.preview(backend, envelope, "pass".toCharArray());
        assertEquals(1, preview.summary.getInt("providers"));
        // Applying restarts the server, so the instance id changes, and installs the restored
        // provider. It also keeps the previous config as config-rollback.aibk, encrypted with the
        // same password.
        BackupCoordinator.apply(backend, preview, "pass".toCharArray());
        assertNotEquals(before, instance());
        JSONObject config = new JSONObject(manage("GET", "/api/config", null)[1]);
        assertEquals("restored", config.getJSONArray("providers").getJSONObject(0).getString("id"));
        byte[] rollback = Files.readAllBytes(new File(app.getFilesDir(), "config-rollback.aibk").toPath());
        assertEquals(new String(current, StandardCharsets.UTF_8),
                new String(EncryptedConfigBackup.decrypt(rollback, "pass".toCharArray()), StandardCharsets.UTF_8));
    }
}
