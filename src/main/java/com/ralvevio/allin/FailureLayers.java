/*
 * Sorts upstream failures into a Kind, maps each Kind to a Layer, and writes the result into a
 * JSON record. A Kind can come from three sources: a thrown exception (transport, which walks the
 * cause chain), an HTTP status and body (http, fromResponse), or an UpstreamFailure.Kind
 * (fromUpstream). layer, label, layerLabel and advice turn a Kind into its layer and display text,
 * and describe writes all of these into a JSONObject. Stored names are lowercased enum names, and
 * fromName reads them back. There is no state, so the methods can be called in any order.
 */
package com.ralvevio.allin;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * 把上游失败判回"哪一层"。
 *
 * <ul>
 *   <li><b>network</b> — 到不了上游</li>
 *   <li><b>login</b> — 凭据被拒或没有可用凭据</li>
 *   <li><b>balance</b> — 额度或余额不足</li>
 *   <li><b>catalog</b> — 模型或端点不对</li>
 *   <li><b>inference</b> — 上游拒了推理本身(限流/业务错误等)</li>
 * </ul>
 */
public final class FailureLayers {

    /** 失败种类。名字会写进记录,由 {@link #fromName(String)} 读回。 */
    public enum Kind {
        /**
         * The stored form of each constant is its lowercased name, so renaming a constant makes
         * fromName read older records as OTHER.
         */
        DNS, TLS, TIMEOUT, REFUSED, NETWORK,
        AUTH, RESTRICTED,
        NOT_FOUND, METHOD_NOT_ALLOWED,
        RATE, QUOTA,
        BUSINESS, SCHEMA, EMPTY_REPLY,
        /** 没读出来——不是 0,也不是"没有"。 */
        UNREAD,
        /** 已发出但没拿到可判读的结果。 */
        UNKNOWN_EXECUTION,
        /** 本地拦下,没有发给上游。 */
        LOCAL_REJECTION,
        /** 上游限流、本地正在冷却。 */
        COOLDOWN,
        /** 该供应商一个可用凭据都没有。 */
        NO_CANDIDATE,
        /**
         * fromName returns OTHER for any name that matches no constant.
         */
        OTHER,
        /**
         * Returned for null inputs and for empty names, and stored as "none".
         */
        NONE
    }

    /** 层。管理端按层展示。 */
    public enum Layer { LOGIN, ACTIVITY, BALANCE, CATALOG, INFERENCE, NETWORK, NONE }

    private FailureLayers() {}

    /**
     * 把一个传输异常(含 cause 链,最多 8 层)翻成网络类 Kind。
     */
    public static Kind transport(Throwable e) {
        Throwable t = e;
        // Each pass moves to the cause and stops after 8 links or when a throwable names itself as
        // its cause. For example, an IOException wrapping a SocketTimeoutException yields TIMEOUT
        // on the second pass.
        for (int depth = 0; t != null && depth < 8; depth++, t = t.getCause() == t ? null : t.getCause()) {
            // Checks run on each link from the outermost inward, so the first link that matches
            // any of these types decides the result.
            if (t instanceof UnknownHostException) return Kind.DNS;
            if (t instanceof SSLException) return Kind.TLS;
            if (t instanceof SocketTimeoutException) return Kind.TIMEOUT;
            if (t instanceof ConnectException) return Kind.REFUSED;
            if (t instanceof NoRouteToHostException) return Kind.NETWORK;
        }
        // A non-null exception with no matching link in the first 8 yields OTHER. Only a null
        // exception yields NONE.
        return e == null ? Kind.NONE : Kind.OTHER;
    }

    public static String transportName(Throwable e) { return name(transport(e)); }

    /** 从 HTTP 状态码出一个保守的基础 Kind。 */
    public static Kind http(int status) {
        // Only 401, 402, 403, 404, 405 and 429 get specific kinds. Every other status, including
        // 5xx, 200 and non-positive values, falls through to OTHER.
        if (status == 401) return Kind.AUTH;
        if (status == 403) return Kind.RESTRICTED;
        if (status == 404) return Kind.NOT_FOUND;
        if (status == 405) return Kind.METHOD_NOT_ALLOWED;
        if (status == 429) return Kind.RATE;
        if (status == 402) return Kind.QUOTA;
        if (status <= 0) return Kind.OTHER;
        return Kind.OTHER;
    }

    /** 把上游失败种类映射到 Kind。 */
    public static Kind fromUpstream(UpstreamFailure.Kind kind) {
        // A null upstream kind means there is no failure to report.
        if (kind == null) return Kind.NONE;
        switch (kind) {
            case RATE: return Kind.RATE;
            // Account throughput limits are recorded the same as rate limits.
            case ACCOUNT_THROUGHPUT: return Kind.RATE;
            case QUOTA: return Kind.QUOTA;
            case AUTH: return Kind.AUTH;
            case REQUEST: return Kind.BUSINESS;
            // Overload has no Kind of its own and is reported as an unclassified upstream error.
            case OVERLOAD: return Kind.OTHER;
            case NETWORK: return Kind.NETWORK;
            // Proxy failures count as network failures, so they land in the NETWORK layer.
            case PROXY: return Kind.NETWORK;
            case UNKNOWN_EXECUTION: return Kind.UNKNOWN_EXECUTION;
            default: return Kind.OTHER;
        }
    }

    /**
     * HTTP 状态 + 响应体 → Kind。
     *
     * <p>响应体里的 {@code error.code} / {@code code} 能把结果具体化;
     * 成功码({@code 0}、{@code 200}、{@code ok}、{@code success})之外的业务码按业务错误处理,
     * {@code error} 非空或 {@code success/ok} 为 false(顶层或 {@code data} 内)也算业务错误。
     */
    public static Kind fromResponse(int status, String body) {
        // A non-positive status is OTHER before the body is read. A 429 is RATE whatever the body
        // says.
        if (status <= 0) return Kind.OTHER;
        if (status == 429) return Kind.RATE;
        // This lowercased copy is used only for substring checks. The JSON parse below uses the
        // original body.
        String b = body == null ? "" : body.toLowerCase(Locale.ROOT);
        // 业务码判定: 字段显示失败。
        boolean bizError = false;
        try {
            // A body that is not a JSON object, including null or empty, throws here. The catch
            // swallows it, leaving bizError false, so only the status and substring checks below
            // apply.
            JSONObject o = new JSONObject(body == null ? "" : body);
            // 先看 error.code,没有再看顶层 code。
            JSONObject err = o.optJSONObject("error");
            Object code = err != null ? err.opt("code") : null;
            // Falls back to the top-level code when error is absent, not an object, or has a null
            // or missing code.
            if (code == null || code == JSONObject.NULL) code = o.opt("code");
            if (code != null && code != JSONObject.NULL) {
                // String.valueOf lets numeric codes match too. A numeric code 11102 becomes
                // "11102".
                String c = String.valueOf(code).toLowerCase(Locale.ROOT);
                if (c.equals("insufficient_quota") || c.equals("quota_exceeded")
                    || c.equals("insufficient_balance") || c.equals("insufficient_credits")) {
                    return Kind.QUOTA;
                }
                if (c.equals("model_not_found") || c.equals("11102")) return Kind.NOT_FOUND;
                if (c.equals("rate_limit_exceeded")) return Kind.RATE;
                if (c.equals("invalid_api_key") || c.equals("authentication_error")) return Kind.AUTH;
                // These success codes skip the code branch but still go through the
                // error/success/ok field checks below.
                if (c.equals("0") || c.equals("200") || c.equals("ok") || c.equals("success")) {
                    // 成功码 → 不算业务错,继续走 status 基础分类
                } else {
                    Kind k2 = http(status);
                    // The model-missing text wins over the status. A 404 saying "unknown model"
                    // with an unrecognised code gives NOT_FOUND.
                    if ((status == 400 || status == 404) && modelMissing(b)) return Kind.NOT_FOUND;
                    // Any other code upgrades an unspecific status to BUSINESS. Status 400 with
                    // code "invalid_request" gives BUSINESS. Status 401 with the same code stays
                    // AUTH.
                    return k2 == Kind.OTHER ? Kind.BUSINESS : k2;
                }
            }
            // error 字段非空且不是 false
            bizError = (o.has("error") && !o.isNull("error") && !Boolean.FALSE.equals(o.opt("error")));
            // success=false / ok=false
            bizError |= Boolean.FALSE.equals(o.opt("success")) || Boolean.FALSE.equals(o.opt("ok"));
            // 同样的判定也看 data 里一层
            JSONObject data = o.optJSONObject("data");
            // Only one level is checked, and only when data is a JSON object.
            if (data != null) {
                // Inside data error, success and ok are checked.
                bizError |= (data.has("error") && !data.isNull("error") && !Boolean.FALSE.equals(data.opt("error"))
                    || Boolean.FALSE.equals(data.opt("success")) || Boolean.FALSE.equals(data.opt("ok")));
            }
        } catch (Exception ignored) {}
        // Reached when the code is a success code, when there is no code, or when the parse
        // failed.
        Kind k = http(status);
        // 400/404 且响应体里说模型不存在或不可用,归 NOT_FOUND。
        if ((status == 400 || status == 404) && modelMissing(b)) {
            return Kind.NOT_FOUND;
        }
        // 状态码没给出具体分类时,体里明显是欠款字样也归 QUOTA。
        if (k == Kind.OTHER) {
            if (b.contains("insufficient_quota") || b.contains("exceed quota") ||
                b.contains("insufficient balance") || b.contains("insufficient credits")) return Kind.QUOTA;
        }
        // bizError only upgrades OTHER. Status 200 with {"success":false} becomes BUSINESS, while
        // a 401 with an error field stays AUTH. A 200 with no failure sign returns OTHER.
        if (bizError && k == Kind.OTHER) k = Kind.BUSINESS;
        return k;
    }

    /** 响应体(已小写)里说模型不存在或不可用。 */
    private static boolean modelMissing(String b) {
        // These are plain substring checks on the lowercased body. The Chinese phrases are
        // unaffected by lowercasing.
        return b.contains("model not found") || b.contains("model_not_found")
            || b.contains("unknown model") || b.contains("invalid model")
            || b.contains("no such model") || b.contains("model not exist")
            || b.contains("service info not found")
            || b.contains("model unavailable")
            || b.contains("模型不存在") || b.contains("模型不可用")
            || b.contains("不支持该模型") || b.contains("请切换模型");
    }

    /** Kind → 层。 */
    public static Layer layer(Kind k) {
        // A null kind gets no layer.
        if (k == null) return Layer.NONE;
        switch (k) {
            case DNS: case TLS: case TIMEOUT: case REFUSED: case NETWORK: return Layer.NETWORK;
            case AUTH: case RESTRICTED: case NO_CANDIDATE: return Layer.LOGIN;
            case QUOTA: return Layer.BALANCE;
            case NOT_FOUND: case METHOD_NOT_ALLOWED: return Layer.CATALOG;
            // Cooldown is local but caused by upstream rate limiting, so it is shown with
            // inference.
            case COOLDOWN: return Layer.INFERENCE;
            case RATE: case BUSINESS: case SCHEMA: case EMPTY_REPLY:
            case UNKNOWN_EXECUTION: case LOCAL_REJECTION:
            case OTHER: return Layer.INFERENCE;
            // UNREAD and NONE reach this default and get no layer. No Kind maps to ACTIVITY, which
            // only appears through describe's override.
            default: return Layer.NONE;
        }
    }

    /** 不作判断,总是返回 null。 */
    public static Boolean affectsInference(Kind k) { return null; }

    /** 不作判断,总是返回 null。 */
    public static Boolean canTryOtherModel(Kind k) { return null; }

    /** 层的可读名,管理端直接显示。 */
    public static String layerLabel(Layer l) {
        // Null and Layer.NONE both get the same "unlayered" text.
        if (l == null) return "未分层";
        switch (l) {
            case NETWORK:   return "本机到上游";
            case LOGIN:     return "登录与凭据";
            case ACTIVITY:  return "可领取活动";
            case BALANCE:   return "已有额度";
            case CATALOG:   return "模型与端点";
            case INFERENCE: return "实际推理";
            default:        return "未分层";
        }
    }

    /** Kind 的可读名。 */
    public static String label(Kind k) {
        // Null gets the "unclassified" text. Every other constant has its own label.
        if (k == null) return "未分类";
        switch (k) {
            case DNS:                 return "域名解析失败";
            case TLS:                 return "TLS 握手或证书失败";
            case TIMEOUT:             return "超时";
            case REFUSED:             return "连接被拒绝";
            case NETWORK:             return "链路不通";
            case AUTH:                return "认证或凭据被拒";
            case RESTRICTED:          return "请求被拒绝 (403)";
            case NO_CANDIDATE:        return "没有可用凭据";
            case COOLDOWN:            return "账号冷却中（上游限流）";
            case QUOTA:               return "额度或余额不足";
            case NOT_FOUND:           return "模型或端点不存在";
            case METHOD_NOT_ALLOWED:  return "方法不被接受 (405)";
            case RATE:                return "请求受限流";
            case BUSINESS:            return "业务码错误";
            case SCHEMA:              return "回包结构认不出";
            case EMPTY_REPLY:         return "回包没有任何正文";
            case UNKNOWN_EXECUTION:   return "已发出但结果未知";
            case LOCAL_REJECTION:     return "本地拦下，未发出";
            case OTHER:               return "未归类的上游错误";
            case UNREAD:              return "没读出来（不是零）";
            case NONE:                return "没有失败";
            default:                  return "未分类";
        }
    }

    /**
     * 建议一句话——告诉用户"这一层该去哪里看"。
     */
    public static String advice(Kind k) {
        // Null and NONE give an empty string, which describe treats as "no advice" and uses to
        // remove the key.
        if (k == null) return "";
        switch (k) {
            case DNS:                 return "域名没解析出来：检查本机网络和 DNS。";
            case TLS:                 return "TLS 握手或证书未通过：检查代理、系统时间和证书链。";
            case TIMEOUT:             return "连接或读取超时：检查网络和超时设置；若请求已发出，先确认执行结果。";
            case REFUSED:             return "连接被拒绝：检查地址、端口和网络策略。";
            case NETWORK:             return "本机到上游这一跳没通：先查网络和代理，别动账号。";
            case AUTH:                return "上游拒了凭据：这个账号或 Key 需要重新登录、刷新或更换。";
            case RESTRICTED:          return "供应商拒绝了这次请求：检查凭据、模型权限及供应商返回的原因。";
            case NO_CANDIDATE:        return "没有可用凭据：先登录或加 Key，或把这个供应商的开关打开。";
            case COOLDOWN:            return "上游把这个账号限流了，本地正在冷却：等到点再试，或换另一个账号。不用重登，也别去改网络和预算。";
            case QUOTA:               return "上游报告额度或余额问题：检查对应通道的额度与计费状态。";
            case NOT_FOUND:           return "这个模型或地址对不上：换模型、核对模型名与 baseUrl，别急着换账号或 Key。";
            case METHOD_NOT_ALLOWED:  return "端点不接受这个方法：可能是协议选错（OpenAI 与 Anthropic 走反了），改协议而不是换账号。";
            case RATE:                return "上游限流：检查 Retry-After 和限流范围，再决定何时重试。";
            case BUSINESS:            return "上游返回业务错误：根据错误码和详情检查请求及配置。";
            case SCHEMA:              return "回包结构认不出来：可能是上游改了协议，先记下来，别当成账号故障。";
            case EMPTY_REPLY:         return "上游回了 200 但没有任何正文：可能只回了思考、被回空或报文结构变了，不能据此判定可用。";
            case UNKNOWN_EXECUTION:   return "请求已经发出但没拿到可判读的结果：先别重放（可能已经计费），换一家确认。";
            case LOCAL_REJECTION:     return "本地就拦下了，没发出去：看预算或策略设置，与上游无关。";
            case UNREAD:              return "这一项没读出来，不代表是零、也不代表没有：稍后再读一次，别拿它当结论。";
            case NONE:                return "";
            default:                  return "错误尚未归类：结合状态码、错误详情及执行状态排查。";
        }
    }

    // ---- 名字 ↔ 枚举 ----

    public static Kind fromName(String name) {
        // Trimming and uppercasing let the lowercase names from name() round-trip. A
        // whitespace-only name trims to empty, fails valueOf, and gives OTHER rather than NONE.
        if (name == null || name.isEmpty()) return Kind.NONE;
        try { return Kind.valueOf(name.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return Kind.OTHER; }
    }

    /**
     * A null kind and NONE both store "none", and both read back as NONE.
     */
    public static String name(Kind k) { return k == null ? "none" : k.name().toLowerCase(Locale.ROOT); }
    public static String name(Layer l) { return l == null ? "none" : l.name().toLowerCase(Locale.ROOT); }

    /**
     * 把这次失败的种类、层、可读名和建议写进记录。
     * affectsInference / canTryOtherModel 一律写 JSONObject.NULL。
     */
    public static void describe(JSONObject into, Kind k) {
        // A null override means the layer is derived from the kind.
        describe(into, k, null);
    }

    /**
     * 同 {@link #describe(JSONObject, Kind)}，但允许调用方指定层，覆盖由 Kind 推出的层。
     */
    public static void describe(JSONObject into, Kind k, Layer layerOverride) {
        // A null record is ignored.
        if (into == null) return;
        // Any exception from put is swallowed, so keys already written stay and later ones may be
        // missing.
        try {
            // The override wins over the derived layer. QUOTA with an ACTIVITY override stores
            // failureLayer "activity" but keeps the quota label and advice.
            Layer l = layerOverride != null ? layerOverride : layer(k);
            into.put("errorKind", name(k));
            into.put("failureLayer", name(l));
            into.put("failureLayerLabel", layerLabel(l));
            into.put("failureLabel", label(k));
            into.put("affectsInference", JSONObject.NULL);
            into.put("canTryOtherModel", JSONObject.NULL);
            String a = advice(k);
            // Removing the key keeps stale advice from an earlier describe call off a record that
            // is being re-described, for example with NONE.
            if (!a.isEmpty()) into.put("advice", a); else into.remove("advice");
        } catch (Exception ignored) {}
    }

    /**
     * 请求已发出且结果未知时,写入执行结果未知的建议。
     */
    public static void describeExecution(JSONObject into, boolean sent, boolean unknown) {
        if (into == null) return;
        // The record is left untouched unless the request was both sent and has an unknown
        // outcome. Calling describe afterwards would overwrite this advice with the kind's own
        // advice.
        if (sent && unknown) {
            try {
                into.put("advice", advice(Kind.UNKNOWN_EXECUTION));
            } catch (Exception ignored) {}
        }
    }
}
