/*
 * Checks that closing the main window after the first step deletes the working copy that the
 * source reader made in the system temp folder. Temp entries starting with
 * "processingoptionupgrade" are listed before the launch, so any such entry found afterwards was
 * made by this run. The test then fires a close request on the FX thread and expects the FX
 * platform to end and that copy to be gone.
 */
package com.galtavo.application.processingoptionupgrade;

import static com.galtavo.application.toolkit.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessingOptionCloseTest {

    @TempDir
    Path dir;

    private static List<Path> workingCopies() throws Exception {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            // Matches entries in java.io.tmpdir by name prefix only. The caller subtracts the
            // entries that existed before the launch.
            return files.filter(p -> p.getFileName().toString().startsWith("processingoptionupgrade")).toList();
        }
    }

    @Test
    void closingTheWindowDeletesTheWorkingCopy() throws Exception {
        File earlier = createDatabase(dir, "processingoption-earlier");
        File current = createDatabase(dir, "processingoption-current");
        List<Path> before = workingCopies();
        Stage stage = launch(new ProcessingOptionUpgradeApplication());
        pickFolders(stage, earlier, current);
        press(stage, "nextButton");
        List<Path> made = workingCopies().stream().filter(p -> !before.contains(p)).toList();
        // Pressing Next once must make exactly one new copy, with the database files under its
        // source folder.
        assertEquals(1, made.size());
        assertTrue(Files.isDirectory(made.get(0).resolve("source/seg0")));

        onFx(() -> {
            // A synthetic close request, like the one the window's close button sends. Firing it
            // inside onFx puts it on the FX thread.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });

        assertTrue(fxEnded());
        assertFalse(Files.exists(made.get(0)));
    }
}
