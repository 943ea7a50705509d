package com.galtavo.application.toolkit.ui;

import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Base of the toolkit's desktop programs. A subclass names itself and its window in
 * applicationDefinition() and prepares its databases in initializeApplicationDatabases(); start
 * then opens the FXML document named by fxmlControllerDocument in a window titled with the name
 * and version.
 */
public abstract class ToolKitApplication extends Application {

    protected String APPLICATION_NAME;
    protected String APPLICATION_CODE;
    protected String APPLICATION_VERSION;
    protected String fxmlControllerDocument;
    protected boolean disableLicense;
    protected boolean disableClose;
    protected Map<String, Object> databaseObjects;
    protected boolean properInitilization;

    /** Sets the name, code, version, FXML document and switches of the program. */
    protected abstract void applicationDefinition();

    /** Prepares the program's own databases and sets properInitilization when they are ready. */
    protected abstract void initializeApplicationDatabases() throws Exception;

    @Override
    public void start(Stage stage) throws Exception {
        applicationDefinition();
        try {
            initializeApplicationDatabases();
        } catch (Exception ex) {
            ex.printStackTrace();
            properInitilization = false;
        }
        if (!properInitilization) {
            System.out.println("Unable to initialize " + APPLICATION_NAME);
            Platform.exit();
            return;
        }

        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlControllerDocument));
        Parent root = loader.load();
        ToolKitMainController controller = loader.getController();
        stage.setTitle(APPLICATION_NAME + " " + APPLICATION_VERSION);
        stage.setScene(new Scene(root));
        if (!disableClose) {
            stage.setOnCloseRequest(event -> {
                // The controller decides; the window stays open when it does not end the program.
                event.consume();
                controller.exitAction();
            });
        }
        stage.show();
    }
}
