/*
 * Tests the migration rules directly through SourceDestStep, SummaryStep and MigrationService,
 * without the wizard window, on two databases built fresh for each test. select does what the
 * first step's Next does and returns its message, leaving what was read in the context. messages
 * runs the migration synchronously, with no backup and progress lines ignored, and gives one
 * "name: message" string per result. Between the worksheet and the migration, tests change the
 * databases to check the refusal, the record counting, the live existence check and the
 * per-connection rollback.
 */
package com.galtavo.application.processingoptionupgrade;

import static com.galtavo.application.toolkit.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.processingoptionupgrade.model.MigrationResult;
import com.galtavo.application.processingoptionupgrade.ui.SourceDestStep;
import com.galtavo.application.processingoptionupgrade.ui.SummaryStep;
import com.galtavo.application.processingoptionupgrade.ui.WizardContext;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the Processing Option Upgrade jobs rest on, through its steps and MigrationService. */
class ProcessingOptionRulesTest {

    @TempDir
    Path dir;

    private File earlier;
    private File current;

    @BeforeAll
    static void fx() {
        // Started once for the class, because the steps build JavaFX controls.
        startFx();
    }

    @BeforeEach
    void databases() throws Exception {
        earlier = createDatabase(dir, "processingoption-earlier");
        current = createDatabase(dir, "processingoption-current");
    }

    /** What SourceDestStep's Next says for these folders; the context holds what it read. */
    private static String select(WizardContext ctx, File source, File dest) throws Exception {
        // onFx runs the block on the FX thread, where the step's controls are created, and hands
        // back its result.
        return onFx(() -> {
            SourceDestStep step = new SourceDestStep();
            // The folders are set first so that onShow copies them into the read-only fields that
            // validate reads.
            ctx.setSourceFolder(source);
            ctx.setDestFolder(dest);
            step.onShow(ctx);
            return step.validate(ctx);
        });
    }

    private static List<String> messages(WizardContext ctx) {
        List<String> messages = new ArrayList<>();
        for (MigrationResult result : ctx.migrationService.migrate(ctx.getDestFolder(), ctx.getSelectedConnections(),
                false, line -> { })) {
            messages.add(result.connectionName() + ": " + result.message());
        }
        return messages;
    }

    @Test
    void aCurrentLayoutSourceIsRefused() throws Exception {
        // Using the same folder for both sides fails the source layout check. The legacy database
        // as destination passes the source checks and fails the schema check instead.
        assertTrue(select(new WizardContext(), current, current).startsWith("This database already has the current layout"));
        assertTrue(select(new WizardContext(), earlier, createDatabase(dir, "dataselection-legacy"))
                .startsWith("The current database is missing"));
    }

    @Test
    void aConnectionWithCacheDataButNoRecordsGetsOneRecordAndTheSummaryCountsIt() throws Exception {
        // PO Prod is left with cache-table data but no records. The expected total of 2 includes
        // the single record the migration makes for it.
        execute(earlier, "DELETE FROM cachedatasets WHERE cache_connection = 'PO Prod'");
        WizardContext ctx = new WizardContext();
        assertNull(select(ctx, earlier, current));
        String summary = onFx(() -> {
            SummaryStep step = new SummaryStep();
            step.onShow(ctx);
            // The summary area is the only TextArea in the step's view, so a style-class lookup
            // finds it.
            return ((TextArea) step.getView().lookup(".text-area")).getText();
        });
        assertTrue(summary.contains("\n2 cache record(s) will be migrated in all.\n"), summary);

        assertEquals("PO Prod: Connection and 1 cache record(s) copied; 1 with data, 0 noted as having no cache data.",
                messages(ctx).get(0));
        // PO Dev is left out of the count. The 2 rows are the one record made for PO Prod and the
        // one for PO Test.
        assertEquals(List.of("2"), query(current, "SELECT COUNT(*) FROM cachedatasets WHERE cache_connection <> 'PO Dev'"));
    }

    @Test
    void theLiveCheckSkipsConnectionsThatChangedSinceTheWorksheet() throws Exception {
        WizardContext ctx = new WizardContext();
        assertNull(select(ctx, earlier, current));
        // Both changes happen after the worksheet was read. migrate's live check must then skip PO
        // Prod as existing and PO Test as already having a record.
        execute(current, "INSERT INTO connectionsv2 (conn_name) VALUES ('PO Prod')");
        execute(current, "INSERT INTO cachedatasets (cache_connection, cache_status, cache_objecttype) VALUES ('PO Test', 1, 1)");

        assertEquals(List.of("PO Prod: A connection with this name already exists in the new database.",
                "PO Test: The connection already has 1 cache record(s) in the new database."), messages(ctx));
        // The one pre-existing record plus the inserted one. Nothing was migrated.
        assertEquals(List.of("2"), query(current, "SELECT COUNT(*) FROM cachedatasets"));
    }

    @Test
    void aFailedConnectionRollsBackWhileTheOthersCommit() throws Exception {
        WizardContext ctx = new WizardContext();
        assertNull(select(ctx, earlier, current));
        // Creating cache2ver beforehand makes PO Prod's table creation fail during migrate.
        execute(current, "CREATE TABLE cache2ver (ver_object varchar(10))");

        List<String> messages = messages(ctx);

        assertTrue(messages.get(0).startsWith("PO Prod: Table/View 'CACHE2VER' already exists"), messages.get(0));
        assertTrue(messages.get(1).startsWith("PO Test: Cache records added to the existing connection"), messages.get(1));
        // PO Prod is absent from both tables, so its connection row was rolled back with its
        // failure while PO Test committed.
        assertEquals(List.of("PO Dev", "PO Test"), query(current, "SELECT conn_name FROM connectionsv2 ORDER BY 1"));
        assertEquals(List.of("PO Dev", "PO Test"), query(current, "SELECT cache_connection FROM cachedatasets ORDER BY 1"));
    }
}
