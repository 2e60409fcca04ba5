/*
 * Builds an object that exposes quirks snapshots, status and update checks, or returns null on
 * Android below API level 26. On supported versions it reads the trust descriptor asset, turns it
 * into a QuirksUpdateController.TrustConfig and wraps a QuirksUpdateController. The returned
 * object forwards every call to that controller and converts status and check results to JSON.
 */
package com.ralvevio.allin;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

abstract class GatewayQuirksBridge {
    abstract ProviderQuirks.Snapshot snapshot();
    abstract JSONObject status();
    abstract JSONObject check();
    abstract void close();

    static GatewayQuirksBridge create(
            Context context, byte[] builtin) throws Exception {
        return Build.VERSION.SDK_INT < 26 ? null : Api26.create(context, builtin);
    }

    private static final class Api26 {
        static GatewayQuirksBridge create(
                Context context, byte[] builtin) throws Exception {
            // A missing quirks_trust.json asset is not an error: descriptor stays null and is
            // still passed to fromApkAsset.
            byte[] descriptor = null;
            try (InputStream input = context.getAssets().open("quirks_trust.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                int total = 0;
                int count;
                while ((count = input.read(chunk)) != -1) {
                    total += count;
                    // Reading fails with an IOException once the running total passes 8192 bytes,
                    // for example on the ninth full 1024-byte chunk.
                    if (total > 8_192) throw new IOException("descriptor too large");
                    output.write(chunk, 0, count);
                }
                descriptor = output.toByteArray();
            } catch (FileNotFoundException missing) {
                descriptor = null;
            }
            QuirksUpdateController.TrustConfig trust =
                    QuirksUpdateController.TrustConfig.fromApkAsset(descriptor);
            // The controller is given a file in the app's files directory, the builtin bytes and
            // the current SDK level.
            final QuirksUpdateController updater = new QuirksUpdateController(trust,
                    new File(context.getFilesDir(), "quirks-lkg.bin"),
                    builtin, Build.VERSION.SDK_INT);
            // Each method delegates to the single controller, so closing this object closes that
            // controller.
            return new GatewayQuirksBridge() {
                @Override ProviderQuirks.Snapshot snapshot() {
                    return updater.snapshot();
                }
                @Override JSONObject status() {
                    return updater.status().toJson();
                }
                @Override JSONObject check() {
                    return updater.check().toJson();
                }
                @Override void close() {
                    updater.close();
                }
            };
        }
    }
}
