package com.galtavo.application.toolkit.embeddeddb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Helpers for the embedded Apache Derby databases the toolkit's programs open by folder. */
public final class EmbeddedDbHelper {

    private static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    private EmbeddedDbHelper() {
    }

    /** Registers the embedded Derby driver with DriverManager. */
    public static void loadDerbyDriver() {
        try {
            Class.forName(DERBY_DRIVER);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("The Apache Derby embedded driver is missing", ex);
        }
    }

    /** Closes a connection, ignoring null and any error. */
    public static void closeConnection(Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException ignore) {
            // Nothing can be done about a connection that does not close.
        }
    }

    /** Shuts down the one embedded database at this path; Derby answers that with an SQLException. */
    public static void shutdownEmbeddedDatabase(String path) {
        loadDerbyDriver();
        try {
            DriverManager.getConnection("jdbc:derby:" + path + ";shutdown=true").close();
        } catch (SQLException expected) {
            // 08006 is a completed shutdown; a database that was never booted is left as it is.
        }
    }
}
