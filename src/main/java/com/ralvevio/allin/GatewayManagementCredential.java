/*
 * Keeps a process-wide management credential of 64 lowercase hex characters, stored in a file
 * inside a data directory and loaded or created by init. init holds back other threads through the
 * class monitor and other processes through an exclusive lock on a sibling lock file. It reuses an
 * existing credential file that passes validation, and otherwise generates a new value and moves
 * it into place from a temporary file. get, error and matches read the shared static state that
 * init sets; until an init call succeeds, get returns an empty string and matches returns false.
 */
package com.ralvevio.allin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

final class GatewayManagementCredential {
    private static final String NAME = "gateway-management-credential";
    /**
     * Empty whenever no valid credential is loaded, and matches treats empty as never matching.
     */
    private static String credential = "";
    /**
     * Cleared only by a successful init; a failed init leaves the code it set before trying.
     */
    private static String error = "not_initialized";
    /**
     * Absolute form of the directory last loaded successfully, which init compares against to skip
     * repeated work.
     */
    private static File initializedDirectory;

    private GatewayManagementCredential() {}

    static synchronized void init(File dataDirectory) {
        // A call with the same directory as the last successful one returns without touching the
        // disk.
        if (dataDirectory != null
                && dataDirectory.getAbsoluteFile().equals(initializedDirectory)
                && !credential.isEmpty()) {
            return;
        }
        // The state is reset first so that every early return below leaves an empty credential and
        // the unavailable error.
        credential = "";
        initializedDirectory = null;
        error = "management_credential_unavailable";
        if (dataDirectory == null) {
            return;
        }
        File temporaryFile = null;
        try {
            File directory = dataDirectory.getCanonicalFile();
            if (!directory.isDirectory()) return;
            File credentialFile = new File(directory, NAME);
            File lockFile = new File(directory, NAME + ".lock");
            if (!safePath(lockFile)) return;
            try (RandomAccessFile raw = new RandomAccessFile(lockFile, "rw")) {
                if (!privatePermissions(lockFile)) return;
                // The file lock excludes other processes and the class monitor excludes other
                // threads, so only one caller at a time can create the credential file.
                try (FileLock lock = raw.getChannel().lock()) {
                    if (!safePath(credentialFile)) return;
                    if (credentialFile.exists()) {
                        credential = read(credentialFile);
                        // An existing file that fails validation is left in place and not
                        // replaced, so the error stays set.
                        if (!credential.isEmpty()) {
                            initializedDirectory = dataDirectory.getAbsoluteFile();
                            error = "";
                        }
                        return;
                    }
                    // 32 random bytes become 64 hex characters, high nibble first; for example,
                    // byte 0xA7 yields 'a' then '7'.
                    byte[] bytes = new byte[32];
                    new SecureRandom().nextBytes(bytes);
                    char[] encoded = new char[64];
                    char[] digits = "0123456789abcdef".toCharArray();
                    for (int i = 0; i < bytes.length; i += 1) {
                        encoded[i * 2] = digits[(bytes[i] & 0xff) >>> 4];
                        encoded[i * 2 + 1] = digits[bytes[i] & 0x0f];
                    }
                    // Write to a private temporary file first, then move it into place.
                    temporaryFile = File.createTempFile(".gateway-management-", ".tmp", directory);
                    if (!privatePermissions(temporaryFile)) return;
                    try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
                        output.write(new String(encoded).getBytes("UTF-8"));
                        output.flush();
                        output.getFD().sync();
                    }
                    // The target is checked again and must still be absent, so a file that
                    // appeared in the meantime is never overwritten.
                    if (!safePath(credentialFile)
                            || credentialFile.exists()
                            || !temporaryFile.renameTo(credentialFile)) {
                        return;
                    }
                    // Clearing the reference stops the finally block from deleting the file now
                    // installed under the credential name.
                    temporaryFile = null;
                    // Reading back applies the same validation as for an existing file.
                    credential = read(credentialFile);
                    if (!credential.isEmpty()) {
                        initializedDirectory = dataDirectory.getAbsoluteFile();
                        error = "";
                    }
                }
            }
        } catch (Exception ignored) {
            // Any exception, including a reflective lookup failing in safePath, leaves the
            // credential empty and the error at its reset value.
            credential = "";
        } finally {
            if (temporaryFile != null) temporaryFile.delete();
        }
    }

    static synchronized String get() {
        return credential;
    }

    static synchronized String error() {
        return error;
    }

    static synchronized boolean matches(String presented) {
        if (credential.isEmpty() || presented == null || presented.isEmpty()) return false;
        try {
            // Compares the byte arrays in time that does not depend on where they first differ.
            return MessageDigest.isEqual(
                    credential.getBytes("UTF-8"), presented.getBytes("UTF-8"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean safePath(File path) throws Exception {
        // Rejects a path whose canonical form differs from its absolute form, such as one reached
        // through a symbolic link or dot segments.
        if (!path.getAbsoluteFile().equals(path.getCanonicalFile())) return false;
        // On Dalvik, a successful readlink means the path is a symbolic link; readlink throwing,
        // which arrives wrapped in InvocationTargetException, is taken as not a link.
        if (System.getProperty("java.vm.name", "")
                .toLowerCase(Locale.ROOT).contains("dalvik")) {
            Class<?> os = Class.forName("android.system.Os");
            try {
                os.getMethod("readlink", String.class).invoke(null, path.getPath());
                return false;
            } catch (InvocationTargetException e) {
                return true;
            }
        }
        // On other runtimes the check goes through Files.isSymbolicLink, looked up by reflection.
        Class<?> pathClass = Class.forName("java.nio.file.Path");
        Object nioPath = File.class.getMethod("toPath").invoke(path);
        Class<?> files = Class.forName("java.nio.file.Files");
        return !((Boolean) files.getMethod("isSymbolicLink", pathClass)
                .invoke(null, nioPath));
    }

    private static boolean privatePermissions(File path) {
        // Clears read, write and execute for everyone, then grants read and write to the owner
        // only; any refused change makes the result false.
        return path.setReadable(false, false)
                && path.setWritable(false, false)
                && path.setExecutable(false, false)
                && path.setReadable(true, true)
                && path.setWritable(true, true);
    }

    private static String read(File file) throws Exception {
        if (!safePath(file) || !file.isFile() || file.length() != 64
                || !privatePermissions(file)) return "";
        // One byte more than expected is read, so a file that grew after the length check ends
        // with a count of 65 and is rejected.
        byte[] raw = new byte[65];
        int count = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (count < raw.length) {
                int read = input.read(raw, count, raw.length - count);
                if (read == -1) break;
                count += read;
            }
        }
        if (count != 64) return "";
        // Only bytes 48 to 57 and 97 to 102, the ASCII digits and lowercase letters a to f, are
        // accepted.
        for (int i = 0; i < count; i += 1) {
            int value = raw[i] & 0xff;
            if (!((value >= 48 && value <= 57)
                    || (value >= 97 && value <= 102))) return "";
        }
        return new String(raw, 0, count, "UTF-8");
    }
}
