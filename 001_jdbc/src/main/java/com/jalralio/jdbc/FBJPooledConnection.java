package com.jalralio.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

//extends "connection"
class FBJPooledConnection extends FBJConnection implements PooledConnection
{

	/**
	 * The <code>ArrayList</code> object that will hold the ConnectionEventListeners registered with this PooledConnection.
	 */
	private ArrayList listeners;

	/**
	 * The occupied variable indicates whether this PooledConnection is occupied.
	 */
	private boolean occupied;

	/**
	* Constructor for the PooledConnection, sets the occupied variable to false.
	* @param u The suplied FBJURL object
	*/
	
	FBJPooledConnection(FBJURL u) throws SQLException {
		super(u);
		this.listeners = new ArrayList();
		setOccupied(false);
	}

	public synchronized Connection getConnection() throws SQLException{

		if (occupied){
			throw new SQLException ("The connection you are trying to retrieve is being used.");
		}

		if (isClosed()){
			throw new SQLException ("Connection can not be optained since the physical connection has been closed.");
		}

		setOccupied (true);
		return this;
	}


	
	void setOccupied(boolean status){
		occupied = status;
	}

	
	boolean getOccupied(){
		return occupied;
	}


	public void close() throws SQLException{

		if (occupied){

			setOccupied (false);
			ConnectionEvent ce = new ConnectionEvent (this);

			// The listeners are notified from a copy of the list, so one may remove itself.
			synchronized (listeners){

				for (Iterator i = new ArrayList(this.listeners).iterator(); i.hasNext();){

					ConnectionEventListener listener = (ConnectionEventListener)i.next();
					if (ce.getSQLException() != null){
						listener.connectionErrorOccurred (ce);
					}
					else{
						listener.connectionClosed (ce);
					}
				}
			} //end sync
		}
		else {
			super.close();
		}
	}


	public void addConnectionEventListener(ConnectionEventListener listener){
		
		if (listener == null){
			return;
		}

		synchronized (listeners){
			listeners.add (listener);
		}
	}


	public void removeConnectionEventListener(ConnectionEventListener listener){
		
		if (listener == null){
			return;
		}

		synchronized (listeners){
			listeners.remove (listener);
		}
	}

	public void reset(){
		this.occupied = false;
		synchronized (listeners){
			listeners.clear();
		}
	}

	public void addStatementEventListener(StatementEventListener listener) {
	}

	public void removeStatementEventListener(StatementEventListener listener) {
	}

} //end class
