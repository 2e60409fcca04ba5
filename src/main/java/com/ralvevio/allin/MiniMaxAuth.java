package com.ralvevio.allin;

/** MiniMax Code's wire code: account refresh, check-in and the verified output limits. */
final class MiniMaxAuth {
    private MiniMaxAuth() {}

    /** The output token cap verified for a MiniMax model; 0 while none is known. */
    static int verifiedModelOutputLimit(String model) {
        return 0;
    }
}
