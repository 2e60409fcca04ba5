/*
 * Reshapes chat-completion requests and replies according to a JSON middleware config. Before a
 * request goes upstream, runRequest injects a system prompt, applies parameter set/delete rules
 * and a token cap, then scans user and system text for guarded words. On a hit it either masks
 * that text in place or reports a block hit to the caller. On the reply side, applyThinkTags moves
 * think-tagged text between content and reasoning for whole replies, while ThinkStream keeps
 * parser state across streamed deltas so tags split between chunks are still found. Most steps
 * catch their own errors and leave the data as it was.
 */
package com.ralvevio.allin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 中间件：把模型映射、Prompt 注入、参数覆盖、think 标签、敏感词守护
 * 这样的"请求/响应整形"能力集中到一处。
 * - 请求侧：mapModel / applyParamOverride / applySystemPrompt / wordGuard（mask 改写、block 标记）
 * - 流式响应：ThinkStream 逐 delta 处理 think 标签
 * - 非流式响应：applyThinkTags / maskWords
 *
 * 坏配置一律回落到安全默认（跳过应用，不抛错）。
 */
final class Middleware {

    /**
     * Holder for static helpers and the nested stream parser; the private constructor blocks
     * instantiation.
     */
    private Middleware() {}

    // ───────────────────────── 路径工具 ─────────────────────────

    private static Object getPath(JSONObject o, String path) {
        // Walks a dotted path such as "a.b.c" one key at a time; a missing key, a non-object in
        // the middle or an explicit JSON null all yield null, so a null leaf looks the same as an
        // absent one.
        if (o == null || path == null || path.isEmpty()) return null;
        // split takes a regex, so the dot must be escaped to split on a literal dot.
        String[] keys = path.split("\\.");
        Object cur = o;
        for (String k : keys) {
            if (!(cur instanceof JSONObject)) return null;
            JSONObject jo = (JSONObject) cur;
            if (!jo.has(k)) return null;
            cur = jo.opt(k);
            if (cur == JSONObject.NULL) return null;
        }
        return cur;
    }

    /**
     * A missing intermediate, or one that is not an object, is replaced by a fresh empty object;
     * e.g. setting "a.b" on {"a":1} yields {"a":{"b":value}}.
     */
    private static void setPath(JSONObject o, String path, Object value) throws Exception {
        String[] keys = path.split("\\.");
        JSONObject cur = o;
        for (int i = 0; i < keys.length - 1; i++) {
            JSONObject next = cur.optJSONObject(keys[i]);
            if (next == null) { next = new JSONObject(); cur.put(keys[i], next); }
            cur = next;
        }
        cur.put(keys[keys.length - 1], value);
    }

    /**
     * Unlike setPath, this stops silently at the first missing intermediate instead of creating
     * it, so deleting an absent path changes nothing.
     */
    private static void deletePath(JSONObject o, String path) {
        if (o == null || path == null || path.isEmpty()) return;
        String[] keys = path.split("\\.");
        JSONObject cur = o;
        for (int i = 0; i < keys.length - 1; i++) {
            JSONObject next = cur.optJSONObject(keys[i]);
            if (next == null) return;
            cur = next;
        }
        cur.remove(keys[keys.length - 1]);
    }

    // ───────────────────────── 模型映射 ─────────────────────────

    /**
     * 把客户端传来的"逻辑模型名"改写为该供应商真正要用的实体模型名。
     * 优先级：middleware.modelMap → middleware.modelMapByProvider[providerId] → 原值。
     * 分组名（"group/"前缀）原样透传，不抛错。
     */
    static String mapModel(String model, String providerId, JSONObject middleware) {
        if (model == null || model.isEmpty()) return model;
        // Group names bypass both maps entirely.
        if (model.startsWith("group/")) return model;
        try {
            JSONObject mw = middleware != null ? middleware : new JSONObject();
            JSONObject global = mw.optJSONObject("modelMap");
            // The global map wins over the per-provider map; e.g. with modelMap
            // {"fast":"m-large"}, "fast" becomes "m-large" for every provider.
            if (global != null && global.has(model)) {
                String t = global.optString(model, model);
                // An empty target string falls back to the incoming name rather than sending a
                // blank model.
                return t.isEmpty() ? model : t;
            }
            JSONObject perProv = mw.optJSONObject("modelMapByProvider");
            if (perProv != null && providerId != null) {
                JSONObject one = perProv.optJSONObject(providerId);
                if (one != null && one.has(model)) {
                    String t = one.optString(model, model);
                    return t.isEmpty() ? model : t;
                }
            }
        } catch (Throwable ignored) {}
        return model;
    }

    // ───────────────────────── 参数覆盖 ─────────────────────────

    /**
     * 把覆盖的 set/delete 应用到上游 payload 上：
     *   set:    {path: value}         → payload 路径设置
     *   delete: [path, ...]           → payload 路径删除
     * 还额外支持：
     *   paramOverrideByProvider["<providerId>"].set / .delete（每家供应商专属）
     *   maxTokensCap                  → 给 payload.max_tokens / max_completion_tokens / maxTokens 上限
     * 出错一律吞（不让坏配置打断请求）。
     */
    static boolean applyParamOverride(JSONObject payload, String providerId, JSONObject middleware) {
        if (payload == null) return false;
        try {
            JSONObject mw = middleware != null ? middleware : new JSONObject();
            JSONObject base = mw.optJSONObject("paramOverride");
            JSONObject perProv = null;
            JSONObject allProv = mw.optJSONObject("paramOverrideByProvider");
            if (allProv != null && providerId != null) perProv = allProv.optJSONObject(providerId);
            // Sets run before deletes, so a path listed in both ends up removed; the per-provider
            // set runs after the global one, so its value wins for the same path.
            boolean touched = false;
            // 全局 set
            touched |= applySet(base == null ? null : base.optJSONObject("set"), payload);
            // 每家 set（覆盖优先）
            touched |= applySet(perProv == null ? null : perProv.optJSONObject("set"), payload);
            // 全局 delete
            touched |= applyDelete(base == null ? null : base.optJSONArray("delete"), payload);
            // 每家 delete
            touched |= applyDelete(perProv == null ? null : perProv.optJSONArray("delete"), payload);
            // maxTokens 上限：perProv > base
            Object cap = null;
            // A per-provider cap replaces the global cap outright; the two are not combined.
            if (perProv != null && perProv.has("maxTokensCap")) cap = perProv.opt("maxTokensCap");
            else if (base != null && base.has("maxTokensCap")) cap = base.opt("maxTokensCap");
            if (cap != null) {
                // The cap is parsed from its string form, so both 4096 and "4096" work; a
                // non-numeric cap throws and the outer catch makes the method return false.
                double c = Double.parseDouble(String.valueOf(cap));
                String[] keys = { "max_tokens", "max_completion_tokens", "maxTokens" };
                for (String k : keys) {
                    Object cur = payload.opt(k);
                    if (cur instanceof Number) {
                        double v = ((Number) cur).doubleValue();
                        // The cap only lowers values and only touches numeric fields; e.g. cap
                        // 4096 turns max_tokens 8000 into 4096, and a cap of 1000.7 is truncated
                        // to 1000.
                        if (v > c) { payload.put(k, (int) c); touched = true; }
                    }
                }
            }
            return touched;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Each key is a dotted path; a failure on one key is swallowed so the remaining keys are still
     * written, and only writes that did not throw count as a change.
     */
    private static boolean applySet(JSONObject set, JSONObject payload) {
        if (set == null || payload == null) return false;
        boolean touched = false;
        Iterator<String> it = set.keys();
        while (it.hasNext()) {
            String k = it.next();
            try { setPath(payload, k, set.opt(k)); touched = true; } catch (Throwable ignored) {}
        }
        return touched;
    }

    private static boolean applyDelete(JSONArray del, JSONObject payload) {
        if (del == null || payload == null) return false;
        boolean touched = false;
        for (int i = 0; i < del.length(); i++) {
            String k = del.optString(i, "");
            // Blank entries are skipped; every non-empty path counts as a change even when nothing
            // existed there to delete.
            if (k.isEmpty()) continue;
            deletePath(payload, k);
            touched = true;
        }
        return touched;
    }

    // ───────────────────────── Prompt 注入 ─────────────────────────

    /**
     * 在 payload.messages 上 prepend/append/replace 一段系统提示词。
     * 默认 mode=prepend；没有 system 消息时把新的 system 消息塞到 messages 最前面。
     */
    static boolean applySystemPrompt(JSONObject payload, String providerId, JSONObject middleware) {
        if (payload == null) return false;
        try {
            JSONObject mw = middleware != null ? middleware : new JSONObject();
            String prompt = mw.optString("systemPrompt", "");
            // A blank prompt disables injection and reports no change.
            if (prompt == null || prompt.trim().isEmpty()) return false;
            // 列出来的供应商完全跳过注入
            JSONArray skip = mw.optJSONArray("systemPromptSkipProviders");
            for (int i = 0; skip != null && i < skip.length(); i++) {
                // Matching is by exact provider id; a null provider id is never skipped.
                if (providerId != null && providerId.equals(skip.optString(i))) return false;
            }
            String mode = mw.optString("systemPromptMode", "prepend");
            JSONArray msgs = payload.optJSONArray("messages");
            // A missing messages array is created so the new system message has somewhere to go.
            if (msgs == null) { msgs = new JSONArray(); payload.put("messages", msgs); }
            // 找第一条 system 消息
            int sysIdx = -1;
            // Only the first system message is edited; any later ones are left as they are.
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                if (m != null && "system".equals(m.optString("role"))) { sysIdx = i; break; }
            }
            if (sysIdx >= 0) {
                // 已有 system：replace / append / prepend
                JSONObject cur = msgs.optJSONObject(sysIdx);
                String curText = "";
                Object c = cur.opt("content");
                // Non-string content, such as a multimodal parts array, counts as empty, so every
                // mode then overwrites it with just the prompt.
                if (c instanceof String) curText = (String) c;
                String next;
                // With existing "Be brief" and prompt "Use French", append gives "Be brief\n\nUse
                // French" and prepend gives "Use French\n\nBe brief"; any unknown mode acts as
                // prepend.
                if ("replace".equals(mode)) next = prompt;
                else if ("append".equals(mode)) next = curText.isEmpty() ? prompt : curText + "\n\n" + prompt;
                else next = curText.isEmpty() ? prompt : prompt + "\n\n" + curText;   // prepend
                cur.put("content", next);
            } else {
                // 没有 system：无论 mode 都插到最前
                JSONObject sys = new JSONObject();
                sys.put("role", "system");
                sys.put("content", prompt);
                // 把 sys 放到 messages 头部
                JSONArray out = new JSONArray();
                out.put(sys);
                for (int i = 0; i < msgs.length(); i++) out.put(msgs.opt(i));
                payload.put("messages", out);
            }
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // ───────────────────────── think 标签 ─────────────────────────

    static boolean thinkTagsEnabled(JSONObject middleware) {
        try {
            JSONObject t = middleware != null ? middleware.optJSONObject("thinkTags") : null;
            return t != null && t.optBoolean("enabled", false);
        } catch (Throwable e) { return false; }
    }

    private static String thinkTagsMode(JSONObject middleware) {
        try {
            JSONObject t = middleware != null ? middleware.optJSONObject("thinkTags") : null;
            String m = t == null ? "strip" : t.optString("mode", "strip");
            // Any mode other than exactly "toContent" is treated as strip.
            return "toContent".equals(m) ? "toContent" : "strip";
        } catch (Throwable e) { return "strip"; }
    }

    /**
     * 非流式：strip 把 content 里的 <think>...</think> 抽到 reasoning；
     * toContent 把 reasoning 包进 <think> 标签并入 content。
     * 返回 [content, reasoning] 二元组，不修改原 JSONObject（调用方再写回 msg）。
     */
    static String[] applyThinkTags(String text, String reasoning, JSONObject middleware) {
        String t = text == null ? "" : text;
        String r = reasoning == null ? "" : reasoning;
        // When disabled, null inputs still come back as empty strings, so callers never receive
        // null.
        if (!thinkTagsEnabled(middleware)) return new String[]{ t, r };
        String mode = thinkTagsMode(middleware);
        if ("toContent".equals(mode)) {
            // reasoning → 包成 <think>...</think> 放到 content 前面；reasoning 清空
            if (r.trim().isEmpty()) return new String[]{ t, r };
            StringBuilder sb = new StringBuilder();
            // Example: reasoning "plan" with content "answer" becomes content
            // "<think>\nplan\n</think>\nanswer" and empty reasoning.
            sb.append("<think>").append("\n").append(r).append("\n").append("</think>");
            if (!t.isEmpty()) sb.append("\n").append(t);
            return new String[]{ sb.toString(), "" };
        }
        // strip：把所有 <think>...</think> 块从 content 里抽走，内容放到 reasoning 末尾
        StringBuilder kept = new StringBuilder();
        StringBuilder moved = new StringBuilder();
        int idx = 0;
        while (true) {
            int open = t.indexOf("<think>", idx);
            if (open < 0) { kept.append(t, idx, t.length()); break; }
            int close = t.indexOf("</think>", open + "<think>".length());
            // An opening tag with no closing tag is not treated as a block; it and everything
            // after it stay in the visible content.
            if (close < 0) { kept.append(t, idx, t.length()); break; }
            kept.append(t, idx, open);
            String inner = t.substring(open + "<think>".length(), close);
            if (moved.length() > 0) moved.append("\n");
            // Each extracted block is trimmed, and blocks are joined with single newlines.
            moved.append(inner.trim());
            idx = close + "</think>".length();
        }
        // The trim applies even when no tags were found, so strip mode always removes leading and
        // trailing whitespace from content.
        String outText = kept.toString().trim();
        String outReason = moved.length() > 0 ? moved.toString() : r;
        if (moved.length() > 0 && !r.trim().isEmpty()) {
            // Example: text "<think> a </think>Hi<think>b</think>" with reasoning "r" yields
            // content "Hi" and reasoning "r\na\nb"; with no blocks found, the reasoning is
            // returned unchanged.
            outReason = r + "\n" + outReason;
        }
        return new String[]{ outText, outReason };
    }

    /**
     * 流式：跨 delta 续状态的 think 解析器。
     * 用法：new ThinkStream(middleware)；每个 delta 调 feed(text)，结束后 flush()。
     * 行为：
     *   - 默认（strip）：<think>...</think> 块从流里抽走（不输出，不通知接收端）
     *   - toContent：保留所有内容（含 <think> 标签），客户端自己解析
     *   - 关闭：feed 直接回显原始 delta，flush 返回空
     */
    static final class ThinkStream {
        private final boolean active;
        /**
         * strip is true only when tags are enabled and the mode resolves to strip; in every other
         * case feed passes text through.
         */
        private final boolean strip;
        private final StringBuilder hold = new StringBuilder(); // 暂存可能的标签头（不全的 <think / </think）
        /**
         * Set between a seen opening tag and its closing tag, and carried across feed calls.
         */
        private boolean inThink = false;

        ThinkStream(JSONObject middleware) {
            this.active = thinkTagsEnabled(middleware);
            this.strip = active && !"toContent".equals(thinkTagsMode(middleware));
        }

        /** 喂一段 delta，返回应该转发给客户端的文本（可能为空串）。 */
        String feed(String delta) {
            // Passthrough path; a null delta becomes an empty string so callers can always append
            // the result.
            if (!active || !strip || delta == null || delta.isEmpty()) return delta == null ? "" : delta;
            // The delta is appended before scanning so a tag split across two deltas is matched
            // once both halves are buffered.
            hold.append(delta);
            StringBuilder out = new StringBuilder();
            while (true) {
                if (inThink) {
                    // 找 </think>
                    int close = hold.indexOf("</think>");
                    if (close < 0) {
                        // 还没结束，留着等下一段数据；保留尾巴上可能是标签前缀的几个字符
                        trimHoldToTagPrefix("</think>");
                        return out.toString();
                    }
                    // 丢弃 <think> ... </think> 这段
                    hold.delete(0, close + "</think>".length());
                    inThink = false;
                } else {
                    int open = hold.indexOf("<think>");
                    if (open < 0) {
                        // 流中暂无 think 块起点，但尾巴可能是 `<think` 未闭合；安全起见把所有非标签前缀的字符吐出，留下可能的标签尾部
                        int safe = hold.length();
                        // 简单策略：留下末尾最多 6 个字符（"<think>" 的长度 -1）待下一段再判定
                        String s = hold.toString();
                        int keep = Math.min("<think>".length() - 1, s.length());
                        // 从最长前缀开始检测
                        for (int k = keep; k >= 1; k--) {
                            if (s.substring(s.length() - k).equals("<think>".substring(0, k))) {
                                safe = s.length() - k;
                                break;
                            }
                        }
                        out.append(s, 0, safe);
                        hold.delete(0, safe);
                        return out.toString();
                    }
                    // Text before the opening tag is emitted, the tag itself is consumed, and the
                    // loop then looks for the closing tag in the rest of the buffer.
                    out.append(hold, 0, open);
                    hold.delete(0, open + "<think>".length());
                    inThink = true;
                }
            }
        }

        /**
         * Shrinks hold to the longest suffix that is a proper prefix of tag, or to nothing when
         * there is no such suffix.
         */
        private void trimHoldToTagPrefix(String tag) {
            // 保证 hold 末尾若有未完成的 </think> 前缀则保留
            String s = hold.toString();
            int keep = 0;
            for (int k = Math.min(tag.length() - 1, s.length()); k >= 1; k--) {
                if (s.substring(s.length() - k).equals(tag.substring(0, k))) { keep = k; break; }
            }
            if (s.length() > keep) hold.delete(0, s.length() - keep);
        }

        /** 流结束时吐出所有剩余缓冲（仅在 strip 模式下有意义）。 */
        String flush() {
            // Hands back whatever is still held outside a think block and empties the buffer;
            // call once after the last feed.
            if (!active || !strip) return "";
            // An unclosed block at stream end is dropped entirely; outside a block, a held partial
            // prefix such as "<th" is released as ordinary text.
            String s = inThink ? "" : hold.toString();
            hold.setLength(0);
            return s;
        }
    }

    // ───────────────────────── 敏感词守护 ─────────────────────────

    static boolean wordGuardEnabled(JSONObject middleware) {
        try {
            JSONObject g = middleware != null ? middleware.optJSONObject("wordGuard") : null;
            return g != null && g.optBoolean("enabled", false);
        } catch (Throwable e) { return false; }
    }

    /** 在 text 上运行：返回第一个命中关键字（用来告警 / block）；无则 null。
     *  words[] + patterns[] 都跑，命中任一即返回 label。 */
    static String hitWord(String text, JSONObject middleware) {
        if (text == null || text.isEmpty()) return null;
        try {
            JSONObject g = middleware != null ? middleware.optJSONObject("wordGuard") : null;
            if (g == null || !g.optBoolean("enabled", false)) return null;
            // Words are matched as case-insensitive substrings, and the configured word, trimmed,
            // is returned as the label.
            String lower = text.toLowerCase();
            JSONArray words = g.optJSONArray("words");
            for (int i = 0; words != null && i < words.length(); i++) {
                String w = words.optString(i, "").trim();
                if (w.isEmpty()) continue;
                if (lower.contains(w.toLowerCase())) return w;
            }
            JSONArray pats = g.optJSONArray("patterns");
            for (int i = 0; pats != null && i < pats.length(); i++) {
                JSONObject po = pats.optJSONObject(i);
                String p; String label;
                // A pattern entry may be an object with pattern and optional label, or a plain
                // string; both fall back to a numbered default label counted from 1.
                if (po != null) { p = po.optString("pattern", ""); label = po.optString("label", "正则 #" + (i + 1)); }
                else { p = pats.optString(i, ""); label = "正则 #" + (i + 1); }
                if (p == null || p.trim().isEmpty()) continue;
                try {
                    // A pattern that fails to compile is skipped; find matches anywhere in the
                    // text, not just the whole string.
                    if (Pattern.compile(p, Pattern.CASE_INSENSITIVE).matcher(text).find()) return label;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** mask 模式：在文本上把所有命中关键字替换成 maskWith。 */
    static String maskWords(String text, JSONObject middleware) {
        if (text == null || text.isEmpty()) return text;
        try {
            JSONObject g = middleware != null ? middleware.optJSONObject("wordGuard") : null;
            if (g == null || !g.optBoolean("enabled", false)) return text;
            String with = g.optString("maskWith", "***");
            // An empty maskWith falls back to "***".
            if (with.isEmpty()) with = "***";
            String out = text;
            JSONArray words = g.optJSONArray("words");
            for (int i = 0; words != null && i < words.length(); i++) {
                String w = words.optString(i, "").trim();
                if (w.isEmpty()) continue;
                // Pattern.quote makes the word literal, and quoteReplacement stops a "$" or "\" in
                // the mask from being read as a group reference; e.g. word "secret" turns "My
                // SECRET key" into "My *** key".
                out = out.replaceAll("(?i)" + Pattern.quote(w), Matcher.quoteReplacement(with));
            }
            JSONArray pats = g.optJSONArray("patterns");
            for (int i = 0; pats != null && i < pats.length(); i++) {
                JSONObject po = pats.optJSONObject(i);
                String p;
                if (po != null) p = po.optString("pattern", "");
                else p = pats.optString(i, "");
                if (p == null || p.trim().isEmpty()) continue;
                try {
                    // Patterns run on the output after word masking, so later patterns see the
                    // mask text rather than the original.
                    out = out.replaceAll("(?i)" + p, Matcher.quoteReplacement(with));
                } catch (Throwable ignored) {}
            }
            return out;
        } catch (Throwable ignored) {}
        return text;
    }

    /** 把 payload 的 user/system 文本拼成可检测的字符串（多模态 content 抽 text 段）。 */
    static String requestText(JSONObject payload) {
        // Only user and system messages are gathered; multimodal parts contribute their non-empty
        // text fields, and all pieces are joined with newlines.
        if (payload == null) return "";
        StringBuilder sb = new StringBuilder();
        JSONArray msgs = payload.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            String role = m.optString("role", "");
            if (!"user".equals(role) && !"system".equals(role)) continue;
            Object c = m.opt("content");
            if (c instanceof String) {
                if (sb.length() > 0) sb.append("\n");
                sb.append((String) c);
            } else if (c instanceof JSONArray) {
                JSONArray arr = (JSONArray) c;
                for (int k = 0; k < arr.length(); k++) {
                    JSONObject part = arr.optJSONObject(k);
                    if (part == null) continue;
                    String t = part.optString("text", "");
                    if (t.isEmpty()) continue;
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(t);
                }
            }
        }
        return sb.toString();
    }

    /** mask 模式：原地把请求 messages 中的命中关键字替换掉。 */
    static void maskRequestInPlace(JSONObject payload, JSONObject middleware) {
        if (payload == null) return;
        try {
            JSONArray msgs = payload.optJSONArray("messages");
            for (int i = 0; msgs != null && i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                if (m == null) continue;
                String role = m.optString("role", "");
                // Uses the same role and part selection as requestText, so masking covers exactly
                // the text that was scanned for hits.
                if (!"user".equals(role) && !"system".equals(role)) continue;
                Object c = m.opt("content");
                if (c instanceof String) {
                    m.put("content", maskWords((String) c, middleware));
                } else if (c instanceof JSONArray) {
                    JSONArray arr = (JSONArray) c;
                    for (int k = 0; k < arr.length(); k++) {
                        JSONObject part = arr.optJSONObject(k);
                        if (part == null) continue;
                        if (part.has("text")) part.put("text", maskWords(part.optString("text", ""), middleware));
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /** 是否需要拦截（block 模式）。mask 模式返回 false。 */
    static boolean wordGuardBlocks(JSONObject middleware) {
        try {
            JSONObject g = middleware != null ? middleware.optJSONObject("wordGuard") : null;
            // The mode defaults to mask, so any value other than "block" masks instead of
            // blocking.
            return g != null && "block".equals(g.optString("mode", "mask"));
        } catch (Throwable e) { return false; }
    }

    // ───────────────────────── 入口：请求前统一应用 ─────────────────────────

    /**
     * 转发到上游之前调用：依次（仅当启用）执行 systemPrompt 注入 → paramOverride →
     * wordGuard（请求侧）。返回已应用项列表；含 "word-guard-block:<命中>" 表示 wordGuard
     * 在 block 模式下命中。
     * 不抛错；任何中间件出问题都吞掉。
     */
    static List<String> runRequest(JSONObject payload, String providerId, JSONObject middleware) {
        List<String> applied = new ArrayList<>();
        // A null config applies nothing and returns an empty list.
        if (payload == null || middleware == null) return applied;
        // The prompt is injected and overrides are applied before the scan, so injected prompt
        // text is also checked and can be masked.
        if (applySystemPrompt(payload, providerId, middleware)) applied.add("system-prompt");
        if (applyParamOverride(payload, providerId, middleware)) applied.add("param-override");
        if (wordGuardEnabled(middleware)) {
            String hit = hitWord(requestText(payload), middleware);
            if (hit != null) {
                if (wordGuardBlocks(middleware)) {
                    // Block mode leaves the payload untouched; the caller must look for this
                    // prefixed entry and refuse the request itself.
                    applied.add("word-guard-block:" + hit);
                } else {
                    maskRequestInPlace(payload, middleware);
                    applied.add("word-guard");
                }
            }
        }
        return applied;
    }
}
