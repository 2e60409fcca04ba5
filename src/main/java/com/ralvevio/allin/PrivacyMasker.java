package com.ralvevio.allin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyMasker {
    private static final int MAX_ENTRIES = 16_384;
    private static final int MAX_VALUE_CHARS = 1_048_576;
    private static volatile KeyProvider provider;

    public static final class PrivacyException extends IllegalStateException {
        public PrivacyException() {
            super("Privacy masking unavailable");
        }
    }

    interface KeyProvider {
        byte[] key();
    }

    interface DigestProvider {
        byte[] digest(byte[] key, String prefix, String value) throws Exception;
    }

    private static final Pattern API_KEY_PATTERN = Pattern.compile("(?<![A-Za-z0-9])(sk-[a-zA-Z0-9]{20,}|ghp_[a-zA-Z0-9]{36}|github_pat_[a-zA-Z0-9_]{30,}|xox[baprs]-[a-zA-Z0-9]{10,}|AIza[0-9A-Za-z-_]{35}|Bearer\\s+[a-zA-Z0-9\\-_\\.]{24,})(?![A-Za-z0-9])");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("(?<![A-Za-z0-9._%+-])[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,7}(?![A-Za-z0-9-])");
    private static final Pattern PHONE_PATTERN = Pattern.compile("(?<!\\d)(?:\\+?\\d{1,3}[- ]?)?1[3-9]\\d{9}(?!\\d)");
    private static final Pattern ID_PATTERN = Pattern.compile("(?<!\\d)[1-9]\\d{5}(?:19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx](?![\\dXx])");
    private static final Pattern BANK_PATTERN = Pattern.compile("(?<!\\d)\\d{16,19}(?!\\d)");
    private static final Pattern LANDLINE_PATTERN = Pattern.compile("(?<!\\d)0\\d{2,3}[- ]?\\d{7,8}(?!\\d)");

    public static class Config {
        public boolean enabled = true;
        public boolean maskApiKeys = true;
        public boolean maskEmails = true;
        public boolean maskPhones = true;
        public boolean maskIds = false;
        public boolean maskBankCards = false;
        public boolean maskLandlines = false;
        public List<String> customPatterns = new ArrayList<>();

        public static Config fromJson(JSONObject o) {
            Config c = new Config();
            if (o == null) return c;
            c.enabled = o.optBoolean("enabled", true);
            c.maskApiKeys = o.optBoolean("maskApiKeys", true);
            c.maskEmails = o.optBoolean("maskEmails", true);
            c.maskPhones = o.optBoolean("maskPhones", true);
            c.maskIds = o.optBoolean("maskIds", false);
            c.maskBankCards = o.optBoolean("maskBankCards", false);
            c.maskLandlines = o.optBoolean("maskLandlines", false);
            JSONArray arr = o.optJSONArray("customPatterns");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String v = arr.optString(i, "").trim();
                    if (!v.isEmpty()) c.customPatterns.add(v);
                }
            }
            return c;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("enabled", enabled);
            o.put("maskApiKeys", maskApiKeys);
            o.put("maskEmails", maskEmails);
            o.put("maskPhones", maskPhones);
            o.put("maskIds", maskIds);
            o.put("maskBankCards", maskBankCards);
            o.put("maskLandlines", maskLandlines);
            JSONArray arr = new JSONArray();
            for (String v : customPatterns) arr.put(v);
            o.put("customPatterns", arr);
            return o;
        }
    }

    public static class Session {
        public Map<String, String> placeholderToReal = Collections.synchronizedMap(new HashMap<>());
        public Map<String, String> realToPlaceholder = Collections.synchronizedMap(new HashMap<>());
        public int interceptedCount = 0;
        private final Set<String> reserved = new HashSet<>();
        private final Map<String, String> fullDigests = new HashMap<>();
        private KeyProvider keyProvider;
        private DigestProvider digestProvider;

        Session(KeyProvider keyProvider, DigestProvider digestProvider) {
            this.keyProvider = keyProvider;
            this.digestProvider = digestProvider;
        }

        public Session() { this(provider, HMAC); }

        synchronized Session fork() {
            Session s = new Session(keyProvider, digestProvider);
            s.placeholderToReal.putAll(placeholderToReal);
            s.realToPlaceholder.putAll(realToPlaceholder);
            s.reserved.addAll(reserved);
            s.fullDigests.putAll(fullDigests);
            s.interceptedCount = interceptedCount;
            return s;
        }

        void replaceFrom(Session other) {
            if (other == null) throw new IllegalArgumentException("Missing privacy session");
            if (other == this) return;
            Session copy = other.fork();
            synchronized(this) {
                keyProvider = copy.keyProvider;
                digestProvider = copy.digestProvider;
                placeholderToReal.clear(); placeholderToReal.putAll(copy.placeholderToReal);
                realToPlaceholder.clear(); realToPlaceholder.putAll(copy.realToPlaceholder);
                reserved.clear(); reserved.addAll(copy.reserved);
                fullDigests.clear(); fullDigests.putAll(copy.fullDigests);
                interceptedCount = copy.interceptedCount;
            }
        }
    }

    private static final DigestProvider HMAC = (key, prefix, value) -> {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(prefix.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 0);
        return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    };

    private static final Map<String, KeyProvider> INSTALLATIONS = new HashMap<>();

    public static synchronized void initialize(File privateDir) {
        if (privateDir == null) throw new IllegalArgumentException("Invalid privacy key configuration");
        try {
            String canonical = privateDir.getCanonicalPath();
            KeyProvider installation = INSTALLATIONS.get(canonical);
            if (installation == null) INSTALLATIONS.put(canonical, installation = new PrivacyKeyStore(privateDir));
            provider = installation;
        } catch (IOException ignored) { throw new PrivacyException(); }
    }

    static void setProviderForTest(KeyProvider keyProvider) { provider = keyProvider; }

    public static String getOrCreatePlaceholder(Session session, String realValue, String prefix) {
        synchronized(session) {
            String composite = prefix + "\u0000" + realValue;
            String existing = session.realToPlaceholder.get(composite);
            if (existing != null) return existing;
            if (session.placeholderToReal.size() >= MAX_ENTRIES || realValue.length() > MAX_VALUE_CHARS) throw new PrivacyException();
            long bytes = realValue.length(); for (String v : session.placeholderToReal.values()) bytes += v.length();
            if (bytes > MAX_VALUE_CHARS || session.keyProvider == null) throw new PrivacyException();
            byte[] full;
            try {
                byte[] key = session.keyProvider.key();
                if (key == null || key.length != 32) throw new PrivacyException();
                try { full = session.digestProvider.digest(key, prefix, realValue); }
                finally { Arrays.fill(key, (byte)0); }
                if (full == null || full.length != 32) throw new PrivacyException();
            } catch (Exception ignored) { throw new PrivacyException(); }
            StringBuilder value = new StringBuilder(64);
            for (byte b : full) value.append(Character.forDigit((b >>> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
            String digestKey = prefix + "\u0000" + value;
            String previous = session.fullDigests.get(digestKey);
            if (previous != null && !previous.equals(composite)) throw new PrivacyException();
            // Use the shortest digest prefix that is not already taken or reserved
            for (int n = 24; n <= 64; n += 2) {
                String candidate = "{{MASK_" + prefix + "_" + value.substring(0, n) + "}}";
                if (!session.placeholderToReal.containsKey(candidate) && !session.reserved.contains(candidate)) {
                    session.fullDigests.put(digestKey, composite);
                    session.placeholderToReal.put(candidate, realValue); session.realToPlaceholder.put(composite, candidate);
                    session.interceptedCount++; return candidate;
                }
            }
            throw new PrivacyException();
        }
    }

    public static String maskText(String text, Session session) { return maskText(text, session, new Config()); }

    private static List<Pattern> patterns(Config config) {
        List<Pattern> out = new ArrayList<>();
        if (config.maskApiKeys) out.add(API_KEY_PATTERN);
        if (config.maskEmails) out.add(EMAIL_PATTERN);
        if (config.maskPhones) out.add(PHONE_PATTERN);
        if (config.maskIds) out.add(ID_PATTERN);
        if (config.maskBankCards) out.add(BANK_PATTERN);
        if (config.maskLandlines) out.add(LANDLINE_PATTERN);
        for (String raw : config.customPatterns) {
            if (raw.isEmpty()) continue;
            try { out.add(Pattern.compile(raw)); }
            catch (PatternSyntaxException ignored) { throw new PrivacyException(); }
        }
        return out;
    }

    private static String typeFor(Pattern pattern) {
        if (pattern == API_KEY_PATTERN) return "API_KEY";
        if (pattern == EMAIL_PATTERN) return "EMAIL";
        if (pattern == PHONE_PATTERN) return "PHONE";
        if (pattern == ID_PATTERN) return "ID";
        if (pattern == BANK_PATTERN) return "BANKCARD";
        if (pattern == LANDLINE_PATTERN) return "TEL";
        return "CUSTOM";
    }

    private static boolean overlapsToken(int start, int end, List<int[]> spans) {
        for (int[] span : spans) {
            if (span[0] >= end) break;
            if (span[1] > start) return true;
        }
        return false;
    }

    private static final Pattern TOKEN = Pattern.compile("\\{\\{MASK_[A-Za-z0-9_]+\\}\\}");

    private static List<int[]> tokenRanges(String text) {
        List<int[]> ranges = new ArrayList<>(); Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) ranges.add(new int[]{matcher.start(), matcher.end()});
        return ranges;
    }

    public static boolean checkMatch(String text, Config config) {
        if (text == null || text.isEmpty()) return false;
        Config effective = config != null ? config : new Config();
        if (!effective.enabled) return false;

        List<int[]> protectedSpans = tokenRanges(text);
        for (Pattern pattern : patterns(effective)) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                if (matcher.start() == matcher.end()) continue;
                if (overlapsToken(matcher.start(), matcher.end(), protectedSpans)) continue;
                return true;
            }
        }
        return false;
    }

    public static String maskText(String text, Session session, Config config) {
        if (text == null || text.isEmpty()) return text;
        Config effective = config != null ? config : new Config();
        if (!effective.enabled) return text;

        synchronized(session) {
            Matcher matcher = TOKEN.matcher(text);
            while (matcher.find()) {
                String token = matcher.group();
                if (session.placeholderToReal.containsKey(token)) throw new PrivacyException();
                if (session.reserved.size() >= MAX_ENTRIES && !session.reserved.contains(token)) throw new PrivacyException();
                session.reserved.add(token);
            }
            String result = text;
            for (Pattern pattern : patterns(effective)) result = maskByPattern(result, session, pattern, typeFor(pattern));
            return result;
        }
    }

    private static String maskByPattern(String text, Session session, Pattern pattern, String prefix) {
        Matcher matcher = pattern.matcher(text); List<int[]> spans = tokenRanges(text); StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            if (matcher.start() == matcher.end()) continue;
            if (overlapsToken(matcher.start(), matcher.end(), spans)) continue;
            String placeholder = getOrCreatePlaceholder(session, matcher.group(), prefix);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(placeholder));
        }
        matcher.appendTail(sb); return sb.toString();
    }

    public static String unmaskText(String text, Session session) {
        if (text == null || session == null) return text;
        synchronized(session) {
            StringBuilder result = new StringBuilder();
            int index = 0;
            List<String> tokens = new ArrayList<>(session.placeholderToReal.keySet());
            tokens.remove(null); tokens.remove("");
            tokens.sort((a, b) -> Integer.compare(b.length(), a.length()));
            while (index < text.length()) {
                String matched = null;
                for (String token : tokens) {
                    if (text.startsWith(token, index)) { matched = token; break; }
                }
                if (matched == null) { result.append(text.charAt(index++)); continue; }
                result.append(session.placeholderToReal.get(matched));
                index += matched.length();
            }
            return result.toString();
        }
    }
}
