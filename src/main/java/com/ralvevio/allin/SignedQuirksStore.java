/*
 * Holds the active provider-quirks snapshot, starting from built-in bytes and replacing it only
 * with payloads signed by the configured RSA key. An envelope is a magic int, a 4-byte payload
 * length, the payload, a 2-byte signature length and the signature, with nothing after; the
 * SHA256withRSA signature covers DOMAIN followed by the payload. install persists a verified
 * envelope atomically, then swaps the snapshot; restore re-reads and re-verifies the cache file.
 * Both require a strictly newer three-part numeric ruleVersion, treat the same version with
 * identical payload as a no-op, and reject the same version with different bytes.
 */
package com.ralvevio.allin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

final class SignedQuirksStore {
    private static final int MAGIC = 0x51524B31;
    private static final int MAX_PAYLOAD = 32 * 1024;
    private static final int MAX_SIGNATURE = 512;
    /**
     * Prefixed to the signed data so signatures made over other data with the same key do not
     * verify as quirks payloads.
     */
    private static final byte[] DOMAIN = {'A', 'l', 'l', 'I', 'n', '-', 'Q', '2', 0, 1};
    private final File cache;
    private final PublicKey trust;
    /**
     * Read without locking by snapshot(); written only under the monitor, while currentPayload is
     * only touched under the monitor or in the constructor.
     */
    private volatile ProviderQuirks.Snapshot current;
    private byte[] currentPayload;

    SignedQuirksStore(File cache, PublicKey trust, byte[] builtin) throws Exception {
        ProviderQuirks.Snapshot built = ProviderQuirks.parse(builtin);
        if (cache == null || built == null) throw new IllegalArgumentException("missing arguments");
        // A null trust key is allowed and disables updates; otherwise it must be RSA with a 2048
        // to 4096 bit modulus.
        if (trust != null && (!(trust instanceof RSAPublicKey) || ((RSAPublicKey) trust).getModulus().bitLength() < 2048
                || ((RSAPublicKey) trust).getModulus().bitLength() > 4096)) throw new IllegalArgumentException("RSA trust key required");
        this.cache = cache;
        this.trust = trust;
        current = built;
        // Cloned so later same-version comparisons use the bytes as given at construction.
        currentPayload = builtin.clone();
    }

    boolean enabled() { return trust != null; }

    ProviderQuirks.Snapshot snapshot() { return current; }

    synchronized boolean install(byte[] envelope) throws Exception {
        Verified v = verify(envelope);
        int order = compare(v.snapshot.ruleVersion, current.ruleVersion);
        if (order < 0) throw new OlderRulesException();
        if (order == 0) {
            if (!Arrays.equals(v.payload, currentPayload)) throw new IllegalArgumentException("version collision");
            return false;
        }
        // Written before the in-memory swap, so a failed write leaves the current snapshot
        // unchanged.
        writeAtomic(envelope);
        currentPayload = v.payload.clone();
        current = v.snapshot.withSource("verified-update");
        return true;
    }

    synchronized boolean restore() throws Exception {
        // Returns false rather than throwing when updates are disabled or no cache file exists; an
        // older cached file throws OlderRulesException, letting callers tell a rollback apart.
        if (!enabled() || !cache.isFile()) return false;
        byte[] bytes;
        // Reads at most maxEnvelope bytes so an oversized file fails before verification.
        try (InputStream in = new FileInputStream(cache)) { bytes = readBounded(in, maxEnvelope()); }
        Verified v = verify(bytes);
        int order = compare(v.snapshot.ruleVersion, current.ruleVersion);
        if (order < 0) throw new OlderRulesException();
        if (order == 0 && !Arrays.equals(currentPayload, v.payload)) throw new IllegalArgumentException("version collision");
        if (order == 0) return false;
        currentPayload = v.payload.clone();
        current = v.snapshot.withSource("verified-cache");
        return true;
    }

    private Verified verify(byte[] envelope) throws Exception {
        if (!enabled()) throw new IllegalStateException("updates disabled");
        if (envelope == null || envelope.length > maxEnvelope()) throw new IllegalArgumentException("envelope size");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(envelope));
        if (in.readInt() != MAGIC) throw new IllegalArgumentException("envelope format");
        int payloadBytes = in.readInt();
        if (payloadBytes < 1 || payloadBytes > MAX_PAYLOAD) throw new IllegalArgumentException("payload size");
        byte[] payload = new byte[payloadBytes];
        // DataInputStream throws EOFException if the envelope is shorter than its declared
        // lengths.
        in.readFully(payload);
        int sigBytes = in.readUnsignedShort();
        if (sigBytes < 1 || sigBytes > MAX_SIGNATURE) throw new IllegalArgumentException("signature size");
        byte[] sig = new byte[sigBytes];
        in.readFully(sig);
        if (in.read() != -1) throw new IllegalArgumentException("trailing bytes");
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(trust);
        verify.update(DOMAIN); verify.update(payload);
        // The signature is checked before parsing, so unsigned bytes never reach
        // ProviderQuirks.parse.
        if (!verify.verify(sig)) throw new SecurityException("invalid signature");
        ProviderQuirks.Snapshot parsed = ProviderQuirks.parse(payload);
        // Comparing the version with itself only validates its format, throwing before an unusable
        // version could be installed.
        compare(parsed.ruleVersion, parsed.ruleVersion);
        return new Verified(payload, parsed);
    }

    private static int compare(String a, String b) {
        // The -1 limit keeps empty parts, so "1..2" or "1.2." fail the format check.
        String[] left = a.split("\\.", -1), right = b.split("\\.", -1);
        if (left.length != 3 || right.length != 3) throw new IllegalArgumentException("numeric version required");
        // Parts are 0 or up to nine digits without leading zeros, so parseInt cannot overflow.
        for (int i = 0; i < 3; i++) if (!left[i].matches("0|[1-9][0-9]{0,8}") || !right[i].matches("0|[1-9][0-9]{0,8}")) throw new IllegalArgumentException("numeric version required");
        for (int i = 0; i < 3; i++) {
            // Compared numerically per part, e.g. 1.10.0 against 1.9.7 compares 10 with 9 and
            // returns positive, unlike a string comparison.
            int value = Integer.compare(Integer.parseInt(left[i]), Integer.parseInt(right[i]));
            if (value != 0) return value;
        }
        return 0;
    }

    private void writeAtomic(byte[] envelope) throws IOException {
        File dir = cache.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory()) throw new IOException("cache directory missing");
        // The temporary file sits in the cache's own directory so the move can be a
        // same-filesystem atomic rename.
        File temp = File.createTempFile(".q2-", ".tmp", dir);
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                // Synced before the move so the renamed file already has its content on disk.
                out.write(envelope); out.flush(); out.getFD().sync();
            }
            Files.move(temp.toPath(), cache.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Only remains if writing or the move failed, since a successful move takes it away.
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * 4 + 4 + 32768 + 2 + 512 = 33290 bytes.
     */
    static int maxEnvelope() { return 4 + 4 + MAX_PAYLOAD + 2 + MAX_SIGNATURE; }

    static byte[] readBounded(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048]; int n;
        while ((n = in.read(buffer)) != -1) {
            if (n == 0) continue;
            // Written as size > max - n to avoid overflow; e.g. with max 33290, after 33280 bytes
            // a read of 11 throws since 33280 > 33279.
            if (out.size() > max - n) throw new IOException("too large");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static final class Verified {
        final byte[] payload; final ProviderQuirks.Snapshot snapshot;
        Verified(byte[] payload, ProviderQuirks.Snapshot snapshot) { this.payload = payload; this.snapshot = snapshot; }
    }

    /**
     * Extends IllegalArgumentException so it fits existing handlers while still being
     * distinguishable.
     */
    static final class OlderRulesException extends IllegalArgumentException {
        OlderRulesException() { super("verified rules are older than current rules"); }
    }
}
