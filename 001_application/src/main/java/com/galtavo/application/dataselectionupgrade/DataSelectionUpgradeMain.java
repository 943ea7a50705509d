/*
 * Opens the Data Selection Upgrade window only when ToolKitMain.processArguments returns true, as
 * it does for no arguments; other arguments end at the console.
 */
package com.galtavo.application.dataselectionupgrade;

import com.galtavo.application.toolkit.ToolKitMain;

import javafx.application.Application;

/**
 * Start of the Data Selection Upgrade Utility.
 */
public class DataSelectionUpgradeMain
{
	public static void main(String[] args)
	{
		if (ToolKitMain.processArguments(args))
			Application.launch(DataSelectionUpgradeApplication.class, args);
	}
}
