/*
 * Keeps returned pooled connections on a LIFO stack for reuse through lookup(), acting as their
 * close and error listener; every method synchronizes on the cache.
 */
package com.jalralio.jdbc;

import java.util.Stack;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

class FBJConnectionCache implements ConnectionEventListener {
	
	private Stack stack;
	
	public FBJConnectionCache() {
	stack = new Stack();
	}

	public synchronized void connectionClosed(ConnectionEvent event)
	{
		FBJPooledConnection aConnection = (FBJPooledConnection)event.getSource();

		// A connection still marked occupied is neither reset nor cached.
		if (aConnection.getOccupied()) {
		    return;
		}
	
	  aConnection.reset();
	  stack.push(aConnection);
	  notifyAll();
	}
	
	public synchronized void connectionErrorOccurred(ConnectionEvent event)
	{
	  FBJPooledConnection aConnection = (FBJPooledConnection)event.getSource();
	  System.err.println(event.getSQLException());
	  notifyAll();
	}

    public synchronized FBJPooledConnection lookup() {
	  // An empty cache gives null, and the caller must then create a connection.
	  if (stack.empty()) {
	    return null;
	  } else {
	    return (FBJPooledConnection)stack.pop();
	  }
	}
}
