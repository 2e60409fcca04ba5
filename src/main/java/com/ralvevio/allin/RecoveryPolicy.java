/*
 * Gates recovery and restart attempts using counts of failed health probes and failed starts.
 * Recovery is allowed only after three consecutive probe failures, and at most once every two
 * minutes. Failed starts back off through a fixed delay table until a successful start clears it.
 */
package com.ralvevio.allin;

final class RecoveryPolicy {
    private static final int HEALTH_THRESHOLD = 3;
    private static final long RECOVERY_COOLDOWN_MS = 120_000;
    private static final long[] START_DELAYS = {2_000, 10_000, 30_000, 120_000};
    private int healthFailures;
    private long lastRecovery = -1;
    private int startFailures;
    private long nextStart;

    void probeSucceeded() { healthFailures = 0; }

    void probeFailed() {
        if (healthFailures < Integer.MAX_VALUE) healthFailures++;
    }

    int failures() { return healthFailures; }

    boolean mayRecover(long now) {
        return healthFailures >= HEALTH_THRESHOLD
            && (lastRecovery < 0 || now - lastRecovery >= RECOVERY_COOLDOWN_MS);
    }

    void recoveryStarted(long now) { lastRecovery = now; }

    boolean mayStart(long now) { return now >= nextStart; }

    long startFailed(long now) {
        if (startFailures < START_DELAYS.length) startFailures++;
        // The counter stops at the table length, so the delays run 2 s, 10 s, 30 s, then stay at
        // 120 s for every later failure.
        long delay = START_DELAYS[startFailures - 1];
        nextStart = now + delay;
        return delay;
    }

    void startSucceeded() {
        startFailures = 0;
        nextStart = 0;
    }
}
