/*
 * Maps each id to "s" followed by its digits, so get(27) gives "s27" and tests can compare tokens.
 */
package io.update;

/** Stand-in: the real table of hidden strings is not part of this project. get(id) gives an
 *  opaque token per id, "s" and the id's digits, so code that keys on or compares them runs. */
public final class StringTable {
    private StringTable() {}

    public static String get(int id) {
        return "s" + id;
    }
}
