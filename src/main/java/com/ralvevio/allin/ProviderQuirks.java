package com.ralvevio.allin;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Per-provider rule data that RequestContext carries for the provider clients. A payload is a JSON
 * object with a three-part numeric "ruleVersion"; the built-in rules ship with the app and signed
 * updates (SignedQuirksStore) may replace them.
 */
final class ProviderQuirks {
    /** The rules this build ships with. */
    static final byte[] BUILTIN = "{\"ruleVersion\":\"1.0.0\",\"providers\":{}}".getBytes(StandardCharsets.UTF_8);

    private ProviderQuirks() {}

    static final class Snapshot {
        final String ruleVersion;
        final String source;

        private Snapshot(String ruleVersion, String source) {
            this.ruleVersion = ruleVersion;
            this.source = source;
        }

        /** The same rules, labelled with where they came from. */
        Snapshot withSource(String source) {
            return new Snapshot(ruleVersion, source);
        }
    }

    /** Strict UTF-8 JSON whose ruleVersion has exactly three numeric parts; anything else throws. */
    static Snapshot parse(byte[] payload) throws Exception {
        if (payload == null || payload.length == 0 || payload.length > 32 * 1024) throw new IllegalArgumentException("rules size");
        String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString();
        new BoundedStrictJson(text).run();
        JSONObject rules = new JSONObject(text);
        Object version = rules.opt("ruleVersion");
        if (!(version instanceof String) || !((String) version).matches("(0|[1-9][0-9]{0,8})(\\.(0|[1-9][0-9]{0,8})){2}"))
            throw new IllegalArgumentException("numeric ruleVersion required");
        return new Snapshot((String) version, "builtin");
    }
}
