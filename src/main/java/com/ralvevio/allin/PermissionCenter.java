/*
 * Builds a JSON snapshot of the app's notification, battery-optimization, foreground-service,
 * autostart and power-save state, and opens the matching system or vendor settings page for each
 * of those targets. status() probes platform services reflectively and swallows each failure, so a
 * partial report is still returned. Its autostart and power-save entries rest only on user
 * confirmations that setAck() records in a private SharedPreferences file and that isAcked() and
 * ackedAt() read back. brandFamily() maps the device to a ROM family, which status() reports and
 * openSettings() uses to pick vendor activities, falling back to the app details page whenever a
 * launch throws.
 */
package com.ralvevio.allin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

public class PermissionCenter {

    /**
     * Name of the private SharedPreferences file holding the ack_<target> booleans and the
     * ackAt_<target> timestamps.
     */
    private static final String PREFS = "magpie_perms";

    /**
     * Returns an object with notifications, battery, foregroundService, autostart, powersave and
     * backgroundKeepAlive sections plus device fields; a null context yields an empty object
     * rather than throwing.
     */
    public static JSONObject status(Context ctx) {
        JSONObject o = new JSONObject();
        if (ctx == null) return o;
        String pkg = ctx.getPackageName();

        // 通知：areNotificationsEnabled/getImportance are resolved reflectively, plus
        // POST_NOTIFICATIONS on SDK 33+.
        JSONObject n = new JSONObject();
        // enabled and known start false so an unavailable service reports unknown; runtime starts
        // true because below SDK 33 there is no runtime notification permission that could be
        // denied.
        boolean enabled = false, known = false, runtime = true;
        // -1 marks that the importance could not be read.
        int imp = -1;
        try {
            Object nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                try {
                    Method areNotificationsEnabled = nm.getClass().getMethod("areNotificationsEnabled");
                    Object r = areNotificationsEnabled.invoke(nm);
                    // known is set only when the call really returned a Boolean, so a missing
                    // method leaves the state unknown instead of reporting it as off.
                    if (r instanceof Boolean) { enabled = (Boolean) r; known = true; }
                } catch (Throwable ignored) {}
                try {
                    Method getImportance = nm.getClass().getMethod("getImportance");
                    Object r = getImportance.invoke(nm);
                    if (r instanceof Integer) imp = (Integer) r;
                } catch (Throwable ignored) {}
            }
            if (Build.VERSION.SDK_INT >= 33) {
                int g = ctx.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
                runtime = (g == PackageManager.PERMISSION_GRANTED);
                // A denied runtime permission is a definite answer: notifications count as off
                // whatever the manager said, so ok ends false.
                if (!runtime) { enabled = false; known = true; }
            }
        } catch (Throwable ignored) {}
        put(n, "known", known);
        put(n, "granted", enabled);
        put(n, "runtime", runtime);
        put(n, "importance", imp);
        // ok needs both a known answer and enabled; with known=false and enabled=false the entry
        // reports ok=false and known=false, so callers can tell unknown apart from denied.
        put(n, "ok", known && enabled);
        put(o, "notifications", n);

        // 电池白名单
        JSONObject b = new JSONObject();
        boolean bOk = false, bKnown = false;
        try {
            boolean ignoring = false;
            Object pm = ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Resolved reflectively like the notification calls; an exception here lands in
                // the catch below, which writes all three fields as false.
                Method isIgnoringBatteryOptimizations = pm.getClass().getMethod("isIgnoringBatteryOptimizations", String.class);
                Object r = isIgnoringBatteryOptimizations.invoke(pm, pkg);
                if (r instanceof Boolean) {
                    ignoring = (Boolean) r;
                    bKnown = true;
                }
            }
            // Whitelisted only if the answer is known and true; a non-Boolean result leaves
            // ignored=false and known=false.
            bOk = bKnown && ignoring;
            put(b, "ignored", ignoring);
            put(b, "known", bKnown);
            put(b, "ok", bOk);
        } catch (Throwable t) {
            put(b, "ignored", false);
            put(b, "known", false);
            put(b, "ok", false);
        }
        put(o, "battery", b);

        // SDK 29+ is only ok with a typed foreground start; the expected type comes from ForegroundServicePolicy.
        JSONObject fg = new JSONObject();
        int fgType = GatewayService.foregroundTypeMask();
        boolean fgTyped = GatewayService.isTypedForeground();
        put(fg, "type", fgType);
        put(fg, "name", GatewayService.foregroundTypeName());
        // expectedName is the type the policy picks for this SDK and the current audio setting,
        // reported next to the actual name for comparison.
        put(fg, "expectedName", ForegroundServicePolicy.name(
                ForegroundServicePolicy.typeForSdk(Build.VERSION.SDK_INT, BackgroundKeepAlive.audioEnabled(ctx))));
        put(fg, "typed", fgTyped);
        // Below SDK 29 having started in the foreground is enough; from 29 on only a start with a
        // foreground type counts.
        put(fg, "ok", Build.VERSION.SDK_INT < 29 ? GatewayService.isForegroundStarted() : fgTyped);
        put(fg, "source", "runtime");
        // The error is set only when the service runs but its typed start did not take, which
        // separates a failed typed start from a service that is simply stopped.
        if (Build.VERSION.SDK_INT >= 29 && !fgTyped && GatewayService.isRunning()) {
            put(fg, "error", "typed-start-foreground-failed");
        }
        put(o, "foregroundService", fg);

        // 自启动/省电策略：国产 ROM 无通用可验证 API。默认 unknown，只有用户显式确认才算已配置。
        JSONObject auto = new JSONObject();
        // ok stays false here even after the user confirms, because nothing verifies the setting;
        // status only moves from unknown to user_confirmed.
        boolean autoAck = isAcked(ctx, "autostart");
        put(auto, "detectable", false);
        put(auto, "acked", autoAck);
        put(auto, "ackedAt", ackedAt(ctx, "autostart"));
        put(auto, "verified", false);
        put(auto, "status", autoAck ? "user_confirmed" : "unknown");
        put(auto, "ok", false);
        put(o, "autostart", auto);

        JSONObject power = new JSONObject();
        boolean powerAck = isAcked(ctx, "powersave");
        put(power, "detectable", false);
        put(power, "acked", powerAck);
        put(power, "ackedAt", ackedAt(ctx, "powersave"));
        put(power, "verified", false);
        put(power, "status", powerAck ? "user_confirmed" : "unknown");
        put(power, "ok", false);
        put(o, "powersave", power);

        put(o, "backgroundKeepAlive", BackgroundKeepAlive.status(ctx));
        put(o, "manufacturer", Build.MANUFACTURER);
        put(o, "brand", Build.BRAND);
        put(o, "sdk", Build.VERSION.SDK_INT);
        put(o, "packageName", pkg);
        // Uses the same brand-first mapping that openSettings() relies on to choose vendor pages.
        put(o, "rom", brandFamily(Build.MANUFACTURER, Build.BRAND));
        return o;
    }

    /**
     * Reads ack_<target>; a null argument or any storage failure reads as not acknowledged.
     */
    public static boolean isAcked(Context ctx, String target) {
        if (ctx == null || target == null) return false;
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return p.getBoolean("ack_" + target, false);
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns the millisecond timestamp stored by setAck(), or 0 when the target was never acked,
     * was cleared, or cannot be read.
     */
    public static long ackedAt(Context ctx, String target) {
        if (ctx == null || target == null) return 0L;
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return p.getLong("ackAt_" + target, 0L);
        } catch (Throwable t) { return 0L; }
    }

    /**
     * Records or clears a user confirmation; clearing also resets the timestamp to 0, so ackedAt()
     * stays consistent with isAcked().
     */
    public static boolean setAck(Context ctx, String target, boolean done) {
        if (ctx == null || target == null) return false;
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // commit() writes synchronously, so a status() call made right after sees the new
            // value; the method returns true unless an exception is thrown.
            p.edit().putBoolean("ack_" + target, done).putLong("ackAt_" + target,
                    done ? System.currentTimeMillis() : 0L).commit();
            return true;
        } catch (Throwable t) { return false; }
    }

    /** @return miui / coloros / vivo / huawei / honor / samsung / other (by brand and manufacturer). */
    public static String brandFamily(String manufacturer, String brand) {
        // Brand is checked before manufacturer, so when the two map to different families the
        // brand's family wins. A null or unmatched value falls through: a null brand and a
        // manufacturer of " Acme " miss every test, and the result is other.
        String[] keys = { brand, manufacturer };
        for (String k : keys) {
            // Locale.ROOT keeps the lowercasing independent of the device locale.
            String v = (k == null ? "" : k.trim().toLowerCase(Locale.ROOT));
            if (v.equals("xiaomi") || v.equals("redmi") || v.equals("poco")) return "miui";
            if (v.equals("oppo") || v.equals("oneplus") || v.equals("realme")) return "coloros";
            if (v.equals("vivo") || v.equals("iqoo")) return "vivo";
            if (v.equals("huawei")) return "huawei";
            if (v.equals("honor")) return "honor";
            if (v.equals("samsung")) return "samsung";
        }
        return "other";
    }

    /**
     * Checks the running device's own build fields.
     */
    public static boolean isMiui() {
        return "miui".equals(brandFamily(Build.MANUFACTURER, Build.BRAND));
    }

    /**
     * Swallows the checked JSONException so the builders above can chain puts without try blocks;
     * a failed put just leaves that key out.
     */
    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Throwable ignored) {}
    }

    // 真能跳页或回退应用详情 = true。
    private static final String ACTION_APP_NOTIFICATION_SETTINGS =
            "android.settings.APP_NOTIFICATION_SETTINGS";
    private static final String ACTION_APPLICATION_DETAILS_SETTINGS =
            "android.settings.APPLICATION_DETAILS_SETTINGS";
    private static final String ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS =
            "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS";
    private static final String ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS =
            "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
    /**
     * Extra naming the package whose notification settings page should be shown.
     */
    private static final String EXTRA_APP_PACKAGE = "android.provider.extra.APP_PACKAGE";

    /**
     * Returns true once some activity was started, ending at the app details page when the
     * specific page throws, and false only if even that page cannot be opened. Targets are trimmed
     * and lowercased, and null, empty or unknown targets go straight to app details.
     */
    public static boolean openSettings(Context ctx, String target) {
        if (ctx == null) return false;
        String pkg = ctx.getPackageName();
        String t = target == null ? "" : target.trim().toLowerCase();

        if ("notifications".equals(t) || "notification".equals(t)) {
            try {
                Intent i = new Intent(ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(EXTRA_APP_PACKAGE, pkg);
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such
                // as a service or the application.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return true;
            } catch (Throwable ignored) {}
            return openAppDetails(ctx);
        }

        if ("battery".equals(t)) {
            // 先 ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS，任何 Throwable → 退回
            // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS 列表，再退回应用详情。
            try {
                // This request targets this package through the package: data URI; if it throws,
                // the general optimization list is tried without a package, then app details.
                Intent i = new Intent(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + pkg));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return true;
            } catch (Throwable ignored) {}
            try {
                Intent i = new Intent(ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return true;
            } catch (Throwable ignored) {}
            return openAppDetails(ctx);
        }

        if ("overlay".equals(t)) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                i.setData(Uri.parse("package:" + pkg));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return true;
            } catch (Throwable ignored) {}
            return openAppDetails(ctx);
        }

        if ("autostart".equals(t) || "powersave".equals(t)) {
            // 按 ROM 逐个尝试厂商自启动（autostart）/省电策略（powersave）页面，全部失败再退回
            // 应用详情。package_label 之外的三个 extra 都填真实包名。
            String rom = brandFamily(Build.MANUFACTURER, Build.BRAND);
            boolean auto = "autostart".equals(t);
            // Starts empty, so families with no list here, such as samsung or other, skip the loop
            // and open app details directly.
            String[][] candidates = new String[0][];
            if ("miui".equals(rom)) {
                candidates = auto
                        ? new String[][] { { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" } }
                        : new String[][] { { "com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity" } };
            } else if ("coloros".equals(rom)) {
                candidates = auto
                        ? new String[][] {
                            { "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
                            { "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity" },
                            { "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity" } }
                        : new String[][] {
                            { "com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerControlActivity" },
                            { "com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity" },
                            { "com.coloros.athena", "com.coloros.athena.powermanager.PowerUsageModelActivity" },
                            { "com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity" } };
            } else if ("vivo".equals(rom)) {
                candidates = auto
                        ? new String[][] {
                            { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
                            { "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity" } }
                        : new String[][] { { "com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity" } };
            } else if ("huawei".equals(rom) || "honor".equals(rom)) {
                candidates = auto
                        ? new String[][] {
                            { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
                            { "com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
                            { "com.hihonor.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" } }
                        : new String[][] {
                            { "com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.PowerSettingsActivity" },
                            { "com.hihonor.systemmanager", "com.huawei.systemmanager.power.ui.PowerSettingsActivity" } };
            }
            // Candidates are tried in array order and the first activity that starts wins; a class
            // that is absent on the device throws and moves on to the next entry.
            for (String[] c : candidates) {
                try {
                    Intent i = new Intent();
                    i.setClassName(c[0], c[1]);
                    i.putExtra("package_label", "All In");
                    // The package name goes under three differently named extras, while the label
                    // extra carries a fixed display name.
                    i.putExtra("package_name", pkg);
                    i.putExtra("packageName", pkg);
                    i.putExtra("extra_pkgname", pkg);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                    return true;
                } catch (Throwable ignored) {}
            }
            return openAppDetails(ctx);
        }

        // 未知/空 target：退回应用详情。
        return openAppDetails(ctx);
    }

    /**
     * Last fallback for every target; it returns false only when even the app details page fails
     * to start.
     */
    private static boolean openAppDetails(Context ctx) {
        try {
            Intent i = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }
}
