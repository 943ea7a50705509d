package com.galtavo.application.processingoptionupgrade.model;

/**
 * Outcome of migrating one connection.
 *
 * @param connectionName    the connection name
 * @param success           true when everything was written and committed
 * @param message           human readable summary or failure reason
 * @param versionRowsCopied number of rows copied into the destination ver table
 * @param dataRowsCopied    number of rows copied into the destination data table
 */
public record MigrationResult(String connectionName, boolean success, String message,
                              int versionRowsCopied, int dataRowsCopied) {

    /**
     * Used for skipped connections and for setup errors named "(setup)"; both report zero rows
     * copied.
     */
    public static MigrationResult failure(String name, String message) {
        return new MigrationResult(name, false, message, 0, 0);
    }

}
