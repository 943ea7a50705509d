package com.galtavo.application.dataselectionupgrade.service;

/**
 * Cleans dataSelection display strings when copying them into the destination cache data tables.
 *
 * <p>The normalization rules intentionally favor readability over preserving spacing quirks from
 * the legacy text. In particular, multiple spaces are collapsed and double quotes are stripped,
 * so {@code "TST"} becomes {@code TST}.</p>
 */
public final class DataSelectionTextNormalizer {

    public static final String NO_SEL = "No Data Selection";

    private static final String WHERE = "Where";
    private static final String AND = "And";
    private static final String OR = "Or";
    private static final String EQ = "                                ";

    private DataSelectionTextNormalizer() {
    }

    public static String normalize(String dataSelText, int dataLine) {
        // Text that already equals the placeholder is returned unchanged, so it never gains a
        // Where or And prefix.
        if (dataSelText == null || dataSelText.trim().isEmpty() || dataSelText.equals(NO_SEL)) {
            return NO_SEL;
        }

        // Equality is stored as a wide whitespace run rather than a keyword.
        String norm = dataSelText.replace(EQ, " is equal to ");
        // This must run after the equality replacement. Collapsing first would shrink the wide run
        // to one space and lose it.
        norm = norm.replaceAll("\\s+", " ").trim();

        norm = norm.replace("\"", "");
        norm = norm.replace("<Zero>", "0");
        // "; " is replaced first so that "a; b" becomes "a,b" rather than "a, b".
        norm = norm.replace("; ", ",");
        norm = norm.replace(";", ",");
        norm = norm.replace(" To ", " to ");
        // Keywords match only with a space on each side, so the text is padded with one at each
        // end; a keyword such as BLANK, which takes no value, ends the text.
        norm = normalizeOperatorKeywords(" " + norm + " ");
        norm = norm.replaceAll("\\s+", " ").trim();

        // Row 0 opens the clause, e.g. "A is equal to 1" becomes "Where A is equal to 1". Later
        // rows get And unless they already begin with the word And or Or, so a field such as
        // "Order Type" still gets its And.
        if (dataLine == 0) {
            if (!norm.toUpperCase().startsWith(WHERE.toUpperCase() + " ")) {
                norm = WHERE + " " + norm;
            }
        } else {
            if (!norm.toUpperCase().startsWith(AND.toUpperCase() + " ") && !norm.toUpperCase().startsWith(OR.toUpperCase() + " ")) {
                norm = AND + " " + norm;
            }
        }
        return norm;
    }

    private static String normalizeOperatorKeywords(String text) {
        text = text.replace(" NOT_BLANK ", " is not blank ");
        text = text.replace(" NOT_IN_LIST ", " is not in list ");
        text = text.replace(" NOT_EQ ", " is not equal to ");
        text = text.replace(" NOT_EQUAL ", " is not equal to ");
        text = text.replace(" GR_OR_EQ ", " is greater than or equal to ");
        text = text.replace(" GREATER_OR_EQUAL ", " is greater than or equal to ");
        text = text.replace(" LE_OR_EQ ", " is less than or equal to ");
        text = text.replace(" LESS_OR_EQUAL ", " is less than or equal to ");
        text = text.replace(" VALUE_IN_LIST ", " is in list ");
        text = text.replace(" IN_LIST ", " is in list ");
        text = text.replace(" GR ", " is greater than ");
        text = text.replace(" BLANK ", " is blank ");
        return text;
    }
}
