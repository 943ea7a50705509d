package com.galtavo.application.dataselectionupgrade.service;

import com.galtavo.application.dataselectionupgrade.db.DestDbWriter;
import com.galtavo.application.dataselectionupgrade.db.SourceDbReader;
import com.galtavo.application.dataselectionupgrade.model.CacheTableInfo;
import com.galtavo.application.dataselectionupgrade.model.MergeGroup;
import com.galtavo.application.dataselectionupgrade.model.MigrationResult;
import com.galtavo.application.dataselectionupgrade.model.OldConnection;
import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Orchestrates the copy run: for every included group, writes one merged connection row
 * and, per old connection that actually carried a cache-table snapshot, the matching ver/data
 * table pair and its cache dataset row.
 *
 * <p>Each group is its own transaction: a failure rolls back that group only and the remaining
 * groups still run. The source connection is only read from.
 */
public class MigrationService {

    /** Status value written for each copied cache dataset. */
    public static final int STATUS_COMPLETE = 1;

    /** Connection type written for each copied cache dataset; fixed to E1 XML for this upgrade tool. */
    public static final String CONN_TYPE_LABEL = "E1 XML";

    private final SourceDbReader sourceReader = new SourceDbReader();

    private final DestDbWriter destWriter = new DestDbWriter();

    /**
     * Runs every group. Opens both databases itself; a failure opening either database returns a
     * single failed sentinel result rather than throwing.
     */
    public List<MigrationResult> migrate(String sourcePath, String destPath, List<MergeGroup> groups) {
        List<MigrationResult> results = new ArrayList<>();
        Connection sourceConn = null;
        Connection destConn = null;
        try {
            // If opening the destination fails, the source is already open; the finally block
            // still closes it.
            sourceConn = sourceReader.open(sourcePath);
            destConn = destWriter.open(destPath);

            // migrateOneGroup catches its own SQL errors, so the catch below only sees failures
            // from opening the databases. In that case the sentinel is the only result.
            for (MergeGroup group : groups) {
                results.add(migrateOneGroup(sourceConn, destConn, group));
            }
        } catch (SQLException ex) {
            results.add(new MigrationResult("(setup)", false,
                    "Could not open source/destination database: " + ex.getMessage(), 0, 0));
        } finally {
            sourceReader.closeQuietly(sourceConn);
            destWriter.closeQuietly(destConn);
            // Shut the embedded engine down so the written data is flushed to disk.
            EmbeddedDbHelper.shutdownEmbeddedDatabase(sourcePath);
            EmbeddedDbHelper.shutdownEmbeddedDatabase(destPath);
        }
        return results;
    }

    private MigrationResult migrateOneGroup(Connection sourceConn, Connection destConn, MergeGroup group) {
        String targetName = group.getTargetName();

        // An excluded group counts as a success with zero counts.
        if (!group.isIncluded()) {
            return new MigrationResult(targetName, true, "Skipped (excluded by user).", 0, 0);
        }
        List<OldConnection> included = group.getIncludedConnections();
        if (included.isEmpty()) {
            return new MigrationResult(targetName, false,
                    "No connections selected for this group — skipped.", 0, 0);
        }

        try {
            // With auto-commit off, the connection row, the cache tables and the dataset rows of
            // one group commit or roll back together.
            destConn.setAutoCommit(false);

            // The merged connection row.
            if (destWriter.connectionExists(destConn, targetName)) {
                throw new SQLException("A connection named '" + targetName + "' already exists in the destination database.");
            }
            // This is the latest non-null last load, or null when every member lacks one.
            LocalDateTime mergedLastLoad = included.stream()
                    .map(OldConnection::getLastLoad).filter(Objects::nonNull)
                    .max(LocalDateTime::compareTo).orElse(null);
            // Distinct non-blank values are kept in member order, e.g. A, B, A gives "A,B".
            String mergedLastSystem = included.stream()
                    .map(OldConnection::getLastSystem).filter(s -> s != null && !s.isBlank())
                    .distinct()
                    .collect(Collectors.joining(","));
            // The cut can end in the middle of a value.
            if (mergedLastSystem.length() > 50) {
                // Cap the merged value at 50 characters.
                mergedLastSystem = mergedLastSystem.substring(0, 50);
            }
            // The password comes from the member with the latest last load; a null last load ranks
            // lowest. The list is non-empty here, so orElse is only a fallback.
            OldConnection newest = included.stream()
                    .max((a, b) -> compareNullsFirst(a.getLastLoad(), b.getLastLoad()))
                    .orElse(included.get(0));
            destWriter.insertConnection(destConn, targetName, group.getEnvironment(), group.getServer(),
                    group.getUserId(), newest.getPassword(), group.getPort(),
                    mergedLastLoad, mergedLastSystem);

            // One cache dataset per member that actually carried a snapshot.
            int cacheDataSetsWritten = 0;
            for (OldConnection member : included) {
                CacheTableInfo info = member.getCacheInfo();
                if (info == null || !info.isFound()) {
                    // No snapshot, no cache dataset. The connection row above is still written
                    // even if every member's snapshot is absent.
                    continue;
                }
                String prefix = info.getTablePrefix();
                // Only the ver table is checked. Two members sharing a prefix make the second one
                // fail here, which rolls back the whole group.
                if (destWriter.tableExists(destConn, prefix + "ver")) {
                    // Fail on an existing cache table rather than silently overwrite it.
                    throw new SQLException("Cache table '" + prefix + "ver' already exists in the destination database.");
                }
                destWriter.createCacheTables(destConn, prefix);
                copyCacheRows(sourceConn, destConn, prefix);

                // Each dataset row carries that member's own last load, last system and name, and
                // is linked to the merged connection by target name.
                destWriter.insertCacheDataSet(destConn, targetName,
                        member.getLastLoad(), member.getLastSystem(),
                        STATUS_COMPLETE, 0, CONN_TYPE_LABEL, prefix, member.getName());
                cacheDataSetsWritten++;
            }

            destConn.commit();
            // The message counts the old connections merged; one connection row is written per group.
            return new MigrationResult(targetName, true,
                    "Migrated " + included.size() + " connection(s), " + cacheDataSetsWritten + " cache dataset(s).",
                    1, cacheDataSetsWritten);
        } catch (SQLException ex) {
            try {
                destConn.rollback();
            } catch (SQLException ignore) {
                // The original failure below is what matters, not a secondary rollback error.
            }
            // Counts are reported as zero because the rollback undid this group's writes.
            return new MigrationResult(targetName, false, ex.getMessage(), 0, 0);
        } finally {
            try {
                // The destination connection is shared across groups, so auto-commit is restored
                // after each one.
                destConn.setAutoCommit(true);
            } catch (SQLException ignore) {
                // Only matters for returning the shared connection to a clean state between groups.
            }
        }
    }

    /** Null-safe comparator — a null value (e.g. a missing last load) sorts first, never chosen as "newest". */
    private static int compareNullsFirst(LocalDateTime a, LocalDateTime b) {
        if (a == null) {
            return (b == null) ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /**
     * Streams ver + data rows from the source cache tables straight into the destination's freshly
     * created tables, one batch per table.
     */
    private void copyCacheRows(Connection sourceConn, Connection destConn, String prefix) throws SQLException {
        // The prefix is spliced into the SQL text, so it must form a valid table name.
        String verSelect = "SELECT ver_object, ver_name, ver_version, ver_description, ver_systemcode, "
                + "ver_lastmoduser, ver_lastmoddate, ver_error FROM " + prefix + "ver";
        String verInsert = "INSERT INTO " + prefix + "ver (ver_object, ver_name, ver_version, ver_description, "
                + "ver_systemcode, ver_lastmoduser, ver_lastmoddate, ver_error, ver_error_msg) "
                + "VALUES (?,?,?,?,?,?,?,?,'')";
        try (Statement selectSt = sourceConn.createStatement();
             ResultSet rs = selectSt.executeQuery(verSelect);
             PreparedStatement insert = destConn.prepareStatement(verInsert)) {
            while (rs.next()) {
                insert.setString(1, rs.getString(1));
                insert.setString(2, rs.getString(2));
                insert.setString(3, rs.getString(3));
                insert.setString(4, rs.getString(4));
                insert.setString(5, rs.getString(5));
                insert.setString(6, rs.getString(6));
                insert.setDate(7, rs.getDate(7));
                // getInt returns 0 for SQL NULL, so a null ver_error is copied as 0.
                insert.setInt(8, rs.getInt(8));
                insert.addBatch();
            }
            // Rows are sent as one batch per table. An empty source table sends an empty batch.
            insert.executeBatch();
        }

        String dataSelect = "SELECT data_object, data_version, data_row, data_dseltext FROM " + prefix + "data";
        String dataInsert = "INSERT INTO " + prefix + "data (data_object, data_version, data_row, data_dseltext) "
                + "VALUES (?,?,?,?)";
        try (Statement selectSt = sourceConn.createStatement();
             ResultSet rs = selectSt.executeQuery(dataSelect);
             PreparedStatement insert = destConn.prepareStatement(dataInsert)) {
            while (rs.next()) {
                int dataRow = rs.getInt(3);
                // The legacy dataSelection text is normalized on the way in.
                insert.setString(1, rs.getString(1));
                insert.setString(2, rs.getString(2));
                insert.setInt(3, dataRow);
                // The row number selects the prefix: row 0 gets Where and later rows get And.
                insert.setString(4, DataSelectionTextNormalizer.normalize(rs.getString(4), dataRow));
                insert.addBatch();
            }
            insert.executeBatch();
        } catch (SQLException ex) {
            // SQLSTATE 42X05 = table does not exist. A missing data table is tolerated; the ver rows
            // above are still copied. Anything else is a real failure and rolls back the whole group
            // via the caller's rollback.
            if (ex.getSQLState() == null || !ex.getSQLState().startsWith("42X05")) {
                throw ex;
            }
        }
    }
}
