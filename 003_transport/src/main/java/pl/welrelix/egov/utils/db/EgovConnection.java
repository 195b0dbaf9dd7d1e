package pl.welrelix.egov.utils.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Plain JDBC connections for runs outside the application server, where the JNDI data source is
 * missing.
 */
public class EgovConnection {

	private static final Logger clog = Logger.getLogger(EgovConnection.class);

	/** the DEV database on this machine */
	public static final String ORACLE_DEV_LOCALHOST_URI = "jdbc:oracle:thin:@localhost:1528:man14";
	public static final String ORACLE_TEST_USER = "mdbadm_test";
	public static final String ORACLE_PASS = "DB_PASSWORD_PLACEHOLDER";

	/**
	 * Opens a connection with auto-commit off, so its callers commit or roll back themselves.
	 * Returns null when it cannot connect.
	 */
	public static Connection getConnection(String url, String user, String password) {
		try {
			Connection conn = DriverManager.getConnection(url, user, password);
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException e) {
			clog.error("Cannot connect to " + url + ": " + e);
			return null;
		}
	}

	public static void closeConnection(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			clog.error("Connection close error: " + e);
		}
	}

	public static void closePreparedStatement(PreparedStatement ps) {
		try {
			if (ps != null)
				ps.close();
		} catch (SQLException e) {
			clog.error("Statement close error: " + e);
		}
	}
}
