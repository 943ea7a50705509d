/*
 * Sets up the toolkit application shell for the upgrade utility. It supplies the name, code,
 * version and FXML layout, sets the license and close flags, and starts with an empty database
 * map.
 */
package com.galtavo.application.dataselectionupgrade;

import com.galtavo.application.toolkit.ui.ToolKitApplication;

import java.util.TreeMap;

/**
 * Data Selection Upgrade Utility - Main Application Class
 */
public class DataSelectionUpgradeApplication extends ToolKitApplication
{
	/**
	 * Initialization needed for the application
	 */
	@Override
	protected void applicationDefinition()
	{
		APPLICATION_NAME = "CAT Data Selection Upgrade Utility";
		APPLICATION_CODE = "catDataSelectionUpgrade";
		APPLICATION_VERSION = "1.00";
		fxmlControllerDocument = "/com/galtavo/application/dataselectionupgrade/WizardMain.fxml";
		disableLicense = true;
		disableClose = false;
	}

	/**
	 * Initialize application databases
	 */
	@Override
	protected void initializeApplicationDatabases() throws Exception
	{
		// With an empty map, no application database is registered here; the db classes open the
		// source and destination Derby databases by path through DriverManager.
		databaseObjects = new TreeMap<>();
		properInitilization = true;
	}
}
