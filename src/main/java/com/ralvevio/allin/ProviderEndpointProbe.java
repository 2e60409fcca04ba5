/*
 * Runs a time-boxed reachability check against a fixed list of HTTPS endpoints for each provider
 * key and reports one JSON row per endpoint. probe takes a per-provider flag and a global flag,
 * submits one Task per endpoint to a small daemon pool, and collects every result before a shared
 * deadline. Each Task drives its own Transport, which opens a connection through the network
 * snapshot's connectTunnel, wraps it in TLS with hostname verification, sends a bare GET or
 * OPTIONS request and reads only the status line and headers through readStatus. probe's finally
 * block closes transports, cancels unfinished futures and then releases both flags.
 */
package com.ralvevio.allin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fixed-destination TLS connectivity diagnostics for first-party provider endpoints.
 */
public final class ProviderEndpointProbe {
    /**
     * Wall-clock budget for one whole probe, shared by all its endpoints; probe turns it into a
     * nanoTime deadline and also reports it as the elapsed ms of timeout rows.
     */
    private static final long BUDGET_MS = 10_000L;
    /**
     * Allows only one probe across all providers at a time; probe sets it with compareAndSet and
     * clears it in its finally only if that call set it.
     */
    private static final AtomicBoolean GLOBAL_BUSY = new AtomicBoolean();
    /**
     * Six fixed threads behind a SynchronousQueue with AbortPolicy: a submit succeeds only when a
     * thread can take the task at once, otherwise it throws RejectedExecutionException, which
     * probe turns into a busy row. The largest catalog entry has five endpoints.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
        6,
        6,
        0L,
        TimeUnit.MILLISECONDS,
        new SynchronousQueue<>(),
        runnable -> {
            Thread thread = new Thread(runnable, "provider-endpoint-probe");
            // Daemon threads, so idle core threads (which never time out here) do not keep the JVM
            // alive.
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy()
    );

    /**
     * Website rows use GET and most other rows use OPTIONS; requestBytes rejects any other method,
     * so new entries must use one of these two.
     */
    private static final Endpoint[] WORKBUDDY_ENDPOINTS = new Endpoint[] {
        new Endpoint("website", "网页入口", "https://copilot.tencent.com/login?platform=CLI", "GET"),
        new Endpoint("auth", "认证服务", "https://copilot.tencent.com/v2/plugin/auth/state?platform=CLI", "OPTIONS"),
        new Endpoint("api", "模型 API", "https://copilot.tencent.com/v2/chat/completions", "OPTIONS")
    };

    private static final Endpoint[] RACCOON = new Endpoint[] {
        new Endpoint("website", "网页入口", "https://xiaohuanxiong.com/", "GET"),
        new Endpoint("auth", "登录后服务（模型目录，非独立认证验证）", "https://xiaohuanxiong.com/api/web/llm/v2/model_catalog", "GET"),
        new Endpoint("api", "模型 API", "https://xiaohuanxiong.com/api/web/llm/v2/chat/completions", "OPTIONS")
    };

    /**
     * LinkedHashMap keeps insertion order, so supportedProviders and the catalog iteration follow
     * the order of the put calls below.
     */
    private static final Map<String, Endpoint[]> CATALOG;
    /**
     * One flag per catalog key, created from the same key set, so BUSY.get never returns null for
     * a provider that passes supports.
     */
    private static final Map<String, AtomicBoolean> BUSY;

    static {
        LinkedHashMap<String, Endpoint[]> catalog = new LinkedHashMap<>();
        catalog.put("workbuddy", WORKBUDDY_ENDPOINTS);
        catalog.put("raccoon", RACCOON);
        catalog.put("workbuddy-ai", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://www.workbuddy.ai/profile/keys", "GET"),
            new Endpoint("api", "模型 API", "https://www.workbuddy.ai/v2/chat/completions", "OPTIONS")
        });
        catalog.put("trae-cn", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://www.trae.cn/", "GET"),
            new Endpoint("auth", "认证服务", "https://api.trae.cn/trae/api/v3/oauth/ExchangeToken", "OPTIONS"),
            new Endpoint("api", "模型参数服务", "https://trae-api-cn.mchost.guru/api/ide/v1/get_detail_param", "OPTIONS")
        });
        catalog.put("catpaw", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://catx.nocode.cn/", "GET"),
            new Endpoint("auth", "登录配置", "https://catx.nocode.cn/api/gateway/passport/login-config", "OPTIONS"),
            new Endpoint("api", "对话服务", "https://ai.catpaw.meituan.com/api/agent/conversation/turn", "OPTIONS")
        });
        catalog.put("deepseek_web", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://chat.deepseek.com/sign_in", "GET"),
            new Endpoint("auth", "账号服务", "https://chat.deepseek.com/api/v0/users/current", "OPTIONS"),
            new Endpoint("api", "对话服务", "https://chat.deepseek.com/api/v0/chat/completion", "OPTIONS")
        });
        catalog.put("zcode", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://zcode.z.ai/", "GET"),
            new Endpoint("auth", "认证服务", "https://zcode.z.ai/api/v1/oauth/cli/init", "OPTIONS"),
            new Endpoint("api", "Gift 消息服务", "https://zcode.z.ai/api/v1/zcode-plan/anthropic/v1/messages", "OPTIONS"),
            new Endpoint("api", "国内 Coding 目录", "https://open.bigmodel.cn/api/coding/paas/v4/models", "OPTIONS"),
            new Endpoint("api", "国际 Coding 目录", "https://api.z.ai/api/coding/paas/v4/models", "OPTIONS")
        });
        catalog.put("qoder_cn", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://qoder.cn/device/selectAccounts", "GET"),
            new Endpoint("auth", "认证服务", "https://openapi.qoder.com.cn/api/v1/deviceToken/poll", "OPTIONS"),
            new Endpoint("api", "模型目录", "https://gateway.qoder.com.cn/algo/api/v2/model/list?Encode=1", "OPTIONS")
        });
        catalog.put("cline", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://app.cline.bot/", "GET"),
            new Endpoint("auth", "设备授权", "https://api.workos.com/user_management/authorize/device", "OPTIONS"),
            new Endpoint("api", "模型目录", "https://api.cline.bot/api/v1/ai/cline/models", "OPTIONS")
        });
        catalog.put("codex", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://chatgpt.com/codex", "GET"),
            new Endpoint("auth", "认证服务", "https://auth.openai.com/oauth/authorize", "OPTIONS"),
            new Endpoint("api", "模型目录", "https://chatgpt.com/backend-api/codex/models", "OPTIONS")
        });
        catalog.put("github-copilot", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://github.com/login/device", "GET"),
            new Endpoint("auth", "设备授权", "https://github.com/login/device/code", "OPTIONS"),
            new Endpoint("auth", "令牌服务", "https://api.github.com/copilot_internal/v2/token", "OPTIONS"),
            new Endpoint("api", "模型 API", "https://api.githubcopilot.com/chat/completions", "OPTIONS")
        });
        catalog.put("minimax-code", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://agent.minimax.cn/", "GET"),
            new Endpoint("auth", "设备授权", "https://account.minimax.cn/oauth2/device/code", "OPTIONS"),
            new Endpoint("api", "消息服务", "https://agent.minimax.cn/mavis/api/v1/llm/v1/messages", "OPTIONS")
        });
        catalog.put("antigravity", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://antigravity.google/", "GET"),
            new Endpoint("auth", "授权服务", "https://accounts.google.com/o/oauth2/v2/auth", "OPTIONS"),
            new Endpoint("auth", "令牌服务", "https://oauth2.googleapis.com/token", "OPTIONS"),
            new Endpoint("api", "项目服务", "https://cloudcode-pa.googleapis.com/v1internal:loadCodeAssist", "OPTIONS"),
            new Endpoint("api", "模型服务", "https://daily-cloudcode-pa.googleapis.com/v1internal:streamGenerateContent?alt=sse", "OPTIONS")
        });
        catalog.put("deepseek", new Endpoint[] {
            new Endpoint("api", "模型目录", "https://api.deepseek.com/v1/models", "OPTIONS"),
            new Endpoint("api", "推理服务", "https://api.deepseek.com/v1/chat/completions", "OPTIONS")
        });
        catalog.put("siliconflow", new Endpoint[] {
            new Endpoint("api", "模型目录", "https://api.siliconflow.cn/v1/models", "OPTIONS"),
            new Endpoint("api", "推理服务", "https://api.siliconflow.cn/v1/chat/completions", "OPTIONS")
        });
        catalog.put("openai", new Endpoint[] {
            new Endpoint("api", "模型目录", "https://api.openai.com/v1/models", "OPTIONS"),
            new Endpoint("api", "推理服务", "https://api.openai.com/v1/chat/completions", "OPTIONS")
        });
        catalog.put("anthropic", new Endpoint[] {
            new Endpoint("api", "模型目录", "https://api.anthropic.com/v1/models", "OPTIONS"),
            new Endpoint("api", "推理服务", "https://api.anthropic.com/v1/messages", "OPTIONS")
        });
        catalog.put("openrouter", new Endpoint[] {
            new Endpoint("api", "模型目录", "https://openrouter.ai/api/v1/models", "OPTIONS"),
            new Endpoint("api", "推理服务", "https://openrouter.ai/api/v1/chat/completions", "OPTIONS")
        });
        catalog.put("tencent", new Endpoint[] {
            new Endpoint("api", "模型目录", "https://api.hunyuan.cloud.tencent.com/v1/models", "OPTIONS"),
            new Endpoint("api", "推理服务", "https://api.hunyuan.cloud.tencent.com/v1/chat/completions", "OPTIONS")
        });
        catalog.put("loomy", new Endpoint[] {
            new Endpoint("website", "网页入口", "https://loomyad.xunfei.cn/", "GET"),
            new Endpoint("api", "模型 API", "https://loomyad.xunfei.cn/api/v1/chat/completions", "OPTIONS")
        });
        // The unmodifiable wrapper blocks put and remove through CATALOG.
        CATALOG = Collections.unmodifiableMap(catalog);

        LinkedHashMap<String, AtomicBoolean> busy = new LinkedHashMap<>();
        for (String id : catalog.keySet()) busy.put(id, new AtomicBoolean());
        BUSY = Collections.unmodifiableMap(busy);
    }

    private ProviderEndpointProbe() {}

    /**
     * A null provider returns false instead of reaching the map lookup.
     */
    public static boolean supports(String provider) {
        return provider != null && CATALOG.containsKey(provider);
    }

    /**
     * Returns a new array in catalog order each call.
     */
    public static String[] supportedProviders() {
        return CATALOG.keySet().toArray(new String[0]);
    }

    /**
     * Returns an error object for an unsupported provider, a null snapshot, or a busy flag.
     * Otherwise it returns ok=true with one row per endpoint in catalog order and a verdict
     * counted from rows whose status is at least 100.
     */
    public static JSONObject probe(String provider, NetworkPolicy.Snapshot network) {
        if (!supports(provider)) return error("不支持的供应商", false);
        if (network == null) return error("缺少网络配置快照", false);
        AtomicBoolean busy = BUSY.get(provider);
        // This check runs before the try, so a caller that loses the race returns without reaching
        // the finally that would clear a flag it never set.
        if (!busy.compareAndSet(false, true)) return error("该供应商的网络诊断正在进行", true);

        boolean globalAcquired = false;
        Future<JSONObject>[] futures = null;
        Task[] tasks = null;
        try {
            // Returning here still runs the finally, which clears the provider flag but leaves the
            // global flag alone because globalAcquired is still false.
            if (!GLOBAL_BUSY.compareAndSet(false, true)) {
                return error("诊断资源繁忙，请稍后重试", true);
            }
            globalAcquired = true;
            Endpoint[] endpoints = CATALOG.get(provider);
            int count = endpoints.length;
            // startedAt is wall-clock time for the checkedAt field; the deadline uses nanoTime so
            // clock changes do not stretch or shrink the budget.
            long startedAt = System.currentTimeMillis();
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(BUDGET_MS);
            tasks = new Task[count];
            futures = new Future[count];
            JSONObject[] rows = new JSONObject[count];
            // In blocked mode every row gets the policy kind with status 0 and no task is
            // submitted, so the verdict is always unreachable.
            boolean blocked = "blocked".equals(network.mode);
            for (int i = 0; i < count; i++) {
                if (blocked) {
                    rows[i] = row(endpoints[i], 0, 0L, "policy", "网络策略阻止了连接");
                    continue;
                }
                // The Task is stored before submit, so even a rejected task is closed in the
                // finally; closing a Transport that never opened a socket only marks it closed.
                tasks[i] = new Task(endpoints[i], network, deadlineNanos);
                try {
                    futures[i] = WORKERS.submit(tasks[i]);
                } catch (RejectedExecutionException e) {
                    // A rejected submit is reported as a timeout-kind row with status 0 rather
                    // than failing the whole probe.
                    rows[i] = row(endpoints[i], 0, 0L, "timeout", "诊断资源繁忙，请稍后重试");
                }
            }

            // Results are collected in array order, and each get waits only for what is left of
            // the shared budget. For example, if the first endpoint takes 7 s, the second gets at
            // most 3 s, so the total wait stays near BUDGET_MS.
            for (int i = 0; i < count; i++) {
                if (futures[i] == null) continue;
                try {
                    long remainingNanos = deadlineNanos - System.nanoTime();
                    // After the deadline, a future that already finished is still read with a zero
                    // wait, and one that has not finished becomes a timeout row.
                    if (remainingNanos <= 0L) {
                        if (futures[i].isDone()) {
                            rows[i] = futures[i].get(0L, TimeUnit.NANOSECONDS);
                            continue;
                        }
                        rows[i] = row(endpoints[i], 0, BUDGET_MS, "timeout", "诊断超时");
                        continue;
                    }
                    rows[i] = futures[i].get(Math.max(0L, remainingNanos), TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the throw cleared, so the caller can still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                    rows[i] = row(endpoints[i], 0, BUDGET_MS, "timeout", "诊断已中断");
                } catch (TimeoutException e) {
                    rows[i] = row(endpoints[i], 0, BUDGET_MS, "timeout", "诊断超时");
                } catch (ExecutionException | CancellationException e) {
                    // Task.call turns its own exceptions into rows, so this branch covers only
                    // throwables that escape it or a future that was cancelled.
                    rows[i] = row(endpoints[i], 0, 0L, "network", "网络连接失败");
                }
            }

            JSONArray results = new JSONArray();
            int reachable = 0;
            // Every slot is filled by this point: each index was set by the policy branch, the
            // rejection branch, or one branch of the collection loop.
            for (JSONObject row : rows) {
                results.put(row);
                if (row.optBoolean("reachable")) reachable++;
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("provider", provider);
            out.put("networkMode", network.mode);
            out.put("scope", "official-defaults");
            out.put("scopeNote", "探测官方固定入口，不代表自定义地址、地区或动态项目的可用性");
            // For example, three endpoints with two HTTP answers give partial; zero answers give
            // unreachable.
            out.put("verdict", reachable == count ? "reachable" : (reachable == 0 ? "unreachable" : "partial"));
            out.put("summary", count + " 个端点中 " + reachable + " 个收到 HTTP 响应");
            out.put("checkedAt", startedAt);
            out.put("results", results);
            return out;
        } catch (Exception e) {
            return error("无法完成网络诊断", false);
        } finally {
            // Closing each transport first makes a read or handshake blocked on its socket fail,
            // and cancel(true) then interrupts the worker thread. Transport.remaining also sees
            // that interrupt before the next read.
            if (tasks != null) {
                for (Task task : tasks) {
                    if (task != null) task.cancel();
                }
            }
            if (futures != null) {
                for (Future<?> future : futures) {
                    if (future != null && !future.isDone()) future.cancel(true);
                }
            }
            // The global flag is released only if this call took it; the provider flag was always
            // taken before the try, so it is always cleared.
            if (globalAcquired) GLOBAL_BUSY.set(false);
            busy.set(false);
        }
    }

    /**
     * The busy key is added only when true, so callers can treat its absence as not busy.
     */
    private static JSONObject error(String message, boolean busy) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", false);
            if (busy) out.put("busy", true);
            out.put("error", message);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * reachable is true exactly when status is at least 100, so every row built with status 0
     * (policy, rejection, timeout or failure) counts as unreachable. A JSON failure is rethrown
     * unchecked and reaches probe's catch.
     */
    private static JSONObject row(Endpoint endpoint, int status, long ms, String kind, String note) {
        JSONObject out = new JSONObject();
        try {
            out.put("role", endpoint.role);
            out.put("label", endpoint.label);
            out.put("url", endpoint.url);
            out.put("method", endpoint.method);
            out.put("httpStatus", status);
            out.put("ms", ms);
            out.put("reachable", status >= 100);
            out.put("kind", kind);
            out.put("note", note);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * readStatus returns only statuses of 200 or more, so 1xx never reaches here. For example, 302
     * maps to redirect, 405 to unverified, and 200 or 418 to plain response.
     */
    static String statusKind(int status) {
        if (status >= 300 && status < 400) return "redirect";
        if (status == 401) return "auth_required";
        if (status == 403) return "restricted";
        if (status == 404 || status == 405) return "unverified";
        if (status == 429) return "rate_limited";
        if (status >= 500 && status < 600) return "server_error";
        return "response";
    }

    /**
     * Builds the raw HTTP/1.1 request. The URI must be https with no explicit port (the connection
     * always goes to 443), no user info, no fragment, an absolute path, already normalized and
     * pure ASCII. For example, a URL with path /v1/models and query x=1 becomes "GET
     * /v1/models?x=1 HTTP/1.1", a Host line, "Connection: close" and a blank line.
     */
    static byte[] requestBytes(URI uri, String method) throws IOException {
        String host = uri.getHost();
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        if (!"https".equals(uri.getScheme()) || host == null || uri.getPort() != -1 ||
            uri.getRawUserInfo() != null || uri.getRawFragment() != null || path == null ||
            !path.startsWith("/") || !uri.normalize().equals(uri) ||
            !uri.toASCIIString().equals(uri.toString()) ||
            (!("GET".equals(method) || "OPTIONS".equals(method)))) {
            throw new IOException("invalid request");
        }
        String target = path + (query == null ? "" : "?" + query);
        String request = method + " " + target + " HTTP/1.1\r\n" +
            "Host: " + host + "\r\n" +
            "Connection: close\r\n" +
            "\r\n";
        // The toASCIIString equality check above means every character is ASCII, so this encoding
        // loses nothing.
        return request.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Reads response heads until the first final status and never touches the body. All lines
     * share one 16 KiB byte budget. A status line may hold up to 1024 bytes and a header line up
     * to 4096. Up to three interim 1xx responses are skipped; a fourth, or a 101, throws.
     */
    static int readStatus(InputStream input) throws IOException {
        int[] budget = new int[] {16 * 1024};
        int informational = 0;
        while (true) {
            String line = readLine(input, budget, 1024);
            if (!line.matches("HTTP/1\\.[01] [1-5][0-9][0-9](?: [\\x20-\\x7e]*)?")) {
                throw new IOException("invalid status");
            }
            // The prefix "HTTP/1.x " is nine characters, so characters 9 to 11 are the three
            // status digits. For example, "HTTP/1.1 204 No Content" gives 204.
            int status = Integer.parseInt(line.substring(9, 12));
            while (true) {
                line = readLine(input, budget, 4096);
                // An empty line ends the header block; header values are never checked, only that
                // each name is a non-empty token before a colon.
                if (line.isEmpty()) break;
                int colon = line.indexOf(':');
                if (colon <= 0 || !line.substring(0, colon).matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                    throw new IOException("invalid header");
                }
            }
            if (status == 101) throw new IOException("protocol upgrade");
            if (status >= 200) return status;
            informational++;
            if (informational > 3) throw new IOException("too many informational responses");
        }
    }

    /**
     * Reads one byte at a time and decrements the shared budget for every byte, including the CR
     * and LF. A line must end in CRLF; a bare LF, DEL, or any control byte other than tab is
     * rejected. The size check runs before each write, so a line of exactly limit bytes passes and
     * the next byte fails. ISO-8859-1 maps each byte to one char.
     */
    private static String readLine(InputStream input, int[] budget, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int value = input.read();
            if (value < 0 || --budget[0] < 0) throw new IOException("incomplete headers");
            if (value == '\r') {
                int next = input.read();
                if (next < 0 || --budget[0] < 0 || next != '\n') throw new IOException("invalid line ending");
                return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            }
            if (value == '\n' || value == 127 || (value < 32 && value != '\t') || out.size() >= limit) {
                throw new IOException("invalid line");
            }
            out.write(value);
        }
    }

    /**
     * Immutable description of one probed URL: a role, a display label, the URL and the HTTP
     * method.
     */
    private static final class Endpoint {
        final String role;
        final String label;
        final String url;
        final String method;

        Endpoint(String role, String label, String url, String method) {
            this.role = role;
            this.label = label;
            this.url = url;
            this.method = method;
        }
    }

    /**
     * Probes one endpoint and always returns a row instead of throwing. Its Transport shares the
     * probe-wide deadline.
     */
    private static final class Task implements Callable<JSONObject> {
        final Endpoint endpoint;
        final NetworkPolicy.Snapshot network;
        final Transport transport;

        Task(Endpoint endpoint, NetworkPolicy.Snapshot network, long deadlineNanos) {
            this.endpoint = endpoint;
            this.network = network;
            this.transport = new Transport(deadlineNanos);
        }

        /**
         * Called from probe's thread while call may still be running; Transport.close is
         * synchronized for that.
         */
        void cancel() {
            transport.close();
        }

        @Override
        public JSONObject call() {
            long startedAt = System.nanoTime();
            try {
                int status = transport.request(network, endpoint.url, endpoint.method);
                String kind = statusKind(status);
                String note;
                switch (kind) {
                    case "redirect": note = "收到重定向，未跟随"; break;
                    case "auth_required": note = "服务要求认证"; break;
                    case "restricted": note = "服务拒绝访问"; break;
                    case "unverified": note = "收到 HTTP 响应，端点或方法可用性未验证"; break;
                    case "rate_limited": note = "服务限制请求频率"; break;
                    case "server_error": note = "服务返回服务器错误"; break;
                    default: note = "收到 HTTP 响应";
                }
                return row(endpoint, status, elapsed(startedAt), kind, note);
            } catch (UnknownHostException e) {
                return row(endpoint, 0, elapsed(startedAt), "dns", "域名解析失败");
            } catch (SSLException e) {
                return row(endpoint, 0, elapsed(startedAt), "tls", "TLS 连接失败");
            } catch (SocketTimeoutException e) {
                return row(endpoint, 0, elapsed(startedAt), "timeout", "网络连接超时");
            } catch (ConnectException e) {
                return row(endpoint, 0, elapsed(startedAt), "connection", "无法建立连接");
            } catch (Exception e) {
                return row(endpoint, 0, elapsed(startedAt), "network", "网络连接失败");
            } finally {
                // Closes on every path; a second close from probe's finally finds no socket and
                // does nothing.
                transport.close();
            }
        }

        /**
         * Elapsed time is truncated to whole milliseconds.
         */
        private static long elapsed(long startedAt) {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt);
        }
    }

    /**
     * Holds the most recently registered socket. The closed flag makes a close from another thread
     * win over any later register.
     */
    private static final class Transport implements Closeable {
        private final long deadline;
        private Socket socket;
        private boolean closed;

        Transport(long deadlineNanos) {
            this.deadline = deadlineNanos;
        }

        /**
         * Converts what is left of the deadline into a socket timeout clamped to 1..4000 ms. The
         * +1 stops a sub-millisecond remainder from becoming 0, which setSoTimeout treats as no
         * timeout. For example, 2.5 ms left gives 3, and 9 s left gives 4000. Throws once the
         * deadline has passed or the thread is interrupted.
         */
        private int remaining() throws SocketTimeoutException {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L || Thread.currentThread().isInterrupted()) {
                throw new SocketTimeoutException("deadline");
            }
            return (int) Math.max(1L, Math.min(4_000L, TimeUnit.NANOSECONDS.toMillis(remaining) + 1L));
        }

        /**
         * If close already ran, the new socket is closed at once and the request aborts, so
         * nothing opened after cancellation stays open.
         */
        private synchronized void register(Socket candidate) throws IOException {
            if (closed) {
                candidate.close();
                throw new IOException("closed");
            }
            socket = candidate;
        }

        int request(NetworkPolicy.Snapshot network, String url, String method) throws IOException {
            URI uri = URI.create(url);
            byte[] request = requestBytes(uri, method);
            // remaining() is evaluated separately for each argument and throws before connecting
            // if the budget is already spent.
            Socket plain = network.connectTunnel(uri.getHost(), 443, remaining(), remaining());
            register(plain);
            // autoClose=true means closing the TLS socket also closes the underlying one, so
            // registering tls replacing plain is enough for close() to release both.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(plain, uri.getHost(), 443, true);
            register(tls);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            // Reads the setting back and fails as a TLS error if hostname verification did not
            // take effect.
            if (!"HTTPS".equals(tls.getSSLParameters().getEndpointIdentificationAlgorithm())) {
                throw new SSLException("hostname verification unavailable");
            }
            // The timeout is set before the handshake, so a stalled handshake is bounded too.
            tls.setSoTimeout(remaining());
            tls.startHandshake();
            tls.getOutputStream().write(request);
            tls.getOutputStream().flush();
            InputStream input = tls.getInputStream();
            // readLine only calls read(), so resetting the timeout before each byte keeps every
            // wait within the remaining budget. Once the deadline passes, the next read throws
            // from remaining().
            return readStatus(new FilterInputStream(input) {
                @Override
                public int read() throws IOException {
                    tls.setSoTimeout(remaining());
                    return in.read();
                }
            });
        }

        @Override
        public void close() {
            Socket toClose;
            synchronized (this) {
                closed = true;
                toClose = socket;
                socket = null;
            }
            if (toClose != null) {
                try { toClose.close(); } catch (IOException ignored) {}
            }
        }
    }
}
