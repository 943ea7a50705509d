package com.taylordsoft.utilities.string;

/**
 * Stand-in for an outside string utility that no registry serves, written from its two callers:
 * it turns a connection name into the prefix of that connection's cache tables, which stands
 * unquoted in Derby SQL.
 */
public final class StringManipulation {

    private StringManipulation() {
    }

    /**
     * Removes the white space of a value; with {@code lettersAndDigitsOnly} every other character
     * that is not a letter or a digit goes too, e.g. "Prod Sales-01" gives "ProdSales01".
     */
    public static String compressString(String value, boolean lettersAndDigitsOnly) {
        if (value == null) {
            return "";
        }
        StringBuilder compressed = new StringBuilder();
        for (char c : value.toCharArray()) {
            boolean keep = lettersAndDigitsOnly ? (c < 128 && Character.isLetterOrDigit(c)) : !Character.isWhitespace(c);
            if (keep) {
                compressed.append(c);
            }
        }
        return compressed.toString();
    }
}
