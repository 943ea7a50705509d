package com.galtavo.application.processingoptionupgrade.service;

import com.galtavo.application.processingoptionupgrade.db.DestDbWriter;
import com.galtavo.application.processingoptionupgrade.db.SourceDbReader;
import com.galtavo.application.processingoptionupgrade.model.CacheTableInfo;
import com.galtavo.application.processingoptionupgrade.model.MigrationResult;
import com.galtavo.application.processingoptionupgrade.model.OldCacheRow;
import com.galtavo.application.processingoptionupgrade.model.OldConnection;
import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies the selected old connections and their cache into the new database.
 *
 * <p>Each old cache record becomes a new cache data set named after its start time (see
 * {@link DestDbWriter}). Only the newest one gets the old cache table data; the others are noted
 * as having no cache data. When there are no records but the cache tables have data, one record is
 * made from the connection's own columns. Cache errors are copied only when the source has them
 * and the new database has a CACHE_ERRORS table.
 */
public class MigrationService {

    private static final Logger LOGGER = Logger.getLogger(MigrationService.class.getName());

    /**
     * Rows per executeBatch call in copyTable, and also the interval between progress reports.
     */
    private static final int BATCH_SIZE = 1000;

    private final SourceDbReader reader;
    private final DestDbWriter writer;

    private static final String NO_DATA = "No cache data";

    public MigrationService(SourceDbReader reader, DestDbWriter writer) {
        this.reader = reader;
        this.writer = writer;
    }

    /**
     * Migrates the selected connections. The destination folder is backed up and its database
     * closed first when requested; every connection is migrated in its own transaction so one
     * failure does not abandon the rest. A connection whose name already exists in the destination
     * is skipped (and reported) rather than overwritten - unless it exists with no cache records,
     * in which case only the old cache is migrated onto it.
     *
     * @param status progress line receiver
     * @return one result per selected connection, in the order given, plus any setup failure
     */
    public List<MigrationResult> migrate(File destFolder, List<OldConnection> selected, boolean backup,
                                         Consumer<String> status) {
        List<MigrationResult> results = new ArrayList<>();
        String destPath = destFolder.getAbsolutePath();
        if (backup) {
            status.accept("Backing up the new database folder...");
            writer.shutdown(destPath); // close the database so the backup is complete
            try {
                File backupFolder = writer.backup(destFolder);
                status.accept("Backup written to " + backupFolder.getAbsolutePath());
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Backup failed", e);
                results.add(MigrationResult.failure("(setup)",
                        "Backup failed, so nothing was migrated: " + e.getMessage()));
                // Returning here skips the try/finally below, so the reader is cleaned up
                // directly; the destination was already shut down above.
                reader.cleanup();
                return results;
            }
        }

        Connection src = null;
        Connection dst = null;
        try {
            src = reader.open();
            dst = writer.open(destPath);
            // Manual commit lets each connection's inserts be committed or rolled back as one unit
            // in migrateOne.
            dst.setAutoCommit(false);

            // Read once and reused for every connection.
            Set<String> connectionColumns = writer.columnsOf(dst, "connectionsv2");
            Set<String> cacheColumns = writer.columnsOf(dst, "cachedatasets");
            // Checked once for all connections; cache errors are copied only when both databases
            // support them.
            boolean copyErrors = reader.hasCacheErrors(src) && writer.tableNames(dst).contains("CACHE_ERRORS");

            for (OldConnection connection : selected) {
                status.accept("Migrating " + connection.getName() + "...");
                results.add(migrateOne(src, dst, connection, connectionColumns, cacheColumns, copyErrors, status));
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Migration setup failed", e);
            results.add(MigrationResult.failure("(setup)", e.getMessage()));
        } finally {
            EmbeddedDbHelper.closeConnection(src);
            EmbeddedDbHelper.closeConnection(dst);
            // Runs after a setup failure too, so the destination database is shut down whatever
            // happened.
            writer.shutdown(destPath);
            reader.cleanup();
        }
        return results;
    }

    private MigrationResult migrateOne(Connection src, Connection dst, OldConnection connection,
                                       Set<String> connectionColumns, Set<String> cacheColumns,
                                       boolean copyErrors, Consumer<String> status) {
        String name = connection.getName();
        try {
            // A connection already in the destination is not overwritten - unless it has no cache
            // records, in which case the old cache is migrated onto it. A connection that already
            // has cache records is skipped whole so re-running does not multiply the records.
            boolean existing = writer.connectionExists(dst, name);
            if (existing) {
                int records = writer.countCacheRecords(dst, name);
                // The worksheet snapshot and the live check must agree. A connection that appeared
                // since the worksheet was built, now has records, or has nothing to bring is
                // refused.
                if (!connection.isExistsInDestination() || records > 0 || !connection.hasCacheToMigrate()) {
                    // Nothing has been written for this connection yet; the rollback ends the open
                    // transaction before returning.
                    dst.rollback();
                    return MigrationResult.failure(name, records > 0
                            ? "The connection already has " + records + " cache record(s) in the new database."
                            : "A connection with this name already exists in the new database.");
                }
            } else {
                writer.insertConnection(dst, connection, connectionColumns);
            }

            // At most one cache data set carries the data: the newest record, or one made from the
            // connection's columns when there are no records but the tables have data.
            CacheTableInfo info = connection.getCacheInfo();
            boolean sharedHasData = info != null && info.hasData();
            List<OldCacheRow> rows = connection.getCacheRows();
            if (rows.isEmpty() && sharedHasData) {
                // Without a last load time, the synthesized record is stamped with the current
                // time.
                Timestamp started = connection.getLastLoad() != null
                        ? connection.getLastLoad() : Timestamp.valueOf(LocalDateTime.now());
                Integer objectType = connection.getObjectType();
                // Old id -1 marks the synthesized record, so the oldId check below never looks up
                // cache errors for it.
                rows = List.of(new OldCacheRow(-1L, started, connection.getLastSystem(),
                        OldCacheRow.COMPLETE, objectType != null ? objectType : 0, null, 0));
            }

            int verRows = 0;
            int dataRows = 0;
            // only one cache data set keeps the data, every other migrated record is noted as
            // having no cache data
            int noData = 0;
            int errorsCopied = 0;
            for (int i = 0; i < rows.size(); i++) {
                OldCacheRow row = rows.get(i);
                // Rows are newest first, so only index 0 can receive the table data, and only when
                // the shared tables have rows.
                boolean hasData = i == 0 && sharedHasData;
                Timestamp started = row.started() != null ? row.started() : Timestamp.valueOf(LocalDateTime.now());

                String description = name + " " + DestDbWriter.stamp(started) + " (upgraded)";
                if (!hasData) {
                    noData++;
                    description += " - " + NO_DATA + (i == 0
                            ? ": the old cache tables were empty or missing."
                            : ": this build's data was replaced by a later build before the upgrade.");
                }

                long newId = writer.insertCacheDataSet(dst, name, started, row.systemCode(),
                        mapStatus(row.status(), hasData), row.objectType(), row.durationSeconds(),
                        description, cacheColumns);

                if (hasData) {
                    // The new tables are named from the new cache data set id; base plus "ver" and
                    // "data" gives the two names used below.
                    String base = writer.createCacheTables(dst, newId);
                    verRows = copyTable(src, info.verTable(), dst, base + "ver", DestDbWriter.VER_COLUMNS, null);
                    dataRows = copyTable(src, info.dataTable(), dst, base + "data", DestDbWriter.DATA_COLUMNS,
                            copied -> status.accept("Migrating " + name + ": " + copied + " of "
                                    + info.dataRowCount() + " data rows"));
                    // replace missing ver_error values with 0
                    try (Statement st = dst.createStatement()) {
                        st.executeUpdate("UPDATE " + base + "ver SET ver_error = 0 WHERE ver_error IS NULL");
                    }
                }
                if (copyErrors && row.oldId() >= 0 && row.errorCount() > 0) {
                    errorsCopied += writer.copyCacheErrors(src, row.oldId(), dst, newId);
                }
            }

            // One commit per connection, so a failure in any record also rolls back the connection
            // insert and its earlier cache records.
            dst.commit();
            // Example: 3 rows with the newest carrying data reads "1 with data, 2 noted as having
            // no cache data".
            String message = rows.isEmpty() ? "Connection copied (no cache records or data to migrate)."
                    : (existing ? "Cache records added to the existing connection: " + rows.size() + " copied; "
                    : "Connection and " + rows.size() + " cache record(s) copied; ")
                    + (rows.size() - noData) + " with data, " + noData + " noted as having no cache data"
                    + (errorsCopied > 0 ? "; " + errorsCopied + " cache error(s) kept" : "") + ".";
            return new MigrationResult(name, true, message, verRows, dataRows);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Migration failed for " + name, e);
            try {
                // dst is open here because migrateOne is only called after writer.open succeeded.
                dst.rollback();
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "Rollback failed for " + name, ex);
            }
            return MigrationResult.failure(name, e.getMessage());
        }
    }

    /**
     * An old IN_PROGRESS or CANCELLED status becomes 3 when the data carried over, else 2; every
     * other status is kept as it is.
     */
    private static int mapStatus(int oldStatus, boolean hasData) {
        if (oldStatus == OldCacheRow.IN_PROGRESS || oldStatus == OldCacheRow.CANCELLED) {
            // Example: a cancelled build whose data was carried over becomes 3; without its data
            // it becomes 2.
            return hasData ? 3 : 2;
        }
        return oldStatus;
    }

    /**
     * Copies the wanted columns that the source table has, reading with a plain SELECT and
     * writing in batched INSERTs.
     *
     * @return the number of rows copied
     */
    private int copyTable(Connection src, String srcTable, Connection dst, String dstTable, String[] wanted,
                          Consumer<Integer> progress) throws SQLException {
        Set<String> available = writer.columnsOf(src, srcTable);
        List<String> columns = new ArrayList<>();
        for (String column : wanted) {
            // Source columns are matched upper-cased. Wanted columns the source lacks are left out
            // of both the SELECT and the INSERT.
            if (available.contains(column.toUpperCase())) {
                columns.add(column);
            }
        }
        String insert = "INSERT INTO " + dstTable + " (" + String.join(", ", columns)
                + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";

        int copied = 0;
        try (Statement select = src.createStatement();
             ResultSet rs = select.executeQuery("SELECT " + String.join(", ", columns) + " FROM " + srcTable);
             PreparedStatement ps = dst.prepareStatement(insert)) {
            // Types come from the source result set, so a null is bound with its source column's
            // SQL type.
            ResultSetMetaData meta = rs.getMetaData();
            int pending = 0;
            while (rs.next()) {
                for (int i = 1; i <= columns.size(); i++) {
                    Object value = rs.getObject(i);
                    if (value == null) {
                        ps.setNull(i, meta.getColumnType(i));
                    } else {
                        ps.setObject(i, value);
                    }
                }
                ps.addBatch();
                copied++;
                // Progress is reported only after full batches, so a table under 1000 rows reports
                // nothing, and the last partial batch reports nothing either.
                if (++pending == BATCH_SIZE) {
                    ps.executeBatch();
                    pending = 0;
                    if (progress != null) {
                        progress.accept(copied);
                    }
                }
            }
            // Flushes the remainder; for example, 2500 rows run as batches of 1000, 1000 and 500.
            if (pending > 0) {
                ps.executeBatch();
            }
        }
        return copied;
    }

}
