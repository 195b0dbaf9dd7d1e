package pl.welrelix.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Small JDBC helpers. Parameters are bound with setString in the given order, and every statement
 * is closed before the call returns.
 */
public class DBUtils {

	/**
	 * Returns every row of the query, each as the list of its column values (getObject).
	 */
	public static ArrayList<ArrayList<Object>> getAllRows(Connection conn, String sql, String[] params) throws SQLException {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				ArrayList<Object> row = new ArrayList<Object>(columns);
				for (int i = 1; i <= columns; i++) {
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	public static String getSingleValue(Connection conn, String sql) throws SQLException {
		return getSingleValue(conn, sql, null);
	}

	/**
	 * Returns the first column of the first row as a String, or null when there is no row.
	 */
	public static String getSingleValue(Connection conn, String sql, String[] params) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static int makeSqlUpdate(Connection conn, String sql) throws SQLException {
		return makeSqlUpdate(conn, sql, null);
	}

	public static int makeSqlUpdate(Connection conn, String sql, String[] params) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, String[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
		}
		return ps;
	}
}
