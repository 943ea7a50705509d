package com.galtavo.application.dataselectionupgrade.db;

import com.galtavo.application.dataselectionupgrade.model.CacheTableInfo;
import com.galtavo.application.dataselectionupgrade.model.OldConnection;
import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;
import com.taylordsoft.utilities.string.StringManipulation;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an old-format data selection Derby database: the connectionsv2 table and
 * the per-connection cache data tables generated beside it.
 */
public class SourceDbReader
{
	private static final String TABLE_CONNECTIONS = "connectionsv2";

	/** True when the selected folder looks like a Derby database (holds service.properties). */
	public boolean looksLikeDerbyDatabase(File folder)
	{
		// Only checks that service.properties is present; it does not prove the folder opens as a
		// database.
		return folder != null && folder.isDirectory() && new File(folder, "service.properties").isFile();
	}

	public Connection open(String absolutePath) throws SQLException
	{
		EmbeddedDbHelper.loadDerbyDriver();
		return DriverManager.getConnection("jdbc:derby:" + absolutePath);
	}

	public void closeQuietly(Connection conn)
	{
		EmbeddedDbHelper.closeConnection(conn);
	}

	/** Reads every connection in the database along with its cache info. */
	public List<OldConnection> readConnections(String absolutePath) throws SQLException
	{
		List<OldConnection> result = new ArrayList<>();
		// The connection closes when this block ends, so each cache probe must run inside the loop
		// while it is still open.
		try (Connection conn = open(absolutePath);
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT conn_name, conn_env, conn_server, conn_userid,"
						+ " conn_password, conn_port, conn_lastload, conn_lastsystem FROM " + TABLE_CONNECTIONS
						+ " ORDER BY conn_name"))
		{
			while (rs.next())
			{
				OldConnection oc = new OldConnection();
				oc.setName(rs.getString(1));
				oc.setEnvironment(rs.getString(2));
				oc.setServer(rs.getString(3));
				oc.setUserId(rs.getString(4));
				oc.setPassword(rs.getString(5));
				// getInt returns 0 for SQL NULL. wasNull keeps a missing port as null rather than
				// 0.
				int port = rs.getInt(6);
				oc.setPort(rs.wasNull() ? null : port);
				Timestamp lastLoad = rs.getTimestamp(7);
				// A NULL conn_lastload leaves lastLoad unset.
				if (lastLoad != null)
					oc.setLastLoad(lastLoad.toLocalDateTime());
				oc.setLastSystem(rs.getString(8));

				oc.setCacheInfo(probeCacheInfo(conn, oc.getName()));
				result.add(oc);
			}
		}
		return result;
	}

	/** Probes for the per-connection &lt;name&gt;ver / &lt;name&gt;data cache tables and counts their rows. */
	private CacheTableInfo probeCacheInfo(Connection conn, String connectionName) throws SQLException
	{
		// The prefix is derived from the connection name in the same way as the cache table names.
		String prefix = StringManipulation.compressString(connectionName, true);
		String verTable = prefix + "ver";
		String dataTable = prefix + "data";
		DatabaseMetaData meta = conn.getMetaData();
		if (!tableExists(meta, verTable))
			return new CacheTableInfo(prefix, false, 0, 0);
		int verCount = countRows(conn, verTable);
		// A missing data table counts as 0 rows. It is not queried, since a failed query on this
		// auto-commit connection would close the caller's connectionsv2 result set.
		int dataCount = tableExists(meta, dataTable) ? countRows(conn, dataTable) : 0;
		return new CacheTableInfo(prefix, true, verCount, dataCount);
	}

	private boolean tableExists(DatabaseMetaData meta, String tableName) throws SQLException
	{
		// Uppercase because Derby stores unquoted table names that way.
		try (ResultSet tables = meta.getTables(null, null, tableName.toUpperCase(), new String[]
		{ "TABLE" }))
		{
			return tables.next();
		}
	}

	private int countRows(Connection conn, String tableName)
	{
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + tableName))
		{
			// Any SQLException, including a missing table, yields 0. A count of 0 does not tell an
			// empty table from an unreadable one.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (SQLException ex)
		{
			return 0;
		}
	}
}
