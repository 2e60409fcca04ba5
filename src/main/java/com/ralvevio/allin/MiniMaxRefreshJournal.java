/*
 * Keeps a durable, keyed journal of refresh-token fingerprints so a token that has once been
 * handed out for refresh is never handed out again, even across processes and restarts. begin
 * stores a token's fingerprint as pending under a random owner and returns a Ticket. complete
 * later marks that record spent, but only if the ticket still matches it. Both run through locked,
 * which holds an in-process monitor and an exclusive file lock, loads the key and the parsed
 * journal, and passes them to a Work callback that rewrites the whole file and flushes the
 * directory. stats reads the journal without either lock and only reports counts.
 */
package com.ralvevio.allin;

import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class MiniMaxRefreshJournal {
    /**
     * Version 2 lines read "fingerprint account owner pending|spent". Version 1 lines read
     * "account fingerprint owner" with no status; they load as pending and are saved as version 2
     * on the next write.
     */
    private static final String HEADER = "MINIMAX-JOURNAL-2";
    private static final String LEGACY_HEADER = "MINIMAX-JOURNAL-1";
    /**
     * Both caps are checked on read and on write. A full version 2 line is 3×64 hex chars, 3
     * spaces, "pending" and a newline, which is 203 bytes. So 512 such lines plus the 18-byte
     * header come to 103,954 bytes, which fits under 131,072.
     */
    private static final int MAX_RECORDS = 512;
    private static final int MAX_BYTES = 128 * 1024;
    /**
     * The lock is static so threads using different instances are also serialized. A JVM cannot
     * take the same file lock twice, so channel.lock alone would not order threads within one
     * process.
     */
    private static final Object PROCESS_LOCK = new Object();

    private final File directory;
    private final File keyFile;
    private final File stateFile;
    private final File lockFile;

    /**
     * Only derives the three paths. Whether the directory exists is checked again on each
     * operation, not here.
     */
    MiniMaxRefreshJournal(File privateDirectory) {
        if (privateDirectory == null) {
            throw new IllegalArgumentException("private directory required");
        }
        directory = privateDirectory;
        keyFile = new File(directory, "minimax-refresh.key");
        stateFile = new File(directory, "minimax-refresh.journal");
        lockFile = new File(directory, "minimax-refresh.lock");
    }

    /**
     * The account and token are stored as HMAC digests, so the file never holds a raw token. The
     * record is written before the Ticket is returned, so the pending state is durable before the
     * caller spends the token.
     */
    Ticket begin(final String accountKey, final String refreshToken) throws IOException {
        return locked(new Work<Ticket>() {
            @Override public Ticket run(byte[] key, Map<String, Record> records)
                    throws IOException {
                String account = digest(key, "account", accountKey);
                String fingerprint = digest(key, "refresh", refreshToken);
                // This matches pending and spent records alike.
                if (records.containsKey(fingerprint)) {
                    // This token was already used in an earlier refresh whose
                    // outcome is unknown; refuse to replay it.
                    throw new Blocked();
                }
                // The 513th distinct token is refused. Nothing in this class removes records, so
                // spent entries count against the limit permanently.
                if (records.size() >= MAX_RECORDS) {
                    throw new CapacityExceeded("refresh fence journal full");
                }
                // The random owner ties a ticket to this one begin call, so complete cannot be
                // satisfied by a ticket from another call.
                byte[] raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                String owner = hex(raw);
                records.put(fingerprint, new Record(account, owner, false));
                write(records);
                return new Ticket(account, fingerprint, owner);
            }
        });
    }

    /**
     * Returns false rather than throwing when the record is gone, already spent, or belongs to
     * another owner or account. Returns true only after the spent state has been written.
     */
    boolean complete(final Ticket ticket) throws IOException {
        if (ticket == null) {
            throw new IllegalArgumentException("ticket required");
        }
        return locked(new Work<Boolean>() {
            @Override public Boolean run(byte[] key, Map<String, Record> records)
                    throws IOException {
                Record record = records.get(ticket.fingerprint);
                if (record == null || record.completed
                        || !record.owner.equals(ticket.owner)
                        || !record.account.equals(ticket.account)) {
                    return false;
                }
                record.completed = true;
                write(records);
                return true;
            }
        });
    }

    /**
     * Takes neither lock and never creates a key, so it can run before any refresh. With no
     * journal file every count is zero. bytes is the character count, which equals the file size
     * because the text is US-ASCII.
     */
    Stats stats() throws IOException {
        if (!directory.isDirectory()) {
            throw new IOException("journal directory unavailable");
        }
        boolean present = stateFile.exists();
        String text = present ? readFile(stateFile, MAX_BYTES) : "";
        Map<String, Record> records = present
                ? parse(text) : new HashMap<String, Record>();
        int pending = 0;
        int spent = 0;
        for (Record record : records.values()) {
            if (record.completed) {
                spent++;
            } else {
                pending++;
            }
        }
        return new Stats(present, keyFile.isFile(), records.size(), pending,
                spent, MAX_RECORDS, present ? text.length() : 0);
    }

    // Holds only counts and flags; no file names or digests.
    static final class Stats {
        final boolean journalPresent;
        final boolean keyPresent;
        final int fences;
        final int pending;
        final int spent;
        final int capacity;
        final int bytes;

        private Stats(boolean journalPresent, boolean keyPresent, int fences,
                int pending, int spent, int capacity, int bytes) {
            this.journalPresent = journalPresent;
            this.keyPresent = keyPresent;
            this.fences = fences;
            this.pending = pending;
            this.spent = spent;
            this.capacity = capacity;
            this.bytes = bytes;
        }

        @Override public String toString() {
            return "journal{fences=" + fences
                    + " pending=" + pending
                    + " spent=" + spent
                    + " capacity=" + capacity
                    + " bytes=" + bytes
                    + " present=" + journalPresent
                    + " keyPresent=" + keyPresent + "}";
        }
    }

    /**
     * The steps run in a fixed order: monitor, directory check, lock file (created if absent),
     * exclusive lock, key, records. The file lock is released only when the try block closes,
     * which is after any write done by the work.
     */
    private <T> T locked(Work<T> work) throws IOException {
        synchronized (PROCESS_LOCK) {
            if (!directory.isDirectory()) {
                throw new IOException("journal directory unavailable");
            }
            try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                    FileChannel channel = raf.getChannel();
                    FileLock ignored = channel.lock()) {
                byte[] key = key();
                Map<String, Record> records = read();
                return work.run(key, records);
            }
        }
    }

    /**
     * A key is created only when no journal exists yet, as 32 random bytes stored as 64 lowercase
     * hex characters.
     */
    private byte[] key() throws IOException {
        if (!keyFile.exists()) {
            if (stateFile.exists()) {
                // Without the original key existing fingerprints cannot be
                // matched and a spent token could look fresh, so fail closed.
                throw new IOException("journal key missing");
            }
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            AtomicConfigFile.write(keyFile, hex(raw));
            syncDirectory();
        }
        // The 64-byte read cap and the exact pattern check reject a key file that is truncated,
        // padded or in uppercase.
        String text = readFile(keyFile, 64);
        if (!text.matches("[0-9a-f]{64}")) {
            throw new IOException("invalid journal key");
        }
        byte[] key = new byte[32];
        // Pair i is taken from characters 2i and 2i+1. For example, "ff" parses to 255 and is
        // stored as the byte -1.
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return key;
    }

    private Map<String, Record> read() throws IOException {
        if (!stateFile.exists()) {
            return new HashMap<String, Record>();
        }
        return parse(readFile(stateFile, MAX_BYTES));
    }

    /**
     * The limit -1 keeps the trailing empty piece, so valid text must end with a newline. For
     * example, "MINIMAX-JOURNAL-2\n" splits into the header and "", which gives zero records. Text
     * cut off mid-line fails.
     */
    private Map<String, Record> parse(String text) throws IOException {
        Map<String, Record> records = new HashMap<String, Record>();
        String[] lines = text.split("\n", -1);
        if (lines.length < 2 || !lines[lines.length - 1].isEmpty()) {
            throw new IOException("invalid journal");
        }
        boolean legacy = LEGACY_HEADER.equals(lines[0]);
        if (!legacy && !HEADER.equals(lines[0])) {
            throw new IOException("invalid journal version");
        }
        for (int i = 1; i < lines.length - 1; i++) {
            String[] fields = lines[i].split(" ", -1);
            int expectedFields = legacy ? 3 : 4;
            if (fields.length != expectedFields
                    || !fields[0].matches("[0-9a-f]{64}")
                    || !fields[1].matches("[0-9a-f]{64}")
                    || !fields[2].matches("[0-9a-f]{64}")
                    || (!legacy && !fields[3].equals("pending")
                            && !fields[3].equals("spent"))) {
                throw new IOException("invalid journal entry");
            }
            // Version 1 stores account first and fingerprint second; version 2 swaps them so lines
            // sort by fingerprint.
            String account = legacy ? fields[0] : fields[1];
            String fingerprint = legacy ? fields[1] : fields[0];
            boolean completed = !legacy && fields[3].equals("spent");
            Record previous = records.put(fingerprint, new Record(account,
                    fields[2], completed));
            // Duplicate fingerprints are an error in version 2. In version 1 the later line
            // silently replaces the earlier one.
            if (previous != null && !legacy) {
                throw new IOException("duplicate journal fingerprint");
            }
            // This runs inside the loop, so an oversized journal is rejected as soon as record 513
            // is reached.
            if (records.size() > MAX_RECORDS) {
                throw new CapacityExceeded("refresh fence journal exceeds capacity");
            }
        }
        return records;
    }

    /**
     * The length is checked before reading and bytes are counted while reading, so a file that
     * grows in between still cannot exceed maxBytes.
     */
    private static String readFile(File file, int maxBytes) throws IOException {
        if (!file.isFile() || file.length() > maxBytes) {
            throw new IOException("invalid journal file");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("journal too large");
                }
                out.write(buffer, 0, read);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }

    /**
     * Iterating a TreeSet of the keys makes the file content depend only on the map's contents,
     * not on HashMap order.
     */
    private void write(Map<String, Record> records) throws IOException {
        if (records.size() > MAX_RECORDS) {
            throw new CapacityExceeded("refresh fence journal full");
        }
        StringBuilder value = new StringBuilder(HEADER).append('\n');
        for (String fingerprint : new TreeSet<String>(records.keySet())) {
            Record record = records.get(fingerprint);
            value.append(fingerprint).append(' ').append(record.account)
                    .append(' ').append(record.owner).append(' ')
                    .append(record.completed ? "spent" : "pending")
                    .append('\n');
        }
        // Every character written is ASCII, so the builder's length equals the file size in bytes.
        if (value.length() > MAX_BYTES) {
            throw new CapacityExceeded("refresh fence journal exceeds byte capacity");
        }
        // The directory is flushed after the file is replaced, so the directory's own metadata
        // reaches storage too.
        AtomicConfigFile.write(stateFile, value.toString());
        syncDirectory();
    }

    /**
     * On Android it fsyncs a read-only descriptor of the directory and closes it even if the fsync
     * fails. Any failure is rethrown as an IOException.
     */
    void syncDirectory() throws IOException {
        if (AtomicConfigFile.isAndroidRuntime(System.getProperty("java.vm.name", ""))) {
            try {
                FileDescriptor descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
                try {
                    Os.fsync(descriptor);
                } finally {
                    Os.close(descriptor);
                }
            } catch (Exception e) {
                throw new IOException("journal directory sync failed", e);
            }
        } else {
            DesktopDirectorySync.sync(directory);
        }
    }

    /**
     * force(true) flushes both the content and the metadata of the directory opened read-only.
     */
    private static final class DesktopDirectorySync {
        static void sync(File directory) throws IOException {
            try (FileChannel channel = FileChannel.open(
                    directory.toPath(), StandardOpenOption.READ)) {
                channel.force(true);
            }
        }
    }

    /**
     * Hashes the domain, a zero byte, then the value. As a result, the same string gives different
     * digests under "account" and "refresh". A null or empty value is rejected before any hashing.
     */
    private static String digest(byte[] key, String domain, String value)
            throws IOException {
        if (value == null || value.isEmpty()) {
            throw new IOException("missing journal identity");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(domain.getBytes(StandardCharsets.UTF_8));
            mac.update((byte) 0);
            return hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException("journal HMAC unavailable", e);
        }
    }

    /**
     * Emits two lowercase digits per byte, high nibble first. For byte -91, the int is 0xFFFFFFA5;
     * shifting it right by 4 and masking with 0x0f gives 0xA, and the low nibble gives 5, so the
     * result is "a5".
     */
    private static String hex(byte[] value) {
        char[] chars = "0123456789abcdef".toCharArray();
        char[] out = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            out[i * 2] = chars[(value[i] >>> 4) & 0x0f];
            out[i * 2 + 1] = chars[value[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * The fields are private and only begin creates a Ticket, so a caller can only hand it back to
     * complete.
     */
    static final class Ticket {
        private final String account;
        private final String fingerprint;
        private final String owner;

        private Ticket(String account, String fingerprint, String owner) {
            this.account = account;
            this.fingerprint = fingerprint;
            this.owner = owner;
        }
    }

    /**
     * completed is the only mutable field; complete sets it before rewriting the file.
     */
    private static final class Record {
        final String account;
        final String owner;
        boolean completed;

        Record(String account, String owner, boolean completed) {
            this.account = account;
            this.owner = owner;
            this.completed = completed;
        }
    }

    /**
     * Its own subclass lets callers tell a blocked replay apart from other I/O failures.
     */
    static final class Blocked extends IOException {
        Blocked() {
            super("refresh outcome uncertain; sign in again");
        }
    }

    /**
     * Thrown by begin, parse and write when the record or byte caps would be exceeded.
     */
    static final class CapacityExceeded extends IOException {
        CapacityExceeded(String message) {
            super(message);
        }
    }

    /**
     * The callback gets the live map. Changes to it reach disk only if the callback itself calls
     * write.
     */
    interface Work<T> {
        T run(byte[] key, Map<String, Record> records) throws IOException;
    }
}
