/*
 * Reads a Derby database through a temporary copy of the selected folder, so JDBC never opens the
 * original folder. prepareWorkingCopy must run before open, and cleanup shuts the copy's database
 * down and deletes the copy; the fields record which folder was copied and whether Derby booted
 * it. checkOldLayout accepts only databases that have connectionsv2 but neither per-run cache
 * tables nor a cache_description column. readConnections then loads every connection row with all
 * its columns, that connection's cachedatasets rows with error counts, and row counts of its
 * name-derived ver/data tables.
 */
package com.galtavo.application.processingoptionupgrade.db;

import com.galtavo.application.processingoptionupgrade.model.CacheTableInfo;
import com.galtavo.application.processingoptionupgrade.model.OldCacheRow;
import com.galtavo.application.processingoptionupgrade.model.OldConnection;
import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;
import com.taylordsoft.utilities.string.StringManipulation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** JDBC reader for a database folder (old layout or new layout). */
public class SourceDbReader {

    public static final String TABLE_CONNECTIONS = "connectionsv2";
    public static final String TABLE_CACHE_DATASETS = "cachedatasets";

    /**
     * workingRoot is the temp directory and workingDb its source subfolder holding the copy;
     * cleanup resets all four fields together.
     */
    private Path workingRoot;
    private Path workingDb;
    private File copiedFrom;
    private boolean booted;

    // Quick check that the folder holds a Derby database.
    public boolean looksLikeDerbyDatabase(File folder) {
        // This only checks for the service.properties file found in a Derby database directory;
        // nothing is opened.
        return folder != null && folder.isDirectory() && new File(folder, "service.properties").isFile();
    }

    /** Copies the selected folder to a temp working directory (idempotent per folder). */
    public void prepareWorkingCopy(File original) throws IOException {
        // The copy is reused when the same folder (compared by path) is chosen again and is still
        // on disk; any other folder first discards the old copy.
        if (workingDb != null && original.equals(copiedFrom) && Files.isDirectory(workingDb)) return;
        cleanup();
        workingRoot = Files.createTempDirectory("processingoptionupgrade");
        workingDb = workingRoot.resolve("source");
        FolderCopier.copy(original.toPath(), workingDb, true);
        copiedFrom = original;
        Path root = workingRoot;
        // A shutdown hook also deletes this root in case cleanup never runs. Capturing root
        // instead of the field keeps the hook aimed at this copy after cleanup nulls the field,
        // and each new copy adds its own hook.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FolderCopier.deleteQuietly(root)));
    }

    /** Opens a JDBC connection to the working copy. Caller closes it; shut down via cleanup(). */
    public Connection open() throws SQLException {
        EmbeddedDbHelper.loadDerbyDriver();
        // booted records that Derby now has this database open, so cleanup knows a shutdown is
        // needed.
        Connection conn = DriverManager.getConnection("jdbc:derby:" + workingDb.toAbsolutePath());
        booted = true;
        return conn;
    }

    public void cleanup() {
        // The shutdown comes before the deletion so Derby releases the copy's files first; without
        // a prior open there is nothing to shut down.
        if (workingDb != null && booted) {
            EmbeddedDbHelper.shutdownEmbeddedDatabase(workingDb.toAbsolutePath().toString());
        }
        FolderCopier.deleteQuietly(workingRoot);
        workingRoot = null;
        workingDb = null;
        copiedFrom = null;
        booted = false;
    }

    public Set<String> tableNames(Connection conn) throws SQLException {
        Set<String> names = new HashSet<>();
        DatabaseMetaData meta = conn.getMetaData();
        try (ResultSet tables = meta.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (tables.next()) names.add(tables.getString("TABLE_NAME").toUpperCase());
        }
        return names;
    }

    /** Null when the connection looks like an OLD-layout database, otherwise the rejection reason. */
    public String checkOldLayout(Connection conn) throws SQLException {
        Set<String> tables = tableNames(conn);
        // tableNames returns upper-case names, so each constant is upper-cased before the
        // comparison.
        if (!tables.contains(TABLE_CONNECTIONS.toUpperCase())) {
            return "This database has no connectionsv2 table, so it is not a Processing Option Analyzer database.";
        }
        // The current layout shows as a table named like CACHE42VER or CACHE7DATA (digits between
        // CACHE and the suffix) or as a cache_description column; either one rejects the database.
        boolean perRunTables = tables.stream().anyMatch(t -> t.matches("CACHE\\d+(VER|DATA)"));
        boolean hasDescription = tables.contains(TABLE_CACHE_DATASETS.toUpperCase())
                && columnsOf(conn, TABLE_CACHE_DATASETS).contains("CACHE_DESCRIPTION");
        if (perRunTables || hasDescription) {
            return "This database already has the current layout (each cache run has its own tables), "
                    + "so there is nothing to upgrade. Select the earlier-layout settings folder.";
        }
        return null;
    }

    private Set<String> columnsOf(Connection conn, String table) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + table + " FETCH FIRST 1 ROWS ONLY")) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnName(i).toUpperCase());
            }
        }
        return columns;
    }

    public List<OldConnection> readConnections(Connection conn) throws SQLException {
        Set<String> tables = tableNames(conn);
        boolean hasCacheDatasets = tables.contains(TABLE_CACHE_DATASETS.toUpperCase());
        boolean hasErrors = tables.contains("CACHE_ERRORS");
        // An empty set is used when cachedatasets is missing, so columnsOf never queries a table
        // that does not exist.
        Set<String> cacheColumns = hasCacheDatasets ? columnsOf(conn, TABLE_CACHE_DATASETS) : Set.<String>of();

        List<OldConnection> result = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + TABLE_CONNECTIONS + " ORDER BY conn_name")) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                OldConnection c = new OldConnection();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Each column is stored under its metadata name with its JDBC type, which
                    // DestDbWriter.insertConnection later uses for setNull.
                    c.put(meta.getColumnName(i), rs.getObject(i), meta.getColumnType(i));
                }
                c.setCacheInfo(probeCacheInfo(conn, tables, c.getName()));
                // Without cachedatasets, no cache rows are set on the connection.
                if (hasCacheDatasets) {
                    c.setCacheRows(readCacheRows(conn, c.getName(),
                            cacheColumns.contains("CACHE_DURATION"), hasErrors));
                }
                result.add(c);
            }
        }
        return result;
    }

    private List<OldCacheRow> readCacheRows(Connection conn, String connectionName,
                                            boolean hasDuration, boolean hasErrors) throws SQLException {
        List<OldCacheRow> rows = new ArrayList<>();
        // cache_duration, when present, is column 6. Rows come newest first, and equal start times
        // are ordered by higher cache_id first.
        String sql = "SELECT cache_id, cache_started, cache_systemcode, cache_status, cache_objecttype"
                + (hasDuration ? ", cache_duration" : "")
                + " FROM " + TABLE_CACHE_DATASETS
                + " WHERE cache_connection = ? ORDER BY cache_started DESC, cache_id DESC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, connectionName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    Long duration = null;
                    if (hasDuration) {
                        // getLong returns 0 for SQL NULL, so wasNull separates a missing duration
                        // from a real 0.
                        long value = rs.getLong(6);
                        duration = rs.wasNull() ? null : value;
                    }
                    // Errors are counted with one query per cache row, and the count is 0 whenever
                    // the database has no cache_errors table.
                    rows.add(new OldCacheRow(id, rs.getTimestamp(2), rs.getString(3),
                            rs.getInt(4), rs.getInt(5), duration,
                            hasErrors ? countErrors(conn, id) : 0));
                }
            }
        }
        return rows;
    }

    private int countErrors(Connection conn, long cacheId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM cache_errors WHERE cache_id = ?")) {
            ps.setLong(1, cacheId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Cache rows whose connection no longer exists in connectionsv2. */
    public int countOrphanCacheRows(Connection conn) throws SQLException {
        // Without cachedatasets there can be no orphans, so 0 is returned without running the
        // query.
        if (!tableNames(conn).contains(TABLE_CACHE_DATASETS.toUpperCase())) return 0;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + TABLE_CACHE_DATASETS
                     + " WHERE cache_connection NOT IN (SELECT conn_name FROM " + TABLE_CONNECTIONS + ")")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    public boolean hasCacheErrors(Connection conn) throws SQLException {
        return tableNames(conn).contains("CACHE_ERRORS");
    }

    private CacheTableInfo probeCacheInfo(Connection conn, Set<String> tables, String connectionName) {
        // The ver/data table prefix is derived from the connection name by compressString, and the
        // names are upper-cased before lookup to match tableNames.
        String prefix = StringManipulation.compressString(connectionName, true);
        String ver = prefix + "ver";
        String data = prefix + "data";
        boolean verExists = tables.contains(ver.toUpperCase());
        // A connection with no ver table counts as having no cache, so both counts are 0 and a
        // data table on its own is ignored.
        if (!verExists) return new CacheTableInfo(prefix, false, 0, 0);
        int verRows = countRows(conn, ver);
        int dataRows = tables.contains(data.toUpperCase()) ? countRows(conn, data) : 0;
        return new CacheTableInfo(prefix, true, verRows, dataRows);
    }

    private int countRows(Connection conn, String table) {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException ex) {
            return 0;
        }
    }
}
