/*
 * Runs two opt-in keepalive tactics, a 1x1 nearly transparent overlay window and a silent PCM
 * audio thread, driven by two boolean flags in a private SharedPreferences file. setOption writes
 * the flags, and refresh, on the main thread, brings the live overlay and audio worker in line
 * with them. status reports the flags, the overlay permission and the live state as JSON through
 * the static current instance. The audio worker writes silence off the main thread and reports
 * playing and finishing by posting to the main looper, where audio, audioPlaying and closed are
 * changed. close tears down both tactics and clears current.
 */
package com.ralvevio.allin;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;

/**
 * Explicitly enabled keepalive tactics (a tiny overlay window and a silent
 * audio loop). Every tactic is off by default.
 */
final class BackgroundKeepAlive {
    private static final String PREFS = "allin_background_experiment";
    /**
     * Most recently constructed instance; status reads live state from it, and close clears it
     * only while it still points at the closing instance.
     */
    private static volatile BackgroundKeepAlive current;

    private final Context context;
    /**
     * Touched only from refresh and close on the main thread; null means no window is attached.
     */
    private View overlay;
    /**
     * Running worker or null; volatile because the worker thread compares itself against it and
     * its callbacks reset it.
     */
    private volatile AudioWorker audio;
    private volatile boolean overlayAttached;
    private volatile boolean audioPlaying;
    private volatile String overlayError = "";
    private volatile String audioError = "";
    /**
     * Set by close; the worker's main-thread callbacks check it so a closed instance neither
     * reports playing nor asks for another refresh.
     */
    private boolean closed;

    BackgroundKeepAlive(Context context) {
        this.context = context;
        current = this;
    }

    static boolean audioEnabled(Context context) {
        return enabled(context, "audio");
    }

    private static boolean enabled(Context context, String key) {
        // A null context or an absent key reads as false, so every tactic defaults to off.
        return context != null && context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    static boolean setOption(Context context, String option, boolean value) {
        // Only the overlay and audio keys are accepted; any other option, or a null context,
        // returns false without writing, and commit reports whether the synchronous write
        // succeeded.
        return context != null && ("overlay".equals(option) || "audio".equals(option)) && context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(option, value).commit();
    }

    static boolean overlayGranted(Context context) {
        // A RuntimeException from the permission check is reported as not granted.
        try {
            return Settings.canDrawOverlays(context);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    static JSONObject status(Context context) {
        JSONObject out = new JSONObject();
        // Reads current once so every live field comes from the same instance; with no instance
        // the live fields read false and empty.
        BackgroundKeepAlive instance = current;
        try {
            out.put("overlayEnabled", enabled(context, "overlay"));
            out.put("audioEnabled", audioEnabled(context));
            out.put("overlayGranted", overlayGranted(context));
            out.put("overlayAttached", instance != null && instance.overlayAttached);
            out.put("audioPlaying", instance != null && instance.audioPlaying);
            out.put("overlayError", instance == null ? "" : instance.overlayError);
            out.put("audioError", instance == null ? "" : instance.audioError);
            out.put("experimental", true);
        } catch (Exception ignored) {
            // JSONObject string values cannot plausibly fail here.
        }
        return out;
    }

    /** Reconciles running state; must be called on the main thread. */
    void refresh(boolean mediaForegroundActive) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("main thread required");
        }
        // The overlay needs both the flag and the permission; otherwise it is removed, and an
        // error message is set only when the flag is on, else cleared.
        if (enabled(context, "overlay") && overlayGranted(context)) {
            attach();
        } else {
            detach();
            overlayError = enabled(context, "overlay") ? "需要授予悬浮窗权限" : "";
        }
        // Audio runs only while the caller reports the media foreground service active; an
        // existing worker is left alone, so repeated refreshes never start a second one.
        if (audioEnabled(context) && mediaForegroundActive) {
            if (audio == null) {
                audioError = "";
                audio = new AudioWorker();
                audio.start();
            }
        } else {
            stopAudio();
            audioError = audioEnabled(context) ? "媒体前台服务未启动" : "";
        }
    }

    private void attach() {
        // Idempotent: an already attached view is kept.
        if (overlay != null) return;
        try {
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final View view = new View(context);
            view.setBackgroundColor(0xFFFFFFFF);
            // One-pixel window, TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE below, flagged
            // not focusable and not touchable so it takes no input.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    1, 1,
                    Build.VERSION.SDK_INT >= 26
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.START | Gravity.TOP;
            // Near-zero alpha keeps the white pixel effectively invisible.
            params.alpha = 0.01f;
            windowManager.addView(view, params);
            overlay = view;
            overlayAttached = true;
            overlayError = "";
        } catch (RuntimeException exception) {
            // Only the exception class name is kept; overlay stays null, so the next refresh tries
            // again.
            overlayError = exception.getClass().getSimpleName();
            overlayAttached = false;
        }
    }

    private void detach() {
        if (overlay == null) return;
        try {
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The finally clears state even if removal throws, so a failed removal is not retried.
            windowManager.removeViewImmediate(overlay);
        } catch (RuntimeException exception) {
            overlayError = exception.getClass().getSimpleName();
        } finally {
            overlay = null;
            overlayAttached = false;
        }
    }

    private void stopAudio() {
        // shutdown only signals the worker; audio stays set until the worker's final main-thread
        // callback clears it, so refresh cannot start a second worker meanwhile.
        if (audio != null) audio.shutdown();
        audioPlaying = false;
    }

    void close() {
        // closed is set before teardown so callbacks already queued by the worker see it.
        closed = true;
        detach();
        stopAudio();
        if (current == this) current = null;
    }

    /** Low-power silent mono PCM loop; it does not request audio focus. */
    private final class AudioWorker extends Thread {
        /**
         * Written by the main thread through shutdown and read by the worker loop.
         */
        private volatile boolean stopped;
        AudioWorker() {
            super("allin-silent-audio");
            // Daemon thread, so it never keeps the process's JVM from exiting.
            setDaemon(true);
        }

        void shutdown() {
            stopped = true;
            interrupt();
        }

        @Override
        public void run() {
            AudioTrack track = null;
            try {
                // 8 kHz mono 16-bit PCM is 16,000 bytes per second; a non-positive minimum means
                // the format is unsupported or the query failed.
                final int minimum = AudioTrack.getMinBufferSize(
                        8_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) throw new IllegalStateException("unsupported audio format");
                // The buffer is at least 3,200 bytes, 200 ms at this format, or the device minimum
                // if that is larger.
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(8_000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                        .setBufferSizeInBytes(Math.max(3_200, minimum))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                // A shutdown during setup skips play; finally still releases the track.
                if (stopped) return;
                track.play();
                // 1,600 zero bytes are 800 samples, 100 ms of silence.
                final byte[] block = new byte[1_600];
                long deadline = SystemClock.elapsedRealtime();
                while (!stopped) {
                    int offset = 0;
                    // Non-blocking writes may take fewer bytes, so offset advances by what was
                    // accepted and a zero return sleeps 10 ms before retrying; a negative return
                    // is an error code and ends the worker.
                    while (!stopped && offset < block.length) {
                        int written = track.write(block, offset, block.length - offset,
                                AudioTrack.WRITE_NON_BLOCKING);
                        if (written < 0) {
                            throw new IllegalStateException("audio write " + written);
                        }
                        offset += written;
                        if (written == 0) Thread.sleep(10);
                    }
                    if (stopped) break;
                    // Each completed block marks playing on the main thread, unless this worker
                    // was stopped, the instance closed or the worker replaced.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            if (!stopped && !closed && audio == AudioWorker.this) {
                                audioPlaying = true;
                            }
                        }
                    });
                    // Blocks are paced on a fixed 100 ms schedule, e.g. blocks finishing at 40 and
                    // 130 ms sleep until 100 and 200; if writing already ran past the deadline,
                    // the schedule restarts from now instead of bursting to catch up.
                    deadline += 100;
                    long pause = deadline - SystemClock.elapsedRealtime();
                    if (pause > 0) Thread.sleep(pause);
                    else deadline = SystemClock.elapsedRealtime();
                }
            } catch (InterruptedException ignored) {
                // Normal shutdown interrupts a pause.
            } catch (RuntimeException exception) {
                // Errors are recorded only for a worker that was not asked to stop and whose
                // instance is still current.
                if (!stopped && current == BackgroundKeepAlive.this) {
                    audioError = exception.getClass().getSimpleName();
                }
            } finally {
                if (track != null) {
                    try {
                        track.stop();
                    } catch (RuntimeException ignored) {
                        // Best effort; release below is the ownership guarantee.
                    }
                    track.release();
                }
                // Cleanup of shared state runs on the main thread and only if this worker is still
                // the registered one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (audio == AudioWorker.this) {
                            audioPlaying = false;
                            audio = null;
                            // After a requested stop on an open instance,
                            // GatewayService.refreshKeepAlive is called, since a refresh that ran
                            // while this worker was still registered would have skipped starting a
                            // new one; a worker that ended on an error does not trigger this.
                            if (stopped && !closed) {
                                GatewayService.refreshKeepAlive(context);
                            }
                        }
                    }
                });
            }
        }
    }
}
