package com.galtavo.application.processingoptionupgrade.model;

/**
 * Summary of an old cache table pair inspected in the source database.
 *
 * @param tablePrefix     the prefix of the ver/data tables
 * @param found           the ver/data tables exist in the source database
 * @param versionRowCount row count of the ver table
 * @param dataRowCount    row count of the data table
 */
public record CacheTableInfo(String tablePrefix, boolean found, int versionRowCount, int dataRowCount) {

    public String verTable() {
        return tablePrefix + "ver";
    }

    public String dataTable() {
        return tablePrefix + "data";
    }

    /**
     * Only the data table's row count decides this, so a found pair with version rows but no data
     * rows counts as having no data.
     */
    public boolean hasData() {
        return found && dataRowCount > 0;
    }

}
