/*
 * Launches the application window and runs all four steps as a user would, through the
 * FxTestSupport helpers. On the way it checks the window and step titles, the help dialogs, the
 * worksheet plans and tick boxes, the summary text, the progress output and the final contents of
 * the current database and its backup. Every step is reached by pressing nextButton, and the last
 * press, on Close, must end the FX platform.
 */
package com.galtavo.application.processingoptionupgrade;

import static com.galtavo.application.toolkit.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.processingoptionupgrade.model.OldConnection;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wizard as a user runs it: the window, the folders, Next through to Close. */
class ProcessingOptionWizardTest {

    @TempDir
    Path dir;

    @Test
    void migratesTheEarlierLayoutDatabaseThroughEveryStep() throws Exception {
        File earlier = createDatabase(dir, "processingoption-earlier");
        File current = createDatabase(dir, "processingoption-current");
        Stage stage = launch(new ProcessingOptionUpgradeApplication());

        // P1, T2
        assertEquals("CAT Processing Option Upgrade Utility 1.00", onFx(stage::getTitle));
        assertEquals("Step 1 of 4: Select Databases", text(stage, "stepTitleLabel"));

        // P6: Help and F1
        pressLater(stage, "helpButton");
        // The help text for the first step names Step 1.
        assertTrue(readAndCloseDialog(stage).contains("Step 1 - Select Databases"));
        // The key press is posted with runLater and not waited on. readAndCloseDialog then reads
        // the dialog it opens, whose text also covers Step 4.
        Platform.runLater(() -> Event.fireEvent(stage.getScene().getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F1, false, false, false, false)));
        assertTrue(readAndCloseDialog(stage).contains("Step 4 - Migration Results"));

        // P2
        pickFolders(stage, earlier, current);
        press(stage, "nextButton");
        assertEquals("Step 2 of 4: Review Connections", text(stage, "stepTitleLabel"));

        // P3: a tick box only for the new and the cache-only connection
        TableView<?> worksheet = onFx(() -> (TableView<?>) stage.getScene().lookup(".table-view"));
        // Rows in table order: PO Dev is skipped, PO Prod is new with 2 records, and PO Test is
        // cache-only.
        assertEquals(List.of("Skipped - already exists with 1 cache record(s) in the new database",
                        "Connection + 2 cache record(s): newest gets its data, 1 noted as having no cache data",
                        "Existing connection kept as is - 1 cache record(s): none has data, 1 noted as having no cache data"),
                onFx(() -> worksheet.getItems().stream().map(c -> ((OldConnection) c).getPlan()).toList()));
        // Only two real CheckBox nodes exist, because the cell factory removes the graphic from
        // the skipped row.
        assertEquals(2, onFx(() -> worksheet.lookupAll(".check-box").stream().filter(n -> n instanceof CheckBox).count()));

        // P4
        press(stage, "nextButton");
        String summary = onFx(() -> ((TextArea) stage.getScene().lookup(".text-area")).getText());
        // The counts follow SummaryStep: 1 new, 1 cache-only, 3 records (PO Prod's 2 plus PO
        // Test's 1), 1 skipped and 1 orphan.
        assertTrue(summary.startsWith("1 connection(s) will be migrated with their cache.\n"
                + "1 existing connection(s) will get their earlier cache only.\n3 cache record(s) will be migrated in all.\n"
                + "1 connection(s) are skipped: they already exist in the current database.\n"
                + "0 connection(s) were unticked and stay behind.\n"
                + "1 cache record(s) whose connection no longer exists stay behind."), summary);

        // P5, with the backup chosen
        press(stage, "nextButton");
        // Next becomes enabled again only when running turns false, after the results have been
        // posted.
        waitFor(() -> !stage.getScene().lookup("#nextButton").isDisabled());
        String progress = onFx(() -> ((TextArea) stage.getScene().lookup(".text-area")).getText());
        assertTrue(progress.contains("Backup written to") && progress.contains("Migrating PO Test..."), progress);
        // One result row for each selected connection: PO Prod and PO Test.
        assertEquals(2, onFx(() -> ((TableView<?>) stage.getScene().lookup(".table-view")).getItems().size()));

        assertEquals(List.of("PO Dev", "PO Prod", "PO Test"), query(current, "SELECT conn_name FROM connectionsv2 ORDER BY 1"));
        List<String> records = query(current, "SELECT cache_id, cache_status, cache_description FROM cachedatasets"
                + " WHERE cache_connection <> 'PO Dev' ORDER BY cache_connection, cache_started DESC");
        assertEquals(3, records.size());
        // query joins the columns with "|". The first column of the newest PO Prod row is the
        // cache id that names its cache tables.
        String newest = records.get(0).split("\\|")[0];
        assertEquals(List.of(newest + "|2|PO Prod 06/01/2024 09:00:00 (upgraded)",
                        records.get(1).split("\\|")[0] + "|1|PO Prod 05/01/2024 09:00:00 (upgraded) - No cache data: "
                                + "this build's data was replaced by a later build before the upgrade.",
                        records.get(2).split("\\|")[0] + "|2|PO Test 03/01/2024 09:00:00 (upgraded) - No cache data: "
                                + "the old cache tables were empty or missing."), records);
        // The cache tables are named "cache" + id + "ver" and "cache" + id + "data".
        assertEquals(List.of("R42565|0"), query(current, "SELECT ver_object, ver_error FROM cache" + newest + "ver"));
        assertEquals(List.of("1|Enter 1 to print", "2|Enter a date"),
                query(current, "SELECT data_fieldnumber, data_potext FROM cache" + newest + "data ORDER BY 1"));
        assertEquals(List.of(newest + "|Version not found"), query(current, "SELECT cache_id, err_message FROM cache_errors"));
        // The backup sits next to the current folder, under its name with ".bak-" and a suffix
        // added.
        File[] backups = dir.toFile().listFiles((d, name) -> name.startsWith("processingoption-current.bak-"));
        assertEquals(1, backups.length);
        // The backup still holds only the single record the current database had before the
        // migration.
        assertEquals(List.of("1"), query(backups[0], "SELECT COUNT(*) FROM cachedatasets"));

        // T3
        press(stage, "nextButton");
        // Next on the terminal step is Close, and pressing it must end the FX platform.
        assertTrue(fxEnded());
    }
}
