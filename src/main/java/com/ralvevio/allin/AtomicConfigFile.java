/*
 * Writes a JSON configuration string to a temporary file in the target's own directory, forces it
 * to disk, then renames it over the target, so the target is only replaced by a fully written
 * file. A plain rename is tried first; on non-Android VMs a failure falls back to an atomic
 * java.nio move that retries briefly on access denial.
 */
package com.ralvevio.allin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Replaces small configuration files only after a complete sibling file exists. */
final class AtomicConfigFile {
    private AtomicConfigFile() {}

    static void write(File target, String json) throws IOException {
        File absolute = target.getAbsoluteFile();
        File parent = absolute.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            throw new IOException("Configuration directory missing");
        }
        // Same directory as the target, which replace requires and which keeps the rename within
        // one file system.
        File temporary = File.createTempFile("config-", ".tmp", parent);
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(json.getBytes("UTF-8"));
                stream.flush();
                // Pushes the bytes to the device before the rename exposes them under the target
                // name.
                stream.getFD().sync();
            }
            replace(temporary, absolute);
        } finally {
            // After a successful rename the temporary no longer exists; after any failure it is
            // removed.
            if (temporary.exists()) temporary.delete();
        }
    }

    static void replace(File temporary, File target) throws IOException {
        if (!temporary.getCanonicalFile().getParentFile()
            .equals(target.getCanonicalFile().getParentFile())) {
            throw new IOException("Configuration replacement must stay in the same directory");
        }
        if (temporary.renameTo(target)) return;
        // Plain rename failed; Android has no further fallback, desktop VMs
        // retry through java.nio.file.
        if (isAndroidRuntime(System.getProperty("java.vm.name", ""))) {
            throw new IOException("Atomic configuration rename failed");
        }
        DesktopMove.replace(temporary, target);
    }

    static boolean isAndroidRuntime(String vmName) {
        return "Dalvik".equals(vmName) || "ART".equals(vmName);
    }

    /** Keeps java.nio.file APIs out of classes loaded on Android. */
    private static final class DesktopMove {
        static void replace(File source, File target) throws IOException {
            // Desktop VMs can briefly deny replacement while another reader
            // holds the file. Android returns before this type is loaded.
            for (int attempt = 0;; attempt++) {
                try {
                    Files.move(source.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                    return;
                } catch (AccessDeniedException e) {
                    // Gives up after 50 attempts, roughly half a second of sleeps, or once either
                    // file is gone, rethrowing the denial.
                    if (attempt >= 49 || !source.isFile() || !target.isFile()) throw e;
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag before reporting failure.
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while replacing configuration", interrupted);
                    }
                }
            }
        }
    }
}
