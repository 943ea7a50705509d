/*
 * Opens the Processing Option Upgrade window only when ToolKitMain.processArguments returns true;
 * otherwise the program ends after the console handling.
 */
package com.galtavo.application.processingoptionupgrade;

import com.galtavo.application.toolkit.ToolKitMain;

import javafx.application.Application;

/** Start of the Processing Option Upgrade Utility. */
public class ProcessingOptionUpgradeMain {

    public static void main(String[] args) {
        if (ToolKitMain.processArguments(args)) {
            Application.launch(ProcessingOptionUpgradeApplication.class, args);
        }
    }
}
