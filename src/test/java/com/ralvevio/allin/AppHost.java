package com.ralvevio.allin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: Robolectric is the app's host here. Builds MainActivity and the service as Android
 * would, prints the panel link and the files dir, and keeps the main looper turning until stopped
 * (Ctrl-C, or -Dhost.seconds=N).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static ServiceController<GatewayService> service;

    @Test
    public void run() throws Exception {
        stubs.StandIn.start();
        System.out.println("Upstream stand-in: 127.0.0.1:" + stubs.StandIn.PORT);
        // MainActivity asks Android to start the service; the host does what Android would.
        Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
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
        service = serve(service);
    }

    /** Carries out the service stop and start that the app asked Android for; the live controller after them. */
    static ServiceController<GatewayService> serve(ServiceController<GatewayService> live) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent stopped = app.getNextStoppedService(), started = app.getNextStartedService();
        if (live != null && gateway(stopped)) {
            live.destroy();
            live = null;
        }
        if (live == null && gateway(started)) live = Robolectric.buildService(GatewayService.class, started).create().startCommand(0, 1);
        return live;
    }

    private static boolean gateway(Intent intent) {
        return intent != null && intent.getComponent() != null && GatewayService.class.getName().equals(intent.getComponent().getClassName());
    }
}
