/*
 * Trims OpenAI-compatible request bodies so they fit a byte budget and an estimated token budget.
 * fit is the entry point: it deep-copies the payload and caps the output-token fields. It then
 * picks which messages to keep: system messages, the last keepRecent non-system messages, the
 * latest user message and image messages are kept, and older messages are backfilled while they
 * fit. After that, fit halves the longest texts and finally drops the earliest droppable messages.
 * Token counts come from Projection, which walks the JSON the way it serializes but counts image
 * data strings as empty and tallies their bytes separately. Config holds clamped settings, Result
 * reports sizes, counts and an error code, and sanitizeToolPairs is a separate helper that pairs
 * tool_calls with their replies.
 */
package com.ralvevio.allin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AllIn 上下文治理：给 OpenAI 兼容请求做"瘦身"。
 *   1. 输出预算夹紧：把请求体中的 max_tokens / max_completion_tokens 夹到 maxOutputTokens；
 *      两者都没带且配置了上限时注入 max_tokens。
 *   2. 输入预算：始终保留 system、最近 keepRecent 条、最新的 user 消息与含图片的消息，
 *      更早的消息按预算从新到旧回填；仍超预算时先截断最长的文本消息，再丢最早的可丢消息。
 *   3. 配对不变量：assistant(tool_calls) 与其紧随的 tool 结果成组保留/丢弃。
 *   4. 请求体字节上限：maxBodyBytes。
 */
public class ContextGuard {

    /**
     * Equals 1,945,600 bytes; Config.fromJson falls back to it when maxBodyBytes is absent, and a
     * configured 0 disables the byte budget in fit.
     */
    public static final int DEFAULT_MAX_BODY_BYTES = 1900 * 1024; // 1900 KB
    /**
     * Count of newest non-system messages that fit keeps before looking at any budget.
     */
    public static final int DEFAULT_KEEP_RECENT = 12;
    /**
     * Output reserve subtracted from maxContextTokens; fit caps it at a quarter of that limit.
     */
    public static final int DEFAULT_RESERVE_TOKENS = 4096;
    /**
     * Appended after every cut text, so a truncated text grows by this marker's length on top of
     * the kept prefix.
     */
    private static final String TRUNCATE_MARKER = "\n\n…[内容过长，已由掌上网关截断]";

    /** 值域夹紧：杜绝负数/巨大值拖垮请求路径。 */
    private static int clamp(int v, int min, int max) {
        // For example, clamp(-5, 0, 500) gives 0 and clamp(900, 0, 500) gives 500.
        return v < min ? min : (v > max ? max : v);
    }

    /** token 估算：CJK(>=0x2E80) 计 1 token，其余每 4 个字符计 1 token，向上取整。 */
    public static int estimateTokens(String s) {
        if (s == null || s.isEmpty()) return 0;
        int cjk = 0;
        int other = 0;
        for (int i = 0; i < s.length(); i++) {
            // Compares UTF-16 code units, so both surrogate halves are at or above 0x2E80 and a
            // supplementary character counts as 2 tokens.
            if (s.charAt(i) >= 0x2E80) cjk++;
            else other++;
        }
        // Example: "ab中文" has other = 2 and cjk = 2, giving (2 + 3) / 4 + 2 = 3 tokens.
        return (other + 3) / 4 + cjk;
    }

    /**
     * Exact UTF-8 length of the encoded string; fit and overBudget compare it with the byte
     * budget.
     */
    private static long bytes(String s) {
        return s == null ? 0L : (long) s.getBytes(StandardCharsets.UTF_8).length;
    }

    /** 单次预算裁决的结果。 */
    public static class Result {
        /**
         * Holds the caller's object when the guard is off; otherwise it holds the trimmed copy
         * built by fit.
         */
        public JSONObject payload;
        public boolean changed;
        /**
         * The tool-group restore step decrements this for every dropped message it brings back, so
         * the final value counts only messages that are really gone.
         */
        public int dropped;     // 整消息丢
        public int truncated;   // 文本截断次数
        public long originalBytes;
        public long finalBytes;
        public int originalTokens;
        public int finalTokens;
        public long budgetBytes;
        public int budgetTokens;
        public boolean budgetExceeded; // fit 后仍超预算
        public Integer appliedMaxOutputTokens;
        /**
         * Set by updateImageStats from the last payload measured, which is the final payload
         * unless fit returned early.
         */
        public int textTokenEstimate = 0;
        public int imageCount = 0;
        public long imageBytes = 0L;
        /**
         * True only when no image parts were found, because image tokens are never estimated.
         */
        public boolean imageTokenEstimateKnown = true;
        public String error;    // invalid_messages / invalid_message / budget_exceeded

        /**
         * Serializes the counters only, not the payload; error and appliedMaxOutputTokens are
         * written only when they are set.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("changed", changed);
            o.put("dropped", dropped);
            o.put("truncated", truncated);
            o.put("originalBytes", originalBytes);
            o.put("finalBytes", finalBytes);
            o.put("originalTokens", originalTokens);
            o.put("finalTokens", finalTokens);
            o.put("budgetTokens", budgetTokens);
            o.put("budgetBytes", budgetBytes);
            o.put("budgetExceeded", budgetExceeded);
            o.put("textTokenEstimate", textTokenEstimate);
            o.put("imageCount", imageCount);
            o.put("imageBytes", imageBytes);
            o.put("imageTokenEstimateKnown", imageTokenEstimateKnown);
            if (error != null) o.put("error", error);
            if (appliedMaxOutputTokens != null) {
                o.put("appliedMaxOutputTokens", appliedMaxOutputTokens.intValue());
            }
            return o;
        }
    }

    /** 上下文/超时配置快照（值域夹紧后的有效值）。 */
    public static class Config {
        public boolean enabled = true;
        public int maxContextTokens = 0;      // 0 = 不限 token 预算
        public int maxOutputTokens = 0;       // 0 = 不夹紧输出
        public int maxBodyBytes = DEFAULT_MAX_BODY_BYTES;
        public int keepRecent = DEFAULT_KEEP_RECENT;
        public int reserveTokens = DEFAULT_RESERVE_TOKENS;
        /**
         * Timeouts are parsed and clamped here but fit does not read them.
         */
        public int requestTimeoutSeconds = 120;
        public int connectTimeoutSeconds = 30;

        /**
         * Missing keys keep their defaults, and every value is clamped. For example, keepRecent
         * 1000 becomes 500 and requestTimeoutSeconds 5 becomes 15.
         */
        public static Config fromJson(JSONObject o) {
            Config c = new Config();
            if (o == null) return c; // 无配置 → 默认值
            c.enabled = o.optBoolean("enabled", true);
            c.maxContextTokens = clamp(o.optInt("maxContextTokens", 0), 0, 2_000_000);
            c.maxOutputTokens = clamp(o.optInt("maxOutputTokens", 0), 0, 2_000_000);
            c.maxBodyBytes = clamp(o.optInt("maxBodyBytes", DEFAULT_MAX_BODY_BYTES), 0, 64 * 1024 * 1024);
            c.keepRecent = clamp(o.optInt("keepRecent", DEFAULT_KEEP_RECENT), 0, 500);
            c.reserveTokens = clamp(o.optInt("reserveTokens", DEFAULT_RESERVE_TOKENS), 0, 200_000);
            c.requestTimeoutSeconds = clamp(o.optInt("requestTimeoutSeconds", 120), 15, 900);
            c.connectTimeoutSeconds = clamp(o.optInt("connectTimeoutSeconds", 30), 5, 300);
            return c;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("enabled", enabled);
            o.put("maxContextTokens", maxContextTokens);
            o.put("maxOutputTokens", maxOutputTokens);
            o.put("maxBodyBytes", maxBodyBytes);
            o.put("keepRecent", keepRecent);
            o.put("reserveTokens", reserveTokens);
            o.put("requestTimeoutSeconds", requestTimeoutSeconds);
            o.put("connectTimeoutSeconds", connectTimeoutSeconds);
            return o;
        }
    }

    /**
     * Type names accepted as image parts; Projection uses the same check.
     */
    private static boolean imageType(JSONObject p) {
        String t = p.optString("type", "");
        return "image_url".equals(t) || "image".equals(t) || "input_image".equals(t);
    }

    /**
     * Searches arrays element by element and descends into tool_result parts; strings and other
     * values never count as images.
     */
    private static boolean hasImageContent(Object content) {
        if (content instanceof JSONArray) {
            JSONArray a = (JSONArray) content;
            for (int i = 0; i < a.length(); i++) if (hasImageContent(a.opt(i))) return true;
        } else if (content instanceof JSONObject) {
            JSONObject p = (JSONObject) content;
            if (imageType(p)) return true;
            if ("tool_result".equals(p.optString("type", ""))) return hasImageContent(p.opt("content"));
        }
        return false;
    }

    /**
     * Assumes non-negative inputs and stops at Long.MAX_VALUE instead of wrapping into negative
     * values.
     */
    private static long saturatedAdd(long a, long b) {
        return Long.MAX_VALUE - a >= b ? a + b : Long.MAX_VALUE;
    }

    /**
     * Counts UTF-8 bytes without allocating an array. For example, "é" gives 2, "中" gives 3 and a
     * valid surrogate pair gives 4. A lone surrogate counts 1, matching the single '?' that
     * String.getBytes writes for it.
     */
    private static long utf8Bytes(String s) {
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) n += 1;
            else if (c < 0x800) n += 2;
            else if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                n += 4;
                i++;
            } else n += Character.isSurrogate(c) ? 1 : 3;
        }
        return n;
    }

    /**
     * Copies only the top-level keys, so nested objects and arrays stay shared with the source;
     * replacing a key on the copy leaves the source alone.
     */
    private static JSONObject shallowCopy(JSONObject source) throws JSONException {
        JSONObject copy = new JSONObject();
        java.util.Iterator<String> it = source.keys();
        while (it.hasNext()) {
            String key = it.next();
            copy.put(key, source.opt(key));
        }
        return copy;
    }

    /** 按配置对请求体做预算裁决；cfg 为 null 或未启用时原样返回。 */
    public static Result fit(JSONObject payload, Config cfg) throws JSONException {
        Result r = new Result();
        r.payload = payload;
        // The original metrics are taken before the enabled check, so a disabled guard still
        // reports sizes and image stats.
        r.originalBytes = bytes(payload.toString());
        r.originalTokens = textTokens(payload);
        updateImageStats(r, payload);
        r.finalBytes = r.originalBytes;
        r.finalTokens = r.originalTokens;
        // Reports the raw configured limits first; budgetTokens is overwritten with the effective
        // budget once the reserve is known.
        r.budgetBytes = cfg != null ? cfg.maxBodyBytes : 0L;
        r.budgetTokens = cfg != null ? cfg.maxContextTokens : 0;
        r.changed = false;
        if (cfg == null || !cfg.enabled) return r;

        // Serializing and reparsing gives a deep copy, so no later edit reaches the caller's
        // payload.
        JSONObject out = new JSONObject(payload.toString());
        applyOutputCap(out, r, cfg);

        // token 预算 = 上下文上限 - 输出预留（预留最多占上限的 1/4）
        int tokenBudget = Integer.MAX_VALUE;
        if (cfg.maxContextTokens > 0) {
            // Example: maxContextTokens 8000 and reserveTokens 4096 give reserve = min(4096, 2000)
            // = 2000, so the token budget is 6000.
            int reserve = Math.min(cfg.reserveTokens, Math.max(0, cfg.maxContextTokens / 4));
            tokenBudget = cfg.maxContextTokens - reserve;
        }
        long byteBudget = cfg.maxBodyBytes > 0 ? cfg.maxBodyBytes : Long.MAX_VALUE;
        r.budgetTokens = tokenBudget == Integer.MAX_VALUE ? 0 : tokenBudget;

        JSONArray msgs = out.optJSONArray("messages");
        // A messages value that is not an array skips all trimming; the final budget check still
        // runs but keeps invalid_messages as the error.
        if (out.has("messages") && !(out.opt("messages") instanceof JSONArray)) {
            r.error = "invalid_messages";
        } else if (msgs != null && msgs.length() > 0) {
            for (int i = 0; i < msgs.length(); i++) {
                // The later loops dereference optJSONObject results without null checks, so any
                // non-object element must stop trimming here.
                if (msgs.optJSONObject(i) == null) {
                    r.error = "invalid_message";
                    break;
                }
            }
        }

        if (r.error == null && msgs != null && msgs.length() > 0) {
            // The payload with an empty messages array gives the fixed cost of every other field;
            // it is counted once before any message is added.
            JSONObject shell = shallowCopy(out);
            shell.put("messages", new JSONArray());
            long baseBytes = bytes(shell.toString());
            int baseTokens = textTokens(shell);
            int n = msgs.length();

            // otherIdx keeps non-system positions in order; keepRecent and backfill work on
            // positions in this list, not on raw indexes.
            List<Integer> systemIdx = new ArrayList<>();
            List<Integer> otherIdx = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                JSONObject m = msgs.optJSONObject(i);
                if (m != null && "system".equals(m.optString("role"))) systemIdx.add(i);
                else otherIdx.add(i);
            }

            boolean[] keep = new boolean[n];
            long usedBytes = baseBytes;
            int usedTokens = baseTokens;
            // System messages are kept and their cost is added even if they alone exceed the
            // budget.
            for (Integer i : systemIdx) {
                keep[i] = true;
                usedBytes += bytes(msgs.optJSONObject(i).toString());
                usedTokens += textTokens(msgs.optJSONObject(i));
            }

            // 最新的 user 消息与含图片的消息不可丢
            boolean[] mandatory = new boolean[n];
            int latestUser = -1;
            for (int i = 0; i < n; i++) {
                JSONObject m = msgs.optJSONObject(i);
                // After the loop, latestUser is the highest index whose role is user, or -1 if
                // there is none.
                if ("user".equals(m.optString("role"))) latestUser = i;
                mandatory[i] = hasImageContent(m.opt("content"));
            }
            if (latestUser >= 0) mandatory[latestUser] = true;

            // 工具调用组内任一成员不可丢，则整组不可丢
            for (int i = 0; i < n; i++) {
                JSONObject m = msgs.optJSONObject(i);
                // A group is an assistant message with tool_calls plus the run of tool messages
                // directly after it. If any member is mandatory, every member becomes mandatory,
                // and i then jumps past the group.
                if ("assistant".equals(m.optString("role")) && m.optJSONArray("tool_calls") != null) {
                    int end = i + 1;
                    boolean protect = mandatory[i];
                    while (end < n && "tool".equals(msgs.optJSONObject(end).optString("role"))) {
                        protect |= mandatory[end];
                        end++;
                    }
                    if (protect) {
                        for (int j = i; j < end; j++) mandatory[j] = true;
                    }
                    i = end - 1;
                }
            }

            // Example: 20 non-system messages with keepRecent 12 give recentStart 8, so list
            // positions 8 to 19 are kept unconditionally; keepRecent 0 forces nothing.
            int recentStart = Math.max(0, otherIdx.size() - Math.max(0, cfg.keepRecent));
            for (int k = recentStart; k < otherIdx.size(); k++) {
                int i = otherIdx.get(k);
                if (!keep[i]) {
                    keep[i] = true;
                    usedBytes += bytes(msgs.optJSONObject(i).toString());
                    usedTokens += textTokens(msgs.optJSONObject(i));
                }
            }

            // 更早的消息从新到旧回填，超预算且非必留则丢
            for (int k = recentStart - 1; k >= 0; k--) {
                int i = otherIdx.get(k);
                JSONObject m = msgs.optJSONObject(i);
                if (m == null) continue;
                long mb = bytes(m.toString());
                int mt = textTokens(m);
                if (!mandatory[i] && (usedBytes + mb > byteBudget || usedTokens + mt > tokenBudget)) {
                    r.dropped++;
                    continue;
                }
                keep[i] = true;
                usedBytes += mb;
                usedTokens += mt;
            }

            // 工具调用组只要保留了一个成员，就整组补回
            for (int i = 0; i < n; i++) {
                JSONObject m = msgs.optJSONObject(i);
                if ("assistant".equals(m.optString("role")) && m.optJSONArray("tool_calls") != null) {
                    int end = i + 1;
                    boolean any = keep[i];
                    while (end < n && "tool".equals(msgs.optJSONObject(end).optString("role"))) {
                        any |= keep[end];
                        end++;
                    }
                    if (any) {
                        for (int j = i; j < end; j++) {
                            if (!keep[j]) {
                                keep[j] = true;
                                r.dropped--;
                            }
                        }
                    }
                    i = end - 1;
                }
            }

            // Rebuilds the list in the original order from the keep flags.
            JSONArray kept = new JSONArray();
            for (int i = 0; i < n; i++) {
                if (keep[i]) kept.put(msgs.optJSONObject(i));
            }
            out.put("messages", kept);

            // 仍超预算：反复把最长的可截断消息砍半
            int guard = 0;
            while (overBudget(out, byteBudget, tokenBudget) && guard < 30) {
                guard++;
                JSONArray cur = out.optJSONArray("messages");
                int longestIdx = -1;
                int longestLen = 0;
                JSONObject shrunk = null;
                for (int i = 0; i < cur.length(); i++) {
                    JSONObject m = cur.optJSONObject(i);
                    if (m != null && !"system".equals(m.optString("role")) && !protectedToolGroup(cur, i)) {
                        int len = truncatableTokens(m);
                        // The target is half the current text, with a floor of 16 tokens; for
                        // example, a 1000-token text is cut to about 500 plus the marker.
                        JSONObject candidate = truncateMessage(m, Math.max(16, len / 2));
                        if (candidate != null
                                && candidate.toString().length() < m.toString().length() && len > longestLen) {
                            longestLen = len;
                            longestIdx = i;
                            shrunk = candidate;
                        }
                    }
                }
                // No message can shrink any further, so truncation gives up and dropping takes
                // over.
                if (longestIdx < 0) break;
                cur.put(longestIdx, shrunk);
                out.put("messages", cur);
                r.truncated++;
            }

            // 截断后仍超：丢最早的可丢消息（或整组工具调用）
            while (overBudget(out, byteBudget, tokenBudget)) {
                JSONArray cur = out.optJSONArray("messages");
                // A payload with one message or none is left as it is.
                if (cur == null || cur.length() <= 1) break;
                int dropIdx = -1;
                // The bound excludes the last message, and groups that run to the end of the array
                // are skipped below, so the final message is never removed.
                for (int i = 0; i < cur.length() - 1; i++) {
                    JSONObject m = cur.optJSONObject(i);
                    if (m == null || "system".equals(m.optString("role"))
                            || hasImageContent(m.opt("content")) || protectedToolGroup(cur, i)) {
                        continue;
                    }
                    int end = i + 1;
                    if ("assistant".equals(m.optString("role")) && m.optJSONArray("tool_calls") != null) {
                        while (end < cur.length() && "tool".equals(cur.optJSONObject(end).optString("role"))) end++;
                    }
                    boolean protectedGroup = false;
                    for (int j = i; j < end; j++) {
                        JSONObject member = cur.optJSONObject(j);
                        if (hasImageContent(member.opt("content"))) protectedGroup = true;
                        // A user message with no later user message is the latest one, and that
                        // protects its whole group.
                        if ("user".equals(member.optString("role"))) {
                            boolean laterUser = false;
                            for (int k = j + 1; k < cur.length(); k++) {
                                if ("user".equals(cur.optJSONObject(k).optString("role"))) laterUser = true;
                            }
                            if (!laterUser) protectedGroup = true;
                        }
                    }
                    if (protectedGroup || end >= cur.length()) {
                        i = end - 1;
                        continue;
                    }
                    dropIdx = i;
                    break;
                }
                if (dropIdx < 0) break;
                int dropEnd = dropIdx + 1;
                JSONObject first = cur.optJSONObject(dropIdx);
                if ("assistant".equals(first.optString("role")) && first.optJSONArray("tool_calls") != null) {
                    while (dropEnd < cur.length() && "tool".equals(cur.optJSONObject(dropEnd).optString("role"))) dropEnd++;
                    if (dropEnd == cur.length()) break;
                }
                JSONArray next = new JSONArray();
                for (int i = 0; i < cur.length(); i++) {
                    if (i < dropIdx || i >= dropEnd) next.put(cur.optJSONObject(i));
                }
                // Adds every removed message, so a dropped tool group counts once per member.
                r.dropped += dropEnd - dropIdx;
                out.put("messages", next);
            }
        }

        r.payload = out;
        // Final sizes are measured on the trimmed copy; budgetExceeded means that even after
        // truncating and dropping the body is still too large.
        r.finalBytes = bytes(out.toString());
        r.finalTokens = textTokens(out);
        updateImageStats(r, out);
        r.budgetExceeded = overBudget(out, byteBudget, tokenBudget);
        // A validation error takes precedence and is not replaced by budget_exceeded.
        if (r.error == null && r.budgetExceeded) r.error = "budget_exceeded";
        // Also counts as changed when only the output cap was applied.
        r.changed = r.dropped > 0 || r.truncated > 0 || r.originalBytes != r.finalBytes
                || r.originalTokens != r.finalTokens || r.appliedMaxOutputTokens != null;
        return r;
    }

    /**
     * Reserializes and reprojects the whole payload on each call, so every check in the trimming
     * loops costs a full pass over the body.
     */
    private static boolean overBudget(JSONObject payload, long byteBudget, int tokenBudget) {
        return bytes(payload.toString()) > byteBudget || textTokens(payload) > tokenBudget;
    }

    /** index 所在的工具调用组是否含图片（含图片的组不可截断/丢弃）。 */
    private static boolean protectedToolGroup(JSONArray messages, int index) {
        // Walks groups from the start; an index outside every group gives false.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m != null && "assistant".equals(m.optString("role")) && m.optJSONArray("tool_calls") != null) {
                int end = i + 1;
                boolean image = hasImageContent(m.opt("content"));
                while (end < messages.length() && "tool".equals(messages.optJSONObject(end).optString("role"))) {
                    image |= hasImageContent(messages.optJSONObject(end).opt("content"));
                    end++;
                }
                if (index >= i && index < end) return image;
                i = end - 1;
            }
        }
        return false;
    }

    /**
     * Marks image data strings in messages, in input items and in top-level content before json
     * walks the payload; this order is needed so the masks apply during counting.
     */
    private static Projection project(JSONObject payload) {
        Projection p = new Projection();
        JSONArray messages = payload.optJSONArray("messages");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.optJSONObject(i);
                if (m != null) p.images(m.opt("content"));
            }
        }
        JSONArray input = payload.optJSONArray("input");
        if (input != null) {
            for (int i = 0; i < input.length(); i++) {
                JSONObject item = input.optJSONObject(i);
                if (item == null) continue;
                // An input item can itself be an image part, or it can carry parts in its content.
                if (imageType(item)) p.images(item);
                else p.images(item.opt("content"));
            }
        }
        if (payload.has("content")) p.images(payload.opt("content"));
        p.json(payload);
        return p;
    }

    /**
     * Because image data is masked, a large base64 image adds only the tokens of its JSON
     * structure.
     */
    private static int textTokens(JSONObject payload) {
        return project(payload).tokens();
    }

    private static void updateImageStats(Result r, JSONObject payload) {
        Projection p = project(payload);
        r.imageCount = p.imageCount;
        r.imageBytes = p.imageBytes;
        // Once any image exists, the image token count is unknown because image tokens are not
        // estimated.
        r.imageTokenEstimateKnown = p.imageCount == 0;
        r.textTokenEstimate = p.tokens();
    }

    /**
     * Example with cap 4096: max_tokens 8000 becomes 4096, max_tokens 1000 stays, no field at all
     * adds max_tokens 4096, and max_completion_tokens 2000 alone stays and nothing is injected. A
     * non-numeric value reads as cap and is left untouched.
     */
    private static void applyOutputCap(JSONObject p, Result r, Config cfg) throws JSONException {
        if (cfg.maxOutputTokens <= 0) return;
        int cap = cfg.maxOutputTokens;
        boolean touched = false;
        if (p.has("max_tokens")) {
            if (p.optInt("max_tokens", cap) > cap) {
                p.put("max_tokens", cap);
                touched = true;
            }
        } else if (!p.has("max_completion_tokens")) {
            p.put("max_tokens", cap);
            touched = true;
        }
        if (p.has("max_completion_tokens") && p.optInt("max_completion_tokens", cap) > cap) {
            p.put("max_completion_tokens", cap);
            touched = true;
        }
        if (touched) r.appliedMaxOutputTokens = cap;
    }

    /** 只保留有对应 tool 结果的 tool_calls；孤立的 tool 消息与无内容的空调用一并去掉。 */
    static JSONArray sanitizeToolPairs(JSONArray msgs) throws JSONException {
        if (msgs == null) return new JSONArray();
        JSONArray out = new JSONArray();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            // A tool message is output only as part of the group of the assistant message before
            // it; any other tool message is skipped here.
            if (m == null || "tool".equals(m.optString("role"))) continue;
            JSONArray calls = m.optJSONArray("tool_calls");
            if (!"assistant".equals(m.optString("role")) || calls == null || calls.length() == 0) {
                out.put(m);
                continue;
            }
            Map<String, JSONObject> replies = new LinkedHashMap<>();
            int end;
            for (end = i + 1; end < msgs.length(); end++) {
                JSONObject reply = msgs.optJSONObject(end);
                if (reply == null || !"tool".equals(reply.optString("role"))) break;
                String id = reply.optString("tool_call_id", "");
                // Replies are keyed by tool_call_id. The first reply for an id wins, and replies
                // with no id are ignored.
                if (!id.isEmpty() && !replies.containsKey(id)) replies.put(id, reply);
            }
            JSONArray keptCalls = new JSONArray();
            List<JSONObject> keptReplies = new ArrayList<>();
            for (int k = 0; k < calls.length(); k++) {
                JSONObject call = calls.optJSONObject(k);
                if (call == null) continue;
                // remove lets each reply pair with at most one call; a second call with the same
                // id finds nothing and is dropped.
                JSONObject reply = replies.remove(call.optString("id", ""));
                if (reply != null) {
                    keptCalls.put(call);
                    keptReplies.add(reply);
                }
            }
            // The assistant message is rebuilt from a serialized copy, while kept replies are the
            // same objects as in the input.
            JSONObject copy = new JSONObject(m.toString());
            if (keptCalls.length() > 0) {
                copy.put("tool_calls", keptCalls);
                out.put(copy);
                for (JSONObject reply : keptReplies) out.put(reply);
            } else {
                copy.remove("tool_calls");
                Object content = copy.opt("content");
                // Null, JSON null, blank text and an empty array all count as empty. The array
                // check is needed because an empty array's text is "[]", which is not blank.
                boolean hasContent = content != null && !JSONObject.NULL.equals(content)
                        && !content.toString().trim().isEmpty()
                        && (!(content instanceof JSONArray) || ((JSONArray) content).length() > 0);
                if (hasContent) out.put(copy);
            }
            // Skips past the tool replies already consumed for this group.
            i = end - 1;
        }
        return out;
    }

    /** 消息中可截断文本的 token 数：字符串内容整体，或数组内容中最长的 text 段。 */
    private static int truncatableTokens(JSONObject msg) {
        // Content other than a string or an array of text parts gives 0, so the message is never
        // chosen for truncation.
        Object content = msg.opt("content");
        if (content instanceof String) return estimateTokens((String) content);
        int max = 0;
        if (content instanceof JSONArray) {
            JSONArray parts = (JSONArray) content;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i);
                if (part != null && "text".equals(part.optString("type"))) {
                    max = Math.max(max, estimateTokens(part.optString("text", "")));
                }
            }
        }
        return max;
    }

    /** 把消息文本（或最长的 text 段）截到 maxTokens 并加截断标记；无需截断时返回 null。 */
    private static JSONObject truncateMessage(JSONObject msg, int maxTokens) {
        try {
            // The clone and a fresh content array keep the original message untouched; only the
            // chosen text part is copied before its text is replaced.
            JSONObject clone = shallowCopy(msg);
            Object content = clone.opt("content");
            if (content instanceof String) {
                String text = (String) content;
                // Text that already fits needs no cut, so the method returns null.
                if (estimateTokens(text) <= maxTokens) return null;
                clone.put("content", cutText(text, maxTokens) + TRUNCATE_MARKER);
                return clone;
            }
            if (content instanceof JSONArray) {
                JSONArray old = (JSONArray) content;
                JSONArray arr = new JSONArray();
                for (int i = 0; i < old.length(); i++) arr.put(old.opt(i));
                int best = -1;
                int bestLen = 0;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject part = arr.optJSONObject(i);
                    if (part != null && "text".equals(part.optString("type"))) {
                        int len = estimateTokens(part.optString("text", ""));
                        if (len > bestLen) {
                            bestLen = len;
                            best = i;
                        }
                    }
                }
                if (best >= 0 && bestLen > maxTokens) {
                    JSONObject part = shallowCopy(arr.optJSONObject(best));
                    String t = part.optString("text", "");
                    part.put("text", cutText(t, maxTokens) + TRUNCATE_MARKER);
                    arr.put(best, part);
                    clone.put("content", arr);
                    return clone;
                }
                return null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** 按 15% 步长缩短文本直到不超过 maxTokens（最短约 16 字符），避免切断代理对。 */
    private static String cutText(String text, int maxTokens) {
        // Example: 1000 ASCII chars (250 tokens) cut to 125 tokens go 850, 722, 613, 521, 442; 442
        // chars give 111 tokens, so 442 chars are kept.
        int keep = text.length();
        while (keep > 0 && estimateTokens(text.substring(0, keep)) > maxTokens) {
            keep = (int) Math.floor(keep * 0.85);
            // Stops once keep falls below 16, keeping that short prefix even if it is still over
            // maxTokens.
            if (keep < 16) break;
        }
        if (keep <= 0) return "";
        // A cut that would end on a high surrogate moves back one char so the pair is not split.
        if (keep < text.length() && Character.isHighSurrogate(text.charAt(keep - 1))) keep--;
        return text.substring(0, keep);
    }

    /**
     * Examples: 1536 gives "1.5 KB", 1048576 gives "1.00 MB", and zero or negative values give "0
     * B".
     */
    public static String formatBytes(long n) {
        if (n <= 0L) return "0 B";
        if (n >= 1024L * 1024L) return String.format(Locale.US, "%.2f MB", n / (1024.0 * 1024.0));
        if (n >= 1024L) return String.format(Locale.US, "%.1f KB", n / 1024.0);
        return n + " B";
    }

    /** 文本 token 投影：图片数据串按空串计入 JSON 文本，字节数单独统计。 */
    private static class Projection {
        long cjk;
        long imageBytes;
        int imageCount;
        long other;
        /**
         * Keyed by identity, so two equal-looking objects are masked separately; values are the
         * keys whose strings count as empty.
         */
        final IdentityHashMap<JSONObject, Set<String>> masks = new IdentityHashMap<>();

        /**
         * Only string values are masked. Each object/key pair adds its bytes once, so visiting it
         * again does not double imageBytes.
         */
        void mark(JSONObject o, String key) {
            Object value = o.opt(key);
            if (!(value instanceof String)) return;
            Set<String> keys = masks.get(o);
            if (keys == null) {
                keys = new HashSet<>();
                masks.put(o, keys);
            }
            if (keys.add(key)) imageBytes = saturatedAdd(imageBytes, utf8Bytes((String) value));
        }

        void images(Object value) {
            if (value instanceof JSONArray) {
                JSONArray a = (JSONArray) value;
                for (int i = 0; i < a.length(); i++) images(a.opt(i));
            } else if (value instanceof JSONObject) {
                JSONObject p = (JSONObject) value;
                if (imageType(p)) {
                    // Stops at Integer.MAX_VALUE instead of overflowing.
                    if (imageCount < Integer.MAX_VALUE) imageCount++;
                    Object url = p.opt("image_url");
                    if (url instanceof String) mark(p, "image_url");
                    else if (url instanceof JSONObject) mark((JSONObject) url, "url");
                    JSONObject source = p.optJSONObject("source");
                    if (source != null) {
                        mark(source, "data");
                        mark(source, "url");
                    }
                } else if ("tool_result".equals(p.optString("type", ""))) {
                    images(p.opt("content"));
                }
            }
        }

        /**
         * Uses the same per-char rule as estimateTokens, but accumulates across the whole payload
         * in long counters.
         */
        void count(String s) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) >= 0x2E80) cjk++;
                else other++;
            }
        }

        /**
         * Follows compact JSON output: braces, commas, quoted keys and colons. A masked value
         * counts as two quote chars.
         */
        void json(Object value) {
            if (value instanceof JSONObject) {
                JSONObject o = (JSONObject) value;
                count("{");
                boolean first = true;
                Iterator<String> it = o.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (!first) count(",");
                    first = false;
                    count(JSONObject.quote(key));
                    count(":");
                    Set<String> keys = masks.get(o);
                    if (keys != null && keys.contains(key)) {
                        count("\"\"");
                        continue;
                    }
                    json(o.opt(key));
                }
                count("}");
            } else if (value instanceof JSONArray) {
                JSONArray a = (JSONArray) value;
                count("[");
                for (int i = 0; i < a.length(); i++) {
                    if (i > 0) count(",");
                    json(a.opt(i));
                }
                count("]");
            } else if (value instanceof String) {
                count(JSONObject.quote((String) value));
            } else {
                // A scalar is serialized inside a one-element array and the brackets are stripped,
                // so numbers, booleans and null are counted exactly as org.json writes them.
                String scalar = new JSONArray().put(value).toString();
                count(scalar.substring(1, scalar.length() - 1));
            }
        }

        int tokens() {
            // Uses long arithmetic so large counts cannot overflow before the result is capped at
            // Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, cjk + (other + 3L) / 4L);
        }
    }
}
