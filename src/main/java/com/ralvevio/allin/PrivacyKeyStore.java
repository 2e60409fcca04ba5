/*
 * Supplies the 32-byte privacy-mask key, creating it on first use from a random source and storing
 * it in a file whose permissions are narrowed to the owner. key() serializes callers inside the
 * process with a static lock and across processes with a file lock. A new key is written through a
 * temporary file that is renamed into place, then the stored bytes are read, validated and cached
 * per instance. Every failure surfaces as a PrivacyMasker.PrivacyException, and callers always
 * receive copies, so the cached array cannot be altered.
 */
package com.ralvevio.allin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

final class PrivacyKeyStore implements PrivacyMasker.KeyProvider {
    /**
     * Source of key bytes; it must fill the whole buffer it is given.
     */
    interface RandomSource { void nextBytes(byte[] buffer); }
    /**
     * Static, so every instance in the process shares it; the JVM rejects a second lock on the
     * same file region from one process, so threads must not reach ch.lock() at the same time.
     */
    private static final Object PROCESS_LOCK = new Object();
    private final File dir;
    private final RandomSource random;
    /**
     * Key kept after the first successful read; it is only read or written while PROCESS_LOCK is
     * held.
     */
    private byte[] cached;
    /**
     * The default source draws from a fresh SecureRandom on each call.
     */
    PrivacyKeyStore(File dir) { this(dir, bytes -> new SecureRandom().nextBytes(bytes)); }
    PrivacyKeyStore(File dir, RandomSource random) {
        if (dir == null || random == null) throw new IllegalArgumentException("Invalid privacy key configuration");
        this.dir = dir; this.random = random;
    }
    @Override public byte[] key() {
        synchronized (PROCESS_LOCK) {
            // Returns a clone, so a caller that zeroes or alters its copy leaves the cache intact.
            if (cached != null) return cached.clone();
            try {
                // A missing directory is not created; it fails as a PrivacyException.
                if (!dir.isDirectory()) throw new IOException();
                File lockPath = new File(dir, "privacy-mask.lock");
                // The file lock guards key creation across processes sharing the directory.
                try (RandomAccessFile lock = new RandomAccessFile(lockPath, "rw"); FileChannel ch = lock.getChannel(); FileLock held = ch.lock()) {
                    privateFile(lockPath);
                    File key = new File(dir, "privacy-mask.key");
                    // Creation happens only while the file lock is held, so two processes cannot
                    // both generate and install different keys.
                    if (!key.exists()) {
                        byte[] b = new byte[32]; random.nextBytes(b);
                        // Writing to a temp file in the same directory, syncing it, then renaming
                        // it means the key file never exists in a partly written state.
                        File tmp = File.createTempFile("privacy-mask-", ".tmp", dir);
                        try { privateFile(tmp); try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(b); o.getFD().sync(); } if (!tmp.renameTo(key)) throw new IOException(); }
                        finally { tmp.delete(); Arrays.fill(b, (byte) 0); }
                    }
                    // Whether it already existed or was just created, the file must be a regular
                    // file of exactly 32 bytes.
                    if (!key.isFile() || key.length() != 32L) throw new IOException();
                    // Permissions are applied again on every load, including to a key file that
                    // was already present.
                    privateFile(key);
                    byte[] out = new byte[32];
                    try (FileInputStream i = new FileInputStream(key)) {
                        int off = 0; int r;
                        while (off < out.length && (r = i.read(out, off, out.length - off)) != -1) off += r;
                        // The loop gathers all 32 bytes across short reads; afterwards a file that
                        // ended early or has any byte past the 32nd is rejected.
                        if (off != out.length || i.read() != -1) throw new IOException();
                    }
                    cached = out;
                    return out.clone();
                }
            } catch (Exception e) { throw new PrivacyMasker.PrivacyException(); }
        }
    }
    /**
     * Applies owner-only access; any refused change becomes an IOException, so key() never goes on
     * with a file left with wider access.
     */
    private static void privateFile(File f) throws IOException {
        if (File.separatorChar == '\\') { privateWindowsFile(f); return; }
        // Clears read, write and execute for everyone, then grants read and write back to the
        // owner only.
        if (!f.setReadable(false, false) || !f.setWritable(false, false) || !f.setExecutable(false, false)
                || !f.setReadable(true, true) || !f.setWritable(true, true)) throw new IOException();
    }
    // Restricts the ACL to a single full-access entry for the file owner.
    private static void privateWindowsFile(File f) throws IOException {
        try {
            // Types are looked up by name and called reflectively; any missing class or method
            // ends in the IOException thrown by the catch below.
            Class<?> pathType = Class.forName("java.nio.file.Path");
            Class<?> filesType = Class.forName("java.nio.file.Files");
            Class<?> linkOptionType = Class.forName("java.nio.file.LinkOption");
            Class<?> aclViewType = Class.forName("java.nio.file.attribute.AclFileAttributeView");
            Class<?> ownerViewType = Class.forName("java.nio.file.attribute.FileOwnerAttributeView");
            Class<?> principalType = Class.forName("java.nio.file.attribute.UserPrincipal");
            Class<?> aclEntryType = Class.forName("java.nio.file.attribute.AclEntry");
            Class<?> entryTypeType = Class.forName("java.nio.file.attribute.AclEntryType");
            Class<?> permissionType = Class.forName("java.nio.file.attribute.AclEntryPermission");
            Class<?> builderType = Class.forName("java.nio.file.attribute.AclEntry$Builder");
            Object path = File.class.getMethod("toPath").invoke(f);
            Object emptyOptions = Array.newInstance(linkOptionType, 0);
            Method getView = filesType.getMethod("getFileAttributeView", pathType, Class.class, emptyOptions.getClass());
            Object view = getView.invoke(null, path, aclViewType, emptyOptions);
            if (view == null) throw new IOException();
            Object owner = ownerViewType.getMethod("getOwner").invoke(view);
            if (owner == null) throw new IOException();
            // The single entry allows every AclEntryPermission to the file's current owner, and
            // setAcl replaces the whole list, dropping any other entries.
            Object allow = Enum.valueOf((Class) entryTypeType, "ALLOW");
            Object builder = aclEntryType.getMethod("newBuilder").invoke(null);
            builderType.getMethod("setType", entryTypeType).invoke(builder, allow);
            builderType.getMethod("setPrincipal", principalType).invoke(builder, owner);
            Object permissions = EnumSet.allOf((Class) permissionType);
            builderType.getMethod("setPermissions", Set.class).invoke(builder, permissions);
            Object entry = builderType.getMethod("build").invoke(builder);
            aclViewType.getMethod("setAcl", List.class).invoke(view, Collections.singletonList(entry));
            @SuppressWarnings("unchecked")
            List<Object> acl = (List<Object>) aclViewType.getMethod("getAcl").invoke(view);
            // Reads the ACL back and requires exactly the one entry written and an unchanged
            // owner, otherwise it fails.
            if (acl.size() != 1 || !entry.equals(acl.get(0)) || !owner.equals(ownerViewType.getMethod("getOwner").invoke(view))) throw new IOException();
        } catch (Exception e) { throw new IOException(e); }
    }
}
