package com.galtavo.application.dataselectionupgrade.model;

/**
 * Outcome of migrating (or attempting to migrate) one {@link MergeGroup}. A failed group does not
 * abort the run; one of these is collected per group.
 */
public class MigrationResult {

    private final String targetName;

    private final boolean success;

    private final String message;

    private final int connectionsWritten;

    private final int cacheDataSetsWritten;

    /**
     * Counts are zero for skipped and failed groups, because a failed group's writes are rolled
     * back. A setup failure uses the target name (setup).
     */
    public MigrationResult(String targetName, boolean success, String message, int connectionsWritten,
            int cacheDataSetsWritten) {
        this.targetName = targetName;
        this.success = success;
        this.message = message;
        this.connectionsWritten = connectionsWritten;
        this.cacheDataSetsWritten = cacheDataSetsWritten;
    }

    public String getTargetName() {
        return targetName;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getConnectionsWritten() {
        return connectionsWritten;
    }

    public int getCacheDataSetsWritten() {
        return cacheDataSetsWritten;
    }
}
