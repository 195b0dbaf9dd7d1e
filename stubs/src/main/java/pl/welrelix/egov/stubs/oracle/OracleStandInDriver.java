package pl.welrelix.egov.stubs.oracle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;

/**
 * Stand-in for the Oracle database, which cannot run here: a JDBC driver for
 * jdbc:oracle:thin:@HOST:PORT:SID URLs that opens the H2 file database SID, in Oracle mode, in the
 * folder named by the system property egov.oracle.dir (default oracle-db under the working
 * directory). Everything passes through to H2, except that a BLOB value read with getObject comes
 * back as an oracle.sql.BLOB whose binaryStreamValue() streams the stored bytes.
 */
public class OracleStandInDriver implements java.sql.Driver {

    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@[^:]*:\\d+:(\\w+)");

    static {
	try {
	    DriverManager.registerDriver(new OracleStandInDriver());
	} catch (SQLException e) {
	    throw new ExceptionInInitializerError(e);
	}
    }

    public boolean acceptsURL(String url) {
	return url != null && URL.matcher(url).matches();
    }

    public Connection connect(String url, Properties info) throws SQLException {
	Matcher m = url == null ? null : URL.matcher(url);
	if (m == null || !m.matches()) return null;
	File dir = new File(System.getProperty("egov.oracle.dir", "oracle-db"), m.group(1));
	Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + dir.getAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE", info);
	return (Connection) wrap(h2, Connection.class);
    }

    /** Hands every call on to target, wrapping the statements and result sets it returns. */
    private static Object wrap(Object target, Class<?> type) {
	return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
	    Object result;
	    try {
		result = method.invoke(target, args);
	    } catch (InvocationTargetException e) {
		throw e.getCause();
	    }
	    if (result instanceof Blob && method.getName().equals("getObject")) {
		Blob blob = (Blob) result;
		return new StoredBLOB(blob.getBytes(1, (int) blob.length()));
	    }
	    if ((result instanceof Statement || result instanceof ResultSet) && method.getReturnType().isInterface()) {
		return wrap(result, method.getReturnType());
	    }
	    return result;
	});
    }

    /** An oracle.sql.BLOB holding the bytes read from H2. */
    static class StoredBLOB extends BLOB {
	private final byte[] bytes;

	StoredBLOB(byte[] bytes) {
	    this.bytes = bytes;
	}

	@Override
	public InputStream binaryStreamValue() {
	    return new ByteArrayInputStream(bytes);
	}
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
	return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
	return 1;
    }

    public int getMinorVersion() {
	return 0;
    }

    public boolean jdbcCompliant() {
	return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	throw new SQLFeatureNotSupportedException();
    }
}
