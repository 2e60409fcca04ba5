/*
 * Keeps a fixed, ordered table of local check-in entry points and looks entries up by provider id.
 * Each entry pairs a provider id with a display name, an action path and an account-scoped flag.
 * The list is built once and is read-only to callers.
 */
package com.ralvevio.allin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Canonical local check-in entry points exposed by AllIn. */
public final class CheckinCenterCatalog {
    public static final class Entry {
        public final String providerId;
        public final String name;
        public final String action;
        public final boolean accountScoped;

        Entry(String providerId, String name, String action, boolean accountScoped) {
            this.providerId = providerId;
            this.name = name;
            this.action = action;
            this.accountScoped = accountScoped;
        }
    }

    /**
     * Order here is the order callers see from entries(); find returns the first entry whose id
     * matches.
     */
    private static final List<Entry> ENTRIES = Collections.unmodifiableList(Arrays.asList(
        new Entry("minimax-code", "MiniMax Code", "/api/minimax/checkin", false),
        new Entry("trae-cn", "Trae CN", "/api/trae/checkin", true),
        new Entry("raccoon", "Raccoon", "/api/account-ops/raccoon/checkin", true),
        new Entry("loomy", "Loomy", "/api/account-ops/loomy/checkin", true)
    ));

    private CheckinCenterCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Linear scan with case-sensitive equals; a null or unknown id yields null rather than
     * throwing.
     */
    public static Entry find(String providerId) {
        if (providerId == null) return null;
        for (Entry entry : ENTRIES) {
            if (entry.providerId.equals(providerId)) return entry;
        }
        return null;
    }

    /**
     * True exactly when find returns an entry, so null ids are unsupported.
     */
    public static boolean supports(String providerId) {
        return find(providerId) != null;
    }
}
