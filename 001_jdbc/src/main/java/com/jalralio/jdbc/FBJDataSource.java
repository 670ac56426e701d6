package com.jalralio.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * This class is used to write an J2EE compatible data source module. 
 *
 * <p>You can connect to a database using <code>getConnection()</code> and 
 * <code>getConnection(user, password)</code>
 * methods using the URL properties you've set by using the various setpropertyNames.</p>
 */

public class FBJDataSource implements DataSource, Referenceable, Serializable {

	/**
	 * Holds the URL properties handed to FBJURL. The other fields are kept outside p and do not
	 * become part of the connection URL.
	 */
	protected Properties p = new Properties();
	protected String dataSourceName;
	protected String description;
	protected String networkProtocol;
	protected int loginTimeout;
	protected PrintWriter logWriter;
	
    /**
     * Constructs a new FBJDataSource instance.
     */
    public FBJDataSource() {
    }
	
    /**
     * Get a Connection using the FBJURL URL properties of this data source.
     */
    public Connection getConnection() throws SQLException {
	// Each call opens a new FBJConnection; nothing is pooled here.
	return getConnection(new FBJURL(p));
    }

    /**
     * Get a Connection using the FBJURL URL properties and the specified user
     * name and user password.
     */
    public Connection getConnection(String user, String password)
	throws SQLException {
	FBJURL aURL = new FBJURL(p);
	// These values go on the URL object built for this call only.
	aURL.put("user", user);
	aURL.put("password", password);
	return getConnection(aURL);
    }

    private Connection getConnection(FBJURL url) throws SQLException {
	return new FBJConnection(url);
    }
    /**
     * Sets the log writer for this data source.
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
		logWriter = out;
	}
    
    /**
     * Gets the log writer for this data source.
     */
    public PrintWriter getLogWriter() throws SQLException{
		return logWriter;
	}
	
    /**
     * Sets the login timeout, in seconds, for connecting to the database.
     */
    public void setLoginTimeout(int seconds) throws SQLException {
		loginTimeout = seconds;
	}
    
    /**
     * Gets the login timeout, in seconds, for connecting to the database.
     */
    public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}
    
    /**
     * Returns a JNDI reference describing this data source.
     */
    public Reference getReference() throws NamingException {
		Reference ref = new javax.naming.Reference(
			getClass().getName(),
			"com.jalralio.jdbc.FBJObjectFactory",
			null);
            // Server, database, port, the address type ("1" or "2"), user, password and database
            // password are carried in the reference.
            ref.add(new StringRefAddr("serverName", getServerName()));
            ref.add(new StringRefAddr("databaseName", getDatabaseName()));
            ref.add(new StringRefAddr("portNumber", getPortNumber()));
            ref.add(new StringRefAddr("type", p.getProperty("type")));
            ref.add(new StringRefAddr("user", getUser()));
            ref.add(new StringRefAddr("password", getPassword()));
            ref.add(new StringRefAddr("databasePassword", getDatabasePassword()));
	 return ref;
	}

	/** Sets the name of database. */
	public void setDatabaseName(String databaseName) {
		// "type" records the address form: "1" by database name, "2" by port. Whichever setter ran
		// last decides, while both properties stay in p.
		setProperty("type", "1");
		setProperty("database", databaseName);
	}

	/** Gets the name of database. */
	public String getDatabaseName() {
		return p.getProperty ("database");
	}
	
	/** Sets the name of port. */
	public void setPortNumber (String port) {
		setProperty("type", "2");
		setProperty("port", port);
	}

	/** Gets the name of port. */
	public String getPortNumber() {
		return p.getProperty("port");
	}
	
	/** Sets the name of dataSource. */
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
	
	/** Gets the name of dataSource. */
	public String getDataSourceName() {
		return dataSourceName;
	}
	
	/** Sets the name of description. */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/** Gets the name of description. */
	public String getDescription() {
		return description;
	}
	
	/** Sets the name of networkProtocol. */
	public void setNetworkProtocol(String networkProtocol) {
		this.networkProtocol = networkProtocol;
	}
	
	/** Gets the name of networkProtocol. */
	public String getNetworkProtocol() {
		return networkProtocol;
	}
	
	/** Sets the name of password. */
	public void setPassword(String password) {
		setProperty("password", password);
	}

	/** Gets the name of password. */
	public String getPassword() {
		return p.getProperty("password");
	}

	/** Sets the name of serverName. */
	public void setServerName(String serverName) { 
	    	setProperty("host", serverName);
	}

	/** Gets the name of serverName. */
	public String getServerName () {
		return p.getProperty("host");
	}

	/** Sets the name of user. */
	public void setUser(String user) {
		setProperty("user", user);
	}

	/** Gets the name of user. */
	public String getUser() {
		return p.getProperty("user");
	}

	/** Sets the name of databasePassword. */
	public void setDatabasePassword(String databasePassword) { 
		setProperty("dbpasswd", databasePassword);
	}

	/** Gets the name of databasePassword. */
	public String getDatabasePassword() {
		return p.getProperty("dbpasswd");
	}

	/**
	 * Sets a property; null values are ignored.
	 */
	private void setProperty(String propertyName, String propertyValue) {
		// Null is skipped because Properties rejects null values. As a result, a setter cannot
		// remove a property once it is set.
		if (propertyValue != null)
			p.put(propertyName, propertyValue);
	}

    /**
	 * Not supported; always returns null.
	 */
    
    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
		return false;
	} 
		

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

}
