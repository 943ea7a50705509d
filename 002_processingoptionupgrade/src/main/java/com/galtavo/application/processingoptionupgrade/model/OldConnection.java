package com.galtavo.application.processingoptionupgrade.model;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One connectionsv2 row read from the old database. The row is held generically - every
 * column as read plus its JDBC types - so the migration can write all shared columns verbatim into
 * connectionsv2 without having to model each column.
 */
public class OldConnection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Integer> sqlTypes = new LinkedHashMap<>();
    /**
     * New rows start included, so every selectable connection is ticked until the user clears it.
     */
    private final BooleanProperty included = new SimpleBooleanProperty(true);
    private CacheTableInfo cacheInfo;
    private List<OldCacheRow> cacheRows = List.of();
    private boolean existsInDestination;
    private int destCacheRecords;

    public void put(String column, Object value, int sqlType) {
        // Column names are stored upper-cased so lookups in any case match; a second put for the
        // same name in another case overwrites the first.
        values.put(column.toUpperCase(), value);
        sqlTypes.put(column.toUpperCase(), sqlType);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public int sqlType(String column) {
        // Columns that were never put default to VARCHAR, so a null for an unknown column is bound
        // as a character type.
        return sqlTypes.getOrDefault(column.toUpperCase(), Types.VARCHAR);
    }

    public String getName() {
        // A missing column gives null; a value read as another type makes the cast throw
        // ClassCastException.
        return (String) values.get("CONN_NAME");
    }

    public String getLastSystem() {
        return (String) values.get("CONN_LASTSYSTEM");
    }

    public Timestamp getLastLoad() {
        return (Timestamp) values.get("CONN_LASTLOAD");
    }

    public Integer getObjectType() {
        Object value = values.get("CONN_OBJECTTYPE");
        // Any numeric type is accepted. A missing or non-numeric value yields null, which the
        // migration turns into object type 0.
        return value instanceof Number n ? n.intValue() : null;
    }

    public BooleanProperty includedProperty() {
        return included;
    }

    public boolean isIncluded() {
        return included.get();
    }

    public void setIncluded(boolean value) {
        included.set(value);
    }

    public CacheTableInfo getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheInfo(CacheTableInfo cacheInfo) {
        this.cacheInfo = cacheInfo;
    }

    /**
     * The connection's cache builds in the old database, newest first.
     */
    public List<OldCacheRow> getCacheRows() {
        return cacheRows;
    }

    public void setCacheRows(List<OldCacheRow> cacheRows) {
        this.cacheRows = cacheRows;
    }

    public boolean isExistsInDestination() {
        return existsInDestination;
    }

    public void setExistsInDestination(boolean existsInDestination) {
        this.existsInDestination = existsInDestination;
    }

    public int getDestCacheRecords() {
        return destCacheRecords;
    }

    public void setDestCacheRecords(int destCacheRecords) {
        this.destCacheRecords = destCacheRecords;
    }

    /**
     * True when there is old cache to carry over: either cache records or cache tables with data.
     */
    public boolean hasCacheToMigrate() {
        return !cacheRows.isEmpty() || (cacheInfo != null && cacheInfo.hasData());
    }

    /**
     * A fresh migration adds the connection to the destination. A cache-only migration instead
     * attaches the old cache to a connection that exists there but has no cache records yet.
     */
    public boolean isCacheOnly() {
        // Example: it exists with 0 cache records and 2 old records gives cache-only, while it
        // exists with 0 records and nothing to carry over is skipped.
        return existsInDestination && destCacheRecords == 0 && hasCacheToMigrate();
    }

    /**
     * Whether the checkbox is meaningful: new or cache-only connections can be selected, while
     * everything else is skipped outright.
     */
    public boolean isSelectable() {
        return !existsInDestination || isCacheOnly();
    }

    /**
     * What the migration will do with this connection, shown in the upgrade worksheet.
     */
    public String getPlan() {
        if (existsInDestination && !isCacheOnly()) {
            return destCacheRecords > 0
                    ? "Skipped - already exists with " + destCacheRecords + " cache record(s) in the new database"
                    : "Skipped - already exists; nothing to migrate";
        }
        String prefix = existsInDestination ? "Existing connection kept as is - " : "Connection + ";
        boolean hasData = cacheInfo != null && cacheInfo.hasData();
        int records = cacheRows.size();
        if (records > 0) {
            // the newest record gets the cache table data; older ones are migrated as skeletons,
            // noted as having no cache data. When the tables are empty or missing every record is
            // a skeleton.
            int noData = hasData ? records - 1 : records;
            return prefix + records + " cache record(s): " + (hasData ? "newest gets its data" : "none has data")
                    + (noData > 0 ? ", " + noData + " noted as having no cache data" : "");
        }
        if (existsInDestination) {
            // Reached only for cache-only with no records, which means the old tables have data
            // because isCacheOnly requires cache to migrate.
            return prefix + "cache data";
        }
        if (hasData) {
            return "Connection + cache data";
        }
        if (cacheInfo != null && cacheInfo.found()) {
            return "Connection only (cache tables are empty)";
        }
        return "Connection only (no cache tables)";
    }

}
