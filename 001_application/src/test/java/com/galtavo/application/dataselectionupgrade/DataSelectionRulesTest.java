/*
 * Checks the upgrade's rules directly on its wizard steps and migration service, against Derby
 * databases built from the SQL scripts under stubs/sql in a temporary folder. Steps are created
 * and validated on the JavaFX thread through onFx, and validate returns null when the step may go
 * on, or else the message it shows. The tests cover which folders are accepted, how merge groups
 * are split and named, a failing group rolled back beside committed ones, a cache without a data
 * table, and the rewriting of legacy selection text.
 */
package com.galtavo.application.dataselectionupgrade;

import static com.galtavo.application.toolkit.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.dataselectionupgrade.model.MergeGroup;
import com.galtavo.application.dataselectionupgrade.model.MigrationResult;
import com.galtavo.application.dataselectionupgrade.service.DataSelectionTextNormalizer;
import com.galtavo.application.dataselectionupgrade.ui.ReviewGroupsStep;
import com.galtavo.application.dataselectionupgrade.ui.SourceDestStep;
import com.galtavo.application.dataselectionupgrade.ui.SummaryStep;
import com.galtavo.application.dataselectionupgrade.ui.WizardContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the Data Selection Upgrade jobs rest on, through its steps and services. */
class DataSelectionRulesTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void fx() {
        // JavaFX must be running before any step is built; startFx tolerates a platform that
        // another test class already started.
        startFx();
    }

    /** What SourceDestStep's Next says for these folders; the context holds what it read. */
    private static String select(WizardContext ctx, File legacy, File current) throws Exception {
        return onFx(() -> {
            SourceDestStep step = new SourceDestStep();
            ctx.setSourceFolder(legacy);
            ctx.setDestFolder(current);
            // onShow runs before validate, as when the wizard shows the step, so the folders are
            // read before they are checked.
            step.onShow(ctx);
            return step.validate(ctx);
        });
    }

    @Test
    void selectDatabasesRefusesWhatCannotBeUpgraded() throws Exception {
        File legacy = createDatabase(dir, "dataselection-legacy");
        File current = createDatabase(dir, "dataselection-current");
        File notDerby = Files.createDirectory(dir.resolve("empty")).toFile();

        assertTrue(onFx(() -> new SourceDestStep().validate(new WizardContext())).startsWith("Select both"));
        assertTrue(select(new WizardContext(), notDerby, current).startsWith("The legacy folder does not look like"));
        // The legacy database given as destination lacks what a destination needs, so the same
        // folder on both sides is refused.
        assertTrue(select(new WizardContext(), legacy, legacy).startsWith("The destination database is missing"));
        // A legacy database with no connections is still recognised but has nothing to upgrade.
        execute(legacy, "DELETE FROM connectionsv2");
        assertEquals("No connections were found in the legacy database.", select(new WizardContext(), legacy, current));
    }

    @Test
    void reviewMakesMovedMembersUniqueAndRefusesBlankOrDuplicateNames() throws Exception {
        WizardContext ctx = new WizardContext();
        assertNull(select(ctx, createDatabase(dir, "dataselection-legacy"), createDatabase(dir, "dataselection-current")));
        ReviewGroupsStep step = onFx(ReviewGroupsStep::new);
        List<MergeGroup> groups = ctx.getGroups();
        onFx(() -> {
            step.onShow(ctx);
            List<TableView> tables = find(step.getView(), ".table-view", TableView.class);
            // Selecting row 0 of the first table and row 1 of the second, then firing the first
            // button, moves a member out into a group of its own.
            tables.get(0).getSelectionModel().select(0);
            tables.get(1).getSelectionModel().select(1);
            find(step.getView(), ".button", Button.class).get(0).fire();
            return null;
        });
        // The moved member's group takes its old group's name with _2 appended, because
        // e1prod_PD920_JDE is already taken.
        assertEquals(List.of("e1prod_PD920_JDE", "e1test_PY920_OPS", "e1prod_PD920_JDE_2"),
                groups.stream().map(MergeGroup::getTargetName).toList());
        assertEquals("Prod Sales", groups.get(2).getMembers().get(0).getConnection().getName());
        assertNull(step.validate(ctx));

        // Surrounding spaces and letter case are ignored when target names are compared, so this
        // clashes with group 0.
        groups.get(1).setTargetName(" E1PROD_PD920_JDE ");
        assertTrue(step.validate(ctx).startsWith("Two groups both target"));
        groups.get(1).setIncluded(false);
        // A name of only spaces counts as blank.
        groups.get(2).setTargetName(" ");
        assertEquals("Every group you're migrating needs a target connection name.", step.validate(ctx));
    }

    @Test
    void aFailedGroupRollsBackWhileTheOthersCommitAndASecondRunIsRefused() throws Exception {
        File legacy = createDatabase(dir, "dataselection-legacy");
        File current = createDatabase(dir, "dataselection-current");
        WizardContext ctx = new WizardContext();
        assertNull(select(ctx, legacy, current));
        // A table already named ProdSalesver in the destination makes the first group fail partway
        // through.
        execute(current, "CREATE TABLE ProdSalesver (ver_object varchar(10))");

        List<MigrationResult> results = ctx.migrationService.migrate(legacy.getAbsolutePath(),
                current.getAbsolutePath(), ctx.getGroups());

        assertEquals("Cache table 'ProdSalesver' already exists in the destination database.", results.get(0).getMessage());
        assertTrue(results.get(1).isSuccess());
        // The first group's connection is absent, so its writes were rolled back, while the second
        // group's was committed; e1dev_DV920_JDE was in the destination beforehand.
        assertEquals(List.of("e1dev_DV920_JDE", "e1test_PY920_OPS"), query(current, "SELECT conn_name FROM connectionsv2 ORDER BY 1"));
        assertEquals(List.of(), query(current, "SELECT * FROM cachedatasets"));
        // Checking the summary again on the same context reports both the committed name and the
        // leftover table as collisions.
        String refused = onFx(() -> new SummaryStep().validate(ctx));
        assertTrue(refused.contains("Connection name 'e1test_PY920_OPS' already exists"), refused);
        assertTrue(refused.contains("Cache table 'ProdSalesver' already exists"), refused);
    }

    @Test
    void aCacheWithoutItsDataTableIsReadAndCopiedAndAGroupWritesOneConnection() throws Exception {
        File legacy = createDatabase(dir, "dataselection-legacy");
        File current = createDatabase(dir, "dataselection-current");
        // Adds a version table ProdFinancever, shaped like ProdSalesver and holding its R42565
        // row, with no ProdFinancedata beside it.
        execute(legacy, "CREATE TABLE ProdFinancever AS SELECT * FROM ProdSalesver WITH NO DATA");
        execute(legacy, "INSERT INTO ProdFinancever SELECT * FROM ProdSalesver WHERE ver_object = 'R42565'");
        WizardContext ctx = new WizardContext();
        assertNull(select(ctx, legacy, current));

        MigrationResult prod = ctx.migrationService.migrate(legacy.getAbsolutePath(), current.getAbsolutePath(),
                ctx.getGroups()).get(0);

        // The message counts the group's two legacy connections, while connectionsWritten is 1
        // because the group becomes one connection.
        assertEquals("Migrated 2 connection(s), 2 cache dataset(s).", prod.getMessage());
        assertEquals(List.of(1, 2), List.of(prod.getConnectionsWritten(), prod.getCacheDataSetsWritten()));
        assertEquals(List.of("R42565"), query(current, "SELECT ver_object FROM ProdFinancever"));
        // The missing data table is created empty in the destination instead of failing the group.
        assertEquals(List.of(), query(current, "SELECT * FROM ProdFinancedata"));
    }

    @Test
    void normalizerTidiesLegacyDataSelectionText() {
        // A run of 32 spaces between a field and its value stands for is equal to.
        String eq = " ".repeat(32);
        // Index 0 starts the sentence with Where, and the quotes around the value are dropped.
        assertEquals("Where Company is equal to 00001", DataSelectionTextNormalizer.normalize("Company" + eq + "\"00001\"", 0));
        // Any later index starts with And; GR becomes greater than and <Zero> becomes 0.
        assertEquals("And Amount is greater than 0", DataSelectionTextNormalizer.normalize("Amount GR <Zero>", 1));
        // An Or already in the text is kept, and the list A; B;C is joined as A,B,C.
        assertEquals("Or Type is in list A,B,C", DataSelectionTextNormalizer.normalize("Or  Type IN_LIST A; B;C", 2));
        assertEquals("And BC Ship to (F4211) is not blank", DataSelectionTextNormalizer.normalize("BC Ship to (F4211) NOT_BLANK", 1));
        assertEquals("And Order Type is equal to SO", DataSelectionTextNormalizer.normalize("Order Type" + eq + "SO", 1));
        assertEquals("And Type is not in list A,B", DataSelectionTextNormalizer.normalize("Type NOT_IN_LIST A; B", 1));
        // An existing WHERE keeps its capitals, and a range's To is lowered to to.
        assertEquals("WHERE Date is greater than or equal to 1 to 9", DataSelectionTextNormalizer.normalize("WHERE Date GR_OR_EQ 1 To 9", 0));
        // Text of only spaces gives NO_SEL instead of a sentence.
        assertEquals(DataSelectionTextNormalizer.NO_SEL, DataSelectionTextNormalizer.normalize("  ", 0));
    }
}
