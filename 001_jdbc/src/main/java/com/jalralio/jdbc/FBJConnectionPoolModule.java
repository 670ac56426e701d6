package com.jalralio.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * This class is used to write an J2EE compatible connection pool module.
 *
 * <p>You can connect to a database using <code>getConnection()</code> and 
 * <code>getConnection(user, password)</code>
 * methods. Cached pooled connections are reused; otherwise a new one is obtained from
 * the <code>FBJConnectionPoolDataSource</code> bound under the data source name.</p>
 */

public class FBJConnectionPoolModule implements DataSource, Referenceable, Serializable {
	
  	/**
  	 * The caches are static, one for each data source name, user and password, so all module
  	 * instances share them; a connection closed through one module is handed out by another
  	 * only for the same data source and credentials.
  	 */
  	private static Hashtable caches = new Hashtable();

	private FBJConnectionPoolDataSource cpds;
	private String dataSourceName;
	private int loginTimeout;
	private PrintWriter logWriter;
	
	/**
	 * Get a Connection with an empty user name and an empty user password.
	 */

	public Connection getConnection() throws SQLException {
		// Passes empty strings, not null.
		return getConnection("", "");
	}
	
	/**
	 * Get a Connection using the specified user name and user password.
	 */
	public Connection getConnection(String user, String password)
	    throws SQLException {
	 	// A cached connection is returned only to the data source name, user and password it was
	 	// created with; otherwise a new pooled connection is created with them.
	 	Object key = Arrays.asList(getDataSourceName(), user, password);
	 	caches.putIfAbsent(key, new FBJConnectionCache());
	 	FBJConnectionCache cache = (FBJConnectionCache) caches.get(key);
	 	PooledConnection pc = cache.lookup();
		if(pc==null) {
			if(getDataSourceName()==null)
				throw new SQLException("The data source name is not set.");
		  	try {
	  			// On a cache miss, the pool data source is looked up through JNDI under
	  			// dataSourceName.
	  			cpds = (FBJConnectionPoolDataSource) new InitialContext().lookup(getDataSourceName());
	  		} catch (NamingException ne) {
	  			throw new SQLException(ne.getMessage());
	  		}
      	  	pc = cpds.getPooledConnection(user, password);
		}
	  // Registering the cache as listener is what puts the connection back into the cache when it
	  // is closed.
	  pc.addConnectionEventListener(cache);
	  return pc.getConnection();
	}

	public Reference getReference() throws NamingException {
		Reference ref = new javax.naming.Reference(
			getClass().getName(),
			"com.jalralio.jdbc.FBJObjectFactory",
			null);
      	// Only dataSourceName goes into the reference. Login timeout and log writer are not
      	// carried.
      	ref.add(new StringRefAddr("dataSourceName", getDataSourceName()));
	  	return ref;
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
	
	/** Sets the name of dataSource. */
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
	
	/** Gets the name of dataSource. */
	public String getDataSourceName() {
		return dataSourceName;
	}
    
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
