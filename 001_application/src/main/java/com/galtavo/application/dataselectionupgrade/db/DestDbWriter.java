/*
 * Opens a Derby database by path and writes the upgraded data into it. A caller opens a
 * connection, can check schemaReady and connectionExists, then inserts connection rows, creates
 * each connection's ver and data cache tables under a name prefix, and records cachedatasets rows.
 * No method here commits or closes the connection it is passed; closeQuietly hands closing to the
 * toolkit helper.
 */
package com.galtavo.application.dataselectionupgrade.db;

import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;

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

/**
 * Writes to the destination (new) data selection Derby database: rows in the
 * connectionsv2/cachedatasets tables plus the per-connection cache tables.
 */
public class DestDbWriter
{
	private static final String TABLE_CONNECTIONS = "connectionsv2";
	private static final String TABLE_CACHEDATASETS = "cachedatasets";

	public Connection open(String absolutePath) throws SQLException
	{
		EmbeddedDbHelper.loadDerbyDriver();
		// The URL has no create attribute, so Derby throws SQLException unless a database already
		// exists at the path.
		return DriverManager.getConnection("jdbc:derby:" + absolutePath);
	}

	public void closeQuietly(Connection conn)
	{
		EmbeddedDbHelper.closeConnection(conn);
	}

	public boolean schemaReady(Connection conn) throws SQLException
	{
		// Both base tables must exist; the per-connection cache tables are not checked here.
		return tableExists(conn, TABLE_CONNECTIONS) && tableExists(conn, TABLE_CACHEDATASETS);
	}

	public boolean tableExists(Connection conn, String tableName) throws SQLException
	{
		DatabaseMetaData meta = conn.getMetaData();
		// Derby stores unquoted identifiers in upper case, so the name is upper-cased for the
		// lookup. Catalog and schema are null, so a match in any schema counts.
		try (ResultSet rs = meta.getTables(null, null, tableName.toUpperCase(), new String[]
		{ "TABLE" }))
		{
			return rs.next();
		}
	}

	public boolean connectionExists(Connection conn, String connName) throws SQLException
	{
		// The name is bound as a parameter; the row must match conn_name exactly, including case.
		try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + TABLE_CONNECTIONS + " WHERE conn_name = ?"))
		{
			ps.setString(1, connName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/**
	 * Inserts one connection with conn_conntype = 0.
	 */
	public void insertConnection(Connection conn, String name, String environment, String server,
			String userId, String password, Integer port, LocalDateTime lastLoad, String lastSystem)
			throws SQLException
	{
		String sql = "INSERT INTO " + TABLE_CONNECTIONS
				+ " (conn_name, conn_env, conn_server, conn_userid, conn_password, conn_port,"
				+ " conn_lastload, conn_lastsystem, conn_conntype)"
				+ " VALUES (?,?,?,?,?,?,?,?,0)";
		try (PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, name);
			ps.setString(2, environment);
			ps.setString(3, server);
			ps.setString(4, userId);
			ps.setString(5, password);
			// A null port is stored as SQL NULL rather than 0; unboxing null into setInt would
			// throw.
			if (port != null)
				ps.setInt(6, port);
			else
				ps.setNull(6, Types.INTEGER);
			// Timestamp.valueOf keeps the local date and time fields unchanged, with no time zone
			// shift.
			if (lastLoad != null)
				ps.setTimestamp(7, Timestamp.valueOf(lastLoad));
			else
				ps.setNull(7, Types.TIMESTAMP);
			ps.setString(8, lastSystem);
			ps.executeUpdate();
		}
	}

	/**
	 * Creates the &lt;prefix&gt;ver and &lt;prefix&gt;data cache tables in the new-format DDL,
	 * keyed on their primary keys.
	 */
	public void createCacheTables(Connection conn, String prefix) throws SQLException
	{
		// The prefix is pasted straight into the DDL, so it must form a valid unquoted identifier:
		// prefix ACME gives tables ACMEver and ACMEdata.
		String verSql = "CREATE TABLE " + prefix + "ver ("
				+ "ver_object varchar(10), ver_name varchar(60), ver_version varchar(10),"
				+ " ver_description varchar(60), ver_systemcode varchar(5), ver_lastmoduser varchar(10),"
				+ " ver_lastmoddate date, ver_error int, ver_error_msg varchar(500),"
				+ " PRIMARY KEY (ver_object, ver_version))";
		// One object and version can own many rows numbered by data_row, each holding up to 5000
		// characters; a repeated triple fails the insert.
		String dataSql = "CREATE TABLE " + prefix + "data ("
				+ "data_object varchar(10), data_version varchar(10), data_row int, data_dseltext varchar(5000),"
				+ " PRIMARY KEY (data_object, data_version, data_row))";
		// The statements run in order. If the data table fails under auto-commit, the ver table
		// already exists and stays.
		try (Statement st = conn.createStatement())
		{
			st.execute(verSql);
			st.execute(dataSql);
		}
	}

	/**
	 * Writes one cachedatasets row for a wizard-built dataset.
	 */
	public void insertCacheDataSet(Connection conn, String connectionName, LocalDateTime started,
			String systemCode, int status, int objectType, String connTypeLabel, String tableName,
			String description) throws SQLException
	{
		// cache_duration is fixed at 0 in the SQL, so parameter 6 binds cache_conntype even though
		// that is the seventh column listed.
		String sql = "INSERT INTO " + TABLE_CACHEDATASETS
				+ " (cache_connection, cache_started, cache_systemcode, cache_status, cache_objecttype,"
				+ " cache_duration, cache_conntype, cache_tablename, cache_description)"
				+ " VALUES (?,?,?,?,?,0,?,?,?)";
		try (PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, connectionName);
			// A null start time is stored as SQL NULL.
			if (started != null)
				ps.setTimestamp(2, Timestamp.valueOf(started));
			else
				ps.setNull(2, Types.TIMESTAMP);
			ps.setString(3, systemCode);
			ps.setInt(4, status);
			ps.setInt(5, objectType);
			ps.setString(6, connTypeLabel);
			ps.setString(7, tableName);
			ps.setString(8, description);
			ps.executeUpdate();
		}
	}
}
