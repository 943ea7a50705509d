package com.galtavo.application.toolkit.ui;

import java.sql.SQLException;

import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;

/**
 * Base of the controllers that the toolkit's FXML documents name. Closing the program goes through
 * exitAction(): closeValidation() may refuse it, saveSettings() runs before the program ends.
 */
public abstract class ToolKitMainController implements Initializable {

    /** Saves what the program keeps between runs; called once, just before the program ends. */
    public abstract void saveSettings() throws SQLException;

    /** Returns false to keep the program open. */
    public abstract boolean closeValidation();

    public Alert getErrorAlert(String title, String header, String content) {
        return getAlert(Alert.AlertType.ERROR, title, header, content);
    }

    public Alert getInfoAlert(String title, String header, String content) {
        return getAlert(Alert.AlertType.INFORMATION, title, header, content);
    }

    private Alert getAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.setResizable(true);
        return alert;
    }

    /** Ends the program unless closeValidation() refuses; settings are saved first. */
    public void exitAction() {
        if (!closeValidation()) {
            return;
        }
        try {
            saveSettings();
        } catch (SQLException ex) {
            // The program still ends; the failure is only reported.
            System.out.println("Unable to save settings");
            ex.printStackTrace();
        }
        Platform.exit();
    }
}
