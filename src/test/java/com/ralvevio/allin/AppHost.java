package com.ralvevio.allin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the app's host here. Builds MainActivity and the service as Android
 * would, prints the panel link and the files dir, and keeps the main looper turning until stopped
 * (Ctrl-C, or -Dhost.seconds=N).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        stubs.StandIn.start();
        System.out.println("Upstream stand-in: 127.0.0.1:" + stubs.StandIn.PORT);
        // MainActivity asks Android to start the service; the host does what Android would.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        // The service builds its server on a worker thread; the server makes the credential.
        for (int i = 0; i < 100 && GatewayManagementCredential.get().isEmpty(); i++) idle();
        System.out.println("All In gateway: http://127.0.0.1:3425/#manage=" + GatewayManagementCredential.get());
        System.out.println("Files dir: " + RuntimeEnvironment.getApplication().getFilesDir());
        long seconds = Long.getLong("host.seconds", 0);
        long end = seconds > 0 ? System.nanoTime() + seconds * 1_000_000_000L : Long.MAX_VALUE;
        while (System.nanoTime() < end) idle();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
