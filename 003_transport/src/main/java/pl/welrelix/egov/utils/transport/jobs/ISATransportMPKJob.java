/*
 * Runs as a Quartz job that reads every enabled row of T_TRANSPORT and passes each row, with the
 * open connection, to ExtractISATransportData.extractBLOB, one row at a time. A JNDI data source
 * is tried first, and if that lookup throws, EgovConnection supplies a connection instead. The
 * TransportManager cache and the TRANSPORT cache group are cleared around each extraction, so
 * every row starts and ends with fresh caches. The number of rows handled is logged with today's
 * date, and any failure is rethrown as a JobExecutionException.
 */
package pl.welrelix.egov.utils.transport.jobs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.utils.JNDIConnectionProvider;

import pl.welrelix.egov.cache.EGovCacheManager;
import pl.welrelix.egov.utils.db.EgovConnection;
import pl.welrelix.egov.utils.transport.TransportManager;
import pl.welrelix.egov.utils.transport.extractors.ExtractISATransportData;

public class ISATransportMPKJob implements Job {
 
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		Logger clog = Logger.getLogger(JobExecutionContext.class);
		JNDIConnectionProvider prov = new JNDIConnectionProvider("java:comp/env/jdbc/mimdb", false);
		Connection conn = null;
		PreparedStatement pstm = null;
		try {
			// Any exception from the JNDI lookup, not only SQLException, falls through to the
			// fallback connection.
			conn = prov.getConnection();
		} catch (Exception e) {
		
			///If not run on the server, use the dummy DEV connection: 
			conn =EgovConnection.getConnection(EgovConnection.ORACLE_DEV_LOCALHOST_URI, EgovConnection.ORACLE_TEST_USER, EgovConnection.ORACLE_PASS); 
		}

		try {
			// If neither source gives a connection, the job does nothing and logs nothing.
			if (conn != null) {
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// The date, formatted as year-month-day, appears only in the log messages below.
				String todayDate = dateFormat.format(calendar.getTime());

				String sql = "select id, load_date_bus, load_date_tram from T_TRANSPORT where enabled='y'";

				// Load Data
				pstm = conn.prepareStatement(sql);
				ResultSet rs = pstm.executeQuery();


				int size = 0;
				// Rows are handled in order on the same connection, and each extraction finishes
				// before the next row is read.
				while (rs.next()) {
					TransportManager.clearCache();
					
					//Load bus data SYNCHRONOUSLY!!! 
				    ExtractISATransportData extractData = new ExtractISATransportData();
					extractData.extractBLOB(rs, conn);
					EGovCacheManager.getInstance().clearGroup(EGovCacheManager.Group.TRANSPORT);  
					TransportManager.clearCache();
					
					size++;
				}

				// Zero enabled rows is logged as an error but does not fail the job.
				if (size > 0)
					clog.info(size + " rows loaded today: " + todayDate);
				else
					clog.error("### No Data to be loaded today: " + todayDate);

				pstm.close();
			}

		} catch (Exception ex) {
			clog.error("TDJ Exception: " + ex);
			// Wrapping the exception lets Quartz record the failure, while the finally block still
			// closes the statement and connection.
			throw new JobExecutionException(ex);
		} finally {
			try {
				if (pstm != null)
					pstm.close();
			} catch (SQLException e) {
				clog.error("Result set error: ");
				e.printStackTrace();
			}
			EgovConnection.closeConnection(conn);
		}
	}

	
	 public static void main(String[] args) throws JobExecutionException {
	    	 PropertyConfigurator.configure("d:\\workspaces\\log4j.properties");
	    	 ISATransportMPKJob tmj = new ISATransportMPKJob();
	    	 // execute never reads its context, so passing null works here.
	    	 tmj.execute(null);
	     }

}
