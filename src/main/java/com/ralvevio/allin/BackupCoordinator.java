/*
 * Restores configuration from an encrypted backup in two steps. preview decrypts and validates the
 * backup, summarizes it and pins a SHA-256 of the current configuration; apply rereads the
 * configuration, refuses if its hash changed, and hands the replacement to the Backend. Preview
 * owns the decrypted bytes until apply or close zeroes them, and apply closes it on every path, so
 * a preview can be applied at most once. Passwords and temporary buffers are cleared in finally
 * blocks whether the step succeeds or fails.
 */
package com.ralvevio.allin;

import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Restore preview/apply coordinator for encrypted configuration backups. */
final class BackupCoordinator {
    /**
     * restoreIfUnchanged receives the hash pinned at preview time; rollbackSnapshot is null when
     * the current configuration was unreadable.
     */
    interface Backend {
        byte[] readConfig() throws Exception;
        void restoreIfUnchanged(byte[] expectedSha256, byte[] replacement,
                                byte[] rollbackSnapshot) throws Exception;
        /**
         * The default returns null, which makes apply refuse to replace a damaged configuration.
         */
        default String preserveDamagedConfig(byte[] expectedSha256, byte[] damaged)
                throws Exception {
            return null;
        }
    }

    static final class Preview implements AutoCloseable {
        final JSONObject summary;
        final boolean currentDamaged;
        /**
         * Set by apply to the name the backend returned when preserving a damaged configuration.
         */
        String rescuedAs = "";
        private byte[] replacement;
        private byte[] expectedHash;
        Preview(JSONObject summary, byte[] replacement, byte[] expectedHash, boolean damaged) {
            this.summary = summary;
            this.replacement = replacement;
            this.expectedHash = expectedHash;
            currentDamaged = damaged;
        }
        /**
         * Zeroes and drops the owned buffers; a later apply then sees a null replacement and fails
         * as expired.
         */
        @Override public void close() {
            EncryptedConfigBackup.clear(replacement);
            EncryptedConfigBackup.clear(expectedHash);
            replacement = null;
            expectedHash = null;
        }
    }

    static Preview preview(Backend backend, byte[] encrypted, char[] password) throws Exception {
        byte[] replacement = null;
        byte[] current = null;
        try {
            replacement = EncryptedConfigBackup.decrypt(encrypted, password);
            current = backend.readConfig();
            if (current == null) throw new IllegalStateException("configuration unavailable");
            // The backup must pass validation, while the current configuration may fail it and is
            // then treated as damaged.
            JSONObject next = EncryptedConfigBackup.validateConfig(replacement);
            JSONObject old = readable(current);
            JSONObject summary = new JSONObject();
            JSONArray providers = next.getJSONArray("providers");
            int accounts = 0, keys = 0;
            // Missing arrays count as zero, e.g. providers with 2 and no accounts and 3 and no
            // keys give accounts 2 and keys 3.
            for (int index = 0; index < providers.length(); index++) {
                JSONObject provider = providers.optJSONObject(index);
                if (provider == null) throw new IllegalArgumentException("provider schema");
                JSONArray providerAccounts = provider.optJSONArray("accounts");
                JSONArray providerKeys = provider.optJSONArray("keys");
                accounts += providerAccounts == null ? 0 : providerAccounts.length();
                keys += providerKeys == null ? 0 : providerKeys.length();
            }
            summary.put("providers", providers.length());
            summary.put("accounts", accounts);
            summary.put("keys", keys);
            boolean damaged = old == null;
            summary.put("currentDamaged", damaged);
            // A damaged current configuration always counts as changed, and short-circuiting keeps
            // old, which is null then, from being read; otherwise server objects are compared by
            // serialized text.
            summary.put("serverChanged", damaged
                    || !next.getJSONObject("server").toString().equals(
                       old.getJSONObject("server").toString()));
            // Hash of the exact bytes read now; apply requires the stored configuration to still
            // match it.
            byte[] expected = digest(current);
            Preview prepared = new Preview(summary, replacement, expected, damaged);
            // The decrypted bytes now belong to the preview and must not be cleared here.
            replacement = null;
            return prepared;
        } finally {
            EncryptedConfigBackup.clear(replacement);
            EncryptedConfigBackup.clear(current);
            // The password is zeroed on every path, so the caller cannot reuse the array.
            EncryptedConfigBackup.clear(password);
        }
    }

    static void apply(Backend backend, Preview preview, char[] rollbackPassword) throws Exception {
        byte[] current = null;
        byte[] rollbackSnapshot = null;
        try {
            if (preview == null || preview.replacement == null) {
                throw new IllegalStateException("preview expired");
            }
            current = backend.readConfig();
            if (current == null) throw new IllegalStateException("configuration unavailable");
            byte[] actual = digest(current);
            boolean currentMatches;
            // Constant-time comparison; the temporary hash is zeroed whether or not it matches.
            try { currentMatches = MessageDigest.isEqual(actual, preview.expectedHash); }
            finally { Arrays.fill(actual, (byte) 0); }
            if (!currentMatches) throw new IllegalStateException("configuration changed");
            EncryptedConfigBackup.checkInterrupted();
            // An unreadable current configuration is first preserved through the backend and the
            // restore gets no rollback snapshot; a null or empty preserved name stops before
            // anything is restored.
            if (preview.currentDamaged) {
                String rescued = backend.preserveDamagedConfig(preview.expectedHash, current);
                if (rescued == null || rescued.isEmpty()) {
                    throw new IllegalStateException("damaged configuration cannot be preserved");
                }
                preview.rescuedAs = rescued;
                EncryptedConfigBackup.checkInterrupted();
                backend.restoreIfUnchanged(preview.expectedHash, preview.replacement, null);
            } else {
                // Otherwise the current bytes are encrypted with rollbackPassword into a snapshot
                // passed with the replacement.
                rollbackSnapshot = EncryptedConfigBackup.encrypt(current, rollbackPassword);
                EncryptedConfigBackup.checkInterrupted();
                backend.restoreIfUnchanged(preview.expectedHash, preview.replacement,
                        rollbackSnapshot);
            }
        } finally {
            EncryptedConfigBackup.clear(rollbackPassword);
            EncryptedConfigBackup.clear(current);
            EncryptedConfigBackup.clear(rollbackSnapshot);
            // Closing here makes the preview single-use whether apply succeeded or failed.
            if (preview != null) preview.close();
        }
    }

    /**
     * InterruptedException is rethrown so cancellation is not mistaken for damage; any other
     * failure marks the configuration unreadable and yields null.
     */
    private static JSONObject readable(byte[] current) throws Exception {
        try { return EncryptedConfigBackup.validateConfig(current); }
        catch (InterruptedException e) { throw e; }
        catch (Exception ignored) { return null; }
    }

    private static byte[] digest(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }
}
