/*
 * Wizard step that shows, before anything is written, what the migration will move and whether the
 * destination already holds clashing names. Each time the step is shown, onShow totals the
 * included groups and their included members' found cache tables from the shared context and
 * renders them as a read-only report. It then opens a destination connection through the shared
 * writer to look for existing connection names and version tables. validate repeats that same
 * destination check, so a collision that appeared after the step was shown still blocks moving
 * forward, and a database error blocks it too.
 */
package com.galtavo.application.dataselectionupgrade.ui;

import com.galtavo.application.dataselectionupgrade.model.CacheTableInfo;
import com.galtavo.application.dataselectionupgrade.model.MergeGroup;
import com.galtavo.application.dataselectionupgrade.model.OldConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SummaryStep implements WizardStep {

    private final VBox root;
    private final TextArea summaryArea = new TextArea();

    public SummaryStep() {
        summaryArea.setEditable(false);
        summaryArea.setWrapText(true);
        summaryArea.setPrefRowCount(20);

        root = new VBox(10,
                new Label("Review before migrating — nothing is written until you click Migrate Now:"),
                summaryArea);
        root.setPadding(new Insets(16));
        VBox.setVgrow(summaryArea, Priority.ALWAYS);
    }

    @Override public Node   getView()   { return root; }
    @Override public String getTitle()  { return "Summary"; }
    @Override public String nextButtonLabel() { return "Migrate Now >"; }

    @Override
    public void onShow(WizardContext ctx) {
        // Compute summary stats
        int totalOldConnections = 0;
        int totalNewConnections = 0;
        int totalCacheDataSets  = 0;
        // Row counts are summed as longs so large cache tables do not overflow the totals.
        long totalVerRows  = 0;
        long totalDataRows = 0;

        for (MergeGroup group : ctx.getGroups()) {
            if (!group.isIncluded()) continue;
            List<OldConnection> included = group.getIncludedConnections();
            // Each included group becomes exactly one new connection, while the legacy count adds
            // the group's included members; for example, groups of 3 and 1 members give 4 legacy
            // connections becoming 2 new ones.
            totalOldConnections += included.size();
            totalNewConnections++;

            for (OldConnection member : included) {
                CacheTableInfo info = member.getCacheInfo();
                // Members with no cache info, or whose table was not found, add nothing to the
                // dataset or row totals.
                if (info != null && info.isFound()) {
                    totalCacheDataSets++;
                    totalVerRows  += info.getVersionRowCount();
                    totalDataRows += info.getDataRowCount();
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(totalOldConnections).append(" legacy connection(s) will become ")
          .append(totalNewConnections).append(" new connection(s).\n");
        sb.append(totalCacheDataSets).append(" cache dataset(s) will be copied (")
          .append(totalVerRows).append(" object/version rows, ")
          .append(totalDataRows).append(" data selection rows).\n\n");

        // Check for collisions
        List<String> collisions = checkCollisions(ctx);
        if (collisions.isEmpty()) {
            sb.append("No naming collisions found in the destination database.\n");
        } else {
            sb.append("WARNING — the following must be resolved before migrating (go back to Review Merge Groups):\n");
            for (String c : collisions) {
                sb.append("  - ").append(c).append("\n");
            }
        }

        summaryArea.setText(sb.toString());
    }

    private List<String> checkCollisions(WizardContext ctx) {
        List<String> issues = new ArrayList<>();
        // One destination connection serves all lookups and is closed by try-with-resources once
        // every group is checked.
        try (Connection destConn = ctx.destWriter.open(ctx.getDestFolder().getAbsolutePath())) {
            for (MergeGroup group : ctx.getGroups()) {
                if (!group.isIncluded()) continue;
                if (ctx.destWriter.connectionExists(destConn, group.getTargetName())) {
                    issues.add("Connection name '" + group.getTargetName() + "' already exists in the destination.");
                }
                for (OldConnection member : group.getIncludedConnections()) {
                    CacheTableInfo info = member.getCacheInfo();
                    if (info != null && info.isFound()) {
                        // Only the table named by the prefix plus "ver" is probed for each found
                        // cache dataset.
                        if (ctx.destWriter.tableExists(destConn, info.getTablePrefix() + "ver")) {
                            issues.add("Cache table '" + info.getTablePrefix() + "ver' already exists in the destination.");
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // A failed open or lookup becomes an issue rather than an exception, so an unreachable
            // destination blocks migration; issues found before the failure are kept.
            issues.add("Could not check the destination database for collisions: " + ex.getMessage());
        }
        return issues;
    }

    @Override
    public String validate(WizardContext ctx) {
        List<String> collisions = checkCollisions(ctx);
        // Issues are joined one per line under a heading; returning null lets the wizard proceed.
        if (!collisions.isEmpty()) {
            return "Cannot migrate — resolve these first:\n" + String.join("\n", collisions);
        }
        return null;
    }
}
