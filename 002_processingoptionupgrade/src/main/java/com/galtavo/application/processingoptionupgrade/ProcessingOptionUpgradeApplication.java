/*
 * Fills in the fields inherited from ToolKitApplication that name this utility, set its version
 * and point at its wizard FXML layout, and it registers no application databases.
 */
package com.galtavo.application.processingoptionupgrade;

import com.galtavo.application.toolkit.ui.ToolKitApplication;

import java.util.TreeMap;

public class ProcessingOptionUpgradeApplication extends ToolKitApplication {

    @Override
    protected void applicationDefinition() {
        APPLICATION_NAME = "CAT Processing Option Upgrade Utility";
        APPLICATION_CODE = "catProcessingOptionUpgrade";
        APPLICATION_VERSION = "1.00";
        fxmlControllerDocument = "/com/galtavo/application/processingoptionupgrade/WizardMain.fxml";
        disableLicense = true;
        disableClose = false;
    }

    @Override
    protected void initializeApplicationDatabases() throws Exception {
        // The map stays empty because SourceDbReader and DestDbWriter open their own Derby
        // connections.
        databaseObjects = new TreeMap<>();
        properInitilization = true;
    }
}
