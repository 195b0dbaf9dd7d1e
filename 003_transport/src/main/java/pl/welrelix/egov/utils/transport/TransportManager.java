/*
 * Holds timetable rows (lines, trips, stops, schedules and trip-stop entries) in static
 * String-keyed maps that callers fill through the addTo methods and query through the lookup
 * methods. The insert methods then write each map to its T_ table with batched prepared
 * statements, stamping every row with the given version. Because the maps are static, plain
 * HashMaps shared by all callers, clearCache is what separates one load from the next. Rows are
 * inserted in HashMap iteration order, and this class does not enforce the order of the insert
 * calls.
 */
package pl.welrelix.egov.utils.transport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import pl.welrelix.egov.utils.db.EgovConnection;
import pl.welrelix.egov.utils.transport.dao.T_Kursy;
import pl.welrelix.egov.utils.transport.dao.T_Kursy_Przyst;
import pl.welrelix.egov.utils.transport.dao.T_Linie;
import pl.welrelix.egov.utils.transport.dao.T_Przystanki;
import pl.welrelix.egov.utils.transport.dao.T_Rozklady;

public class TransportManager {
	/**
	 * All maps except kursy_przyst keep the first object stored under a key.
	 */
	private static HashMap<String, T_Linie> linie = new HashMap<String, T_Linie>();
	private static HashMap<String, T_Kursy> kursy = new HashMap<String, T_Kursy>();
	private static HashMap<String, T_Przystanki> przystanki = new HashMap<String, T_Przystanki>();
	private static HashMap<String, T_Rozklady> rozklady = new HashMap<String, T_Rozklady>();
	private static HashMap<String, T_Kursy_Przyst> kursy_przyst = new HashMap<String, T_Kursy_Przyst>();

	/**
	 * All lines go into one batch. An empty map executes an empty batch. l_date_from must be text
	 * in DD.MM.YYYY form, and the version is bound as a string.
	 */
	public static void insertLinie(Connection conn, int curr_ver) throws SQLException {
		String sql = "insert into "
				+ "T_LINIE(id_linii, l_numer, l_opis, l_typ, l_kurs1, l_kurs2, l_pst, ver, l_date_from, l_operator) " +
				"values(?, ?, ?, ?, ?, ?, ?, ?, TO_DATE(?,'DD.MM.YYYY'), ?)";
		
		PreparedStatement ps = null;
		T_Linie obj;
		Iterator<String> iter = linie.keySet().iterator();
		
		try {
			ps = conn.prepareStatement(sql);
			while (iter.hasNext()) {
				obj = linie.get(iter.next());
				ps.setString(1, obj.getId_linii());
				ps.setString(2, obj.getL_numer());
				ps.setString(3, obj.getL_opis());
				ps.setString(4, obj.getL_typ());
				ps.setString(5, obj.getL_kurs1());
				ps.setString(6, obj.getL_kurs2());
				ps.setString(7, obj.getL_pst());
				ps.setString(8, String.valueOf(curr_ver));
				ps.setString(9, obj.getL_date_from());
				ps.setString(10, obj.getL_operator());
				ps.addBatch();
			}
			
			ps.executeBatch();
		} finally {
			EgovConnection.closePreparedStatement(ps);
		}
	}
	
	public static void insertPrzystanki(Connection conn, int curr_ver) throws SQLException {
		String sql = "insert into "
				+ "T_PRZYSTANKI(id_przyst, p_opis, p_typ, p_x, p_y, p_r, p_strefa, ver) " +
				"values(?, ?, ?, ?, ?, ?, ?, ?)";
		
		PreparedStatement ps = null;
		T_Przystanki obj;
		Iterator<String> iter = przystanki.keySet().iterator();
		
		int idx = 0;
		
		try {
			ps = conn.prepareStatement(sql);
			while (iter.hasNext()) {
				idx++;
				obj = przystanki.get(iter.next());
				ps.setString(1, obj.getId_przyst());
				ps.setString(2, obj.getP_opis());
				ps.setString(3, obj.getP_typ());
				ps.setString(4, obj.getP_x());
				ps.setString(5, obj.getP_y());
				ps.setString(6, obj.getP_r());
				ps.setString(7, obj.getP_strefa());
				ps.setString(8, String.valueOf(curr_ver));
				ps.addBatch();
				// Flushes every 1000 rows to bound the batch size. For example, 2500 stops flush
				// at 1000 and 2000, and the final executeBatch sends the remaining 500.
				if (idx % 1000 == 0) {
					ps.executeBatch();
				}
			}			
			ps.executeBatch();
		} finally {
			EgovConnection.closePreparedStatement(ps);
		}
	}
	
	/**
	 * Like insertLinie, all trips are sent in a single batch.
	 */
	public static void insertKursy(Connection conn, int curr_ver) throws SQLException {
		String sql = "insert into "
				+ "T_KURSY(id_linii, id_kursu, k_rodzaj, k_liczba, k_opis, k_zasad, ver) " +
				"values(?, ?, ?, ?, ?, ?, ?)";
		
		PreparedStatement ps = null;
		T_Kursy obj;
		Iterator<String> iter = kursy.keySet().iterator();		
		
		try {
			ps = conn.prepareStatement(sql);
			while (iter.hasNext()) {
				obj = kursy.get(iter.next());
				ps.setString(1, obj.getId_linii());
				ps.setString(2, obj.getId_kursu());
				ps.setString(3, obj.getK_rodzaj());
				ps.setString(4, obj.getK_liczba());
				ps.setString(5, obj.getK_opis());
				ps.setString(6, obj.getK_zasad());
				ps.setString(7, String.valueOf(curr_ver));
				ps.addBatch();
			}							
			ps.executeBatch();
		} finally {
			EgovConnection.closePreparedStatement(ps);
		}
	}
	
	/**
	 * Uses the same 1000-row flushing as insertPrzystanki; each entry's own id_kursu is bound, not
	 * its map key.
	 */
	public static void insertKursyPrzyst(Connection conn, int curr_ver) throws SQLException {
		String sql = 
				"insert into "
				+ "T_KURSY_PRZYST(id_kursu, id_przyst, kp_numer, t_czas_doj, ver) " +
				"values(?, ?, ?, ?, ?)";
		
		PreparedStatement ps = null;		
		T_Kursy_Przyst obj;
		
		Iterator<String> iter = kursy_przyst.keySet().iterator();
		
		int idx = 0;
		
		try {
			ps = conn.prepareStatement(sql);
			while (iter.hasNext()) {
				idx++;
				obj = kursy_przyst.get(iter.next());
				ps.setString(1, obj.getId_kursu());
				ps.setString(2, obj.getId_przyst());
				ps.setString(3, obj.getKp_numer());
				ps.setString(4, obj.getT_czas_doj());
				ps.setString(5, String.valueOf(curr_ver));
				ps.addBatch();
				
				if (idx % 1000 == 0) {
					ps.executeBatch();
				}				
			}							
			ps.executeBatch();				
		} finally {
			EgovConnection.closePreparedStatement(ps);
		}
	}
	
	/**
	 * Schedules are flushed every 1000 rows, and the final executeBatch sends the remainder.
	 */
	public static void insertRozklady(Connection conn, int curr_ver) throws SQLException {
		String sql = "insert into "
				+ "T_ROZKLADY(id_linii, id_przyst, id_dnia, r_godziny, r_opis, ver) " +
				"values(?, ?, ?, ?, ?, ?)";
		

		PreparedStatement ps = null;
		T_Rozklady obj;
		
		Iterator<String> iter = rozklady.keySet().iterator();
		
		int idx = 0;
		
		try {
			ps = conn.prepareStatement(sql);
			while (iter.hasNext()) {
				idx++;				
				obj = rozklady.get(iter.next());
				ps.setString(1, obj.getId_linii());
				ps.setString(2, obj.getId_przyst());
				ps.setString(3, obj.getId_dnia());
				ps.setString(4, obj.getR_godziny());
				ps.setString(5, obj.getR_opis());
				ps.setString(6, String.valueOf(curr_ver));
				ps.addBatch();
				if (idx % 1000 == 0) {
					ps.executeBatch();
				}
			}							
			ps.executeBatch();
		} finally {
			EgovConnection.closePreparedStatement(ps);
		}
	}
	
	/**
	 * The first object wins: a later one with the same id is ignored.
	 */
	public static void addToLinie(String id_linii, T_Linie obj) {
		if (linie.get(id_linii) == null) {
			linie.put(id_linii, obj);
		}
	}
	
	public static void addToKursy(String id_kursu, T_Kursy obj) {
		if (kursy.get(id_kursu) == null) {
			kursy.put(id_kursu, obj);
		}
	}
	
	public static void addToPrzystanki(String id_przyst, T_Przystanki obj) {
		if (przystanki.get(id_przyst) == null) {
			przystanki.put(id_przyst, obj);
		}
	}
	
	/**
	 * The key is whatever string the caller builds; as with the other maps, a duplicate key keeps
	 * the first object.
	 */
	public static void addToRozklady(String id_przyst_id_linii, T_Rozklady obj) {
		if (rozklady.get(id_przyst_id_linii) == null) {
			rozklady.put(id_przyst_id_linii, obj);
		}
	}
	
	/**
	 * Unlike the other add methods, this replaces an existing entry, so the last object for a key
	 * wins.
	 */
	public static void addToKursyPrzyst(String key, T_Kursy_Przyst obj) {
		kursy_przyst.put(key, obj);
	}
	
	

	/**
	 * Linear scan over all lines. If several share a number, which id is returned depends on hash
	 * order. Returns null when none matches.
	 */
	public static String getIdLiniiByNumber(String l_number) {
		T_Linie obj;
		Iterator<String> iter = linie.keySet().iterator();
		while (iter.hasNext()) {
			obj = linie.get(iter.next());
			if (obj.getL_numer().equals(l_number)) {
				return obj.getId_linii();
			}
		}
		return null;
	}
	
	/**
	 * Linear scan that returns a new list, which is empty when no trip has this line id.
	 */
	public static List<T_Kursy> getKursyByIdLinii(String id_linii) {
		T_Kursy obj;
		ArrayList<T_Kursy> list = new ArrayList<T_Kursy>();
		
		Iterator<String> iter = kursy.keySet().iterator();
		while (iter.hasNext()) {
			obj = kursy.get(iter.next());
			if (obj.getId_linii().equals(id_linii)) {
				list.add(obj);
			}
		}
		return list;
	}
	
	public static T_Linie getLinia(String id_linia) {
		return linie.get(id_linia);
	}
	
	/**
	 * Looks up the kursy map directly by the given key.
	 */
	public static T_Kursy getKurs(String id_linia) {
		return kursy.get(id_linia);
	}
		
	/**
	 * Compares each entry's id_kursu, not the map keys, with a linear scan over all trip-stop
	 * entries.
	 */
	public static boolean existsKursyPrzyst(String key) {
		T_Kursy_Przyst obj;
		Iterator<String> iter = kursy_przyst.keySet().iterator();
		while (iter.hasNext()) {
			obj = kursy_przyst.get(iter.next());
			if (obj.getId_kursu().equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the maps with new ones, so references already held elsewhere keep the old contents.
	 */
	public static void clearCache() {
		linie = new HashMap<String, T_Linie>();
		kursy = new HashMap<String, T_Kursy>();
		przystanki = new HashMap<String, T_Przystanki>();
		rozklady = new HashMap<String, T_Rozklady>();
		kursy_przyst = new HashMap<String, T_Kursy_Przyst>();
	}	
}
