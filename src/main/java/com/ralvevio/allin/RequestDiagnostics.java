/*
 * Records what happened to each upstream send attempt, freezes it once into an immutable Snapshot,
 * and renders or strictly reparses that snapshot as JSON. begin or marker attaches an Observation
 * to a usage-ledger row. The recorder methods then update that observation while holding its lock,
 * and each does nothing once the observation is frozen. freeze works out the final execution state
 * and failure, settles real attempts into their shared Logical, and builds the Snapshot. Marker
 * rows report the Logical's combined result instead of their own fields. Every value passes
 * through the Snapshot constructor's allow-lists, so live and reparsed snapshots are filtered
 * alike.
 */
package com.ralvevio.allin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded JSON-only logical-request diagnostics. */
public final class RequestDiagnostics {
    /** Runtime clock, injectable through {@link Logical}. */
    interface Clock { long nanoTime(); }
    /**
     * Default clock for Logical(); admissionElapsed also reads this clock directly instead of the
     * Logical's clock.
     */
    static final Clock SYSTEM = System::nanoTime;

    /** Public failure vocabulary; callers may never contribute values. */
    private static final Set<String> FAILURES = new HashSet<>(Arrays.asList(
            "rate", "account_throughput", "quota", "auth", "request", "overload",
            "network", "proxy", "unknown_execution", "other", "admission",
            "deadline", "cancelled", "protocol", "downstream"));
    /**
     * Allowed execution states; the Snapshot constructor turns any other value into null.
     */
    private static final Set<String> EXECUTIONS = new HashSet<>(Arrays.asList(
            "not_sent", "rejected", "unknown_execution", "delivered"));
    /**
     * Stages accepted both by workbuddyCompatibility and by CompatibilityFacts.parse.
     */
    private static final Set<String> WORKBUDDY_STAGES = new HashSet<>(Arrays.asList(
            "original", "comma", "system_as_user", "learned_comma",
            "learned_system_as_user"));
    /**
     * Sources accepted both by zcodeGift and by GiftFacts.parse.
     */
    private static final Set<String> GIFT_SOURCES = new HashSet<>(Arrays.asList(
            "upstream", "local_admission", "local_cooldown", "local_busy_hold",
            "unknown"));
    /**
     * Upper bound for both harness counts, checked when recording and when reparsing; a count past
     * it drops the whole harness record.
     */
    private static final int HARNESS_COUNT_MAX = 1_000_000;
    /**
     * Written into harness JSON and required to match exactly on parse, so a stored record with
     * any other version parses to null.
     */
    private static final String HARNESS_POLICY_VERSION = "1";

    /**
     * Holds only static members and is never instantiated.
     */
    private RequestDiagnostics() {}

    /** Only ordinary request identifiers are echoed; textual/control payloads are rejected. */
    private static String identifier(String value) {
        // Null, empty, or longer than 512 characters yields null; a 513-character model name is
        // therefore reported as null, as is any value containing a control character such as a
        // newline.
        if (value == null || value.isEmpty() || value.length() > 512) return null;
        for (int i = 0; i < value.length(); i++)
            if (Character.isISOControl(value.charAt(i))) return null;
        return value;
    }

    /**
     * The length cap is checked before the regex; "2.10.0" and "1.0.0-rc.1" pass, while "1.0"
     * fails the pattern and becomes null.
     */
    private static String ruleVersion(String value) {
        return value == null || value.length() > 64 || !value.matches(
                "[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.]+)?") ? null : value;
    }

    /**
     * org.json drops a key when it is given null, so this keeps the key present as JSON null.
     */
    private static Object nullable(Object value) { return value == null ? JSONObject.NULL : value; }
    /**
     * HashSet.contains(null) is false, so a null input also maps to null.
     */
    private static String enumValue(String value, Set<String> allowed) {
        return allowed.contains(value) ? value : null;
    }
    /**
     * A negative span is clamped to zero and the division truncates, so 2,999,999 ns gives 2 ms.
     */
    static long elapsedMillis(long startedNanos, long endedNanos) {
        return Math.max(0L, endedNanos - startedNanos) / 1_000_000L;
    }

    /**
     * Only whole, non-negative numeric values pass: 5 gives 5, while 5.5 (double 5.5 differs from
     * long 5), -1, and the string "5" all give null.
     */
    private static Long number(JSONObject parsed, String key) {
        Object value = parsed.opt(key);
        if (!(value instanceof Number)) return null;
        double exact = ((Number) value).doubleValue();
        long integer = ((Number) value).longValue();
        return exact >= 0 && exact == integer ? integer : null;
    }
    /**
     * Null counts as acceptable and means no code; otherwise only these three exact strings pass.
     */
    private static boolean giftCode(String code) {
        return code == null || "3008".equals(code) || "3009".equals(code)
                || "3010".equals(code);
    }

    /**
     * One upstream send attempt.  Markers carry an attempt count but no provider/model identity.
     */
    static final class Observation {
        /**
         * May be null, in which case the attempt is not aggregated and the row reports only its
         * own fields.
         */
        final Logical logical;
        final RequestContext context;
        /**
         * True for a row that reports the Logical's combined result instead of its own recorded
         * state.
         */
        final boolean marker;
        /**
         * Used only by marker rows, as the expected attempt count passed to terminalExecution.
         */
        final int attempts;
        /**
         * The mutable fields below are written and read only while holding this observation's
         * lock.
         */
        String executionState;
        String failureKind;
        boolean transportCovered;
        boolean handedOff;
        Boolean deliveryConfirmed;
        Long queuedMs;
        HarnessFacts workbuddyHarness;
        CompatibilityFacts workbuddyCompatibility;
        GiftFacts zcodeGift;
        /**
         * Set by freeze; every recorder checks it and returns, so nothing changes the observation
         * after its snapshot is taken.
         */
        boolean frozen;

        Observation(Logical logical, RequestContext context, boolean marker,
                    int attempts, String provider, String model) {
            this.logical = logical;
            this.context = context;
            this.marker = marker;
            this.attempts = attempts;
            // Only real attempts raise the Logical's pending count, and each must later pass
            // through freeze to settle it; until then terminalExecution returns null.
            if (!marker && logical != null) logical.startAttempt(provider, model);
        }
    }

    /** Shared aggregation across a logical request and its replayed send attempts. */
    static final class Logical {
        /**
         * All of the Logical's state below is guarded by the Logical's own monitor.
         */
        final Clock clock;
        final long started;
        /**
         * Attempts started but not yet settled by freeze.
         */
        private int pending;
        /**
         * Attempts settled so far, whatever their outcome.
         */
        private int observed;
        private boolean unknown;
        private boolean unobserved;
        private boolean rejected;
        private boolean delivered;
        /**
         * Failure of the most recent unknown attempt; terminalFailure prefers it over any later
         * failure.
         */
        private String unknownFailure;
        private String lastFailure;
        private String lastProvider;
        private String lastModel;
        private boolean patienceCovered;
        private long patienceNanos;

        /**
         * Uses the system clock.
         */
        Logical() { this(SYSTEM); }
        Logical(Clock clock) {
            this.clock = clock;
            // Start of the logical request; freeze measures the logical duration from here.
            started = clock.nanoTime();
        }

        /**
         * Provider and model are overwritten on every start, so a marker reports the last attempt
         * started, not the last one settled.
         */
        synchronized void startAttempt(String provider, String model) {
            ++pending;
            lastProvider = provider;
            lastModel = model;
        }

        /** Marks patience waiting as measured, so it is reported. */
        synchronized void patienceCovered() { patienceCovered = true; }
        /**
         * Adds the time from startedNanos to now, clamping a negative span to zero; repeated waits
         * add up.
         */
        synchronized void waited(long startedNanos) {
            patienceNanos += Math.max(0L, clock.nanoTime() - startedNanos);
        }
        /**
         * Stays null unless patienceCovered was called, even if waits were recorded; 1,500,000,000
         * ns gives 1500.
         */
        synchronized Long patienceMillis() {
            return patienceCovered ? Math.max(0L, patienceNanos) / 1_000_000L : null;
        }

        /** Settle one send attempt, merging its weaker knowledge into the logical state. */
        synchronized void settleAttempt(String execution, String failure) {
            // freeze calls this at most once per real observation, because its double check on
            // row.diagnostics guards the call.
            --pending;
            ++observed;
            // Overwritten by every settle, including a null failure from a later successful
            // attempt.
            lastFailure = failure;
            if ("unknown_execution".equals(execution)) {
                unknown = true;
                unknownFailure = failure;
            } else if (execution == null) {
                unobserved = true;
            } else if ("rejected".equals(execution)) {
                rejected = true;
            } else if ("delivered".equals(execution)) {
                delivered = true;
            }
        }

        /** Combined execution state; null while attempts are pending or any attempt was unobserved. */
        synchronized String terminalExecution(int attempts) {
            // The order of checks sets precedence: pending attempts block any result, then a
            // delivered attempt outranks all others, then an
            // unknown attempt outranks an unobserved one, and an unobserved attempt hides a
            // rejection. For example, one rejected attempt plus one unobserved attempt yields
            // null, not "rejected".
            if (pending > 0) return null;
            if (delivered) return "delivered";
            if (unknown) return "unknown_execution";
            if (unobserved) return null;
            if (rejected) return "rejected";
            // No flags are set here. The result is "not_sent" if some attempt settled with
            // "not_sent", or if zero attempts were expected; with two expected attempts and none
            // ever settled, the result is null.
            return observed > 0 || attempts == 0 ? "not_sent" : null;
        }

        /**
         * An unknown attempt's failure wins; otherwise the last settled failure is used.
         */
        synchronized String terminalFailure() {
            return unknown ? unknownFailure : lastFailure;
        }

        /**
         * Both getters return the values of the last attempt started.
         */
        synchronized String provider() { return lastProvider; }
        synchronized String model() { return lastModel; }
    }

    /** Starts observing one real send attempt; the request itself is not changed. */
    static void begin(UsageLedger.Row row, Logical logical, RequestContext context) {
        // Registers a real attempt with the Logical through the Observation constructor; the row's
        // attempt number is stored but not otherwise used for a non-marker.
        row.diagnosticObservation = new Observation(logical, context, false,
                row.attempt, row.prov, row.model);
    }

    /**
     * A marker summarizes every attempt of the Logical, and attempts is the expected count used
     * when it is frozen.
     */
    static void marker(UsageLedger.Row row, Logical logical, RequestContext context, int attempts) {
        row.diagnosticObservation = new Observation(logical, context, true, attempts, null, null);
    }

    /** One already-parsed WorkBuddy request's fixed harness counts. */
    static void workbuddyHarness(UsageLedger.Row row, int messages, int descriptions) {
        // Like every recorder, this does nothing for a null row or a row without an observation.
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            // An out-of-range count makes the whole call a no-op and keeps any earlier value; a
            // later valid call replaces it.
            if (observation.frozen || messages < 0 || messages > HARNESS_COUNT_MAX
                    || descriptions < 0 || descriptions > HARNESS_COUNT_MAX) return;
            observation.workbuddyHarness = new HarnessFacts(messages, descriptions);
        }
    }

    /** The highest WorkBuddy syntax ratchet stage sent before this request's terminal response. */
    static void workbuddyCompatibility(UsageLedger.Row row, int sends, String stage) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            // Sends must lie between 1 and 3. Fewer sends than already stored is ignored, while
            // equal or more replaces: with 2 stored, a call with 1 is dropped, and a call with 2
            // and a new stage replaces.
            if (observation.frozen || sends < 1 || sends > 3
                    || !WORKBUDDY_STAGES.contains(stage)
                    || (observation.workbuddyCompatibility != null
                    && sends < observation.workbuddyCompatibility.sends)) return;
            observation.workbuddyCompatibility = new CompatibilityFacts(sends, stage);
        }
    }

    /** Replace-only ZCode/3008 capacity summary; a stale update can never lower either counter. */
    static void zcodeGift(UsageLedger.Row row, int sends, String busyCode,
                          long retryWaitMs, String source) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            GiftFacts old = observation.zcodeGift;
            // Neither counter may fall: with (2 sends, 5000 ms) stored, a call with (3, 4000) is
            // rejected because the wait is lower.
            if (observation.frozen || sends < 0 || sends > 3 || !giftCode(busyCode)
                    || retryWaitMs < 0 || retryWaitMs > 300_000L || source == null
                    || !GIFT_SOURCES.contains(source) || (old != null
                    && (sends < old.sends || retryWaitMs < old.retryWaitMs))) return;
            // Omitting the code keeps the previously known one.
            String mergedCode = busyCode == null && old != null ? old.busyCode : busyCode;
            // The source is always taken from the newest accepted call.
            observation.zcodeGift = new GiftFacts(sends, mergedCode, retryWaitMs, source);
        }
    }

    /** Marks the attempt's transport as covered. */
    static void coverTransport(UsageLedger.Row row) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        // outcome sets no execution state unless this flag is set.
        synchronized (observation) { if (!observation.frozen) observation.transportCovered = true; }
    }

    /**
     * Marks the attempt as handed to the upstream, which lets outcome choose between rejected and
     * unknown instead of not_sent.
     */
    static void handoff(UsageLedger.Row row) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            if (!observation.frozen) {
                observation.transportCovered = true;
                observation.handedOff = true;
            }
        }
    }

    /**
     * Adds this wait to queuedMs, so repeated admission waits add up.
     */
    static void admissionElapsed(UsageLedger.Row row, long startedNanos) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            // The first call starts the running total from zero.
            if (!observation.frozen) observation.queuedMs = (observation.queuedMs == null ? 0L : observation.queuedMs)
                    + elapsedMillis(startedNanos, SYSTEM.nanoTime());
        }
    }

    /** Records a local admission rejection. */
    static void admissionRejected(UsageLedger.Row row) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            // Overwrites any earlier failure; because outcome fills failureKind only while it is
            // null, the admission label survives a later outcome.
            if (!observation.frozen) observation.failureKind = "admission";
        }
    }

    /** A protocol failure leaves the execution state unknown. */
    static void protocolFailure(UsageLedger.Row row) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            if (!observation.frozen) {
                // outcome returns early once the failure is protocol, so it cannot replace this
                // unknown state.
                observation.failureKind = "protocol";
                observation.executionState = "unknown_execution";
            }
        }
    }

    /** Failure labels describe only the upstream attempt made by this logical request. */
    static void outcome(UsageLedger.Row row, boolean ok, boolean localAdmission,
                        String failureKind, boolean definiteRejection) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            // A successful attempt is left untouched here; its state comes from nativeCompletion.
            if (observation.frozen || ok || "protocol".equals(observation.failureKind)) return;
            // Without transport coverage no state is set, and freeze reports a null execution
            // state.
            if (observation.transportCovered) {
                // Not handed off gives "not_sent"; handed off with a definite, non-local rejection
                // gives "rejected"; handed off with a local admission or no definite rejection
                // gives "unknown_execution".
                observation.executionState = !observation.handedOff
                        ? "not_sent" : (localAdmission || !definiteRejection)
                        ? "unknown_execution" : "rejected";
                // An earlier recorded failure is kept.
                if (observation.failureKind == null && observation.handedOff)
                    observation.failureKind = enumValue(failureKind, FAILURES);
            }
        }
    }

    /** Success confirms delivery; otherwise a handed-off attempt stays unknown. */
    static void nativeCompletion(UsageLedger.Row row, boolean terminalMessageSeen) {
        Observation observation = row == null ? null : row.diagnosticObservation;
        if (observation == null) return;
        synchronized (observation) {
            if (observation.frozen) return;
            // A terminal message confirms delivery even without transport coverage;
            // deliveryConfirmed is never set to false, only left null.
            if (terminalMessageSeen) {
                observation.deliveryConfirmed = Boolean.TRUE;
                observation.executionState = "delivered";
            } else if (observation.transportCovered && observation.handedOff) {
                observation.executionState = "unknown_execution";
            }
        }
    }

    /**
     * Maps the context's cancel reason onto the failure vocabulary.
     */
    private static String cancellation(RequestContext context) {
        if (context == null) return null;
        String reason = context.cancelReason();
        // Treated as a deadline when the reason says so or when exactly zero milliseconds remain.
        if ("deadline".equals(reason) || context.remainingMillis() == 0L) return "deadline";
        // A downstream write failure is reported apart from a local cancellation.
        if ("downstream write failed".equals(reason)) return "downstream";
        // An empty reason or "finished" means no cancellation; any other reason becomes
        // "cancelled".
        return reason.isEmpty() || "finished".equals(reason) ? null : "cancelled";
    }

    /** Fallback snapshot carrying only the row's identity fields. */
    static Snapshot unobserved(UsageLedger.Row row) {
        // The requested model comes from row.req, and provider and model appear only for attempt
        // rows; every other field is null.
        return new Snapshot(row.req, row.isAttempt() ? row.prov : null,
                row.isAttempt() ? row.model : null, null, null, null, null, null, null, null);
    }

    /** Finalizes the row's snapshot once. */
    static void freeze(UsageLedger.Row row) {
        // Unlocked fast path; the second check under the lock makes concurrent freezes produce one
        // snapshot and settle the Logical once.
        if (row == null || row.diagnostics != null) return;
        Observation observation = row.diagnosticObservation;
        // A row without an observation gets the fallback snapshot.
        if (observation == null) { row.diagnostics = unobserved(row); return; }
        synchronized (observation) {
            if (row.diagnostics != null) return;
            // Set before computing, so recorders blocked on this lock see the frozen flag and
            // return.
            observation.frozen = true;
            // A marker reads the combined result; a marker without a Logical falls back to its own
            // fields.
            String execution = observation.marker && observation.logical != null
                    ? observation.logical.terminalExecution(observation.attempts)
                    : observation.executionState;
            String failure = observation.marker && observation.logical != null
                    ? observation.logical.terminalFailure() : observation.failureKind;
            String cancellation = cancellation(observation.context);
            // A cancellation replaces the failure unless delivery happened, so a rejected attempt
            // under a deadline reports "deadline".
            if (cancellation != null && !"delivered".equals(execution)) failure = cancellation;
            // Settles after the cancellation override so the Logical sees it; markers never
            // started an attempt and so do not settle. A marker frozen while attempts are still
            // pending gets a null execution state.
            if (!observation.marker && observation.logical != null) {
                observation.logical.settleAttempt(execution, failure);
            }
            String provider = observation.marker && observation.logical != null
                    ? observation.logical.provider() : row.prov;
            String model = observation.marker && observation.logical != null
                    ? observation.logical.model() : row.model;
            // Duration and patience appear only on terminal rows, measured from the Logical's
            // creation to this freeze.
            Long duration = row.isTerminal() && observation.logical != null
                    ? elapsedMillis(observation.logical.started, observation.logical.clock.nanoTime()) : null;
            Long patience = row.isTerminal() && observation.logical != null
                    ? observation.logical.patienceMillis() : null;
            // The constructor filters everything again, so a failure outside the allowed
            // vocabulary becomes null.
            row.diagnostics = new Snapshot(row.req, provider, model, duration,
                    observation.queuedMs, patience, failure,
                    observation.context == null ? null : observation.context.diagnosticResponsePhase(),
                    execution, observation.deliveryConfirmed,
                    observation.context == null || observation.context.quirks == null
                            ? null : observation.context.quirks.ruleVersion,
                    observation.workbuddyHarness, observation.workbuddyCompatibility,
                    observation.zcodeGift);
        }
    }

    /** Renders the frozen snapshot, or the fallback without freezing the row. */
    public static JSONObject json(UsageLedger.Row row) throws JSONException {
        // The fallback is not stored, so a later freeze can still build the full snapshot.
        JSONObject output = (row.diagnostics != null ? row.diagnostics : unobserved(row)).json();
        return output;
    }

    /** WorkBuddy harness counts; parse accepts only whole non-negative numbers. */
    static final class HarnessFacts {
        final int messages;
        final int descriptions;

        HarnessFacts(int messages, int descriptions) {
            this.messages = messages;
            this.descriptions = descriptions;
        }

        JSONObject json() throws JSONException {
            // "enabled" is always true; a request without harness facts simply omits the object.
            return new JSONObject().put("enabled", true).put("messages", messages)
                    .put("descriptions", descriptions).put("policyVersion",
                            HARNESS_POLICY_VERSION);
        }

        static HarnessFacts parse(JSONObject facts) {
            // Requires enabled to be exactly Boolean true and policyVersion to be the string "1";
            // the number 1 fails the string comparison.
            if (facts == null || !Boolean.TRUE.equals(facts.opt("enabled"))
                    || !HARNESS_POLICY_VERSION.equals(facts.opt("policyVersion"))) {
                return null;
            }
            Long messages = number(facts, "messages");
            Long descriptions = number(facts, "descriptions");
            // The range is checked before intValue, so the narrowing never loses value.
            if (messages == null || descriptions == null || messages > HARNESS_COUNT_MAX
                    || descriptions > HARNESS_COUNT_MAX) return null;
            return new HarnessFacts(messages.intValue(), descriptions.intValue());
        }
    }

    /** Monotone WorkBuddy comma/system syntax stages. */
    static final class CompatibilityFacts {
        final int sends;
        final String stage;

        CompatibilityFacts(int sends, String stage) {
            this.sends = sends;
            this.stage = stage;
        }

        JSONObject json() throws JSONException { return new JSONObject().put("sends", sends).put("stage", stage); }

        static CompatibilityFacts parse(JSONObject facts) {
            if (facts == null) return null;
            Long sends = number(facts, "sends");
            Object stage = facts.opt("stage");
            // Applies the same checks as workbuddyCompatibility but with no stored value to
            // compare against.
            return sends == null || sends < 1 || sends > 3
                    || !(stage instanceof String) || !WORKBUDDY_STAGES.contains(stage)
                    ? null : new CompatibilityFacts(sends.intValue(), (String) stage);
        }
    }

    /** Replace-only ZCode busy summary. */
    static final class GiftFacts {
        final int sends;
        final String busyCode;
        final long retryWaitMs;
        final String source;

        GiftFacts(int sends, String busyCode, long retryWaitMs, String source) {
            this.sends = sends;
            this.busyCode = busyCode;
            this.retryWaitMs = retryWaitMs;
            this.source = source;
        }

        JSONObject json() throws JSONException {
            // busyCode is always written, as JSON null when absent, because parse requires the
            // key.
            return new JSONObject().put("sends", sends).put("busyCode", nullable(busyCode))
                    .put("retryWaitMs", retryWaitMs).put("source", source);
        }

        static GiftFacts parse(JSONObject facts) {
            // A missing busyCode key rejects the record, whereas an explicit JSON null means no
            // code.
            if (facts == null || !facts.has("busyCode")) return null;
            Long sends = number(facts, "sends");
            Long retryWaitMs = number(facts, "retryWaitMs");
            Object code = facts.opt("busyCode");
            Object source = facts.opt("source");
            // Applies the same ranges as zcodeGift; zero sends pass because number accepts any
            // whole non-negative value.
            if (sends == null || sends > 3 || retryWaitMs == null || retryWaitMs > 300_000L
                    || !(code == JSONObject.NULL || code instanceof String)
                    || !giftCode(code == JSONObject.NULL ? null : (String) code)
                    || !(source instanceof String) || !GIFT_SOURCES.contains(source)) return null;
            return new GiftFacts(sends.intValue(),
                    code == JSONObject.NULL ? null : (String) code, retryWaitMs, (String) source);
        }
    }

    /** Immutable diagnostics snapshot of one row. */
    public static final class Snapshot {
        final String requestedModel;
        final String provider;
        final String model;
        final Long logicalDurationMs;
        final Long queuedMs;
        final Long patienceWaitMs;
        final String failureKind;
        final String responsePhase;
        final String executionState;
        final Boolean deliveryConfirmed;
        final String rulesVersion;
        final HarnessFacts workbuddyHarness;
        final CompatibilityFacts workbuddyCompatibility;
        final GiftFacts zcodeGift;

        Snapshot(String requestedModel, String provider, String model, Long logicalDurationMs,
                 Long queuedMs, Long patienceWaitMs, String failureKind, String responsePhase,
                 String executionState, Boolean deliveryConfirmed) {
            this(requestedModel, provider, model, logicalDurationMs, queuedMs, patienceWaitMs,
                    failureKind, responsePhase, executionState, deliveryConfirmed, null);
        }

        Snapshot(String requestedModel, String provider, String model, Long logicalDurationMs,
                 Long queuedMs, Long patienceWaitMs, String failureKind, String responsePhase,
                 String executionState, Boolean deliveryConfirmed, String rulesVersion) {
            this(requestedModel, provider, model, logicalDurationMs, queuedMs, patienceWaitMs,
                    failureKind, responsePhase, executionState, deliveryConfirmed, rulesVersion, null);
        }

        Snapshot(String requestedModel, String provider, String model, Long logicalDurationMs,
                 Long queuedMs, Long patienceWaitMs, String failureKind, String responsePhase,
                 String executionState, Boolean deliveryConfirmed, String rulesVersion,
                 HarnessFacts workbuddyHarness) {
            this(requestedModel, provider, model, logicalDurationMs, queuedMs, patienceWaitMs,
                    failureKind, responsePhase, executionState, deliveryConfirmed, rulesVersion,
                    workbuddyHarness, null);
        }

        Snapshot(String requestedModel, String provider, String model, Long logicalDurationMs,
                 Long queuedMs, Long patienceWaitMs, String failureKind, String responsePhase,
                 String executionState, Boolean deliveryConfirmed, String rulesVersion,
                 HarnessFacts workbuddyHarness, CompatibilityFacts workbuddyCompatibility) {
            this(requestedModel, provider, model, logicalDurationMs, queuedMs, patienceWaitMs,
                    failureKind, responsePhase, executionState, deliveryConfirmed, rulesVersion,
                    workbuddyHarness, workbuddyCompatibility, null);
        }

        Snapshot(String requestedModel, String provider, String model, Long logicalDurationMs,
                 Long queuedMs, Long patienceWaitMs, String failureKind, String responsePhase,
                 String executionState, Boolean deliveryConfirmed, String rulesVersion,
                 HarnessFacts workbuddyHarness, CompatibilityFacts workbuddyCompatibility,
                 GiftFacts zcodeGift) {
            // Each facts object is copied, so the snapshot shares no instance with the
            // still-reachable observation.
            this.zcodeGift = zcodeGift == null ? null
                    : new GiftFacts(zcodeGift.sends, zcodeGift.busyCode,
                    zcodeGift.retryWaitMs, zcodeGift.source);
            // Internal construction copies too: a private field must be observably immutable.
            this.workbuddyHarness = workbuddyHarness == null ? null : new HarnessFacts(
                    workbuddyHarness.messages, workbuddyHarness.descriptions);
            this.workbuddyCompatibility = workbuddyCompatibility == null ? null
                    : new CompatibilityFacts(workbuddyCompatibility.sends,
                    workbuddyCompatibility.stage);
            // Every string is filtered here, so an unknown or malformed value is stored as null.
            this.rulesVersion = ruleVersion(rulesVersion);
            this.requestedModel = identifier(requestedModel);
            this.provider = identifier(provider);
            this.model = identifier(model);
            this.logicalDurationMs = logicalDurationMs;
            this.queuedMs = queuedMs;
            this.patienceWaitMs = patienceWaitMs;
            this.failureKind = enumValue(failureKind, FAILURES);
            // Only these three phases are kept; anything else becomes null.
            this.responsePhase = "uncommitted".equals(responsePhase)
                    || "headers".equals(responsePhase) || "business".equals(responsePhase)
                    ? responsePhase : null;
            this.executionState = enumValue(executionState, EXECUTIONS);
            // Durations are stored as given; only parse enforces that they be whole and
            // non-negative.
            this.deliveryConfirmed = deliveryConfirmed;
        }

        public JSONObject json() throws JSONException {
            // Every core key is always present, as JSON null when empty, while the three facts
            // objects are omitted when absent.
            JSONObject output = new JSONObject()
                    .put("schemaVersion", 1)
                    .put("requestedModel", nullable(requestedModel))
                    .put("target", new JSONObject().put("provider", nullable(provider))
                            .put("model", nullable(model)))
                    .put("logicalDurationMs", nullable(logicalDurationMs))
                    .put("queuedMs", nullable(queuedMs))
                    .put("patienceWaitMs", nullable(patienceWaitMs))
                    .put("failureKind", nullable(failureKind))
                    .put("responsePhase", nullable(responsePhase))
                    .put("executionState", nullable(executionState))
                    .put("deliveryConfirmed", nullable(deliveryConfirmed))
                    .put("rulesVersion", nullable(rulesVersion));
            if (workbuddyHarness != null) output.put("workbuddyHarness", workbuddyHarness.json());
            if (workbuddyCompatibility != null) {
                output.put("workbuddyCompatibility", workbuddyCompatibility.json());
            }
            if (zcodeGift != null) output.put("zcodeGift", zcodeGift.json());
            return output;
        }

        /** Strictly reparse one v1 snapshot; invalid values become null. */
        static Snapshot parse(JSONObject output) {
            // A missing schemaVersion reads as 0 and rejects the whole snapshot.
            if (output == null || output.optInt("schemaVersion", 0) != 1) return null;
            JSONObject target = output.optJSONObject("target");
            Object delivery = output.opt("deliveryConfirmed");
            // Reuses the full constructor, so reparsed values pass the same filters as live ones;
            // a stored failureKind of "foo" comes back as null.
            return new Snapshot(output.optString("requestedModel", null),
                    target == null ? null : target.optString("provider", null),
                    target == null ? null : target.optString("model", null),
                    number(output, "logicalDurationMs"), number(output, "queuedMs"),
                    number(output, "patienceWaitMs"), output.optString("failureKind", null),
                    output.optString("responsePhase", null),
                    output.optString("executionState", null),
                    delivery instanceof Boolean ? (Boolean) delivery : null,
                    output.optString("rulesVersion", null),
                    HarnessFacts.parse(output.optJSONObject("workbuddyHarness")),
                    CompatibilityFacts.parse(output.optJSONObject("workbuddyCompatibility")),
                    GiftFacts.parse(output.optJSONObject("zcodeGift")));
        }
    }
}
