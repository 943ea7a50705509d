/*
 * Runs the migration for the context's source folder, destination folder and merge groups the
 * first time the step is shown, then fills a per-group table with the result, written counts and
 * message. The call runs off the JavaFX thread, and its results are stored in the context and
 * displayed back on that thread. The step is terminal and relabels the next button as Close.
 */
package com.galtavo.application.dataselectionupgrade.ui;

import com.galtavo.application.dataselectionupgrade.model.MigrationResult;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Wizard step: runs the migration exactly once and shows the outcome per
 * group.
 */
public class ExecuteResultsStep implements WizardStep {

	private final TableView<MigrationResult> table = new TableView<>();
	private final Label statusLabel = new Label();
	private final VBox root;
	/**
	 * Set on the first onShow and never cleared, so showing the step again does not start a second
	 * migration.
	 */
	private boolean ran = false;

	public ExecuteResultsStep() {
		TableColumn<MigrationResult, String> nameCol = new TableColumn<>("Connection");
		nameCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getTargetName()));
		nameCol.setPrefWidth(200);

		TableColumn<MigrationResult, String> statusCol = new TableColumn<>("Result");
		statusCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().isSuccess() ? "Success" : "FAILED"));
		statusCol.setPrefWidth(80);

		TableColumn<MigrationResult, String> connCol = new TableColumn<>("Connections Written");
		connCol.setCellValueFactory(cd -> new SimpleStringProperty(String.valueOf(cd.getValue().getConnectionsWritten())));
		connCol.setPrefWidth(140);

		TableColumn<MigrationResult, String> cacheCol = new TableColumn<>("Cache Datasets Written");
		cacheCol.setCellValueFactory(cd -> new SimpleStringProperty(String.valueOf(cd.getValue().getCacheDataSetsWritten())));
		cacheCol.setPrefWidth(150);

		TableColumn<MigrationResult, String> messageCol = new TableColumn<>("Message");
		messageCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getMessage()));
		messageCol.setPrefWidth(320);

		table.getColumns().setAll(nameCol, statusCol, connCol, cacheCol, messageCol);
		table.setPrefHeight(360);

		root = new VBox(10, statusLabel, table);
		root.setPadding(new Insets(16));
		VBox.setVgrow(table, Priority.ALWAYS);
	}

	@Override
	public Node getView() {
		return root;
	}

	@Override
	public String getTitle() {
		return "Migration Results";
	}

	@Override
	public boolean isTerminal() {
		return true;
	}

	@Override
	public String nextButtonLabel() {
		return "Close";
	}

	@Override
	public void onShow(WizardContext ctx) {
		if (ran) {
			return;
		}
		ran = true;
		statusLabel.setText("Migrating...");
		// The table is emptied before the worker starts, so no rows are shown until results
		// arrive.
		table.setItems(FXCollections.observableArrayList());

		// The migration runs on a worker thread, so the window keeps painting and answering while
		// it works. The results are handed back to the JavaFX application thread, which updates the
		// table and label. The thread is not a daemon, so closing the window lets it finish.
		new Thread(() -> {
			// Both folders are dereferenced here, so an earlier step must have set them in the
			// context.
			List<MigrationResult> results = ctx.migrationService.migrate(
					ctx.getSourceFolder().getAbsolutePath(),
					ctx.getDestFolder().getAbsolutePath(),
					ctx.getGroups());
			Platform.runLater(() -> {
				// The results are stored in the context on the application thread, together with
				// the table update.
				ctx.setResults(results);
				table.setItems(FXCollections.observableArrayList(results));
				// A failure is any result whose isSuccess is false; for example, 4 results with
				// one failure show "4 group(s) processed, 1 failure(s)."
				long failures = results.stream().filter(r -> !r.isSuccess()).count();
				statusLabel.setText(results.size() + " group(s) processed, " + failures + " failure(s).");
			});
		}, "data-selection-migration").start();
	}
}
