/*
 * Keeps a repeating keep-alive going by chaining inexact one-shot alarms. schedule arms a request
 * unless a live one is recorded, the receiver calls rearmAfterDelivery on each delivery, and
 * cancel removes both the alarm and its markers. Markers and health results share one private
 * SharedPreferences file, which status reads back as JSON. The synchronized methods serialize
 * arming and cancelling, and every arming path first checks that the gateway is enabled.
 */
package com.ralvevio.allin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

/**
 * Opt-in keep-alive tick scheduler.
 *
 * Ticks are inexact setAndAllowWhileIdle one-shots on the elapsed-realtime
 * clock, re-armed after each delivery. The interval is a request, not a
 * guarantee; the status reports the requested interval. Both an elapsed and
 * a wall-clock marker are stored so a still-pending request can be detected.
 */
public class KeepAliveScheduler {
    /** Requested one-shot interval; not a guarantee. */
    public static final long INTERVAL_MS = 15L * 60L * 1000L;
    /**
     * This request code and the fixed intent together let schedule and cancel address the same
     * PendingIntent.
     */
    private static final int REQ_CODE = 3425;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("magpie_keepalive", Context.MODE_PRIVATE);
    }

    private static PendingIntent pending(Context c) {
        Intent i = new Intent(c, KeepAliveReceiver.class).setAction(KeepAliveReceiver.ACTION_TICK)
                .putExtra(KeepAliveReceiver.EXTRA_ALARM, true);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent and refreshes its extras, and
        // FLAG_IMMUTABLE stops receivers from altering it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, REQ_CODE, i, flags);
    }

    /**
     * Arms the one-shot request only when none is live. A request counts as
     * live when the stored elapsed and wall-clock markers still agree within
     * a minute and its target is still ahead; then the call is a no-op.
     */
    public static synchronized boolean schedule(Context c) {
        if (c == null) return false;
        if (!GatewayService.isGatewayEnabled(c)) { cancel(c); return false; }
        SharedPreferences p = prefs(c);
        long now = SystemClock.elapsedRealtime();
        long scheduled = p.getLong("scheduledElapsed", 0L);
        long target = p.getLong("nextElapsed", 0L);
        long scheduledWall = p.getLong("scheduledAt", 0L);
        long wallAge = System.currentTimeMillis() - scheduledWall;
        // Markers count as live when the elapsed time and the wall time since arming agree within
        // a minute. Example: armed at elapsed 1000000, now elapsed 1300000 with wall age 300500
        // gives a gap of 500, so nothing is re-armed. A reboot resets elapsed time below
        // scheduled, and a wall-clock jump breaks the match; either forces a new request.
        // A target that has already passed also forces a new request.
        boolean correlatedPending = "inexactOneShot".equals(p.getString("mode", ""))
                && scheduled > 0L && now >= scheduled && target > 0L && now < target
                && wallAge >= 0L
                && Math.abs(wallAge - (now - scheduled)) < 60000L;
        if (correlatedPending) return true;
        return request(c, now);
    }

    /** Re-arms after an alarm delivery, or cancels when the gateway is disabled. */
    static synchronized void rearmAfterDelivery(Context c) {
        if (!GatewayService.isGatewayEnabled(c)) { cancel(c); return; }
        request(c, SystemClock.elapsedRealtime());
    }

    private static boolean request(Context c, long now) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                recordOutcome(c, "scheduleFailed", "AlarmManagerUnavailable");
                return false;
            }
            // The alarm is set before the markers are written, so markers exist only for requests
            // AlarmManager accepted.
            long target = now + INTERVAL_MS;
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, target, pending(c));
            long wall = System.currentTimeMillis();
            prefs(c).edit().putLong("scheduledAt", wall).putLong("scheduledElapsed", now)
                    .putLong("nextElapsed", target)
                    .putLong("nextRequestedAt", wall + INTERVAL_MS)
                    .putString("mode", "inexactOneShot").apply();
            return true;
        } catch (Throwable scheduleError) {
            recordOutcome(c, "scheduleFailed", scheduleError.getClass().getSimpleName());
            Log.w("Magpie", "Alarm request failed: "
                    + scheduleError.getClass().getSimpleName());
            return false;
        }
    }

    public static synchronized void cancel(Context c) {
        if (c == null) return;
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pending(c));
        } catch (Throwable ignored) { /* the stored markers are cleared regardless */ }
        prefs(c).edit().remove("scheduledAt").remove("scheduledElapsed")
                .remove("nextElapsed").remove("nextRequestedAt").remove("mode").apply();
    }

    /** Sends a manual tick to the receiver immediately. */
    public static void tickNow(Context c) {
        if (c == null) return;
        // Sends no EXTRA_ALARM, so the receiver handles this as a manual tick.
        c.sendBroadcast(new Intent(c, KeepAliveReceiver.class).setAction(KeepAliveReceiver.ACTION_TICK));
    }

    /** Persists the result of a health probe. */
    static void recordCheck(Context c, boolean alive, int code) {
        // A check also becomes the latest outcome and clears any earlier error type.
        prefs(c).edit().putLong("lastCheckAt", System.currentTimeMillis())
                .putBoolean("lastAlive", alive).putInt("lastCode", code)
                .putLong("lastOutcomeAt", System.currentTimeMillis())
                .putString("lastOutcome", alive ? "healthy" : "unhealthy")
                .putString("lastErrorType", "").apply();
    }

    /**
     * Leaves the last-check fields as they are, so status can show a failure next to the previous
     * probe result.
     */
    static void recordOutcome(Context c, String outcome, String error) {
        prefs(c).edit().putString("lastOutcome", outcome)
                .putString("lastErrorType", error)
                .putLong("lastOutcomeAt", System.currentTimeMillis()).apply();
    }

    static void recordRevive(Context c) {
        SharedPreferences p = prefs(c);
        p.edit().putInt("reviveCount", p.getInt("reviveCount", 0) + 1).apply();
    }

    /**
     * Any exception keeps the fields gathered so far. lastCheckAgeSeconds is -1 when no check was
     * recorded, and otherwise whole seconds, so 90500 ms gives 90.
     */
    public static JSONObject status(Context c) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences p = prefs(c);
            long at = p.getLong("scheduledAt", 0L);
            long check = p.getLong("lastCheckAt", 0L);
            o.put("scheduled", at > 0L);
            o.put("mode", p.getString("mode", "unknown"));
            o.put("scheduledAt", at);
            o.put("nextRequestedAt", p.getLong("nextRequestedAt", 0L));
            o.put("intervalSeconds", INTERVAL_MS / 1000L);
            o.put("lastCheckAt", check);
            o.put("lastCheckAgeSeconds",
                    check > 0L ? (System.currentTimeMillis() - check) / 1000L : -1L);
            o.put("lastAlive", p.getBoolean("lastAlive", false));
            o.put("lastCode", p.getInt("lastCode", 0));
            o.put("reviveCount", p.getInt("reviveCount", 0));
            o.put("lastOutcome", p.getString("lastOutcome", ""));
            o.put("lastOutcomeAt", p.getLong("lastOutcomeAt", 0L));
            o.put("lastErrorType", p.getString("lastErrorType", ""));
            o.put("serviceRunning", GatewayService.isRunning());
        } catch (Throwable ignored) { /* partial status is still returned */ }
        return o;
    }
}
