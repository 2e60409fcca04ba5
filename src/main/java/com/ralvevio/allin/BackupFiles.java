/*
 * Reads streams and files under a byte cap, and writes a file by staging its bytes in an
 * owner-only temporary file in the destination's directory, then passing that file to
 * AtomicConfigFile.replace. atomicWrite is stage plus replace, and it deletes the temporary if it
 * is still present afterwards. Callers that use stage directly own the returned file and must move
 * it or delete it themselves.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

final class BackupFiles {
  /**
   * Collects the whole stream in memory. The interrupt flag is checked after every chunk, so a
   * cancelled thread stops a long read with InterruptedIOException.
   */
  static byte[] read(InputStream raw, int limit) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int total = 0;
    try {
      for (int read; (read = raw.read(buffer)) != -1; ) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        // Subtracting instead of adding keeps the check from overflowing: with limit 10 and total
        // 8, a 4-byte chunk gives 4 > 2 and throws before it is copied.
        if (read > limit - total) throw new IOException("size limit");
        total += read;
        result.write(buffer, 0, read);
      }
      return result.toByteArray();
    } finally {
      EncryptedConfigBackup.clear(buffer);
    }
  }

  static byte[] readFile(File file, int limit) throws IOException {
    try (InputStream input = new FileInputStream(file)) {
      return read(input, limit);
    }
  }

  static void atomicWrite(File destination, byte[] bytes) throws IOException {
    File temporary = stage(destination, bytes);
    try {
      AtomicConfigFile.replace(temporary, destination);
    } finally {
      if (temporary.exists()) temporary.delete();
    }
  }

  static File stage(File destination, byte[] bytes) throws IOException {
    File directory = destination.getAbsoluteFile().getParentFile();
    if (directory == null || !directory.isDirectory()) throw new IOException("missing directory");
    File temporary = File.createTempFile("backup-", ".tmp", directory);
    boolean completed = false;
    try {
      String runtime = System.getProperty("java.vm.name", "");
      // On Windows outside Android, access is narrowed through the ACL. Elsewhere, read and write
      // are removed for everyone and then granted back to the owner, and any refused change
      // aborts.
      if (!AtomicConfigFile.isAndroidRuntime(runtime)
          && System.getProperty("os.name", "").startsWith("Windows")) {
        WindowsPrivateFile.restrict(temporary);
      } else if (!temporary.setReadable(false, false)
          || !temporary.setWritable(false, false)
          || !temporary.setReadable(true, true)
          || !temporary.setWritable(true, true)) {
        throw new IOException("permissions");
      }
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(bytes);
        output.flush();
        // Syncing before returning puts the bytes on disk before any caller moves the file over
        // the destination.
        output.getFD().sync();
      }
      completed = true;
      return temporary;
    } finally {
      // Any failure removes the half-written temporary, so callers only ever receive a complete
      // file.
      if (!completed) temporary.delete();
    }
  }

  private static final class WindowsPrivateFile {
    /**
     * Replaces the whole ACL with one entry that grants the owner every permission, then reads the
     * ACL back and fails unless exactly that entry is present.
     */
    static void restrict(File temporary) throws IOException {
      java.nio.file.Path handle = temporary.toPath();
      java.nio.file.attribute.AclFileAttributeView view =
          java.nio.file.Files.getFileAttributeView(
              handle, java.nio.file.attribute.AclFileAttributeView.class);
      if (view == null) throw new IOException("private ACL unavailable");
      java.nio.file.attribute.UserPrincipal owner = view.getOwner();
      java.nio.file.attribute.AclEntry allow =
          java.nio.file.attribute.AclEntry.newBuilder()
              .setType(java.nio.file.attribute.AclEntryType.ALLOW)
              .setPrincipal(owner)
              .setPermissions(
                  java.util.EnumSet.allOf(
                      java.nio.file.attribute.AclEntryPermission.class))
              .build();
      view.setAcl(java.util.Collections.singletonList(allow));
      java.util.List<java.nio.file.attribute.AclEntry> actual = view.getAcl();
      if (actual.size() != 1
          || actual.get(0).type() != java.nio.file.attribute.AclEntryType.ALLOW
          || !owner.equals(actual.get(0).principal())
          || !actual.get(0).permissions().containsAll(allow.permissions())) {
        throw new IOException("private ACL verification failed");
      }
    }
  }
}
