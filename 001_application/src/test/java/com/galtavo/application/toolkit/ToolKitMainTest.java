/*
 * Checks ToolKitMain.processArguments: no arguments or null let the window start, -u with one URL
 * stores it in the licence database, and anything else prints the usage.
 */
package com.galtavo.application.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolKitMainTest {

    @TempDir
    Path home;

    /**
     * Captures System.out around a call that must not start the window, restoring the console even
     * when the assertion fails.
     */
    private String run(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            assertFalse(ToolKitMain.processArguments(args));
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    @Test
    void noArgumentsStartTheWindow() {
        assertTrue(ToolKitMain.processArguments(new String[0]));
        assertTrue(ToolKitMain.processArguments(null));
    }

    @Test
    void dashUStoresTheLicenseUrlAndReplacesTheOldOne() throws Exception {
        // The licence database path is read from user.home at each call, so this moves it into the
        // temporary folder.
        System.setProperty("user.home", home.toString());
        File db = home.resolve(".galtavo/toolkit/license").toFile();

        assertEquals("", run("-u", "http://localhost/old"));
        assertEquals("", run("-u", "http://localhost/restApi"));

        // The second URL replaced the first, leaving one row.
        assertEquals(List.of("http://localhost/restApi"), FxTestSupport.query(db, "SELECT license_url FROM licenseurl"));
    }

    @Test
    void anyOtherArgumentsPrintTheUsage() {
        // An unknown flag, an upper-case -U, -u without a URL and -u with two values are all
        // refused.
        for (String[] args : new String[][] {{"-x"}, {"-U", "http://localhost/restApi"}, {"-u"}, {"-u", "a", "b"}}) {
            assertTrue(run(args).startsWith("CAT Tool Kit Usage"));
        }
    }
}
