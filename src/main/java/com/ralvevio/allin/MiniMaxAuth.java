package com.ralvevio.allin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * MiniMax Code's wire code: fresh access tokens for the accounts (MiniMaxLifecycle single-flight
 * refresh, each refresh token sent at most once through MiniMaxRefreshJournal, the new pair written
 * back compare-and-set), the daily check-in, the usage, and the output caps MiniMax verifies.
 */
final class MiniMaxAuth {
    /** MiniMax's agent API: messages (the endpoint ProviderEndpointProbe lists), check-in, usage. */
    static final String AGENT = "https://agent.minimax.cn/mavis/api/v1";
    static final String MESSAGES = AGENT + "/llm/v1/messages";
    private static final String TOKEN = "https://account.minimax.cn/oauth2/token";
    /** A token is refreshed when it expires within this lead. */
    private static final long LEAD_MS = 5 * 60_000L;
    private static final Pattern REFUSED_LIMIT = Pattern.compile("max_tokens[^0-9]{0,40}?(\\d{3,7})");
    private static final Map<String, Integer> CAPS = new ConcurrentHashMap<>();

    /** config.json's minimax-code accounts: read one, or replace its tokens if they are still the expected ones. */
    interface Accounts {
        JSONObject read(String id) throws Exception;
        boolean replace(String id, MiniMaxLifecycle.Credentials expected, MiniMaxLifecycle.Credentials next) throws Exception;
    }

    private final MiniMaxLifecycle lifecycle = new MiniMaxLifecycle(System::currentTimeMillis);
    private final MiniMaxRefreshJournal journal;
    private final Accounts accounts;
    /** The stored credentials each account was registered with. */
    private final Map<String, String> registered = new ConcurrentHashMap<>();

    MiniMaxAuth(File filesDir, Accounts accounts) {
        this.journal = new MiniMaxRefreshJournal(filesDir);
        this.accounts = accounts;
    }

    /** The output cap MiniMax verified for a model; 0 while none is known. */
    static int verifiedModelOutputLimit(String model) {
        Integer cap = model == null ? null : CAPS.get(model.trim().toLowerCase(Locale.ROOT));
        return cap == null ? 0 : cap;
    }

    /** Learns the cap from an output-limit refusal; true when one was found. */
    static boolean learnOutputLimit(String model, String refusal) {
        Matcher m = refusal == null || model == null ? null : REFUSED_LIMIT.matcher(refusal);
        if (m == null || !m.find()) return false;
        CAPS.put(model.trim().toLowerCase(Locale.ROOT), Integer.parseInt(m.group(1)));
        return true;
    }

    private static MiniMaxLifecycle.Credentials credentials(JSONObject account) {
        String access = account.optString("access", account.optString("token", "")).trim(), refresh = account.optString("refresh", "").trim();
        return access.isEmpty() || refresh.isEmpty() ? null : new MiniMaxLifecycle.Credentials(access, refresh, account.optLong("expires", 0));
    }

    private static String fingerprint(MiniMaxLifecycle.Credentials c) {
        return c.access + "\0" + c.refresh + "\0" + c.expires;
    }

    /**
     * A lease on the account's current tokens, refreshed first when they expire within five
     * minutes (or always, with force). Throws when the account can't be used.
     */
    MiniMaxLifecycle.Lease acquire(String id, boolean force) throws Exception {
        JSONObject account = accounts.read(id);
        MiniMaxLifecycle.Credentials stored = account == null ? null : credentials(account);
        if (stored == null) throw new MiniMaxLifecycle.Unavailable("account not signed in");
        synchronized (registered) {
            // Tokens changed in config.json (a new sign-in) start a fresh entry.
            if (!fingerprint(stored).equals(registered.get(id))) {
                lifecycle.register(id, stored);
                registered.put(id, fingerprint(stored));
            }
        }
        MiniMaxLifecycle.Lease lease = lifecycle.acquire(id);
        return lifecycle.refresh(lease, force, LEAD_MS, old -> send(id, old), (account1, generation, expected, next) -> {
            boolean replaced = accounts.replace(id, expected, next);
            if (replaced) registered.put(id, fingerprint(next));
            return replaced;
        });
    }

    /** Reports how a send with the lease went; failures cool the account down a while. */
    void finish(MiniMaxLifecycle.Lease lease, MiniMaxLifecycle.Outcome outcome) {
        lifecycle.finish(lease, outcome, 30_000L);
    }

    /** The refresh itself: the refresh token is fenced in the journal before it leaves. */
    private MiniMaxLifecycle.Credentials send(String id, MiniMaxLifecycle.Credentials old) throws Exception {
        MiniMaxRefreshJournal.Ticket ticket = journal.begin(id, old.refresh);
        JSONObject body = new JSONObject().put("grant_type", "refresh_token").put("refresh_token", old.refresh);
        HttpURLConnection c = NetworkPolicy.openHttp(TOKEN);
        JSONObject reply;
        int status;
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            status = c.getResponseCode();
            // An answer means the token was used, whatever it says.
            journal.complete(ticket);
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                reply = new JSONObject(in == null ? "{}" : new String(BackupFiles.read(in, 1024 * 1024), StandardCharsets.UTF_8));
            }
        } finally {
            c.disconnect();
        }
        String access = reply.optString("access_token", ""), refresh = reply.optString("refresh_token", "");
        if (status != 200 || access.isEmpty() || refresh.isEmpty()) throw new IOException("MiniMax refresh refused: HTTP " + status);
        return new MiniMaxLifecycle.Credentials(access, refresh, System.currentTimeMillis() + reply.optLong("expires_in", 3600) * 1000L);
    }

    /** A GET or POST to the agent API with the account's access token: its JSON, or an exception with the status. */
    JSONObject call(String id, String method, String path) throws Exception {
        MiniMaxLifecycle.Lease lease = acquire(id, false);
        HttpURLConnection c = NetworkPolicy.openHttp(AGENT + path);
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + lease.credentials.access);
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(2);
                try (OutputStream out = c.getOutputStream()) {
                    out.write("{}".getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            String text;
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                text = in == null ? "" : new String(BackupFiles.read(in, 1024 * 1024), StandardCharsets.UTF_8);
            }
            finish(lease, status < 400 ? MiniMaxLifecycle.Outcome.SUCCESS : MiniMaxLifecycle.Outcome.REJECTED);
            if (status >= 400) throw new IOException("MiniMax HTTP " + status);
            return new JSONObject(text);
        } finally {
            c.disconnect();
        }
    }
}
