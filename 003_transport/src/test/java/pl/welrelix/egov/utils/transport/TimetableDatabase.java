package pl.welrelix.egov.utils.transport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.h2.tools.RunScript;

import pl.welrelix.egov.utils.db.EgovConnection;

/** Test helper: the timetable tables in the Oracle stand-in, with timetable zips put into T_TRANSPORT. */
public class TimetableDatabase {

	/** Empties the database and creates the tables from transport.sql. */
	public static Connection reset() throws Exception {
		Connection conn = connect();
		conn.createStatement().execute("drop all objects");
		RunScript.execute(conn, new InputStreamReader(TimetableDatabase.class.getResourceAsStream("/transport.sql"), "UTF-8"));
		conn.commit();
		return conn;
	}

	public static Connection connect() {
		return EgovConnection.getConnection(EgovConnection.ORACLE_DEV_LOCALHOST_URI, EgovConnection.ORACLE_TEST_USER, EgovConnection.ORACLE_PASS);
	}

	/**
	 * Zips the files of test resource folder timetables/NAME into an enabled T_TRANSPORT row.
	 * replaced holds file names, each followed by the content that takes that file's place.
	 */
	public static void putTimetable(Connection conn, int id, String date, String name, String... replaced) throws Exception {
		PreparedStatement ps = conn.prepareStatement("insert into T_TRANSPORT(id, load_date_bus, load_date_tram, at_file, enabled) values (?, to_date(?,'YYYY-MM-dd'), to_date(?,'YYYY-MM-dd'), ?, 'y')");
		ps.setInt(1, id);
		ps.setString(2, date);
		ps.setString(3, date);
		ps.setBytes(4, zip(name, replaced));
		ps.executeUpdate();
		conn.commit();
	}

	public static byte[] zip(String name, String... replaced) throws Exception {
		List<String> replacedNames = new ArrayList<String>();
		for (int i = 0; i < replaced.length; i += 2) {
			replacedNames.add(replaced[i]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : new File(TimetableDatabase.class.getResource("/timetables/" + name).toURI()).listFiles()) {
				int i = replacedNames.indexOf(f.getName());
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(i < 0 ? Files.readAllBytes(f.toPath()) : replaced[2 * i + 1].getBytes("Cp1250"));
			}
		}
		return bytes.toByteArray();
	}

	/** The rows of a query, each column as text, columns joined by '|'. */
	public static List<String> rows(Connection conn, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		int columns = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= columns; i++) {
				row.append(i > 1 ? "|" : "").append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}
}
