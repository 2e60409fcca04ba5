/*
 * Declares an empty public final class with no members or behavior.
 */
package com.ralvevio.allin;

public final class TraeAuthBackport {
}
