package com.jalralio.jdbc;

import java.sql.Ref;
import java.sql.SQLException;
import java.util.Map;

/*
 * An object reference to an SQL structured or distinct type.
 */
   
class FBJRef implements Ref {
    /**
     * Every method throws SQLException, so a FBJRef holds no state and the constructor does
     * nothing.
     */
    public FBJRef ()
    {
    }

    public String getBaseTypeName ()
      throws SQLException
    {
        // A Ref reference is part of the SQL99 reference type.
		throw new SQLException("Not implemented yet");
    }

    public Object getObject ()
      throws SQLException
    {
        // A Ref reference is part of the SQL99 reference type.
		throw new SQLException("Not implemented yet");
    }

    public Object getObject (Map map)
      throws SQLException
    {
        // A Ref reference is part of the SQL99 reference type.
		throw new SQLException("Not implemented yet");
    }

    public void setObject (Object obj)
      throws SQLException
    {
        // A Ref reference is part of the SQL99 reference type.
		throw new SQLException("Not implemented yet");
    }
}
