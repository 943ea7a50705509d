/*
 * Collects the legacy and current database folders through directory pickers, then checks and
 * loads them when the user tries to leave the step. Validation confirms that the legacy folder
 * looks like a Derby database, opens the destination to check its schema, reads the legacy
 * connections into the context and groups them. The folders and groups are written to the context
 * only after every check passes, and onShow refills the fields from those saved folders.
 */
package com.galtavo.application.dataselectionupgrade.ui;

import com.galtavo.application.dataselectionupgrade.model.OldConnection;

import java.io.File;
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
 * Wizard step: pick the legacy (E1UbeDataSelectionAnalyzer) folder and the
 * current (CAT-DataSelectionAnalyzer) folder, then read connections out of
 * the legacy database and group them before leaving this step.
 */
public class SourceDestStep implements WizardStep {

	private final TextField sourceField = new TextField();
	private final TextField destField = new TextField();
	private final Label statusLabel = new Label();
	private final VBox root;

	public SourceDestStep() {
		// The fields are read-only, so they change only through the Browse buttons or onShow.
		sourceField.setEditable(false);
		destField.setEditable(false);
		sourceField.setPrefWidth(420);
		destField.setPrefWidth(420);

		Button browseSource = new Button("Browse...");
		browseSource.setOnAction(e -> browse(sourceField, "Select the legacy settings.unk folder"));

		Button browseDest = new Button("Browse...");
		browseDest.setOnAction(e -> browse(destField, "Select the current settings folder"));

		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(10);
		grid.addRow(0, new Label("Legacy database (E1UbeDataSelectionAnalyzer settings.unk):"));
		grid.addRow(1, sourceField, browseSource);
		grid.addRow(2, new Label("Current database (CAT-DataSelectionAnalyzer settings):"));
		grid.addRow(3, destField, browseDest);

		statusLabel.setWrapText(true);
		statusLabel.setStyle("-fx-text-fill: #b00020;");

		root = new VBox(14,
				new Label("Select the two Derby database folders involved in this migration."),
				grid,
				statusLabel);
		root.setPadding(new Insets(16));
	}

	private void browse(TextField field, String title) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(title);
		// The chooser starts in the current selection only when that path is still an existing
		// directory.
		if (!field.getText().isBlank()) {
			File current = new File(field.getText());
			if (current.isDirectory()) {
				chooser.setInitialDirectory(current);
			}
		}
		// With no scene yet there is no owner window, and the dialog opens unowned.
		File chosen = chooser.showDialog(root.getScene() != null ? root.getScene().getWindow() : null);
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
		statusLabel.setText("");
		// A null folder in the context leaves the matching field as it is.
		if (ctx.getSourceFolder() != null) {
			sourceField.setText(ctx.getSourceFolder().getAbsolutePath());
		}
		if (ctx.getDestFolder() != null) {
			destField.setText(ctx.getDestFolder().getAbsolutePath());
		}
	}

	@Override
	public String validate(WizardContext ctx) {
		if (sourceField.getText().isBlank() || destField.getText().isBlank()) {
			return "Select both the legacy and current database folders before continuing.";
		}
		File sourceFolder = new File(sourceField.getText());
		File destFolder = new File(destField.getText());

		// Only the source is probed here; the destination is checked by actually opening it below.
		if (!ctx.sourceReader.looksLikeDerbyDatabase(sourceFolder)) {
			return "The legacy folder does not look like an Apache Derby database (no service.properties found).";
		}

		// The try-with-resources closes the destination connection before the legacy database is
		// read, whether or not the schema check passes.
		try (Connection destConn = ctx.destWriter.open(destFolder.getAbsolutePath())) {
			if (!ctx.destWriter.schemaReady(destConn)) {
				return "The destination database is missing the connectionsv2/cachedatasets tables. "
						+ "Run CAT-DataSelectionAnalyzer at least once against this folder first, then retry.";
			}
		} catch (SQLException ex) {
			return "Could not open the destination database: " + ex.getMessage()
					+ "\nMake sure CAT-DataSelectionAnalyzer is not currently running against this folder.";
		}

		try {
			// The connections are stored in the context even when the list is empty and the next
			// check fails.
			ctx.setConnections(ctx.sourceReader.readConnections(sourceFolder.getAbsolutePath()));
		} catch (SQLException ex) {
			return "Could not read connections from the legacy database: " + ex.getMessage();
		}

		List<OldConnection> connections = ctx.getConnections();
		if (connections == null || connections.isEmpty()) {
			return "No connections were found in the legacy database.";
		}

		// Reached only when every check has passed; each pass rebuilds the groups from the freshly
		// read connections, replacing any earlier grouping along with its review edits.
		ctx.setSourceFolder(sourceFolder);
		ctx.setDestFolder(destFolder);
		ctx.setGroups(ctx.grouper.group(connections));
		return null;
	}
}
