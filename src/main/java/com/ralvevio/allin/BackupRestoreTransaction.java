/*
 * Restores a configuration while the engine is stopped, after checking that both the engine's copy
 * and the on-disk file still hash to an expected SHA-256. An optional rollback envelope is staged
 * beside the snapshot before the write and is moved into place only after a successful restart. On
 * failure, apply stops the engine, writes back the earlier bytes and restarts. If those bytes
 * cannot be restored, it keeps the staged envelope under a content-derived name. preserveDamaged
 * copies an unparsable configuration to a verified rescue file.
 */
package com.ralvevio.allin;

import java.io.File;
import java.io.IOException;

final class BackupRestoreTransaction {
  static final String STALE_MARKER = "config-rollback.stale";
  private static final byte[] STALE_MARKER_BYTES =
      "a damaged configuration was restored without a rollback snapshot\n"
          .getBytes(java.nio.charset.StandardCharsets.UTF_8);
  private static final RescueWriter ATOMIC_RESCUE =
      new RescueWriter() {
        @Override
        public void write(File file, byte[] bytes) throws Exception {
          BackupFiles.atomicWrite(file, bytes);
        }
      };

  interface RescueWriter {
    void write(File file, byte[] bytes) throws Exception;
  }

  interface Engine {
    byte[] readCurrent() throws Exception;

    void retireAndStop() throws Exception;

    void restart() throws Exception;
  }

  /**
   * Called with a stage name at each checkpoint of apply, so throwing from it drives the rollback
   * path from that exact point.
   */
  interface Fault {
    void at(String stage) throws Exception;
  }

  private final File config;
  private final File snapshot;
  private final Engine engine;
  private final Fault fault;

  BackupRestoreTransaction(File config, File snapshot, Engine engine, Fault fault) {
    this.config = config;
    this.snapshot = snapshot;
    this.engine = engine;
    this.fault = fault;
  }

  /**
   * expectedSha256 must be the digest of the configuration being replaced, and a null digest
   * always fails compare. rollbackEnvelope may be null.
   */
  void apply(byte[] expectedSha256, byte[] replacement, byte[] rollbackEnvelope)
      throws Exception {
    byte[] current = null;
    byte[] before = null;
    boolean stopped = false;
    boolean replaced = false;
    boolean published = false;
    File staged = null;
    String salvageName = null;
    try {
      EncryptedConfigBackup.validateConfig(replacement);
      current = engine.readCurrent();
      compare(expectedSha256, current);
      EncryptedConfigBackup.checkInterrupted();
      // stopped is set before the call, so a retireAndStop that throws midway is still followed by
      // a second stop attempt in the catch.
      stopped = true;
      engine.retireAndStop();
      fault.at("stopped");
      // The on-disk file is hashed again after the stop, which catches a change written between
      // readCurrent and the stop.
      before = BackupFiles.readFile(config, 4_194_304);
      compare(expectedSha256, before);
      EncryptedConfigBackup.checkInterrupted();
      if (rollbackEnvelope != null) {
        // The envelope is only staged here, and the snapshot stays untouched until the restart
        // succeeds, so a failed restore leaves the old snapshot intact.
        staged = BackupFiles.stage(snapshot, rollbackEnvelope);
        salvageName = salvageNameFor(rollbackEnvelope);
      }
      fault.at("snapshot");
      EncryptedConfigBackup.checkInterrupted();
      BackupFiles.atomicWrite(config, replacement);
      replaced = true;
      fault.at("replaced");
      EncryptedConfigBackup.checkInterrupted();
      engine.restart();
      fault.at("restarted");
      EncryptedConfigBackup.checkInterrupted();
      // With no envelope, nothing is committed and markSnapshotStale leaves a marker beside any
      // existing snapshot; committing an envelope removes that marker.
      if (staged != null) {
        fault.at("commitSnapshot");
        AtomicConfigFile.replace(staged, snapshot);
        staged = null;
        clearStaleMarker();
      } else {
        markSnapshotStale();
      }
    } catch (Exception primary) {
      // Thread.interrupted clears the flag so that the cleanup reads and writes are not cut short
      // by their own interrupt checks. The flag is restored before every throw.
      boolean interrupted = Thread.interrupted();
      Exception cleanup = null;
      String retained = null;
      boolean recovered = false;
      if (stopped) {
        boolean halted = false;
        // When replaced is false, nothing was written yet, so stopping and restarting alone counts
        // as recovery.
        recovered = !replaced;
        try {
          engine.retireAndStop();
          halted = true;
        } catch (Exception error) {
          cleanup = error;
        }
        if (replaced) {
          try {
            BackupFiles.atomicWrite(config, current);
            recovered = true;
          } catch (Exception error) {
            if (cleanup == null) cleanup = error;
            else cleanup.addSuppressed(error);
          }
        }
        // The staged snapshot is the last copy of the previous configuration; keep it.
        if (replaced && !recovered && staged != null) {
          // published stops the finally block from deleting the staged file. The file is kept
          // under its salvage name, or under its temporary name if the move fails; the error
          // message reports whichever name it is under.
          published = true;
          File kept = keepStagedSnapshot(staged, salvageName, cleanup);
          if (kept != null) {
            staged = null;
            retained = kept.getName();
          } else {
            retained = staged.getName();
          }
        }
        // The engine is restarted only when it is known to be stopped and the earlier
        // configuration is back, never on the replacement that just failed.
        if (halted && recovered) {
          try {
            engine.restart();
          } catch (Exception error) {
            if (cleanup == null) cleanup = error;
            else cleanup.addSuppressed(error);
          }
        }
        // Cleanup errors are attached to the primary error and wrapped. After a clean rollback,
        // the primary error is rethrown unchanged.
        if (cleanup != null) {
          primary.addSuppressed(cleanup);
          if (interrupted) Thread.currentThread().interrupt();
          throw new IllegalStateException(
              "restore and rollback failed"
                  + (retained == null ? "" : "; pre-restore snapshot kept as " + retained),
              primary);
        }
      }
      if (interrupted) Thread.currentThread().interrupt();
      throw primary;
    } finally {
      // This also runs on success: a committed snapshot sets staged to null, so only an
      // uncommitted, unpublished staging file is deleted here.
      if (staged != null && !published) staged.delete();
      EncryptedConfigBackup.clear(current);
      EncryptedConfigBackup.clear(before);
    }
  }

  private static void compare(byte[] expected, byte[] bytes) throws Exception {
    byte[] actual = java.security.MessageDigest.getInstance("SHA-256").digest(bytes);
    try {
      if (expected == null
          || !java.security.MessageDigest.isEqual(expected, actual)) {
        throw new IllegalStateException("configuration changed");
      }
    } finally {
      EncryptedConfigBackup.clear(actual);
    }
  }

  /**
   * Builds config-rollback- plus the first 8 digest bytes as 16 hex digits plus .aibk, so the same
   * envelope always gets the same name. Null or empty input, or a digest failure, gives null.
   */
  static String salvageNameFor(byte[] snapshotEnvelope) {
    if (snapshotEnvelope == null || snapshotEnvelope.length == 0) return null;
    try {
      byte[] digest =
          java.security.MessageDigest.getInstance("SHA-256")
              .digest(snapshotEnvelope);
      try {
        StringBuilder stem = new StringBuilder();
        for (int i = 0; i < 8; i++) {
          stem.append(String.format(java.util.Locale.ROOT, "%02x",
              digest[i] & 0xff));
        }
        return "config-rollback-" + stem + ".aibk";
      } finally {
        EncryptedConfigBackup.clear(digest);
      }
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * Returns the file the snapshot now lives under, or null when it is still under its staged name.
   * Failures are added to cleanup instead of being thrown.
   */
  private static File keepStagedSnapshot(
      File staged, String name, Exception cleanup) {
    File destination = null;
    try {
      File parent = staged.getAbsoluteFile().getParentFile();
      if (parent == null || name == null) return null;
      destination = new File(parent, name);
      // An existing file with identical bytes already holds this envelope, so the staged copy is
      // dropped. Different bytes leave both files untouched.
      if (destination.exists()) {
        if (!sameBytes(destination, staged)) return null;
        return discardStaged(staged) ? destination : null;
      }
      AtomicConfigFile.replace(staged, destination);
      return destination.isFile() && !staged.exists() ? destination : null;
    } catch (Exception error) {
      if (cleanup != null) cleanup.addSuppressed(error);
      try {
        return destination != null && !staged.exists() && destination.isFile()
            ? destination
            : null;
      } catch (RuntimeException ignored) {
        return null;
      }
    }
  }

  private static boolean discardStaged(File staged) {
    try {
      if (!staged.delete() && staged.exists()) return false;
      return !staged.exists();
    } catch (SecurityException error) {
      return false;
    }
  }

  private static boolean sameBytes(File first, File second) {
    try {
      // Differing lengths settle the comparison without reading either file, and any read error
      // counts as different.
      if (!first.isFile()
          || !second.isFile()
          || first.length() != second.length()) return false;
      byte[] left =
          BackupFiles.readFile(
              first,
              4_194_360);
      byte[] right =
          BackupFiles.readFile(
              second,
              4_194_360);
      try {
        return java.util.Arrays.equals(left, right);
      } finally {
        EncryptedConfigBackup.clear(left);
        EncryptedConfigBackup.clear(right);
      }
    } catch (Exception error) {
      return false;
    }
  }

  private void markSnapshotStale() {
    try {
      File parent = snapshot.getAbsoluteFile().getParentFile();
      // No marker is written when there is no snapshot to mark. Every error here is ignored, so it
      // cannot fail a completed restore.
      if (parent == null || !snapshot.isFile()) return;
      BackupFiles.atomicWrite(
          new File(parent, STALE_MARKER), STALE_MARKER_BYTES);
    } catch (Exception ignored) {
    }
  }

  private void clearStaleMarker() {
    try {
      File parent = snapshot.getAbsoluteFile().getParentFile();
      if (parent == null) return;
      File marker = new File(parent, STALE_MARKER);
      if (marker.isFile()) marker.delete();
    } catch (Exception ignored) {
    }
  }

  /**
   * Gives config.corrupt- plus 16 hex digits of the SHA-256 plus .json, so the same damaged bytes
   * map to the same name. Empty input gets a fixed name, and a digest failure falls back to the
   * current time in milliseconds.
   */
  static String rescueNameFor(byte[] bytes) {
    if (bytes == null || bytes.length == 0) return "config.corrupt-empty.json";
    try {
      byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes);
      try {
        StringBuilder stem = new StringBuilder();
        for (int index = 0; index < 8; index++) {
          stem.append(String.format(java.util.Locale.ROOT, "%02x", digest[index] & 0xff));
        }
        return "config.corrupt-" + stem + ".json";
      } finally {
        EncryptedConfigBackup.clear(digest);
      }
    } catch (Exception error) {
      return "config.corrupt-" + System.currentTimeMillis() + ".json";
    }
  }

  static String preserveDamaged(File config, byte[] expectedSha256, byte[] bytes) throws Exception {
    return preserveDamaged(config, expectedSha256, bytes, ATOMIC_RESCUE);
  }

  /**
   * Copies the damaged bytes beside the config and returns the rescue name. It does this only
   * after confirming that the file on disk still hashes to expectedSha256 and equals bytes
   * exactly.
   */
  static String preserveDamaged(File config, byte[] expectedSha256, byte[] bytes, RescueWriter writer)
      throws Exception {
    if (config == null || writer == null || expectedSha256 == null || expectedSha256.length != 32 || bytes == null) {
      throw new IllegalArgumentException("damaged configuration");
    }
    if (bytes.length > 4_194_304) throw new IllegalArgumentException("damaged configuration size");
    File directory = config.getAbsoluteFile().getParentFile();
    if (directory == null || !directory.isDirectory()) throw new IOException("missing directory");
    byte[] before = BackupFiles.readFile(config, 4_194_304);
    try {
      byte[] actual = java.security.MessageDigest.getInstance("SHA-256").digest(before);
      try {
        if (!java.security.MessageDigest.isEqual(expectedSha256, actual)
            || !java.util.Arrays.equals(before, bytes)) {
          throw new IllegalStateException("configuration changed");
        }
      } finally {
        EncryptedConfigBackup.clear(actual);
      }
    } finally {
      EncryptedConfigBackup.clear(before);
    }
    EncryptedConfigBackup.checkInterrupted();
    String name = rescueNameFor(bytes);
    File rescue = new File(directory, name);
    // A repeat call with the same bytes finds the earlier copy and returns its name. A different
    // file under that name is a conflict and is not overwritten.
    if (rescue.exists()) {
      if (!rescue.isFile()) throw new IllegalStateException("rescue copy unavailable");
      byte[] existing = BackupFiles.readFile(rescue, 4_194_304);
      try {
        if (!java.util.Arrays.equals(existing, bytes)) {
          throw new IllegalStateException("rescue copy conflict");
        }
      } finally {
        EncryptedConfigBackup.clear(existing);
      }
      return name;
    }
    boolean created = false;
    try {
      writer.write(rescue, bytes);
      created = true;
      byte[] stored = BackupFiles.readFile(rescue, 4_194_304);
      try {
        if (!java.util.Arrays.equals(stored, bytes)) {
          throw new IllegalStateException("rescue copy verification failed");
        }
      } finally {
        EncryptedConfigBackup.clear(stored);
      }
    } catch (Exception error) {
      // Only a file this call created is deleted. If that deletion fails, the leftover is reported
      // as a suppressed error.
      if (created && rescue.exists() && !rescue.delete()) {
        error.addSuppressed(new IOException("rescue copy left behind"));
      }
      throw error;
    }
    return name;
  }
}
