package com.jalralio.jdbc;

import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * This class is used to write an J2EE compatible connection pool module.
 *
 * <p>You can connect to a database using <code>getPooledConnection()</code> and 
 * </br><code>getPooledConnection(user, password)</code>
 * methods using the URL properties you've set by using the various setpropertyNames.</p>
 */

public class FBJConnectionPoolDataSource extends FBJDataSource implements ConnectionPoolDataSource, Referenceable, Serializable {
    
    public FBJConnectionPoolDataSource() {
    }
	
    /**
     * Get a PooledConnection using the FBJURL URL properties of this data source.
     */
    public PooledConnection getPooledConnection() throws SQLException {
	// Every call creates a new FBJPooledConnection. Reuse happens through FBJConnectionCache in
	// FBJConnectionPoolModule, not here.
	return getPooledConnection(new FBJURL(p));
    }

    /**
     * Get a PooledConnection using the FBJURL URL properties and the specified user
     * name and user password.
     */
    public PooledConnection getPooledConnection(String user, String password)
	throws SQLException {
	FBJURL aURL = new FBJURL(p);
	// User and password are put on the URL built for this call, in addition to the properties in
	// p.
	aURL.put("user", user);
	aURL.put("password", password);
	return getPooledConnection(aURL);
    }

    private PooledConnection getPooledConnection(FBJURL url) throws SQLException {
	return new FBJPooledConnection(url);
    }
	
}
