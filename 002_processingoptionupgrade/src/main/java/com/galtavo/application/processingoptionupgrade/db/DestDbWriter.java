/*
 * Writes upgraded data into a destination Derby database opened by its folder path. It checks that
 * connectionsv2 and cachedatasets exist, then inserts connection rows, one cachedatasets row per
 * imported cache run, that run's cache_errors rows, and a pair of per-run ver/data tables named
 * from the generated cache_id. Column sets read from the destination decide which connection
 * columns and whether the description are written, so a source with extra columns still inserts.
 * The caller supplies and closes each Connection; backup copies the folder to a timestamped
 * sibling.
 */
package com.galtavo.application.processingoptionupgrade.db;

import com.galtavo.application.processingoptionupgrade.model.OldConnection;
import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** JDBC writer for the new (current) layout database. */
public class DestDbWriter {

    /**
     * createCacheTables pairs these names with VER_TYPES by index, so both arrays must keep the
     * same length and order; the primary key is ver_object plus ver_version (indexes 0 and 2).
     */
    public static final String[] VER_COLUMNS = {"ver_object", "ver_name", "ver_version", "ver_description",
            "ver_systemcode", "ver_lastmoduser", "ver_lastmoddate", "ver_error"};
    private static final String[] VER_TYPES = {"varchar(10)", "varchar(60)", "varchar(10)", "varchar(60)",
            "varchar(5)", "varchar(10)", "date", "int"};
    /**
     * These names are paired by index with DATA_TYPES; the primary key uses the first three
     * columns: data_object, data_version and data_fieldnumber.
     */
    public static final String[] DATA_COLUMNS = {"data_object", "data_version", "data_fieldnumber", "data_counter",
            "data_type", "data_comment", "data_valuestring", "data_potext", "data_tabtitle",
            "data_tabitemnumber", "data_template", "data_tabnumber"};
    private static final String[] DATA_TYPES = {"varchar(10)", "varchar(10)", "int", "int", "int", "varchar(5000)",
            "varchar(500)", "varchar(5000)", "varchar(50)", "int", "varchar(10)", "int"};

    public Connection open(String folder) throws SQLException {
        EmbeddedDbHelper.loadDerbyDriver();
        // The folder path becomes the Derby database name; the URL has no create=true, so a
        // missing database makes getConnection fail instead of creating one.
        return DriverManager.getConnection("jdbc:derby:" + folder);
    }

    public void shutdown(String folder) {
        EmbeddedDbHelper.shutdownEmbeddedDatabase(folder);
    }

    public Set<String> tableNames(Connection conn) throws SQLException {
        Set<String> names = new HashSet<>();
        DatabaseMetaData meta = conn.getMetaData();
        // Names are upper-cased because Derby stores unquoted identifiers that way, so callers
        // compare against forms like CONNECTIONSV2.
        try (ResultSet tables = meta.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (tables.next()) names.add(tables.getString("TABLE_NAME").toUpperCase());
        }
        return names;
    }

    public boolean schemaReady(Connection conn) throws SQLException {
        Set<String> tables = tableNames(conn);
        return tables.contains("CONNECTIONSV2") && tables.contains("CACHEDATASETS");
    }

    public Set<String> columnsOf(Connection conn, String table) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + table + " FETCH FIRST 1 ROWS ONLY")) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnName(i).toUpperCase());
            }
        }
        return columns;
    }

    public boolean connectionExists(Connection conn, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM connectionsv2 WHERE conn_name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public int countCacheRecords(Connection conn, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM cachedatasets WHERE cache_connection = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                // The query counts rows in cachedatasets that already name this connection; if no
                // row comes back, the method returns 0.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Column-aware insert: only columns present in the destination table are written. */
    public void insertConnection(Connection conn, OldConnection c, Set<String> destColumns) throws SQLException {
        // Keys are kept in the map's iteration order, and only those matching a destColumns entry
        // exactly, so the keys must share its upper-case form.
        List<String> columns = new ArrayList<>();
        for (String column : c.getValues().keySet()) {
            if (destColumns.contains(column)) columns.add(column);
        }
        // The SQL gets one placeholder per column: with 3 columns, repeat(2) gives "?, ?, " and
        // then the closing "?)". At least one column must match, since a count of -1 makes repeat
        // throw IllegalArgumentException.
        String sql = "INSERT INTO connectionsv2 (" + String.join(", ", columns) + ") VALUES ("
                + "?, ".repeat(columns.size() - 1) + "?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < columns.size(); i++) {
                Object value = c.getValues().get(columns.get(i));
                if (value == null) {
                    // setNull needs a JDBC type, so the type the connection recorded for that
                    // column when SourceDbReader read it is used.
                    ps.setNull(i + 1, c.sqlType(columns.get(i)));
                } else {
                    ps.setObject(i + 1, value);
                }
            }
            ps.executeUpdate();
        }
    }

    // Date/time format used when building cache descriptions.
    private static final DateTimeFormatter DESCRIPTION_STAMP = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    /**
     * The timestamp is formatted as month/day/year, then 24-hour time to the second, in the JVM's
     * local time.
     */
    public static String stamp(Timestamp started) {
        return started.toLocalDateTime().format(DESCRIPTION_STAMP);
    }

    /** Returns the generated cache_id. Only writes cache_description when the destination has that column. */
    public long insertCacheDataSet(Connection conn, String connectionName, Timestamp started,
                                   String systemCode, int status, int objectType, Long durationSeconds,
                                   String description, Set<String> cacheColumns) throws SQLException {
        // Truncate to the destination column widths.
        String system = systemCode;
        // The system code is cut to 50 characters and the description to 255; null values pass
        // through unchanged.
        if (system != null && system.length() > 50) system = system.substring(0, 50);
        String text = description;
        if (text != null && text.length() > 255) text = text.substring(0, 255);
        // The key is checked in upper case because cacheColumns comes from columnsOf. The optional
        // column and its placeholder are added together, so parameter 7 exists only when the
        // column does.
        boolean hasDescription = cacheColumns.contains("CACHE_DESCRIPTION");
        String sql = "INSERT INTO cachedatasets (cache_connection, cache_started, cache_systemcode, "
                + "cache_status, cache_objecttype, cache_duration"
                + (hasDescription ? ", cache_description" : "")
                + ") VALUES (?,?,?,?,?,?" + (hasDescription ? ",?" : "") + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, connectionName);
            ps.setTimestamp(2, started);
            ps.setString(3, system);
            ps.setInt(4, status);
            ps.setInt(5, objectType);
            // A missing duration is stored as a BIGINT NULL, not as 0.
            if (durationSeconds != null) ps.setLong(6, durationSeconds);
            else ps.setNull(6, Types.BIGINT);
            if (hasDescription) ps.setString(7, text);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Only the first generated key is used; if none comes back, control falls through
                // to the SQLException below.
                if (keys.next()) return keys.getLong(1);
            }
        }
        throw new SQLException("No generated cache_id returned for the cachedatasets insert");
    }

    /** Copies the source cache_errors rows, with their timestamps, under the new cache_id.
     *  Returns the row count copied. */
    public int copyCacheErrors(Connection src, long oldCacheId, Connection dst, long newCacheId)
            throws SQLException {
        int copied = 0;
        // Both statements are prepared once and reused for every row. ORDER BY err_id keeps the
        // source order, and err_id itself is not copied, so the destination assigns new ids.
        try (PreparedStatement select = src.prepareStatement(
                     "SELECT err_object, err_version, err_stage, err_message, err_timestamp "
                             + "FROM cache_errors WHERE cache_id = ? ORDER BY err_id");
             PreparedStatement insert = dst.prepareStatement(
                     "INSERT INTO cache_errors (cache_id, err_object, err_version, err_stage, "
                             + "err_message, err_timestamp) VALUES (?,?,?,?,?,?)")) {
            select.setLong(1, oldCacheId);
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    // Every parameter is set again for each row, so no value carries over from the
                    // previous error.
                    insert.setLong(1, newCacheId);
                    insert.setString(2, rs.getString(1));
                    insert.setString(3, rs.getString(2));
                    insert.setString(4, rs.getString(3));
                    insert.setString(5, rs.getString(4));
                    insert.setTimestamp(6, rs.getTimestamp(5));
                    insert.executeUpdate();
                    copied++;
                }
            }
        }
        return copied;
    }

    /** Creates imported cache<id>ver / cache<id>data tables with the new layout. */
    public String createCacheTables(Connection conn, long cacheId) throws SQLException {
        // For example, cacheId 42 gives the tables cache42ver and cache42data, and the returned
        // base lets the caller address them; if either table already exists, Derby throws
        // SQLException.
        String base = "cache" + cacheId;
        try (Statement st = conn.createStatement()) {
            StringBuilder ver = new StringBuilder("create table " + base + "ver(");
            for (int i = 0; i < VER_COLUMNS.length; i++) {
                ver.append(VER_COLUMNS[i]).append(' ').append(VER_TYPES[i]).append(", ");
            }
            // The column loop leaves a trailing ", ", so the key clause follows directly and
            // closes both the key and the column list.
            ver.append("PRIMARY KEY (").append(VER_COLUMNS[0]).append(", ").append(VER_COLUMNS[2]).append("))");
            st.execute(ver.toString());

            StringBuilder data = new StringBuilder("create table " + base + "data(");
            for (int i = 0; i < DATA_COLUMNS.length; i++) {
                data.append(DATA_COLUMNS[i]).append(' ').append(DATA_TYPES[i]).append(", ");
            }
            data.append("PRIMARY KEY (").append(DATA_COLUMNS[0]).append(", ").append(DATA_COLUMNS[1])
                    .append(", ").append(DATA_COLUMNS[2]).append("))");
            st.execute(data.toString());
        }
        return base;
    }

    /** Copies the current destination folder to a timestamped sibling backup. */
    public File backup(File destFolder) throws IOException {
        // The backup sits beside the original: a folder named settings becomes settings.bak-
        // followed by the current local time as yyyyMMdd-HHmmss.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File backup = new File(destFolder.getParentFile(), destFolder.getName() + ".bak-" + stamp);
        FolderCopier.copy(destFolder.toPath(), backup.toPath(), false);
        return backup;
    }
}
