package com.galtavo.application.toolkit;

import com.galtavo.application.toolkit.database.license.ToolKitLicenseDatabase;

public abstract class ToolKitMain {

    /**
     * Handles the command line arguments of the Toolkit and returns true if the GUI
     * interface should be started
     *
     * @param args Command line arguments
     * @return true if application should continue and start the GUI interface
     */
    public static boolean processArguments(String[] args) {

        // The GUI starts only when there are no arguments, either null or empty. Any argument use
        // returns false, even a successful update.
        boolean run = false;
        if (args != null && args.length > 0) {
            // Accepts exactly two arguments with a case-sensitive "-u" first. Every other shape
            // prints the usage text.
            if (args.length == 2) {
                if (args[0].equals("-u"))
                    processUrlUpdate(args[1]);
                else
                    showUsage();
            } else
                showUsage();
        } else
            run = true;

        return run;

    }

    private static void showUsage() {

        System.out.println("CAT Tool Kit Usage");
        System.out.println("    1. Run without parameters, GUI user interface");
        System.out.println("    2. Run with -u <url> to update the license web service");
        System.out.println("       e.g. <executable> -u http://localhost/restApi");

    }

    private static void processUrlUpdate(String url) {

        // A failed update is reported on stdout and then swallowed. The caller still receives
        // false.
        try {
            ToolKitLicenseDatabase.updateLicenseUrl(url);
        } catch (Exception ex) {
            System.out.println("Unable to update License URL");
            ex.printStackTrace();
        }

    }

}
