package com.jalralio.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * <p>This is the JDBC Driver class for the FrontBase DBMS. It registers
 * itself with {@link java.sql.DriverManager} when the class is loaded and
 * reports the driver version through the "getMajorVersion",
 * "getMinorVersion" and "getSubVersion" methods.
 *
 * @see FBJConnection
 */

public class FBJDriver implements java.sql.Driver 
{
    protected static final int major_version = 2;
    protected static final int minor_version = 5;
    protected static final int sub_version = 9;
    
    static {
        // Registering in the static initializer makes loading the class, for example via
        // Class.forName, enough for DriverManager to find it. A registration failure is printed
        // and the class still loads.
        try {
            java.sql.DriverManager.registerDriver(new FBJDriver());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Constructor that does nothing
     * 
     */
    public FBJDriver() {}
    
    /**
     * Get the driver major version
     * 
     * @return the major version
     */
    public int getMajorVersion() {
	return FBJDriver.major_version;
    }
    
    /**
     * Get the driver minor version
     * 
     * @return the minor version
     */
    public int getMinorVersion() {
	return FBJDriver.minor_version;
    }
    
    /**
     * Get the driver subminor version
     * 
     * @return the subminor version
     */
    public int getSubVersion() {
    	return FBJDriver.sub_version;
    }

    /**
     * Get the driver version
     * 
     * @return the driver version
     */
    public String getDriverVersion() {
        // With the values above this gives "2.5.9". The capacity of 8 is only an initial size.
        StringBuffer buf = new StringBuffer(8);
	buf.append(FBJDriver.major_version);
	buf.append(".");
	buf.append(FBJDriver.minor_version);
	buf.append(".");
	buf.append(FBJDriver.sub_version);
	return buf.toString();
    }
    
    /**
     * Checks if the given url can be served by this driver
     * 
     * @param url the connection url
     * @return true if the driver can provide a connection
     */
    public boolean acceptsURL(String url) {
	// Any exception while parsing counts as not accepted, so DriverManager can try other drivers.
	try {
	    return new FBJURL(url).isValid(); 
	} catch (Exception e) {
	    return false;
	}
    }
    
    /**
     * Checks if the driver is a JDBC compliant driver.
     * 
     * @return always true
     */
    public boolean jdbcCompliant() {
	// A fixed answer, not computed from any check.
	return true;
    }
    
    /**
     * Returns an array containing information about all parameters to be 
     * built up by this driver from the passed URL
     * 
     * @param aURL the database url
     * @param info connection properties
     * @return array of available driver properties
     */
    public DriverPropertyInfo[] getPropertyInfo(String aURL, Properties info) throws SQLException {
	return new FBJURL(aURL, info).getPropertyInfo();
    }
    
    /**
     * Returns an open connection to the specified database.
     * 
     * @param url the database url
     * @param info connection properties
     * @return open connection to the FrontBase database, or null if the url is not valid
     */
    public Connection connect(String url, Properties info) throws SQLException {
	FBJURL u = new FBJURL(url, info);
	// An invalid URL yields null rather than an exception, as java.sql.Driver requires, so
	// DriverManager moves on to the next driver.
	if (u.isValid()) {
	    return new FBJConnection(u);
	} else {
	    return null;
	}
    }
    

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }

}
