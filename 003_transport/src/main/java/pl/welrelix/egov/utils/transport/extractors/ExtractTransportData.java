/*
 * Unpacks a zipped timetable stored in a T_TRANSPORT row, parses it line by line, and loads it as
 * a new numbered version. extractBLOB first marks the row disabled, then reads its load_date_bus
 * and at_file blob and decodes the zip as Cp1250 text lines. It passes those lines to extractTxt,
 * which opens a version via prepareDB, feeds each pipe-split line to TransportDatabaseUpload and
 * then calls the TransportManager insert steps. Finally the new version is written back to the row
 * and the connection is committed; on any exception it is rolled back and the exception rethrown.
 */
package pl.welrelix.egov.utils.transport.extractors;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

import pl.welrelix.egov.utils.transport.TransportManager;
import pl.welrelix.egov.utils.transport.internals.TransportDatabaseUpload;
import pl.welrelix.egov.zip.ZipUtil;
import pl.welrelix.util.DBUtils;

public class ExtractTransportData {

	private final Logger clog = Logger.getLogger(ExtractTransportData.class);

	/**
	 * Shared by every instance and thread through the synchronized getters below; each starts at
	 * 0, so the first id handed out is "1".
	 */
	private static int static_id_kursu = 0;
	private static int static_id_linii  = 0;

	// set in prepareDB
	private int current_version = 0;

	/**
	 * Filled from load_date_bus in extractBLOB, and becomes the start date of the new version.
	 */
	private Date newVersionDate;

	public ExtractTransportData() {}


	/**
	 * metoda rozpakuje ZIP i zrzuci plik txt
	 */
	public void extractBLOB(ResultSet rs,Connection conn) throws Exception{
		clog.debug("extracting BLOB");
		//drop false all previous

		try{
			int id=rs.getInt("id");
			String update="update T_TRANSPORT set enabled=? where id =?";
			DBUtils.makeSqlUpdate(conn,update,new String[]{"n", id+""});

			newVersionDate=rs.getDate("load_date_bus");

			String sql="select at_file from T_TRANSPORT where id=?";
			ArrayList<ArrayList<Object>> rows=DBUtils.getAllRows(conn,sql,new String[]{id+""});
			int size=rows.size();
			BLOB blob=null;
			// With no matching row nothing is extracted, but the commit below still runs; a row
			// whose blob is null throws instead, which leads to a rollback.
			if (size >0){
				ArrayList<Object> row=rows.get(0);
				blob=(BLOB)row.get(0);
				if (blob!=null){
					InputStream inputStream=blob.binaryStreamValue();
					ArrayList<String> txtArr=ZipUtil.zipToString(inputStream,"Cp1250");
					// extractTxt has to run before updateTTransport, because prepareDB inside it
					// sets current_version; otherwise the row would get the previous value, or 0.
					extractTxt(txtArr,newVersionDate,conn);
					//update version in t_transport
					updateTTransport(conn,id);
				}else{
					throw new Exception("Timetable file is wrong or empty for transport row id:"+id);
				}
			}
			conn.commit();	
		}catch (Exception e){
			clog.error("###  Inside ExtractTransportData: Exception: " + e);
			conn.rollback();
			throw e;
		}
	}

	private void updateTTransport(Connection conn,int id) throws SQLException  { 		
		clog.debug("updating t_transport with id:"+id+" to version "+current_version);		
		String sql="update T_TRANSPORT set ver=? where id=?";

		DBUtils.makeSqlUpdate(conn,sql,new String[]{current_version+"",id+""});
	}


	public void extractTxt(ArrayList<String> schArr,Date newVersionDate,Connection conn) throws SQLException{
		clog.debug("extracting txt");
		TransportDatabaseUpload tdu=new TransportDatabaseUpload();
		// The version has to exist before parsing, because the insert calls below pass
		// current_version.
		prepareDB(conn,newVersionDate);
		for(String txtLine : schArr){
			if (txtLine != null){
				// The pipe is escaped because split takes a regex, in which a bare | would match
				// the empty string.
				String[] colArr=txtLine.trim().split("\\|");
				tdu.databaseUpload(colArr,conn);
			}
		}
		// These run only after every line has been parsed.
		TransportManager.insertLinie(conn,current_version);
		TransportManager.insertPrzystanki(conn,current_version);
		TransportManager.insertKursy(conn,current_version);
		TransportManager.insertKursyPrzyst(conn,current_version);
		TransportManager.insertRozklady(conn,current_version);

		//mark as enabled
		DBUtils.makeSqlUpdate(conn,"update T_PROPERTIES set enabled='y'");
		//update time in permanent
		DBUtils.makeSqlUpdate(conn,"update T_PROPERTIES set updated=sysdate");
		clog.debug("finished");
	}

	//get and set new version
	private void prepareDB(Connection conn,Date dateFrom) throws SQLException{
		clog.debug("preparing db");
		current_version=setNextVersion(conn,dateFrom);
		//set all as disabled
		DBUtils.makeSqlUpdate(conn,"update T_PROPERTIES set enabled='n'");
	}



	public static synchronized String getNextIdKursu() {
		static_id_kursu++;
		return static_id_kursu+"";
	}

	private int getLastVersion(Connection conn) throws NumberFormatException, SQLException {
		// An empty t_versions gives a null max, so the first version is 1.
		String ver=DBUtils.getSingleValue(conn,"Select max(ver) from t_versions");
		if (ver!= null && !ver.isEmpty()){
			clog.debug("ver is "+ver);
			return Integer.valueOf(ver);
		}else{
			clog.debug("ver is null");
			return 0;
		}
	}

	private int setNextVersion(Connection conn, Date newVersionDate) throws  NumberFormatException, SQLException {
		clog.debug("getting version for date"+newVersionDate.toString());
		int ver=getLastVersion(conn);
		String date=newVersionDate.toString();
		//days between the new date and the start of the latest open version
		String val=DBUtils.getSingleValue(conn,"select nvl(to_date(?,'YYYY-MM-dd')-v_from,-1) from t_versions  where ver=(select max(ver) from t_versions where v_to is null)",new String[]{date});
		int interval=0;
		if (val!= null && !val.isEmpty()){
			interval=Integer.valueOf(val);
		}else{
			//bad luck, have to use last version as end one
			val=DBUtils.getSingleValue(conn,"select nvl(to_date(?,'YYYY-MM-dd')-v_from,-1) from t_versions  where ver=(select max(ver) from t_versions)",new String[]{date});
			if (val!= null && !val.isEmpty()){
				interval=Integer.valueOf(val);
			}else{
				//last cant be null
				interval=1;
			}
		}
		// Interval 0 or less (same day, or a date at or before v_from) closes the open version on
		// its own start day; otherwise it ends the day before the new date. Either update touches
		// nothing when no version has a null v_to.
		if (interval<=0){
			clog.warn("timetable has been downloaded today already,setting v_to= v_from");
			DBUtils.makeSqlUpdate(conn,"update t_versions set v_to=v_from where ver=(select max(ver) from t_versions where v_to is null)");
		}else{
			DBUtils.makeSqlUpdate(conn,"update t_versions set v_to=to_date(?,'YYYY-MM-dd')-1 where ver=(select max(ver) from t_versions where v_to is null)",new String[]{date});
		}
		//insert new entry
		DBUtils.makeSqlUpdate(conn,"insert into t_versions(v_from,v_to,ver) values (to_date(?,'YYYY-MM-dd'), null,?)",new String[]{date,(ver+1)+""});
		clog.debug("set version "+(ver+1));
		return ver+1;
	}

	public static synchronized String getNextIdLinii() {
		static_id_linii++;
		return static_id_linii+"";
	}
}
