/*
 * Counts what the migration will do and shows the counts as plain text in a read-only area. Each
 * connection falls into exactly one bucket: not selectable (skipped), selectable but unticked, or
 * ticked. Ticked ones are further split into new and cache-only, and their cache records are added
 * up. The backup box is loaded from the context on show, and validate, which always passes, writes
 * it back. The Migrate Now press is therefore what records the choice ExecuteResultsStep then
 * uses.
 */
package com.galtavo.application.processingoptionupgrade.ui;

import com.galtavo.application.processingoptionupgrade.model.OldConnection;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Final review step: what will be migrated and what stays behind, and whether the current folder
 * is backed up first.
 */
public class SummaryStep implements WizardStep {

    private final TextArea summaryArea = new TextArea();
    private final CheckBox backupBox = new CheckBox("Back up the current database folder before migrating");
    private final VBox root;

    public SummaryStep() {
        summaryArea.setEditable(false);
        summaryArea.setWrapText(true);
        summaryArea.setPrefRowCount(16);

        root = new VBox(10,
                new Label("Review before migrating - nothing is written until you click Migrate Now:"),
                summaryArea, backupBox);
        root.setPadding(new Insets(16));
        VBox.setVgrow(summaryArea, Priority.ALWAYS);
    }

    @Override public Node getView() { return root; }
    @Override public String getTitle() { return "Summary"; }
    @Override public String nextButtonLabel() { return "Migrate Now >"; }

    @Override
    public void onShow(WizardContext ctx) {
        int withConnection = 0;
        int cacheOnly = 0;
        int cacheRecords = 0;
        int skipped = 0;
        int unticked = 0;
        for (OldConnection connection : ctx.getConnections()) {
            // The selectable test comes first, so a non-selectable connection counts as skipped
            // whether or not it is ticked.
            if (!connection.isSelectable()) {
                skipped++;
            } else if (!connection.isIncluded()) {
                unticked++;
            } else {
                // For ticked connections, a connection with three records adds 3. One with no
                // records but cache-table data adds 1, and one with neither adds 0.
                if (connection.isCacheOnly()) cacheOnly++;
                else withConnection++;
                // With no records but cache-table data, the migration makes one record.
                cacheRecords += connection.getCacheRows().isEmpty() && connection.hasCacheToMigrate()
                        ? 1 : connection.getCacheRows().size();
            }
        }
        // Expects the destination folder to be set, which SourceDestStep.validate does on success.
        // The orphan count is the one that step stored.
        summaryArea.setText(withConnection + " connection(s) will be migrated with their cache.\n"
                + cacheOnly + " existing connection(s) will get their earlier cache only.\n"
                + cacheRecords + " cache record(s) will be migrated in all.\n"
                + skipped + " connection(s) are skipped: they already exist in the current database.\n"
                + unticked + " connection(s) were unticked and stay behind.\n"
                + ctx.getOrphanCacheRows() + " cache record(s) whose connection no longer exists stay behind.\n\n"
                + "Current database: " + ctx.getDestFolder().getAbsolutePath() + "\n");
        // Shows the last choice kept in the context, which starts as true.
        backupBox.setSelected(ctx.isBackup());
    }

    @Override
    public String validate(WizardContext ctx) {
        ctx.setBackup(backupBox.isSelected());
        return null;
    }
}
