/*
 * Seals and opens config backups with a password. encrypt() derives an AES-256 key from the
 * password with PBKDF2-HMAC-SHA256 over a fresh random salt and seals the plaintext with AES-GCM
 * under a fresh nonce, the 40-byte header serving as associated data; decrypt() reads the header
 * back, checks each field, derives the key again and opens the rest. validateConfig() checks a
 * config's bytes as UTF-8, JSON and the backup schema. Derived keys and intermediate ciphertext
 * are zeroed after use; the caller keeps and clears its own password array.
 */
package com.ralvevio.allin;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Password envelope for config backups and the local rollback snapshot. Everything decrypt needs
 * travels in the envelope, 56 bytes of overhead in all:
 * magic "AIBK"(4) | version(1) | kdf(1) | reserved(2) | iterations(4, BE) | salt(16) | nonce(12)
 * | AES-256-GCM ciphertext | tag(16), the 40-byte header being the GCM associated data.
 */
final class EncryptedConfigBackup {
    private static final byte[] MAGIC = {'A', 'I', 'B', 'K'};
    private static final byte VERSION = 1;
    private static final byte KDF_PBKDF2_SHA256 = 1;
    /**
     * Work factor written into new envelopes; decrypt() uses the count stored in the header, so
     * envelopes sealed with another count still open.
     */
    private static final int ITERATIONS = 210_000;
    /**
     * Upper bound on a header's iteration count, which limits how long one decrypt can spend
     * deriving a key.
     */
    private static final int MAX_ITERATIONS = 10_000_000;
    /**
     * 4 (magic) + 1 (version) + 1 (kdf) + 2 (reserved) + 4 (iterations) + 16 (salt) + 12 (nonce) =
     * 40 bytes.
     */
    private static final int HEADER = 40;
    private static final int TAG = 16;
    /**
     * 4 MiB, the same limit GatewayServer applies when it reads config.json.
     */
    private static final int MAX_PLAINTEXT = 4 * 1024 * 1024;

    private EncryptedConfigBackup() {}

    static void clear(char[] value) {
        if (value != null) Arrays.fill(value, '\0');
    }

    static void clear(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    /** Leaves the interrupt flag set for the caller. */
    static void checkInterrupted() throws InterruptedException {
        // isInterrupted() reads the flag without clearing it, unlike Thread.interrupted().
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    /** Strict UTF-8, strict JSON, then the backup schema; the input is left as it is. */
    static JSONObject validateConfig(byte[] config) throws Exception {
        checkInterrupted();
        if (config == null || config.length > MAX_PLAINTEXT) throw new IllegalArgumentException("invalid backup configuration");
        // REPORT makes malformed or unmappable input throw instead of turning into replacement
        // characters.
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(config)).toString();
        // BoundedStrictJson checks the text before org.json parses it; the schema is checked on
        // the parsed object.
        new BoundedStrictJson(text).run();
        JSONObject root = new JSONObject(text);
        checkInterrupted();
        BackupConfigSchema.validate(root);
        checkInterrupted();
        return root;
    }

    static byte[] encrypt(byte[] plaintext, char[] password) throws Exception {
        if (plaintext == null || plaintext.length > MAX_PLAINTEXT) throw new IllegalArgumentException("plaintext size");
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16], nonce = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        ByteBuffer header = ByteBuffer.allocate(HEADER);
        // Field order here must match the reads in decrypt(); the reserved short is always zero.
        header.put(MAGIC).put(VERSION).put(KDF_PBKDF2_SHA256).putShort((short) 0).putInt(ITERATIONS).put(salt).put(nonce);
        byte[] head = header.array();
        // GCM's doFinal returns the ciphertext followed by the 16-byte tag.
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, ITERATIONS, nonce, head).doFinal(plaintext);
        // copyOf keeps the header and extends with zeros, which the arraycopy then fills: the
        // envelope is 40 + plaintext + 16 bytes.
        byte[] envelope = Arrays.copyOf(head, HEADER + sealed.length);
        System.arraycopy(sealed, 0, envelope, HEADER, sealed.length);
        clear(sealed);
        return envelope;
    }

    /** A wrong password, a changed byte or a cut envelope fails the GCM tag. */
    static byte[] decrypt(byte[] envelope, char[] password) throws Exception {
        // The smallest envelope is 56 bytes, an empty plaintext; the largest allowed carries 4 MiB
        // of plaintext.
        if (envelope == null || envelope.length < HEADER + TAG || envelope.length > HEADER + TAG + MAX_PLAINTEXT)
            throw new IllegalArgumentException("backup envelope size");
        ByteBuffer in = ByteBuffer.wrap(envelope);
        byte[] magic = new byte[4], salt = new byte[16], nonce = new byte[12];
        in.get(magic);
        byte version = in.get(), kdf = in.get();
        short reserved = in.getShort();
        int iterations = in.getInt();
        in.get(salt).get(nonce);
        // iterations < 1 also rejects counts read as negative when the stored int has its high bit
        // set.
        if (!Arrays.equals(magic, MAGIC) || version != VERSION || kdf != KDF_PBKDF2_SHA256 || reserved != 0
                || iterations < 1 || iterations > MAX_ITERATIONS)
            throw new IllegalArgumentException("not a backup envelope");
        checkInterrupted();
        // The associated data is the envelope's own first 40 bytes, so any change to salt, nonce
        // or iterations fails the tag as well.
        return cipher(Cipher.DECRYPT_MODE, password, salt, iterations, nonce, Arrays.copyOf(envelope, HEADER))
            .doFinal(envelope, HEADER, envelope.length - HEADER);
    }

    private static Cipher cipher(int mode, char[] password, byte[] salt, int iterations, byte[] nonce, byte[] header)
            throws GeneralSecurityException {
        if (password == null || password.length == 0) throw new IllegalArgumentException("password");
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        // clearPassword clears the spec's copy of the password, not the caller's array.
        spec.clearPassword();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * 8, nonce));
            cipher.updateAAD(header);
            return cipher;
        } finally {
            // The derived key bytes are zeroed whether or not cipher set-up succeeded.
            clear(key);
        }
    }
}
