package pl.welrelix.egov.utils.transport.extractors;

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
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.FpltabsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SignsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopSequencesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SubrouteAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SuppliersDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TarifsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TransferDivisionsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VehiclesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VersionsDocument;
import pl.welrelix.egov.utils.transport.TransportManager;
import pl.welrelix.egov.utils.transport.internals.ISADataLoader;
import pl.welrelix.egov.utils.transport.internals.ISAExtractor;
import pl.welrelix.egov.zip.ZipUtil;
import pl.welrelix.util.DBUtils;

/**
 * Holds the state of one import: the parsed documents, the new version number and the id counters.
 * The counters are not reset between calls, so a second import on the same instance continues the
 * ids.
 */
public class ExtractISATransportData {

	/** The clog. */
	private final Logger clog = Logger
			.getLogger(ExtractISATransportData.class);
	/**
	 * id used to fill t_kursy (table with course info)
	 * it is increased during import to have every possible course
	 * with its own id 
	 * 
	 */
	private int lastIdKursu = 0;

	/**
	 * id is used to fill t_linie (table with lines info)
	 * it is increased during import to have every possible line
	 * with its own id 
	 */
	private int lastIdLinii = 0;


	/**
	 * Set by prepareDB and read by insertDataToDB and updateTTransport. It stays 0 until prepareDB
	 * has run.
	 */
	private int currentVersion=0;
	/** date from of new version **/
	private Date newVersionDate;

	// variables to hold parsed records

	private FpltabsDocument printedTimetableDoc=null;
	private FilesDocument filesDoc=null;
	private SignsDocument signsDoc=null;
	private AttributesDocument attribDoc=null;
	private CompaniesDocument companiesDoc=null;
	private BitfieldsDocument bitfieldsDoc=null;
	private TripAttributesDocument tripAttribDoc=null;
	private StopsDocument stopsDoc=null;
	private HashMap<String, StopsDocument.Stops.Stop> stopsDocMap=null;
	private CoordinatesDocument coordsDoc=null;
	private SuppliersDocument suppDoc=null;
	private TarifsDocument tarifDoc=null;
	private HashMap<String,TarifsDocument.Tarifs.Tarif> tarifDocMap=null;
	private SubrouteAttributesDocument srouteDoc=null;
	private TransferDivisionsDocument transferDoc=null;
	private VehiclesDocument vehiclesDoc=null;
	private VersionsDocument versionDoc=null;
	private Map<String,RoutesDocument> routesDoc=null;
	private Map<String,TripsDocument> tripsDoc=null;
	private Map<String,StopSequencesDocument> stopSeqsDoc=null;
	

	/**
	 * All database work runs in one transaction, committed at the end or rolled back on any
	 * exception. This relies on conn having auto-commit off, otherwise the earlier updates are not
	 * undone by the rollback.
	 */
	public void extractBLOB(ResultSet rs, Connection conn) throws Exception {
		clog.debug("extracting BLOB");

		try {
			// T_TRANSPORT record contains file with timetable, its version and
			// date 
			int id=rs.getInt("id");
			// marking record as disabled, as it is being processed now
			String update="update T_TRANSPORT set enabled=? where id =?";
			// If a later step fails, the rollback undoes this disabling as well.
			DBUtils.makeSqlUpdate(conn,update,new String[]{"n",""+id});

			newVersionDate=rs.getDate("load_date_bus");

			String sql="select at_file from T_TRANSPORT where id=?";
			ArrayList<ArrayList<Object>> rows=DBUtils.getAllRows(conn,sql, new String[]{""+id});
			int size=rows.size();
			BLOB blob=null;
			// With no matching row nothing is imported, but the disabling update above is still
			// committed.
			if(size>0){
				ArrayList<Object> row=rows.get(0);
				blob = (BLOB)row.get(0);
				if(blob==null)
					throw new Exception("Timetable file is wrong or empty for transport row id: "+id);
				InputStream inputStream = blob.binaryStreamValue();
				/* blob containes zipped file with txt files, this method reads it:
				 * key of every map entry is file name,
				 * value is list of lines in file
				 */

				HashMap<String,ArrayList<String>> archiveContent=ZipUtil
						.getAllEntries(inputStream,"Cp1250");

				// Parsing and loading into memory happen before any version rows are touched.
				// prepareDB must run before insertDataToDB, because the inserts use
				// currentVersion.
				extractTxt(archiveContent,newVersionDate,conn);
				prepareDB(conn,newVersionDate); 

				insertDataToDB(conn);

				updateTTransport(conn,id);
			}
			conn.commit();
		} catch (Exception e) {
			clog.error("###  Inside ExtractTransportData: Exception: " + e);
			e.printStackTrace();
			conn.rollback();
			throw e;
		}
	}

	/**
	 * sets version in t_transport table for record with given id
	 * @param conn
	 * @param id - of t_transport record
	 * @throws SQLException
	 */
	private void updateTTransport(Connection conn, int id) throws SQLException {
		clog.debug("updating t_transport with id: "+id+" to version: "+currentVersion);
		
		String sql="update T_TRANSPORT set ver = ? where id = ?";
		DBUtils.makeSqlUpdate(conn, sql,new String[]{String.valueOf(currentVersion),String.valueOf(id)});
	}

	/**
	 * parses timetable files from schMap and loads the parsed data
	 * 
	 * @param schMap
	 * @param newVersionDate
	 * @param conn
	 * @throws SQLException
	 */
	public void extractTxt(HashMap<String,ArrayList<String>>  schMap, Date newVersionDate, Connection conn) throws SQLException {

		clog.debug("extracting txt");
		long start = System.currentTimeMillis();
		
		// Each parser looks up its file by name in schMap.
		filesDoc=ISAExtractor.parseDateienFile(schMap);
		signsDoc=ISAExtractor.parseZeichenFile(schMap);
		attribDoc=ISAExtractor.parseAttributFile(schMap);
		companiesDoc=ISAExtractor.parseBetriebeFile(schMap);
		bitfieldsDoc=ISAExtractor.parseBitfieldFile(schMap);
		tripAttribDoc=ISAExtractor.parseFahrtAttFile(schMap);
		stopsDoc=ISAExtractor.parseHaltesteFile(schMap);
		// Built from stopsDoc, so it must follow the stops parse. tarifDocMap likewise follows the
		// tariff parse.
		stopsDocMap=ISAExtractor.getHaltesteDocMap(stopsDoc);
		coordsDoc=ISAExtractor.parseKoordsysFile(schMap);
		suppDoc=ISAExtractor.parseLieferanFile(schMap);
		tarifDoc=ISAExtractor.parseTarifFile(schMap);
		tarifDocMap=ISAExtractor.getTarifDocMap(tarifDoc);
		srouteDoc=ISAExtractor.parseULAttribFile(schMap);
		transferDoc=ISAExtractor.parseUmst1File(schMap);
		vehiclesDoc=ISAExtractor.parseVerkehrmFile(schMap);
		versionDoc=ISAExtractor.parseVersioneFile(schMap);
		routesDoc=ISAExtractor.parseLdFiles(schMap);
		tripsDoc=ISAExtractor.parseFdFiles(schMap);
		stopSeqsDoc=ISAExtractor.parseLfFiles(schMap);
		printedTimetableDoc=ISAExtractor.parseFpltabFile(schMap);
		
		
		long stop = System.currentTimeMillis();
		// Integer division, so for example 1999 ms logs as 1s.
		clog.debug("parsing took " + (stop - start)/1000 + "s");
		start = System.currentTimeMillis();
		
		// The loaders read the documents through this object's getters, so they must run after all
		// parsing.
		ISADataLoader.loadStops(this);
		ISADataLoader.loadLines(this);
		ISADataLoader.loadRoutes(this);
		ISADataLoader.loadTimetable(this);
		stop = System.currentTimeMillis();
		clog.debug("loading took " + (stop - start)/1000 + "s");
		clog.debug("finished");
	}

	/**
	 * Insert extracted data to DB.
	 *
	 * @param conn the conn
	 * @throws SQLException the sQL exception
	 */
	private void insertDataToDB(Connection conn) throws SQLException {
		
		long start = System.currentTimeMillis();
		// Every table is written with the same currentVersion.
		TransportManager.insertLinie(conn, currentVersion);
		TransportManager.insertPrzystanki(conn, currentVersion);
		TransportManager.insertKursy(conn, currentVersion);
		TransportManager.insertKursyPrzyst(conn, currentVersion);
		TransportManager.insertRozklady(conn, currentVersion);

		// enables newly added data and updates modification date
		DBUtils.makeSqlUpdate(conn, "update T_PROPERTIES set enabled='y'");
		DBUtils.makeSqlUpdate(conn, "update T_PROPERTIES set updated=sysdate");
		long stop = System.currentTimeMillis();
		clog.debug("saving to db took " + (stop - start)/1000 + "s");
		
	}

	/**
	 * function ensures db is ready for new data
	 *
	 * @param conn the conn
	 * @param dateFrom the date from
	 * @throws SQLException the sQL exception
	 */
	private void prepareDB(Connection conn,Date dateFrom) throws SQLException {
		clog.debug("preparing db");
		// sets properties in t_versions table for new version
		currentVersion = setNextVersion(conn,dateFrom);  
		// disables everything in t_properties 
		DBUtils.makeSqlUpdate(conn, "update T_PROPERTIES set enabled='n'");

	}

	/**
	 * Counter of kursy. It is not just row number in t_kursy.
	 *
	 * @return the next id kursu
	 */
	public synchronized String getNextIdKursu(){
		// synchronized keeps the increment and read atomic. The first call returns "1".
		lastIdKursu ++;
		return lastIdKursu+"";
	}

	/**
	 * returns last version of imported timetable
	 * @param conn
	 * @return last version, 0 if there is none
	 * @throws NumberFormatException
	 * @throws SQLException
	 */
	private int getLastVersion(Connection conn)
			throws NumberFormatException, SQLException {
		// max over an empty table is null, so the result is 0. A non-integer value throws
		// NumberFormatException.
		String ver = DBUtils.getSingleValue(conn,
				"select max(ver) from t_versions");
		if (ver != null && !ver.isEmpty()) {
			clog.debug("ver is " + ver);
			return Integer.valueOf(ver);
		} else {
			clog.debug("ver is null");
			return 0;
		}
	}

	/**
	 * function  sets new version in t_versions table
	 * it sets v_to in last active version record to date_from - 1 day
	 * (or to its own v_from if date_from is not later than it)
	 * then it inserts next version with given date_from 
	 * 
	 *
	 * @param conn the conn
	 * @param newVersionDate the date from of the new version
	 * @return the new version
	 * @throws NumberFormatException the number format exception
	 * @throws SQLException the sQL exception
	 */
	private int setNextVersion(Connection conn, Date newVersionDate)
			throws NumberFormatException, SQLException {
		// newVersionDate must not be null.
		clog.debug("getting version for date "+newVersionDate.toString());

		int ver = getLastVersion(conn);
		// java.sql.Date.toString gives yyyy-mm-dd, which matches the 'YYYY-MM-dd' mask in the
		// queries below.
		String date = newVersionDate.toString();

		// interval is the number of days from v_from of the newest open version (v_to null) to the
		// new date. It is -1 when that v_from is null. For example, a v_from ten days earlier
		// gives 10.
		String val = DBUtils
				.getSingleValue(
						conn,
						"select nvl(to_date(?,'YYYY-MM-dd')-v_from,-1) from t_versions  where ver=(select max(ver) from t_versions where v_to is null)",
						new String[] { date });

		int interval = 0;
		if (val != null && !val.isEmpty()) {
			interval = Integer.valueOf(val);
		} else {
			// There is no open version, so the newest version overall is used. An empty table
			// gives interval 1.
			val = DBUtils
					.getSingleValue(
							conn,
							"select nvl(to_date(?,'YYYY-MM-dd')-v_from,-1) from t_versions  where ver=(select max(ver) from t_versions)",
							new String[] { date });
			if (val != null && !val.isEmpty()) {
				interval = Integer.valueOf(val);
			} else {
				interval = 1;
			}
		}
		// A new date on or before the open version's v_from, or a null v_from, closes that version
		// at its own v_from instead of the day before the new date.
		if(interval<=0){
			clog.warn("timetable has been downloaded today already, setting v_to= v_from");
			DBUtils
			.makeSqlUpdate(
					conn,
					"update t_versions set v_to=v_from where ver=(select max(ver) from t_versions where v_to is null)");
			
		} else{
		// A new date ten days after v_from sets v_to to nine days after v_from.
		DBUtils
				.makeSqlUpdate(
						conn,
						"update t_versions set v_to=to_date(?,'YYYY-MM-dd')-1 where ver=(select max(ver) from t_versions where v_to is null)",
						new String[] { date });
		}
		// The new version is open-ended and numbered last max plus one, so the first import gets
		// 1.
		DBUtils
				.makeSqlUpdate(
						conn,
						"insert into t_versions(v_from,v_to,ver) values (to_date(?,'YYYY-MM-dd'), null,?)",
						new String[] { date, String.valueOf(ver + 1) });
		clog.debug("set version " + (ver + 1));

		return ver + 1;

	}


	/**
	 * Counter of lines.
	 * It is not from db, simply it is increased every time new line is
	 * being processed
	 *
	 * @return the next id linii
	 */
	public synchronized String getNextIdLinii(){
		lastIdLinii ++;
		return lastIdLinii+"";
	}

	/**
	 * Getters below give ISADataLoader the parsed data. The document getters return null until
	 * extractTxt has run.
	 */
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

	public int getCurrentVersion() {
		return currentVersion;
	}

	public HashMap<String,TarifsDocument.Tarifs.Tarif> getTarifDocMap() {
		return tarifDocMap;
	}

	public HashMap<String,StopsDocument.Stops.Stop> getStopsDocMap() {
		return stopsDocMap;
	}

	public FpltabsDocument getPrintedTimetableDoc() {
		return printedTimetableDoc;
	}

	public Map<String, StopSequencesDocument> getStopSeqsDoc() {
		return stopSeqsDoc;
	}


}
