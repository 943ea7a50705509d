/*
 * Drives a four-step JavaFX wizard in which one shared WizardContext is handed to each step as it
 * is shown and validated, so data gathered in earlier steps reaches later ones. Back and Next move
 * through the steps list by index. Next first asks the current step to validate and stops with an
 * error alert if it gets a message back. On a terminal step, Next exits the application instead of
 * advancing. F1 and the Help button show instructions read from a bundled text resource, and
 * saving settings cleans up the source reader's working copy.
 */
package com.galtavo.application.processingoptionupgrade;

import com.galtavo.application.processingoptionupgrade.ui.ExecuteResultsStep;
import com.galtavo.application.processingoptionupgrade.ui.ReviewConnectionsStep;
import com.galtavo.application.processingoptionupgrade.ui.SourceDestStep;
import com.galtavo.application.processingoptionupgrade.ui.SummaryStep;
import com.galtavo.application.processingoptionupgrade.ui.WizardContext;
import com.galtavo.application.processingoptionupgrade.ui.WizardStep;
import com.galtavo.application.toolkit.ui.ToolKitMainController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableBooleanValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;

public class WizardMainController extends ToolKitMainController {

    @FXML
    private StackPane contentPane;
    @FXML
    private Label stepTitleLabel;
    @FXML
    private Button backButton;
    @FXML
    private Button nextButton;
    @FXML
    private Button helpButton;

    /**
     * One instance is passed to every step's onShow and validate, so the steps exchange data only
     * through it.
     */
    private final WizardContext context = new WizardContext();
    private final List<WizardStep> steps = new ArrayList<>();
    private int currentIndex = 0;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The add order is the wizard order, and showStep numbers the steps from this list: for
        // example, index 2 shows "Step 3 of 4".
        steps.add(new SourceDestStep());
        steps.add(new ReviewConnectionsStep());
        steps.add(new SummaryStep());
        steps.add(new ExecuteResultsStep());

        backButton.setOnAction(e -> goBack());
        nextButton.setOnAction(e -> goNext());
        helpButton.setOnAction(e -> showHelp());
        // The pane has no scene yet while initialize runs, so the F1 handler is installed when a
        // scene arrives; setOnKeyPressed replaces any earlier key handler on that scene.
        contentPane.sceneProperty().addListener((obs, oldScene, scene) -> {
            if (scene != null) {
                scene.setOnKeyPressed(e -> {
                    if (e.getCode() == KeyCode.F1) showHelp();
                });
            }
        });

        showStep(0);
    }

    private void showStep(int index) {
        currentIndex = index;
        WizardStep step = steps.get(index);
        stepTitleLabel.setText("Step " + (index + 1) + " of " + steps.size() + ": " + step.getTitle());
        contentPane.getChildren().setAll(step.getView());
        // Back is off on the first step and on a terminal step, so a finished run cannot be
        // stepped back into.
        backButton.setDisable(index == 0 || step.isTerminal());
        nextButton.setText(step.nextButtonLabel());
        // The previous step's binding is removed first, because setting a bound property throws
        // and the old condition would otherwise keep controlling Next.
        nextButton.disableProperty().unbind();
        nextButton.setDisable(false);
        // nextDisabled is read after onShow, so whatever condition the step prepares while being
        // shown is the one bound; a null result leaves Next enabled.
        step.onShow(context);
        ObservableBooleanValue disabled = step.nextDisabled();
        if (disabled != null) {
            nextButton.disableProperty().bind(disabled);
        }
    }

    private void goBack() {
        if (currentIndex > 0) showStep(currentIndex - 1);
    }

    private void goNext() {
        WizardStep step = steps.get(currentIndex);
        String error = step.validate(context);
        if (error != null) {
            getErrorAlert("Cannot Continue", "Please resolve the following before continuing", error).showAndWait();
            return;
        }
        if (step.isTerminal()) {
            exitAction();
        } else {
            showStep(currentIndex + 1);
        }
    }

    private void showHelp() {
        String text;
        // The name resolves relative to this class's package; a missing resource gives null, which
        // is shown as a message instead of failing.
        try (InputStream in = WizardMainController.class.getResourceAsStream("upgrade-instructions.txt")) {
            text = in == null ? "The upgrade instructions were not found in this build."
                    : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            text = "The upgrade instructions could not be read: " + ex.getMessage();
        }
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefSize(680, 480);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, null, ButtonType.CLOSE);
        alert.setTitle("Upgrade Instructions");
        alert.setHeaderText("Processing Option Upgrade");
        alert.setResizable(true);
        alert.getDialogPane().setContent(area);
        // The owner is set only when the pane is in a scene, so the dialog attaches to the wizard
        // window when one exists.
        if (contentPane.getScene() != null) alert.initOwner(contentPane.getScene().getWindow());
        alert.showAndWait();
    }

    @Override
    public boolean closeValidation() {
        // Closing is always allowed, with no confirmation.
        return true;
    }

    @Override
    public void saveSettings() throws SQLException {
        // This shuts down the embedded source database and deletes its temporary working copy (see
        // SourceDbReader.cleanup).
        context.sourceReader.cleanup();
    }
}
