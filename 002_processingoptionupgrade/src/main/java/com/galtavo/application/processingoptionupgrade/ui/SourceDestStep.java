/*
 * Lets the user pick the earlier-layout and current-layout folders with directory choosers, then
 * checks and reads both on Next in a fixed order. The earlier folder must look like a Derby
 * database, is copied to a working folder, and is opened to check its layout, read its connections
 * and count its orphan cache rows. The current folder is then opened, its schema is checked, and
 * each connection is marked with whether it already exists there and how many cache records it has
 * there. validate returns the first problem as a message, or null on success. It writes the
 * folders, connections and orphan count into the context only after every check has passed.
 */
package com.galtavo.application.processingoptionupgrade.ui;

import com.galtavo.application.processingoptionupgrade.model.OldConnection;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * Wizard step: pick the earlier-layout folder and the current-layout folder, then read the
 * connections from a working copy of the earlier one and check each against the current one.
 */
public class SourceDestStep implements WizardStep {

    private final TextField sourceField = new TextField();
    private final TextField destField = new TextField();
    private final VBox root;

    public SourceDestStep() {
        // Read-only, so the text only comes from the directory chooser or from onShow.
        sourceField.setEditable(false);
        destField.setEditable(false);
        sourceField.setPrefWidth(420);
        destField.setPrefWidth(420);

        Button browseSource = new Button("Browse...");
        browseSource.setOnAction(e -> browse(sourceField, "Select the earlier-layout settings folder"));
        Button browseDest = new Button("Browse...");
        browseDest.setOnAction(e -> browse(destField, "Select the current settings folder"));

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(10);
        grid.addRow(0, new Label("Earlier-layout database (Processing Option Analyzer settings):"));
        grid.addRow(1, sourceField, browseSource);
        grid.addRow(2, new Label("Current-layout database (Processing Option Analyzer settings):"));
        grid.addRow(3, destField, browseDest);

        root = new VBox(14,
                new Label("Select the two Derby database folders. The earlier one is only read, from a temporary copy."),
                grid);
        root.setPadding(new Insets(16));
    }

    private void browse(TextField field, String title) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(title);
        // The chooser starts in the field's folder only when the text is non-blank and names an
        // existing directory. For blank text or a missing folder it opens in its default place.
        File current = new File(field.getText());
        if (!field.getText().isBlank() && current.isDirectory()) {
            chooser.setInitialDirectory(current);
        }
        // Before the view is in a scene there is no window, and the dialog opens with no owner.
        File chosen = chooser.showDialog(root.getScene() != null ? root.getScene().getWindow() : null);
        // A null result means the dialog was cancelled, and the field keeps its previous text.
        if (chosen != null) {
            field.setText(chosen.getAbsolutePath());
        }
    }

    @Override
    public Node getView() {
        return root;
    }

    @Override
    public String getTitle() {
        return "Select Databases";
    }

    @Override
    public void onShow(WizardContext ctx) {
        // Returning to this step shows the folders accepted earlier. A null folder leaves its
        // field as it is.
        if (ctx.getSourceFolder() != null) sourceField.setText(ctx.getSourceFolder().getAbsolutePath());
        if (ctx.getDestFolder() != null) destField.setText(ctx.getDestFolder().getAbsolutePath());
    }

    @Override
    public String validate(WizardContext ctx) {
        if (sourceField.getText().isBlank() || destField.getText().isBlank()) {
            return "Select both the earlier-layout and the current database folders before continuing.";
        }
        File sourceFolder = new File(sourceField.getText());
        File destFolder = new File(destField.getText());
        // The cheap Derby check comes before the copy, so a wrong folder is refused without
        // copying anything.
        if (!ctx.sourceReader.looksLikeDerbyDatabase(sourceFolder)) {
            return "The earlier-layout folder does not look like an Apache Derby database (no service.properties found).";
        }
        try {
            // Must come before open, because the reader opens the working copy that this call
            // prepares.
            ctx.sourceReader.prepareWorkingCopy(sourceFolder);
        } catch (IOException ex) {
            return "Could not copy the earlier-layout database to a working folder: " + ex.getMessage();
        }

        List<OldConnection> connections;
        int orphans;
        // try-with-resources closes the source connection on every path, including the early
        // return of a rejection, before the destination is opened.
        try (Connection src = ctx.sourceReader.open()) {
            // A non-null result is a refusal message that is returned as is. A source that already
            // has the current layout is refused here.
            String rejection = ctx.sourceReader.checkOldLayout(src);
            if (rejection != null) {
                return rejection;
            }
            connections = ctx.sourceReader.readConnections(src);
            orphans = ctx.sourceReader.countOrphanCacheRows(src);
        } catch (SQLException ex) {
            return "Could not read the earlier-layout database: " + ex.getMessage();
        }

        try (Connection dst = ctx.destWriter.open(destFolder.getAbsolutePath())) {
            if (!ctx.destWriter.schemaReady(dst)) {
                return "The current database is missing the connectionsv2/cachedatasets tables. "
                        + "Run the current Processing Option Analyzer against this folder once, then retry.";
            }
            // Every connection gets a live existence check. Only connections that already exist
            // get a record-count query, and the rest get 0.
            for (OldConnection connection : connections) {
                boolean exists = ctx.destWriter.connectionExists(dst, connection.getName());
                connection.setExistsInDestination(exists);
                connection.setDestCacheRecords(exists ? ctx.destWriter.countCacheRecords(dst, connection.getName()) : 0);
            }
        } catch (SQLException ex) {
            return "Could not open the current database: " + ex.getMessage()
                    + "\nMake sure the Processing Option Analyzer is not running against this folder.";
        }

        // Reached only when every check above has passed. Any earlier return leaves these context
        // fields as they were.
        ctx.setSourceFolder(sourceFolder);
        ctx.setDestFolder(destFolder);
        ctx.setConnections(connections);
        ctx.setOrphanCacheRows(orphans);
        return null;
    }
}
