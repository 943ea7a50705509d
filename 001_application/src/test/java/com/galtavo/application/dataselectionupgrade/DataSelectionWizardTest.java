/*
 * Drives the whole wizard through its window as a user would, pressing buttons on the JavaFX
 * thread and reading labels, tables and text areas back. It then checks what the migration wrote
 * to the destination database, each row read back as its columns joined with |.
 */
package com.galtavo.application.dataselectionupgrade;

import static com.galtavo.application.toolkit.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wizard as a user runs it: the window, the folders, Next through to Close. */
class DataSelectionWizardTest {

    @TempDir
    Path dir;

    @Test
    void migratesTheLegacyDatabaseThroughEveryStep() throws Exception {
        File legacy = createDatabase(dir, "dataselection-legacy");
        File current = createDatabase(dir, "dataselection-current");
        // Builds the window as main does once processArguments lets the program start, without
        // going through Application.launch.
        Stage stage = launch(new DataSelectionUpgradeApplication());

        // D1, T2
        assertEquals("CAT Data Selection Upgrade Utility 1.00", onFx(stage::getTitle));
        assertEquals("Step 1 of 5: Select Databases", text(stage, "stepTitleLabel"));
        assertTrue(disabled(stage, "backButton"));

        // D7
        pressLater(stage, "helpButton");
        assertTrue(readAndCloseDialog(stage).contains("Step 1 - Select Databases"));

        // D2
        pickFolders(stage, legacy, current);
        press(stage, "nextButton");
        assertEquals("Step 2 of 5: Review Merge Groups", text(stage, "stepTitleLabel"));
        // The three legacy connections fall into two merge groups.
        assertEquals(2, onFx(() -> table(stage).getItems().size()));

        // D3, D4, and Back keeps the state
        press(stage, "nextButton");
        press(stage, "backButton");
        press(stage, "nextButton");
        assertEquals("Step 3 of 5: Cache Data Preview", text(stage, "stepTitleLabel"));
        assertEquals(3, onFx(() -> table(stage).getItems().size()));

        // D5
        press(stage, "nextButton");
        assertEquals("Migrate Now >", text(stage, "nextButton"));
        String summary = onFx(() -> ((TextArea) stage.getScene().lookup(".text-area")).getText());
        assertTrue(summary.startsWith("3 legacy connection(s) will become 2 new connection(s).\n"
                + "1 cache dataset(s) will be copied (2 object/version rows, 3 data selection rows)."), summary);
        assertTrue(summary.contains("No naming collisions"), summary);

        // D6; the window keeps answering while the migration waits for the current database
        try (Connection hold = DriverManager.getConnection("jdbc:derby:" + current)) {
            // With autocommit off, the exclusive lock is held until the rollback below.
            hold.setAutoCommit(false);
            hold.createStatement().execute("LOCK TABLE cachedatasets IN EXCLUSIVE MODE");
            press(stage, "nextButton");
            // The migration is blocked on the lock, yet the table can still be read on the JavaFX
            // thread, so the work runs off that thread and has filled no results yet.
            assertTrue(onFx(() -> table(stage).getItems().isEmpty()));
            hold.rollback();
        }
        // Releasing the lock lets the migration finish, and the results table then fills with two
        // rows.
        waitFor(() -> table(stage).getItems().size() == 2);
        assertEquals("Close", text(stage, "nextButton"));
        // e1dev_DV920_JDE is left out because the destination database already held it before the
        // migration.
        assertEquals(List.of("e1prod_PD920_JDE|PD920|e1prod|JDE|secret2|7001|2024-06-15 08:00:00.0|09,42|0",
                        "e1test_PY920_OPS|PY920|e1test|OPS|secret3|null|null||0"),
                query(current, "SELECT * FROM connectionsv2 WHERE conn_name <> 'e1dev_DV920_JDE' ORDER BY conn_name"));
        assertEquals(List.of("e1prod_PD920_JDE|2024-05-01 10:30:00.0|42|1|0|0|E1 XML|ProdSales|Prod Sales"),
                query(current, "SELECT * FROM cachedatasets"));
        assertEquals(List.of("R42565|0", "R42800|0"), query(current, "SELECT ver_object, ver_error FROM ProdSalesver ORDER BY 1"));
        // Read in data_object then data_row order, the legacy selection text comes back rewritten
        // as sentences, and an empty selection becomes No Data Selection.
        assertEquals(List.of("Where BC Order Type (F4211) is equal to SO", "And BC Amount (F4211) is greater than 0",
                        "No Data Selection"),
                query(current, "SELECT data_dseltext FROM ProdSalesdata ORDER BY data_object, data_row"));

        // T3
        press(stage, "nextButton");
        // Close ends the program, so the JavaFX thread itself stops.
        assertTrue(fxEnded());
    }

    private static TableView<?> table(Stage stage) {
        return (TableView<?>) stage.getScene().lookup(".table-view");
    }
}
