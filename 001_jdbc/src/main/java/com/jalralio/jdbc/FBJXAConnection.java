/*
 * Lets one physical connection act as its own pooled handle. getConnection marks it occupied and
 * returns the same object. close hands it back by clearing the flag and notifying the registered
 * ConnectionEventListeners, or, when it was not handed out, closes the physical connection. The
 * listener list is guarded by its own monitor, and reset frees the connection and drops every
 * listener.
 */
package com.jalralio.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Inherits from FBJConnection and simulates pooled physical
 * connections; no XA resource is provided.
 */
class FBJXAConnection extends FBJConnection implements XAConnection {

	private java.util.ArrayList listeners = new java.util.ArrayList();
	
	private boolean occupied; 
	
	FBJXAConnection(FBJURL url) throws SQLException {
		super(url);
		setOccupied(false);
	}
	
	/**
	 * A second request before close throws, so at most one handle is out at a time.
	 */
	public synchronized Connection getConnection() throws SQLException {
		if(occupied)
            throw new SQLException("Connection not available");
		
		if(isClosed())
            throw new SQLException("Connection can not be optained since the physical connection has been closed.");

		setOccupied(true);
		
		return this;
	}

	void setOccupied(boolean status) {
		occupied = status;
	}
	
	boolean getOccupied() {
		return occupied;
	}

	public XAResource getXAResource() throws SQLException {
		return null;
	}

	public void close() throws SQLException {
		ConnectionEventListener current;
		// A connection that is not lent out has no handle to return, so close ends the physical
		// connection instead.
		if(!occupied) {
			super.close();
			return;
		}
		
		setOccupied(false);
		// The event carries no SQLException, so listeners receive connectionClosed.
		ConnectionEvent ev = new ConnectionEvent(this); 

		// Listeners are notified under the same lock that add and remove use, from a copy of the
		// list, so a listener may remove itself.
		synchronized(listeners) {
			Iterator i = new ArrayList(listeners).iterator();
			while(i.hasNext()) {
				current = (ConnectionEventListener)i.next();
				
				if(ev.getSQLException() != null)
					current.connectionErrorOccurred(ev);	
				else 
					current.connectionClosed(ev);
			}
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		if(listener == null)
			return;
		
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		if(listener == null)
			return;
		
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	public void reset() {
		setOccupied(false);
		synchronized(listeners) {
			listeners.clear();
		}
	}

	/**
	 * Statement events are not supported; registering or removing a listener has no effect.
	 */
	@Override
	public void addStatementEventListener(StatementEventListener listener) {
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
	}

}
