package com.galtavo.application.dataselectionupgrade.model;

/**
 * Metadata for one cache dataset of an old connection. The actual cached rows are NOT held here;
 * ver/data rows are streamed source-to-destination during migration.
 */
public class CacheTableInfo {

    /** Base name of the ver/data tables. */
    private final String tablePrefix;

    private final boolean found;

    private final int versionRowCount;

    private final int dataRowCount;

    /**
     * Values are stored as given; nothing here checks the prefix against a real table or the
     * counts against each other.
     */
    public CacheTableInfo(String tablePrefix, boolean found, int versionRowCount, int dataRowCount) {
        this.tablePrefix = tablePrefix;
        this.found = found;
        this.versionRowCount = versionRowCount;
        this.dataRowCount = dataRowCount;
    }

    /** The prefix used to build the ver/data table names (e.g. {@code EMPLOYEE_}). */
    public String getTablePrefix() {
        return tablePrefix;
    }

    /** {@code true} when cache tables were found for this dataset. */
    public boolean isFound() {
        return found;
    }

    public int getVersionRowCount() {
        return versionRowCount;
    }

    public int getDataRowCount() {
        return dataRowCount;
    }

    /**
     * Table names are the prefix plus a fixed suffix, e.g. EMPLOYEE_ gives EMPLOYEE_ver and
     * EMPLOYEE_data.
     */
    public String getVerTableName() {
        return tablePrefix + "ver";
    }

    public String getDataTableName() {
        return tablePrefix + "data";
    }
}
