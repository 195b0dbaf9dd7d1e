/*
 * Loads a zipped timetable stored as a BLOB in T_TRANSPORT, unpacks its text entries and parses
 * each ISA file into an XML-bean document held in an instance field. It then opens a new row in
 * t_versions, closing the previously open one, and disables every T_PROPERTIES row. Finally it
 * passes this instance to ISADBUploader, which inserts stops and then lines; the public getters
 * expose the parsed documents and the current version. All work runs on the caller's connection
 * and is committed once at the end, or rolled back and rethrown on any exception.
 */
package pl.welrelix.egov.utils.transport;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.AttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.BitfieldsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CompaniesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CoordinatesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.FilesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SignsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SubrouteAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SuppliersDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TarifsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TransferDivisionsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VehiclesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VersionsDocument;
import pl.welrelix.egov.utils.transport.helpers.ISADBUploader;
import pl.welrelix.egov.utils.transport.helpers.ISAExtractor;
import pl.welrelix.egov.zip.ZipUtil;
import pl.welrelix.util.DBUtils;

public class ExtractISATransportData {
	/**
	 * Logger for this class
	 */
	private final Logger clog = Logger.getLogger(ExtractISATransportData.class);

	/**
	 * Static counters shared by every instance in the class loader; they are advanced only through
	 * the synchronized getters, so the first id handed out by each is "1".
	 */
	private static int static_id_kursu = 0;
	private static int static_id_linii = 0;
	/**
	 * Set from load_date_bus in extractBLOB and used as v_from of the new version row.
	 */
	private Date newVersionDate;
	/**
	 * Stays 0 until prepareDB stores the number returned by setNextVersion.
	 */
	private int current_version = 0;
	
	/**
	 * Each document stays null until extractTxt runs; a later call replaces all of them.
	 */
	private FilesDocument filesDoc = null;
	private SignsDocument signsDoc = null;
	private AttributesDocument attribDoc = null;
	private CompaniesDocument companiesDoc = null;
	private BitfieldsDocument bitfieldsDoc = null;
	private TripAttributesDocument tripAttribDoc = null;
	private StopsDocument stopsDoc = null;
	private CoordinatesDocument coordsDoc = null;
	private SuppliersDocument suppDoc = null;
	private TarifsDocument tarifDoc = null;
	private SubrouteAttributesDocument srouteDoc = null;
	private TransferDivisionsDocument transferDoc = null;
	private VehiclesDocument vehiclesDoc = null;
	private VersionsDocument versionDoc = null; 
	private Map<String, RoutesDocument> routesDoc = null;
	private Map<String, TripsDocument> tripsDoc = null;


	/**
	 * The result set must be positioned on a row with id and load_date_bus columns; at_file is
	 * then re-read by id. If no T_TRANSPORT row matches, nothing is parsed or versioned, but the
	 * transaction is still committed.
	 */
	public void extractBLOB(ResultSet rs, Connection conn) throws Exception {
		clog.debug("extracting BLOB");
		try {
		int id = rs.getInt("id");
		newVersionDate = rs.getDate("load_date_bus");

		String sql = "select at_file from T_TRANSPORT where id=?";
		ArrayList<ArrayList<Object>> rows = DBUtils.getAllRows(conn, sql, new String[] { "" + id });
				
		int size = rows.size();
		BLOB blob = null;
		if (size > 0) {
			ArrayList<Object> row = rows.get(0);
			// The cast requires the Oracle driver to return oracle.sql.BLOB for at_file; a null
			// column aborts the load through the catch block below.
			blob = (BLOB)row.get(0);
			if (blob == null)
				throw new Exception("Timetable file is wrong or empty for transport row id: " + id);
			InputStream inputStream = blob.binaryStreamValue(); 
			long start = System.currentTimeMillis();
			// Entry names map to lists of lines, with the Cp1250 charset name passed to ZipUtil
			// for decoding.
			HashMap<String, ArrayList<String>> archiveContent = ZipUtil.getAllEntries(inputStream, "Cp1250");
			long stop = System.currentTimeMillis();
			// Integer division truncates, so a step of 1999 ms is printed as 1s.
			System.out.println("Extraction took: " + (stop-start)/1000 + "s");
			start = System.currentTimeMillis();
			extractTxt(archiveContent, newVersionDate, conn);
			stop = System.currentTimeMillis();
			System.out.println("Parsing took: " + (stop-start)/1000 + "s");
			
			
			// prepareDB must come first so that current_version is set before the uploader reads
			// it.
			prepareDB(conn, newVersionDate);
			insertDataToDB(conn);
		}
		conn.commit();
		} catch (Exception e) {
			clog.error("###  Inside ExtractTransportData: Exception: " + e);
			// Rollback also removes the t_versions changes and the T_PROPERTIES update made
			// earlier in the same transaction; the original exception is rethrown.
			conn.rollback();
			throw e;
		}
	}


	private void updateTTransport(Connection conn, int id) throws SQLException {
		clog.debug("updating t_transport with id: "+id+" to version: "+current_version);
		
		String sql = "update T_TRANSPORT set ver = ? where id = ?";
		DBUtils.makeSqlUpdate(conn, sql, new String[] { String.valueOf(current_version), String.valueOf(id)});
	}

	/**
	 * Every parser reads from the same entry map. The date and connection parameters are not used
	 * here.
	 */
	public void extractTxt(HashMap<String, ArrayList<String>> schMap, Date newVersionDate, Connection conn) throws SQLException {
		clog.debug("extracting txt");
		
		filesDoc = ISAExtractor.parseDateienFile(schMap);
		signsDoc = ISAExtractor.parseZeichenFile(schMap);
		attribDoc = ISAExtractor.parseAttributFile(schMap);
		companiesDoc = ISAExtractor.parseBetriebeFile(schMap);
		bitfieldsDoc = ISAExtractor.parseBitfieldFile(schMap);
		tripAttribDoc = ISAExtractor.parseFahrtAttFile(schMap);
		stopsDoc =  ISAExtractor.parseHaltesteFile(schMap);
		coordsDoc = ISAExtractor.parseKoordsysFile(schMap);
		suppDoc = ISAExtractor.parseLieferanFile(schMap);
		tarifDoc = ISAExtractor.parseTarifFile(schMap);
		srouteDoc = ISAExtractor.parseULAttribFile(schMap);
		transferDoc = ISAExtractor.parseUmst1File(schMap);
		vehiclesDoc = ISAExtractor.parseVerkehrmFile(schMap);
		versionDoc = ISAExtractor.parseVersioneFile(schMap);
		routesDoc = ISAExtractor.parseLdFiles(schMap);
		tripsDoc = ISAExtractor.parseFdFiles(schMap);
		clog.debug("finished");		
	}



	/**
	 * Stops are inserted before lines; each step's duration is printed in whole seconds.
	 */
	private void insertDataToDB(Connection conn) throws SQLException {
		long start = System.currentTimeMillis();
		ISADBUploader.insertStops(this, conn);
		long stop = System.currentTimeMillis();
		System.out.println("Loading of stops took: " + (stop-start)/1000 + "s");
		start = System.currentTimeMillis();
		ISADBUploader.insertLines(this, conn);
		stop = System.currentTimeMillis();
		System.out.println("Loading of lines took: " + (stop-start)/1000 + "s");
	}

	/**
	 * The update has no WHERE clause, so it sets enabled='n' on every T_PROPERTIES row.
	 */
	private void prepareDB(Connection conn, Date dateFrom) throws SQLException {
		clog.debug("preparing db");
		current_version = setNextVersion(conn, dateFrom);
		DBUtils.makeSqlUpdate(conn, "update T_PROPERTIES set enabled='n'");
	}
	
	/**
	 * Being static synchronized, this locks the class, so concurrent callers always get distinct
	 * values.
	 */
	public synchronized static String getNextIdKursu() {
		static_id_kursu ++;
		return static_id_kursu + "";		
	}
	
	/**
	 * max(ver) on an empty table yields null, which maps to 0; a non-numeric value throws
	 * NumberFormatException.
	 */
	private int getLastVersion(Connection conn) throws NumberFormatException, SQLException {
		String ver = DBUtils.getSingleValue(conn, "select max(ver) from t_versions");
		if (null == ver || ver.isEmpty()) {
			clog.debug("ver is null");
			return 0;
		} else {
			clog.debug("ver is " + ver);
			return Integer.valueOf(ver);			
		}
	}
	
	/**
	 * The interval is the number of days from v_from of the newest open version (v_to null) to the
	 * new date, or -1 when that v_from is null. With no open version, the newest version overall
	 * is used; with no versions at all, interval is 1. For example, an open version starting 5
	 * days before the new date gives 5, so its v_to becomes the new date minus one day. The same
	 * day gives 0, so v_to is set equal to v_from.
	 */
	private int setNextVersion(Connection conn, Date newVersionDate) throws NumberFormatException, SQLException {
		clog.debug("getting version for date " + newVersionDate.toString());
		
		int ver = getLastVersion(conn);
		// java.sql.Date.toString yields yyyy-mm-dd, which matches the 'YYYY-MM-dd' mask in the
		// queries.
		String date = newVersionDate.toString();
		int interval = 0;
    	String val = DBUtils.getSingleValue(conn, "select nvl(to_date(?,'YYYY-MM-dd')-v_from,-1) from t_versions "
    			+ " where ver=(select max(ver) from t_versions where v_to is null)", new String[] {date});
    	if(val == null || val.isEmpty()) {
			val = DBUtils.getSingleValue(conn, "select nvl(to_date(?,'YYYY-MM-dd')-v_from,-1) from t_versions "
					+ " where ver=(select max(ver) from t_versions)", new String[] {date});
			if (val == null || val.isEmpty()) {
				interval = 1;
			} else {
				interval = Integer.valueOf(val);
			}			
    	} else {
    		interval = Integer.valueOf(val);
    	}
    	
    	// Both updates target only the newest open version; when none exists, the subquery yields
    	// null and no row is changed.
    	if (interval <= 0) {
    		clog.warn("timetable has been downloaded today already, setting v_to= v_from");
    		DBUtils.makeSqlUpdate(conn, 
    				"update t_versions set v_to=v_from "
    						+ " where ver=(select max(ver) from t_versions where v_to is null)");
    	} else{
    		DBUtils.makeSqlUpdate(conn, 
    				"update t_versions set v_to=to_date(?,'YYYY-MM-dd')-1 "
    						+ " where ver=(select max(ver) from t_versions where v_to is null)", 
    				new String[]{date});
    	}
    
		// The new row has a null v_to, so the next run finds it as the open version; its number is
		// the previous maximum plus one.
		String sql = "insert into t_versions(v_from,v_to,ver) values (to_date(?,'YYYY-MM-dd'), null,?)";
		DBUtils.makeSqlUpdate(conn, sql, new String[]{date, String.valueOf(ver+1)});
        
		clog.debug("set version " + (ver+1));
		
		return ver+1;
	}
	
	/**
	 * Separate counter with the same locking as getNextIdKursu.
	 */
	public synchronized static String getNextIdLinii() {
		static_id_linii++;
		return static_id_linii + "";
	}

	public Date getNewVersionDate() {
		return newVersionDate;
	}

	public FilesDocument getFilesDoc() {
		return filesDoc;
	}

	public SignsDocument getSignsDoc() {
		return signsDoc;
	}

	public AttributesDocument getAttribDoc() {
		return attribDoc;
	}

	public CompaniesDocument getCompaniesDoc() {
		return companiesDoc;
	}

	public BitfieldsDocument getBitfieldsDoc() {
		return bitfieldsDoc;
	}

	public TripAttributesDocument getTripAttribDoc() {
		return tripAttribDoc;
	}

	public StopsDocument getStopsDoc() {
		return stopsDoc;
	}

	public CoordinatesDocument getCoordsDoc() {
		return coordsDoc;
	}

	public SuppliersDocument getSuppDoc() {
		return suppDoc;
	}

	public TarifsDocument getTarifDoc() {
		return tarifDoc;
	}

	public SubrouteAttributesDocument getSrouteDoc() {
		return srouteDoc;
	}

	public TransferDivisionsDocument getTransferDoc() {
		return transferDoc;
	}

	public VehiclesDocument getVehiclesDoc() {
		return vehiclesDoc;
	}

	public VersionsDocument getVersionDoc() {
		return versionDoc;
	}

	public Map<String, RoutesDocument> getRoutesDocs() {
		return routesDoc;
	}

	public Map<String, TripsDocument> getTripsDocs() {
		return tripsDoc;
	}

	/**
	 * Returns 0 until prepareDB has run for this instance.
	 */
	public int getCurrent_version() {
		return current_version;
	}
}
