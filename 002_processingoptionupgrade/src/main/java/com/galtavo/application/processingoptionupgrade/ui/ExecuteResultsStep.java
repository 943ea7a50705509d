/*
 * Runs the migration for the selected connections on a background thread the first time this step
 * is shown. Each progress line goes into a read-only text area as it arrives, and the finished
 * results fill a table with one row per connection. The running property is also what nextDisabled
 * returns, so Close stays disabled until the worker has posted its results. The ran flag makes
 * every later onShow do nothing. The worker changes the UI only through Platform.runLater, because
 * JavaFX controls must be changed on the FX thread.
 */
package com.galtavo.application.processingoptionupgrade.ui;

import com.galtavo.application.processingoptionupgrade.model.MigrationResult;
import com.galtavo.application.processingoptionupgrade.model.OldConnection;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Wizard step: runs the migration exactly once, off the JavaFX thread, shows its progress lines
 * while it runs and one row per connection when it ends.
 */
public class ExecuteResultsStep implements WizardStep {

    private final TableView<MigrationResult> table = new TableView<>();
    private final TextArea progressArea = new TextArea();
    private final Label statusLabel = new Label();
    /**
     * True from the start of onShow until the results are posted. The wizard reads it through
     * nextDisabled, so the terminal Close button cannot be pressed while the migration is still
     * writing.
     */
    private final BooleanProperty running = new SimpleBooleanProperty(false);
    private final VBox root;
    /**
     * Set on the first onShow and only read or written on the FX thread. Showing the step again
     * therefore never starts a second migration against the same destination folder.
     */
    private boolean ran = false;

    public ExecuteResultsStep() {
        TableColumn<MigrationResult, String> nameCol = new TableColumn<>("Connection");
        nameCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().connectionName()));
        nameCol.setPrefWidth(180);

        TableColumn<MigrationResult, String> statusCol = new TableColumn<>("Result");
        // Any result whose success flag is false shows as FAILED, and every other result shows as
        // Success.
        statusCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().success() ? "Success" : "FAILED"));
        statusCol.setPrefWidth(80);

        TableColumn<MigrationResult, String> verCol = new TableColumn<>("Version Rows");
        verCol.setCellValueFactory(cd -> new SimpleStringProperty(String.valueOf(cd.getValue().versionRowsCopied())));
        verCol.setPrefWidth(100);

        TableColumn<MigrationResult, String> dataCol = new TableColumn<>("Data Rows");
        dataCol.setCellValueFactory(cd -> new SimpleStringProperty(String.valueOf(cd.getValue().dataRowsCopied())));
        dataCol.setPrefWidth(100);

        TableColumn<MigrationResult, String> messageCol = new TableColumn<>("Message");
        messageCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().message()));
        messageCol.setPrefWidth(460);

        table.getColumns().setAll(nameCol, statusCol, verCol, dataCol, messageCol);
        progressArea.setEditable(false);
        progressArea.setPrefRowCount(6);

        // The VBox puts 10 pixels between the status label, the progress lines and the table. Only
        // the table is given Vgrow, so it takes all the extra height and the progress area keeps
        // its six-row preferred size.
        root = new VBox(10, statusLabel, progressArea, table);
        root.setPadding(new Insets(16));
        VBox.setVgrow(table, Priority.ALWAYS);
    }

    @Override public Node getView() { return root; }
    @Override public String getTitle() { return "Migration Results"; }
    @Override public boolean isTerminal() { return true; }
    @Override public String nextButtonLabel() { return "Close"; }
    /**
     * The WizardStep contract reads this after onShow, so the wizard sees running already set to
     * true and disables Close from the start.
     */
    @Override public ObservableBooleanValue nextDisabled() { return running; }

    @Override
    public void onShow(WizardContext ctx) {
        if (ran) {
            return;
        }
        ran = true;
        running.set(true);
        statusLabel.setText("Migrating...");
        // The selection is read on the FX thread before the thread starts. The worker therefore
        // migrates a fixed list, unaffected by later ticks.
        List<OldConnection> selected = ctx.getSelectedConnections();
        Thread worker = new Thread(() -> {
            // The callback is invoked on the worker thread. Each line is posted with runLater, so
            // lines are appended on the FX thread in the order they were posted.
            List<MigrationResult> results = ctx.migrationService.migrate(ctx.getDestFolder(), selected,
                    ctx.isBackup(), line -> Platform.runLater(() -> progressArea.appendText(line + "\n")));
            Platform.runLater(() -> {
                table.setItems(FXCollections.observableArrayList(results));
                // Counts the results with success false. For example, three results with one
                // failure give "3 connection(s) processed, 1 failure(s).".
                long failures = results.stream().filter(r -> !r.success()).count();
                statusLabel.setText(results.size() + " connection(s) processed, " + failures + " failure(s).");
                running.set(false);
            });
        }, "processing-option-migration");
        // A daemon thread does not keep the JVM alive, so a worker that is still running does not
        // hold the process open after the application exits.
        worker.setDaemon(true);
        worker.start();
    }
}
