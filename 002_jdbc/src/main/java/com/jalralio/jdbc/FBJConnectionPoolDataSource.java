/*
 * Hands out pooled connections as a subclass of FBJDataSource. Each call builds a new FBJURL from
 * p. The two-argument form then puts the given user and password under the keys "user" and
 * "password", and a new FBJPooledConnection is created from that FBJURL.
 */
package com.jalralio.jdbc;

import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class FBJConnectionPoolDataSource extends FBJDataSource implements ConnectionPoolDataSource, Referenceable, Serializable
{
    public PooledConnection getPooledConnection()
        throws SQLException
    {

        return getPooledConnection(new FBJURL(p));

    }

    public PooledConnection getPooledConnection(String user, String password)
        throws SQLException
    {

        FBJURL fbjurl = new FBJURL(p);

        fbjurl.put("user", user);
        fbjurl.put("password", password);
        return getPooledConnection(fbjurl);
    }

    private PooledConnection getPooledConnection(FBJURL fbjurl)
        throws SQLException
    {

        return new FBJPooledConnection(fbjurl);
    }
}
