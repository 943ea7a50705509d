/*
 * Drives a five-step wizard whose steps are built once, in a fixed order, and share one context
 * object. Only the current step's view sits in the content pane. Next asks the current step to
 * validate the context and moves on only when it gets null back; on a terminal step it exits the
 * application instead. Back moves one step down and is disabled on the first step and on terminal
 * steps. A help dialog loads help.txt from the classpath.
 */
package com.galtavo.application.dataselectionupgrade;

import com.galtavo.application.dataselectionupgrade.ui.CachePreviewStep;
import com.galtavo.application.dataselectionupgrade.ui.ExecuteResultsStep;
import com.galtavo.application.dataselectionupgrade.ui.ReviewGroupsStep;
import com.galtavo.application.dataselectionupgrade.ui.SourceDestStep;
import com.galtavo.application.dataselectionupgrade.ui.SummaryStep;
import com.galtavo.application.dataselectionupgrade.ui.WizardContext;
import com.galtavo.application.dataselectionupgrade.ui.WizardStep;
import com.galtavo.application.toolkit.ui.ToolKitMainController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

/**
 * Main controller for the Data Selection Upgrade wizard. Holds the shared
 * context, drives the Back/Next navigation, and dispatches steps as the user
 * advances.
 */
public class WizardMainController extends ToolKitMainController
{
	@FXML
	private StackPane contentPane;
	@FXML
	private Label stepTitleLabel;
	@FXML
	private Button helpButton;
	@FXML
	private Button backButton;
	@FXML
	private Button nextButton;

	/**
	 * Every step receives this same instance, so anything held in it survives moving back and
	 * forth between steps.
	 */
	private final WizardContext context = new WizardContext();
	private final List<WizardStep> steps = new ArrayList<>();
	/**
	 * Index into steps of the step on screen; showStep is the only place it is set.
	 */
	private int currentIndex = 0;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle)
	{
		// The order of these adds is the wizard order, and titles are numbered from it: index 2
		// shows "Step 3 of 5".
		steps.add(new SourceDestStep());
		steps.add(new ReviewGroupsStep());
		steps.add(new CachePreviewStep());
		steps.add(new SummaryStep());
		steps.add(new ExecuteResultsStep());
		helpButton.setOnAction(e -> showHelp());
		backButton.setOnAction(e -> goBack());
		nextButton.setOnAction(e -> goNext());
		showStep(0);
	}

	/**
	 * Shows the contents of help.txt in a read-only text area inside an info
	 * dialog and waits for it to be closed.
	 */
	private void showHelp()
	{
		String text;
		// The resource name resolves relative to this class's package. A null stream is turned
		// into an IOException so that the single catch block reports it.
		try (InputStream in = getClass().getResourceAsStream("help.txt"))
		{
			if (in == null)
				throw new IOException("help.txt was not found in the application.");
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			getErrorAlert("Help Unavailable", "Could not load the instructions",
					ex.getMessage()).showAndWait();
			return;
		}
		TextArea area = new TextArea(text);
		area.setEditable(false);
		area.setWrapText(true);
		area.setPrefSize(620, 420);
		// The content text is left empty because the text area replaces the dialog pane's content.
		Alert alert = getInfoAlert("Help", "Data Selection Upgrade Instructions", "");
		alert.getDialogPane().setContent(area);
		alert.showAndWait();
	}

	private void showStep(int index)
	{
		currentIndex = index;
		WizardStep step = steps.get(index);
		stepTitleLabel.setText("Step " + (index + 1) + " of " + steps.size() + ": " + step.getTitle());
		// setAll replaces the previous step's view, so the pane holds one view at a time.
		contentPane.getChildren().setAll(step.getView());
		// onShow runs every time a step is displayed, including on Back, after its view is
		// attached.
		step.onShow(context);
		// On a terminal step the user cannot go back, only go forward through Next.
		backButton.setDisable(index == 0 || step.isTerminal());
		nextButton.setText(step.nextButtonLabel());
	}

	private void goBack()
	{
		if (currentIndex > 0)
			showStep(currentIndex - 1);
	}

	private void goNext()
	{
		WizardStep step = steps.get(currentIndex);
		// A non-null result is the message shown to the user; null means the step accepts the
		// current context.
		String error = step.validate(context);
		if (error != null)
		{
			getErrorAlert("Cannot Continue", "Please resolve the following before continuing", error).showAndWait();
			return;
		}
		// Validation runs before this check, so a terminal step must also pass validate before
		// Next exits.
		if (step.isTerminal())
		{
			exitAction();
			return;
		}
		showStep(currentIndex + 1);
	}

	@Override
	public void saveSettings() throws SQLException
	{
		// Nothing is saved to the application database here.
	}

	@Override
	public boolean closeValidation()
	{
		// Always returns true, so closing never asks for confirmation.
		return true;
	}
}
