/*
 * Runs the legacy and ISA timetable load jobs against a freshly reset database and checks the rows
 * they write. It covers the timetable tables, the t_versions rows, and the enabled flags in
 * T_TRANSPORT and T_PROPERTIES. Each test puts one or more zipped test timetables into
 * T_TRANSPORT, sometimes with single files replaced, runs a job, and compares query rows joined by
 * '|'. The tests also check that a load clears the transport cache, that each load closes the open
 * version, and that ISA day types follow the weekday of the version's first day.
 */
package pl.welrelix.egov.utils.transport.jobs;

import static org.junit.jupiter.api.Assertions.*;
import static pl.welrelix.egov.utils.transport.TimetableDatabase.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.welrelix.egov.cache.EGovCacheManager;
import pl.welrelix.egov.utils.transport.ExtractISATransportData;

class TransportJobsTest {

	/**
	 * Each version comes out as ver|from|to, and an open version shows null as its end date.
	 */
	private static final String VERSIONS = "select ver, to_char(v_from,'YYYY-MM-DD'), to_char(v_to,'YYYY-MM-DD') from t_versions order by ver";

	@Test
	void legacyJobLoadsTheTimetableUnderANewVersion() throws Exception {
		Connection conn = reset();
		putTimetable(conn, 1, "2026-12-01", "legacy");
		// A stale entry that a load must remove from the transport cache.
		EGovCacheManager.getInstance().setTransportCache("linie", "old");

		// The job runs with a null execution context.
		new TransportMPKJob().execute(null);

		assertNull(EGovCacheManager.getInstance().getTransportCache("linie"));
		assertEquals(Arrays.asList("16|Sobieskiego - Franowo|tram|1|2|2026-12-01", "74|Dworzec - Rondo|bus|3|null|2026-12-01"),
				rows(conn, "select l_numer, l_opis, l_typ, l_kurs1, l_kurs2, to_char(l_date_from,'YYYY-MM-DD') from T_LINIE where ver=1 order by l_numer"));
		// a (B) or (C) prefix of the name is the zone, anything else is zone A
		assertEquals(Arrays.asList("101|Rondo Kaponiera|tram|A", "102|Most Teatralny|tram|B", "103|Franowo|tram|C", "201|Dworzec|bus|A"),
				rows(conn, "select id_przyst, p_opis, p_typ, p_strefa from T_PRZYSTANKI where ver=1 order by id_przyst"));
		assertEquals(Arrays.asList("1|1|0|n|Sobieskiego - Franowo", "1|2|1|z|Franowo - Sobieskiego", "2|3|0|n|Dworzec - Rondo"),
				rows(conn, "select id_linii, id_kursu, k_liczba, k_zasad, k_opis from T_KURSY where ver=1 order by id_kursu"));
		// Travel times are stored as text, so the last stop of route 3 keeps E instead of a
		// number.
		assertEquals(Arrays.asList("1|101|1|4", "1|102|2|9", "1|103|3|13", "2|103|1|5", "2|102|2|10", "2|101|3|14", "3|201|1|7", "3|101|2|E"),
				rows(conn, "select id_kursu, id_przyst, kp_numer, t_czas_doj from T_KURSY_PRZYST where ver=1 order by id_kursu, kp_numer"));
		assertEquals(Arrays.asList("1|05:10,05:40|a - do zajezdni", "2|06:10|a - do zajezdni", "3|07:10|a - do zajezdni"),
				rows(conn, "select id_dnia, r_godziny, r_opis from T_ROZKLADY where ver=1 and id_przyst='101' and id_linii=1 order by id_dnia"));
		assertEquals(12, rows(conn, "select * from T_ROZKLADY where ver=1").size());
		assertEquals(Arrays.asList("1|2026-12-01|null"), rows(conn, VERSIONS));
		// The loaded row is switched from y to n and tied to version 1.
		assertEquals(Arrays.asList("1|n"), rows(conn, "select ver, enabled from T_TRANSPORT"));
		// After this load T_PROPERTIES ends as y, while the preview test below expects n.
		assertEquals(Arrays.asList("y"), rows(conn, "select enabled from T_PROPERTIES"));
	}

	@Test
	void isaJobLoadsTheTimetableUnderANewVersion() throws Exception {
		Connection conn = reset();
		putTimetable(conn, 1, "2026-12-07", "isa");
		EGovCacheManager.getInstance().setTransportCache("linie", "old");

		// The ISA job is run here through main with no arguments.
		ISATransportMPKJob.main(new String[0]);

		assertNull(EGovCacheManager.getInstance().getTransportCache("linie"));
		assertEquals(Arrays.asList("16|Rondo Kaponiera - Franowo|t|1|2"),
				rows(conn, "select l_numer, l_opis, l_typ, l_kurs1, l_kurs2 from T_LINIE where ver=1"));
		// the rail stop is left out; zones come from the tariff file
		assertEquals(Arrays.asList("FRAN|Franowo|b|B", "MOST|Most Teatralny|t|A", "RKAP|Rondo Kaponiera|t|A"),
				rows(conn, "select id_przyst, p_opis, p_typ, p_strefa from T_PRZYSTANKI where ver=1 order by id_przyst"));
		assertEquals(Arrays.asList("1|1|0|n|Os. Sobieskiego - Franowo", "1|2|1|z|Franowo - Os. Sobieskiego"),
				rows(conn, "select id_linii, id_kursu, k_liczba, k_zasad, k_opis from T_KURSY where ver=1 order by id_kursu"));
		// legs of 1:30 and 2:45 make 4 whole minutes
		assertEquals(Arrays.asList("1|RKAP|1|0", "1|MOST|2|1", "1|FRAN|3|4", "2|FRAN|1|0", "2|MOST|2|2", "2|RKAP|3|3"),
				rows(conn, "select id_kursu, id_przyst, kp_numer, t_czas_doj from T_KURSY_PRZYST where ver=1 order by id_kursu, kp_numer"));
		// RKAP gets no row for day type 3.
		assertEquals(Arrays.asList("FRAN|1|05:14,05:30|a : kurs do zajezdni", "FRAN|2|06:24a|null", "FRAN|3|08:00|null",
				"MOST|1|05:11,05:32|a : kurs do zajezdni", "MOST|2|06:21a|null", "MOST|3|08:02|null",
				"RKAP|1|05:10,05:33|a : kurs do zajezdni", "RKAP|2|06:20a|null"),
				rows(conn, "select id_przyst, id_dnia, r_godziny, r_opis from T_ROZKLADY where ver=1 and id_linii=1 order by id_przyst, id_dnia"));
		assertEquals(Arrays.asList("1|2026-12-07|null"), rows(conn, VERSIONS));
		assertEquals(Arrays.asList("1|n"), rows(conn, "select ver, enabled from T_TRANSPORT"));
	}

	@Test
	void isaPreviewPrintsStopAndLineRowsOfANewVersion() throws Exception {
		Connection conn = reset();
		putTimetable(conn, 1, "2026-12-07", "isa");
		String printed = preview(conn, 1);
		// The preview prints every stop, even the rail stop DWGL with an empty zone, and each with
		// type b.
		assertTrue(printed.contains("[RKAP, Rondo Kaponiera, b, null, null, null, A, 1]"), printed);
		assertTrue(printed.contains("[FRAN, Franowo, b, null, null, null, B, 1]"), printed);
		assertTrue(printed.contains("[DWGL, Dworzec Glowny, b, null, null, null, , 1]"), printed);
		assertTrue(printed.contains(", 16, Rondo Kaponiera - Franowo, t, null, null, null, 1, null]"), printed);
		// The preview still adds the version row, and T_PROPERTIES is n.
		assertEquals(Arrays.asList("1|2026-12-07|null"), rows(conn, VERSIONS));
		assertEquals(Arrays.asList("n"), rows(conn, "select enabled from T_PROPERTIES"));

		// a line without subroute 1 in direction 1 is printed from its first route
		String ld = new String(Files.readAllBytes(Paths.get(getClass().getResource("/timetables/isa/ld16.asc").toURI())), "Cp1250");
		// Only the field after MPK in the copied ld16.asc changes from 1 to 2, and the printed
		// route number follows it to 2.
		putTimetable(conn, 2, "2026-12-08", "isa", "ld16.asc", ld.replace("16#1#1#MPK#1#1#", "16#1#1#MPK#2#1#"));
		assertTrue(preview(conn, 2).contains(", 16, Rondo Kaponiera - Franowo, t, null, null, null, 2, null]"));
	}

	/** What the preview of T_TRANSPORT row id prints. */
	private static String preview(Connection conn, int id) throws Exception {
		PreparedStatement ps = conn.prepareStatement("select id, load_date_bus from T_TRANSPORT where id = ?");
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a failing extract
		// still leaves standard output in place.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			new ExtractISATransportData().extractBLOB(rs, conn);
		} finally {
			System.setOut(stdout);
		}
		return out.toString("UTF-8");
	}

	@Test
	void eachIsaLoadReadsItsOwnTripAttributes() throws Exception {
		Connection conn = reset();
		putTimetable(conn, 1, "2026-12-07", "isa");
		new ISATransportMPKJob().execute(null);
		// the next timetable accepts the attribute that the first one rejected, on another trip
		putTimetable(conn, 2, "2026-12-14", "isa", "Attribut.asc", "NZ#a#PL#kurs do zajezdni#\nXX#b#PL#kurs przez Most#\n",
				"FahrtAtt.asc", "MPK#16#1#1#T1#1#3#XX#1#1##\n");
		new ISATransportMPKJob().execute(null);
		// The b mark on T1's RKAP departure in version 2 shows that the second load used the
		// attributes it accepted itself, not those of the first load.
		assertEquals(Arrays.asList("RKAP|1|05:10b,05:33|b : kurs przez Most", "RKAP|2|06:20|null"),
				rows(conn, "select id_przyst, id_dnia, r_godziny, r_opis from T_ROZKLADY where ver=2 and id_przyst='RKAP' order by id_dnia"));
	}

	@Test
	void eachLoadClosesTheOpenVersion() throws Exception {
		Connection conn = reset();
		putTimetable(conn, 1, "2026-12-01", "legacy");
		putTimetable(conn, 2, "2026-12-05", "legacy", "rozklad.txt", "201|Dworzec|05.12.2026|74|BUS|23:50|||Dworzec - Rondo||0|0,201;7,101;E\n");
		// One run loads both enabled rows, as versions 1 and 2.
		new TransportMPKJob().execute(null);
		// a later date closes the open version the day before; lines of one load are not written again by the next
		assertEquals(Arrays.asList("1|2026-12-01|2026-12-04", "2|2026-12-05|null"), rows(conn, VERSIONS));
		assertEquals(Arrays.asList("1|16", "1|74", "2|74"), rows(conn, "select ver, l_numer from T_LINIE order by ver, l_numer"));

		// the same date closes it on its own first day
		putTimetable(conn, 3, "2026-12-05", "legacy");
		// Loads 3 and 4 share version 2's first day, so each closes the version before it on
		// 2026-12-05 itself. The legacy and ISA jobs number versions in one sequence.
		new TransportMPKJob().execute(null);
		putTimetable(conn, 4, "2026-12-05", "isa");
		new ISATransportMPKJob().execute(null);
		assertEquals(Arrays.asList("1|2026-12-01|2026-12-04", "2|2026-12-05|2026-12-05", "3|2026-12-05|2026-12-05", "4|2026-12-05|null"),
				rows(conn, VERSIONS));
		assertEquals(Arrays.asList("1|1", "2|2", "3|3", "4|4"), rows(conn, "select id, ver from T_TRANSPORT order by id"));
	}

	@Test
	void dayTypesFollowTheWeekdayOfTheFirstVersionDay() throws Exception {
		// 12.12.2026 is a Saturday and 13.12.2026 a Sunday; bits count days from that first day
		String[][] starts = { { "13.12.2026", "6,0,1,2,3,4,5" }, { "12.12.2026", "0,1,2,3,4,5,6" } };
		for (String[] start : starts) {
			// day holds the bit index of Saturday, then Sunday, then Monday to Friday. For
			// example, with a Sunday start Saturday is bit 6 and Monday is bit 1.
			int[] day = Arrays.stream(start[1].split(",")).mapToInt(Integer::parseInt).toArray();
			Connection conn = reset();
			// Bitfield 1 sets the working days, 2 the Saturday and 3 the Sunday, and versione.asc
			// starts the version on the tested date.
			putTimetable(conn, 1, "2026-12-07", "isa",
					"versione.asc", "1#Zima#" + start[0] + "#31.12.2026##\n",
					"bitfeld.asc", "1#" + bits(day[2], day[3], day[4], day[5], day[6]) + "#\n2#" + bits(day[0]) + "#\n3#" + bits(day[1]) + "#\n");
			new ISATransportMPKJob().execute(null);
			List<String> rows = rows(conn, "select id_przyst, id_dnia, r_godziny from T_ROZKLADY where id_przyst='MOST' order by id_dnia");
			// Whichever weekday the version starts on, MOST must get the same rows for day types
			// 1, 2 and 3.
			assertEquals(Arrays.asList("MOST|1|05:11,05:32", "MOST|2|06:21a", "MOST|3|08:02"), rows, start[0]);
		}
	}

	/** The hexadecimal bitfield of 1020 days with the given days set. */
	private static String bits(int... days) {
		// 1020 binary digits make 255 hex digits, with bit 0 as the leftmost one. The format pads
		// back the leading zeros that BigInteger drops, so bits(0) gives 8 followed by 254 zeros.
		char[] bits = new char[1020];
		Arrays.fill(bits, '0');
		for (int d : days) bits[d] = '1';
		return String.format("%255s", new BigInteger(new String(bits), 2).toString(16)).replace(' ', '0');
	}
}
