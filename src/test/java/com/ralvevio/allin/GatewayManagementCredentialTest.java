/*
 * Checks that GatewayManagementCredential.init writes a 64-character lowercase hex credential to
 * gateway-management-credential in the files directory. get must return exactly what the file
 * holds, and matches must accept only that value.
 */
package com.ralvevio.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayManagementCredentialTest {
    @Test
    public void initCreatesA64HexCredentialThatOnlyItselfMatches() throws Exception {
        // Pins the Robolectric SDK level the run uses.
        assertEquals(35, Build.VERSION.SDK_INT);
        Context context = RuntimeEnvironment.getApplication();
        GatewayManagementCredential.init(context.getFilesDir());
        String credential = GatewayManagementCredential.get();
        assertTrue(credential.matches("[0-9a-f]{64}"));
        assertEquals(credential, new String(Files.readAllBytes(
                new File(context.getFilesDir(), "gateway-management-credential").toPath()), StandardCharsets.US_ASCII));
        assertTrue(GatewayManagementCredential.matches(credential));
        // A value of the same length but different content must not match, and neither must an
        // empty string.
        assertFalse(GatewayManagementCredential.matches(credential.substring(1) + "0"));
        assertFalse(GatewayManagementCredential.matches(""));
    }
}
