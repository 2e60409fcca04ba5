/*
 * Handles keep-alive ticks on a short-lived thread while goAsync keeps the broadcast open. If the
 * gateway is disabled the tick cancels the schedule; otherwise an alarm tick re-arms the next
 * one-shot and then a health check is requested.
 */
package com.ralvevio.allin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives keep-alive alarm and manual ticks. The dispatch runs on a
 * background thread so the receiver's main thread is not blocked.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    public static final String ACTION_TICK = "com.ralvevio.allin.KEEPALIVE_TICK";
    static final String EXTRA_ALARM = "scheduledAlarm";

    @Override public void onReceive(final Context context, Intent intent) {
        // Null intents and any action other than the tick are ignored.
        if (context == null || intent == null || !ACTION_TICK.equals(intent.getAction())) return;
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Manual ticks sent by tickNow carry no extra, so this defaults to false and they never
        // re-arm the alarm.
        final boolean alarm = intent.getBooleanExtra(EXTRA_ALARM, false);
        // pending.finish runs exactly once: in the thread's finally block, or below if the thread
        // cannot start.
        final PendingResult pending = goAsync();
        try {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        if (!GatewayService.isGatewayEnabled(app)) {
                            KeepAliveScheduler.cancel(app);
                        } else {
                            if (alarm) KeepAliveScheduler.rearmAfterDelivery(app);
                            GatewayService.requestHealthCheck(app, alarm ? "alarm" : "manual");
                        }
                    } catch (Throwable failure) {
                        Log.w("Magpie", "Keepalive dispatch: " + failure.getClass().getSimpleName());
                    } finally { pending.finish(); }
                }
            }, "keepalive-dispatch").start();
        } catch (Throwable rejected) {
            Log.w("Magpie", "Keepalive dispatch start: " + rejected.getClass().getSimpleName());
            pending.finish();
        }
    }
}
