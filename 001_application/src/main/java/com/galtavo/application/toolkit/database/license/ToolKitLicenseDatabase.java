package com.galtavo.application.toolkit.database.license;

import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The toolkit's licence database: an embedded Derby database under the user's home folder that
 * keeps the URL of the licence web service. It is created on first use.
 */
public final class ToolKitLicenseDatabase {

    private static final String TABLE_LICENSE_URL = "licenseurl";

    private ToolKitLicenseDatabase() {
    }

    /** The database folder, read from user.home at each call. */
    static String databasePath() {
        return new File(System.getProperty("user.home"), ".galtavo" + File.separator + "toolkit"
                + File.separator + "license").getAbsolutePath();
    }

    /** Replaces the stored licence web-service URL with this one. */
    public static void updateLicenseUrl(String url) throws SQLException {
        String path = databasePath();
        EmbeddedDbHelper.loadDerbyDriver();
        Connection conn = DriverManager.getConnection("jdbc:derby:" + path + ";create=true");
        try {
            try (ResultSet tables = conn.getMetaData().getTables(null, null, TABLE_LICENSE_URL.toUpperCase(), null);
                 Statement st = conn.createStatement()) {
                if (!tables.next()) {
                    st.execute("CREATE TABLE " + TABLE_LICENSE_URL + " (license_url varchar(2000))");
                }
            }
            conn.setAutoCommit(false);
            try (Statement st = conn.createStatement();
                 PreparedStatement ps = conn.prepareStatement(
                         "INSERT INTO " + TABLE_LICENSE_URL + " (license_url) VALUES (?)")) {
                st.executeUpdate("DELETE FROM " + TABLE_LICENSE_URL);
                ps.setString(1, url);
                ps.executeUpdate();
            }
            conn.commit();
        } finally {
            EmbeddedDbHelper.closeConnection(conn);
            EmbeddedDbHelper.shutdownEmbeddedDatabase(path);
        }
    }
}
