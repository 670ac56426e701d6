/*
 * Implements a JDBC Connection over a string protocol carried by FBJSocket. The constructor finds
 * the server by one of three routes: directly, through an agent handle, or by trying a cluster of
 * agents in turn. It then secures the socket, checks the database password, opens a session and
 * applies the transaction settings from the URL properties. Most requests go through the
 * synchronized exchange method, which can reconnect when the connection's lifetime has passed or
 * retry once after a failed send; reply2MetaData parses each reply and checkMetaData raises its
 * warnings and errors. Fetch and LOB calls write to the same socket directly, and the latest
 * parsed reply is kept in the shared metaData field.
 */
package com.jalralio.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class FBJConnection extends Observable implements Connection
{
	/**
	 * Parsed connection URL whose properties drive connection, session and transaction setup;
	 * close() closes it and sets it to null.
	 */
	protected FBJURL url;
	/**
	 * Metadata of the most recent reply, replaced by every reply2MetaData and checkMetaData call;
	 * getCatalog and getTransactionInfo read from it, and it is null after a reconnect until the
	 * next reply arrives.
	 */
	private FBJMetaData metaData;
	/**
	 * Created on first use by getErrorMetaData and reused for every later error, so each call
	 * overwrites the message it holds.
	 */
	private FBJErrorMetaData errorMetaData;
	private SQLWarning warnings;
	/**
	 * SQL comment text sent only once: execute puts it before the next statement as a "--" line
	 * and then clears it.
	 */
	private String identification;
	private String databaseName, hostName, catalog;
	private String serverVersion;	// from the session reply, for FBJDatabaseMetaData
	private int port;
	private TimeZone sessionTimeZone;
	private FBJSocket socket;
	private String isolationLevel = "serializable";	// default to match backend
	private String lockingDiscipline = "pessimistic";	// default to match backend
	private String accessMode = "read write";			// default to match backend
	/**
	 * Query timeout in seconds; when positive, exchange arms an FBJTimeOutScheduler for each
	 * request attempt.
	 */
	private int timeout;
	/**
	 * Connection lifetime in minutes from the "timeout" property, or null for no limit; cTimer
	 * holds the matching deadline in milliseconds since the epoch.
	 */
	private String cTimeout;
	private long cTimer;
	private boolean enableOOBMessages = false;
	/**
	 * True when the "pstmt" property is absent or "server"; passed to every FBJPreparedStatement
	 * this connection creates.
	 */
	private boolean server_pstmt;
	/**
	 * Starts true to match the session's starting commit mode; reconnect resends only a false
	 * value.
	 */
	private boolean autoCommit = true;
	/**
	 * Holds the same text that execute(sql, rowCount) would build for a row count of 10000, so
	 * that case skips the padding work.
	 */
	private char presetHeader[] = {'D','0','0','0','0','0','1','0','0','0','0'};
	// execution states
	public final static int FBUnknownStatus				= -1;
	/**
	 * Status values compared with the result of statusForDatabaseNamed; only FBRunning lets
	 * createConnection go on to read a port.
	 */
	public final static int FBStopped					= 0;
	public final static int FBStarting					= 1;
	public final static int FBRunning					= 2;
	public final static int FBStopping					= 3;
	// locking disciplines
	public final static int PESSIMISTIC					= 1;	// locking
	public final static int DEFERRED					= 2;	// locking until commit or rollback
	public final static int OPTIMISTIC					= 4;	// locking with version check until commit or rollback
	// isolation levels
	public final static int TRANSACTION_VERSIONED		= 16;	//unconditional reads but verifies to detect changes	



	// constructor - called by FBJDriver
	protected FBJConnection(FBJURL url) throws SQLException
	{
		this.url = url;
		cTimeout 	   = url.getProperty("timeout");
		// createConnection needs url and cTimeout set first; the pstmt and transaction properties
		// are read only after the session exists, because initTransaction sends its statement over
		// that session.
		createConnection();

		String mode    = url.getProperty("pstmt","server");
		server_pstmt   = mode.equals("server");
		
		isolationLevel = url.getProperty("isolation",isolationLevel);
		lockingDiscipline = url.getProperty("locking",lockingDiscipline);
		// The readOnly property value becomes the access-mode text itself, so it must be a phrase
		// such as "read only" or "read write" for isReadOnly and the set transaction statements to
		// work.
		accessMode	   = url.getProperty("readOnly",accessMode);
		// With all three settings at their defaults, initTransaction sends nothing.
		initTransaction();
	}

	private void createConnection() throws SQLException {
		FBJExecHandler execHandler = null;
		hostName = null;
		// a reconnect drops the old socket, so it is closed first
		if ( socket != null ) try { socket.close(); } catch ( Exception e ) {}
		socket	 = null;
		metaData = null;
		warnings = null;
		try {
			// The first character of the "type" property picks how host and port are found: '1'
			// asks an agent on one host, '2' takes host and port from the URL, and '3' walks a
			// list of agents; any other character skips the switch with hostName still null.
			switch ( url.getProperty("type").charAt(0) ) {
			case '1': 
				databaseName = url.getProperty("database");
				try {
					execHandler  = new FBJExecHandler( hostName = url.getProperty("host") );
				} catch (java.net.UnknownHostException uhe ) {
					throw new SQLException( "No such host: " + hostName );
				}
				// Only a running database yields a port; unknown and stopped databases fail with
				// different messages.
				int status = execHandler.statusForDatabaseNamed( databaseName );
				if ( status == FBRunning ) {
					port = execHandler.portNumberForDatabaseNamed( databaseName );
				} else {
					// if the database has not been started we could attempt to start it
					if ( status == FBUnknownStatus )
						throw new SQLException("Database - " + databaseName + " - is unknown");
					else
						throw new SQLException("Database - " + databaseName + " - is not running");
				}
				break;
			case '2': 
				hostName = url.getProperty("host");
				// A non-numeric "port" property throws NumberFormatException, which the outer
				// catch turns into an SQLException.
				port	 = new Integer( url.getProperty("port") ).intValue();
				break;
			case '3': 
				// Entries are read as database0/host0 and so on, up to the "cluster" count, and
				// the first entry whose agent reports FBRunning is used; e.g. with cluster=3 and
				// only host2 running, the handles for entries 0 and 1 are closed and skipped.
				for (int i=0; i<new Integer( url.getProperty("cluster") ).intValue(); i++) {
					databaseName = url.getProperty("database"+i);
					try {
					  execHandler  = new FBJExecHandler( hostName = url.getProperty("host"+i) );
					}	
					catch (Exception e) { 
					  // this copes with an agent that is unretriveable: execHandler stays null and
					  // its database counts as not running
					}
					// An agent that could not be reached counts as unknown status, and so as not
					// running.
					status = ( execHandler == null ) ? FBUnknownStatus : execHandler.statusForDatabaseNamed( databaseName );
					if ( status == FBRunning ) {
						// Leaves the loop with execHandler still open, so its port can be read
						// after the loop.
						break;	// ok
					} else if ( ( status != FBRunning ) && 
						( i == ( new Integer( url.getProperty("cluster") ).intValue() - 1 ) ) ) {
						// failed to find any running agents
						StringBuffer buf = new StringBuffer();
						// The message lists every entry, not only the last one tried, e.g.
						// "Databases - a@h0, b@h1 - are not running"; singular wording is used
						// when the cluster has one entry.
						int size = new Integer( url.getProperty("cluster") ).intValue();
						for ( int j = 0; j < size; j++ ) {
							if ( j != 0 ) {buf.append(", ");}					
							buf.append( url.getProperty("database"+j) );				
							buf.append( '@' );
							buf.append( url.getProperty("host"+j) ); 
						}
						throw new SQLException("Database"+((size==1)?"":"s")+" - " +
							buf.toString() + " - " + ((size==1)?"is":"are") + " not running");
					}
					// the next host is tried with an agent handle of its own
					if ( execHandler != null ) { execHandler.close(); execHandler = null; }
				}
				port = execHandler.portNumberForDatabaseNamed( databaseName );					
				break;
			}

			// The agent handle is needed only to find the port, so it is closed before the session
			// socket opens.
			if (execHandler != null) {
				execHandler.close();
				execHandler = null;
			}

			socket = new FBJSocket( hostName, port );
			// The lifetime deadline restarts on every connect, including a reconnect from
			// exchange, so the nested exchange below does not see the old expired deadline; e.g.
			// timeout "30" gives now plus 1,800,000 ms.
			if (cTimeout != null)
			  cTimer = System.currentTimeMillis() + Long.parseLong(cTimeout) * 60000L;
			if (!socket.checkForSecureCommunication()) throw new SQLException ("Could not secure communication with server");
			String dbPassword = url.getProperty("dbpasswd");
			// A value starting with '*' is sent as given; any other value goes through
			// FBJPasswordDigest with the fixed name "_SYSTEM" first.
			if (dbPassword == null || !dbPassword.startsWith("*"))
				dbPassword = FBJPasswordDigest.digest("_SYSTEM",dbPassword);
			// The connection proceeds only when the reply begins with "00000".
			String msg = exchange( 'S' + dbPassword );
			if ( !msg.startsWith( "00000" ) ) throw new SQLException( "Incorrect database password" );

			// User and password come from the URL, with the session name defaulting to "JDBC" and
			// the system name to "AnyUser".
			createSession( url.getProperty("user"), url.getProperty("password"), url.getProperty("session","JDBC"), url.getProperty("system","AnyUser") );
		}	
		catch ( Exception e ) {
			// the agent handle or the session socket opened so far is closed before the failure is reported
			try {
				if ( execHandler != null ) execHandler.close();
				if ( socket != null ) { socket.close(); socket = null; }
			} catch ( Exception ce ) {}
			throw new SQLException( e.getMessage() );
		}
	}


	/**
	 * Sends 'Z' followed by '$'-separated fields: session name, upper-cased user, password digest
	 * and system name. A user of "scott" is sent as "SCOTT", and the digest is taken over that
	 * upper-cased name; a null user becomes an empty string.
	 */
	private void createSession( String userName, String password, String sessionName, String systemName ) throws Exception {
		if ( socket != null ) {
			if ( userName == null ) userName = "";
			else userName = userName.toUpperCase();
			StringBuffer buf = new StringBuffer(30);
			buf.append( 'Z' );
			buf.append( '$' );
			buf.append( sessionName );
			buf.append( '$' );
			buf.append( userName );
			buf.append( '$' );
			// if we start with a * then the password is already encrypted
			if ( ( password != null ) && password.startsWith("*") )
				buf.append( password );
			else
				buf.append( FBJPasswordDigest.digest( userName, password ) );
			buf.append( '$' );
			buf.append( systemName );
			FBJMetaData sessionData = new FBJMetaData( exchange( buf.toString() ) );
			// Any error class other than "00000" is turned into the server's exception chain.
			if ( !sessionData.getErrorClass().equals("00000") ) {
				throw (new FBJErrorMetaData( sessionData.getErrorCode() )).getExceptionChain();
			} else if (sessionData.getVersion() != null) {
				serverVersion = sessionData.getVersion();
				// get the session time zone
				if (url.getProperty("tz") != null)
					this.setSessionTimeZone(url.getProperty("tz"));
				else
					this.setSessionTimeZone(TimeZone.getDefault());
			}
		} else {
			throw new Exception( "Socket is not connected" );
		} 
	}

	String getServerVersion() {
		return serverVersion;
	}

	/**
	 * A String is looked up by ID with TimeZone.getTimeZone and anything else is cast to TimeZone,
	 * so an object of another type throws ClassCastException before anything is sent.
	 */
	public void setSessionTimeZone(Object zone) throws SQLException {
		if (zone instanceof java.lang.String)
			sessionTimeZone = TimeZone.getTimeZone((String)zone);
		else
			sessionTimeZone = (TimeZone) zone;

		try	{
			if (sessionTimeZone == null)
				throw new SQLException("Driver could not obtain valid time zone information.");
			StringBuffer sql = new StringBuffer(35);
			// Builds, e.g., set time zone 'Europe/Paris'; from the zone's ID.
			sql.append(new char [] {'s','e','t',' ','t','i','m','e',' ','z','o','n','e',' ','\''});
			sql.append(sessionTimeZone.getID());
			sql.append('\'').append(';');
			// checkMetaData throws when the server rejects the named zone. The catch then sends
			// the numeric offset from getTimezone followed by commit, and does not check that
			// reply.
			checkMetaData(execute(sql.toString()));
		}
		catch (SQLException sqlex) {
			// fall back to a numeric UTC offset
			execute("set time zone '" + getTimezone(sessionTimeZone) + "'; commit;");
		}
	}

	public TimeZone getSessionTimeZone() throws SQLException {
		return sessionTimeZone;
	}

	/**
	 * Rebuilds the socket and session from the stored URL, then replays the transaction settings
	 * and a disabled auto-commit held in the fields.
	 */
	private void reconnect() throws SQLException {
		createConnection();
		initTransaction();
		if ( !autoCommit ) setAutoCommit( autoCommit );
	}

	/**
	 * Sends one combined statement only when isolation, locking or access mode differs from its
	 * default. E.g. isolation "repeatable read" gives "set transaction isolation level repeatable
	 * read, locking pessimistic, read write".
	 */
	private void initTransaction() throws SQLException {
		if ( !"serializable".equals( isolationLevel ) || !"read write".equals( accessMode ) || !"pessimistic".equals( lockingDiscipline ) ) {
			StringBuffer buf = new StringBuffer( 80 );
			buf.append( "set transaction isolation level " );
			buf.append( isolationLevel );
			buf.append( ", locking " );
			buf.append( lockingDiscipline );
			buf.append( ", " );
			buf.append( accessMode );
			checkMetaData( execute( buf.toString() ) );
		}
	}

	protected String getURL() {
		return url.getProperty("url");
	}


	public void clearWarnings() throws SQLException {
		warnings = null;
	}
	
	/**
	 * Closing the socket is what makes isClosed return true; an exception from it is rethrown
	 * before metaData and url are released.
	 */
	public void close() throws SQLException {
		try {
			if (socket != null) {
				socket.close();
				socket   = null;
			}
		}
		catch (Exception e) { throw new SQLException( e.getMessage() ); }
		if ( metaData != null ) {
			metaData.close();
			metaData = null;
		}
		if ( url != null ) { url.close(); url = null; }

		warnings = null;
		hostName = databaseName = catalog = null;
		accessMode = isolationLevel = lockingDiscipline = null;
	}

	public void setIdentification(String ID)  throws SQLException {
		this.identification = ID;
	}

	/**
	 * Goes through execute, so a pending identification comment is sent with the commit.
	 */
	public void commit() throws SQLException {
		checkMetaData( execute( "commit;" ) );
	}
	
	public java.sql.Statement createStatement() throws SQLException {
		return new FBJStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
	}

	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {

		// Only the three JDBC result set types and two concurrencies pass; the values are handed
		// to FBJStatement unchanged.
		if ( resultSetType != ResultSet.TYPE_FORWARD_ONLY && resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE && resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE)
			throw new SQLException("Illegal value for resultSetType");

		if ( resultSetConcurrency != ResultSet.CONCUR_READ_ONLY && resultSetConcurrency != ResultSet.CONCUR_UPDATABLE)
			throw new SQLException("Illegal value for resultSetConcurrency");

		return new FBJStatement(this, resultSetType, resultSetConcurrency );
	}
		
	public boolean getAutoCommit() {
		return autoCommit;
	}
	
	/**
	 * Runs values(current_catalog), releases its open fetch handle with cancelFetch, and reads the
	 * name from the reply that checkMetaData stored in metaData.
	 */
	public String getCatalog() throws SQLException {
		checkMetaData( execute( "values(current_catalog);" ) );
		cancelFetch( metaData.getFetchHandle() );
		return metaData.getCatalogName();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new FBJDatabaseMetaData( this );
	}

	/**
	 * Null until the first reply has been parsed, and again after close or a reconnect.
	 */
	public String getTransactionInfo() {
		if (metaData != null)
			return metaData.getTransactionInfo();
		else
			return null;
	}

	/**
	 * Maps the stored text back to a JDBC level. setTransactionIsolation stores "repeatable read"
	 * for READ_COMMITTED, so that level reads back as REPEATABLE_READ. "versioned" or any unknown
	 * text yields TRANSACTION_VERSIONED.
	 */
	public int getTransactionIsolation() throws SQLException {
		if ( "read uncommitted".equals( isolationLevel ) ) {
			return TRANSACTION_READ_UNCOMMITTED;
		} else if ( "read committed".equals( isolationLevel ) ) {
			return TRANSACTION_READ_COMMITTED;
		} else if ( "repeatable read".equals( isolationLevel ) ) {
			return TRANSACTION_REPEATABLE_READ;
		} else if ( "serializable".equals( isolationLevel ) ) {
			return TRANSACTION_SERIALIZABLE;
		} else {
			return TRANSACTION_VERSIONED;
		}
	}

	/**
	 * Any value other than pessimistic or deferred, in whatever case, reads back as OPTIMISTIC.
	 */
	public int getLockingDiscipline() {
		// The locking URL option is kept as written, e.g. "DEFERRED".
		if ( "pessimistic".equalsIgnoreCase( lockingDiscipline ) ) {
			return PESSIMISTIC;
		} else if ( "deferred".equalsIgnoreCase( lockingDiscipline ) ) {
			return DEFERRED;
		} else {
			return OPTIMISTIC;
		}
	}

	public java.util.Map getTypeMap() {
		return null;
	}

	public SQLWarning getWarnings() throws SQLException {
		return warnings;
	}

	/**
	 * Judged by the socket field alone, which close and a failed connect set to null.
	 */
	public boolean isClosed() throws SQLException {
		if (socket == null) {
			return true; //connection has already been closed
		} else {
			return false;
		}
	}

	public boolean isReadOnly() throws SQLException {
		return "read only".equals( accessMode );
	}

	public String nativeSQL(String sql) throws SQLException {
		return sql;
	}
	
	public CallableStatement prepareCall(String sql) throws SQLException {
		return new FBJCallableStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if ( resultSetType != ResultSet.TYPE_FORWARD_ONLY && resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE && resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE)
			throw new SQLException("Illegal value for resultSetType");

		if ( resultSetConcurrency != ResultSet.CONCUR_READ_ONLY && resultSetConcurrency != ResultSet.CONCUR_UPDATABLE)
			throw new SQLException("Illegal value for resultSetConcurrency");
		return new FBJCallableStatement(this, sql, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Whether preparation happens on the server follows the pstmt URL property captured at
		// construction.
		return new FBJPreparedStatement( this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, server_pstmt);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if ( resultSetType != ResultSet.TYPE_FORWARD_ONLY && resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE && resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE)
			throw new SQLException("Illegal value for resultSetType");

		if ( resultSetConcurrency != ResultSet.CONCUR_READ_ONLY && resultSetConcurrency != ResultSet.CONCUR_UPDATABLE)
			throw new SQLException("Illegal value for resultSetConcurrency");
		return new FBJPreparedStatement(this, sql, resultSetType, resultSetConcurrency, server_pstmt);
	}

	public void rollback() throws SQLException {
		checkMetaData( execute( "rollback;" ) );
	}

	/**
	 * The field changes only after checkMetaData accepts the reply, so a rejected command leaves
	 * the old mode recorded for reconnect.
	 */
	public void setAutoCommit( boolean autoCommit ) throws SQLException {
		if ( autoCommit ) {
			checkMetaData( execute( "set commit true;" ) );
		} else {
			checkMetaData( execute( "set commit false;" ) );
		}
		this.autoCommit = autoCommit;
	}
		
	/**
	 * The current catalog is fetched from the server once and then tracked locally. Names are
	 * compared ignoring case, and single quotes are doubled, so O'Hara is sent as 'O''Hara'.
	 */
	public void setCatalog(String catalogName) throws SQLException {
		if ( catalog == null ) catalog = getCatalog();

		if ( !catalog.equalsIgnoreCase( catalogName ) ) { // we need to switch catalog
			String quoted = catalogName == null ? null : catalogName.replace( "'", "''" );
			checkMetaData( execute( "set catalog '" + quoted + "';" ) );
			catalog = catalogName;
		}
	}

	/**
	 * Resends the whole transaction line with the current isolation and access mode; an unknown
	 * code throws before the field changes.
	 */
	public void setLockingDiscipline( int discipline ) throws SQLException {
		switch ( discipline ) {
			case PESSIMISTIC:
				lockingDiscipline = "pessimistic";
				break;
			case DEFERRED:
				lockingDiscipline = "deferred";
				break;
			case OPTIMISTIC:
				lockingDiscipline = "optimistic";
				break;
			default:
				throw new SQLException( "Unknown locking discipline: " + discipline );
		}
		StringBuffer buf = new StringBuffer();
		buf.append( "set transaction isolation level " );
		buf.append( isolationLevel );
		buf.append( ", locking " );
		buf.append( lockingDiscipline );
		buf.append( ", " );
		buf.append( accessMode );
		checkMetaData( execute( buf.toString() ) );
	}

	/**
	 * Builds the same combined statement as initTransaction but always sends it, with the new
	 * access mode already stored in the field.
	 */
	public void setReadOnly( boolean readOnly ) throws SQLException {
		accessMode = readOnly?"read only":"read write";
		StringBuffer buf = new StringBuffer();
		buf.append( "set transaction isolation level " );
		buf.append( isolationLevel );
		buf.append( ", locking " );
		buf.append( lockingDiscipline );
		buf.append( ", " );
		buf.append( accessMode );
		checkMetaData( execute( buf.toString() ) );
	}
	
	/**
	 * READ_UNCOMMITTED and TRANSACTION_VERSIONED also switch the access mode to read only. That
	 * mode stays in the statements later built by setLockingDiscipline and setTransactionIsolation
	 * until setReadOnly(false) is called.
	 */
	public void setTransactionIsolation( int level ) throws SQLException {
		switch ( level ) {
			case TRANSACTION_READ_UNCOMMITTED:
				// FB does not accept uncommitted reads but we need to 
				// provide a value that does not cause an error so use
				// repeteable read but read only
				isolationLevel = "repeatable read";
				accessMode	   = "read only";
				break;
			case TRANSACTION_READ_COMMITTED:
			case TRANSACTION_REPEATABLE_READ:
				isolationLevel = "repeatable read";
				break;
			case TRANSACTION_SERIALIZABLE:
				isolationLevel = "serializable";
				break;
			case TRANSACTION_VERSIONED:
				isolationLevel = "versioned";
				accessMode	   = "read only";
				break;
			default:
				throw new SQLException( "Unknown isolation level: " + level );
		}
		StringBuffer buf = new StringBuffer();
		buf.append( "set transaction isolation level " );
		buf.append( isolationLevel );
		buf.append( ", locking " );
		buf.append( lockingDiscipline );
		buf.append( ", " );
		buf.append( accessMode );
		checkMetaData( execute( buf.toString() ) );
	}

	public void setTypeMap( Map<String, Class<?>> map) throws SQLException {
	}


	// NON JDBC support methods
	private FBJMetaData reply2MetaData( String firstReply ) {
		// A reply starting with '~' holds several results: the first token is the count, used only
		// as the vector's initial size, and each later token is parsed on its own. E.g. "~2~r1~r2"
		// yields two FBJMetaData objects, and the first becomes metaData and carries the whole
		// list.
		if ( firstReply.charAt( 0 ) == '~' ) {
			StringTokenizer st	  = new StringTokenizer( firstReply, "~" );
			int batchCount 		  = Integer.parseInt( st.nextToken() );
			Vector metaDataVector = new Vector( batchCount );
			while ( st.hasMoreTokens() ) metaDataVector.addElement( new FBJMetaData( st.nextToken() ) );
			metaData = (FBJMetaData) metaDataVector.elementAt( 0 );
			metaData.setMetaDataArray( metaDataVector );
		} else {
			metaData = new FBJMetaData( firstReply );
		}
		// setChanged must come before notifyObservers, which otherwise sends nothing; each parsed
		// reply passes its transaction info to the observers.
		if ( countObservers() > 0 ) {
			setChanged();
			notifyObservers( metaData.getTransactionInfo() );
			clearChanged();
		}
		return metaData;
	}

	/**
	 * Synchronized so that one request and its reply are not interleaved with another thread's on
	 * the shared socket. If a lifetime is set and its deadline has passed, the socket and metadata
	 * are dropped and the session rebuilt before sending. A failed send or receive triggers one
	 * reconnect and a resend, and a second failure is thrown.
	 */
	private synchronized String exchange(String s) throws SQLException {
		int retry = 0;

		if (cTimeout != null) {
		  if (cTimer < System.currentTimeMillis()) {
				try {
					if (socket != null) {
						socket.close();
						socket   = null;
					}
				}
				catch (Exception e) { throw new SQLException( e.getMessage() ); }
				if ( metaData != null ) {
					metaData.close();
					metaData = null;
				}
				reconnect();
			} 
		}

		while (true) {
			// Each attempt gets a new scheduler that interrupts the socket after timeout seconds;
			// the finally block interrupts the scheduler so it ends quietly once the reply arrives
			// or the attempt fails.
			FBJTimeOutScheduler scheduler = timeout > 0 ? new FBJTimeOutScheduler(timeout) : null;
			try {
				if (scheduler != null) scheduler.start();
				socket.writeStringWithProtocol(s);
				return socket.receiveStringWithProtocol();
			} catch (Exception e) {
				if (retry == 0) {
					reconnect();
					retry++;
				} else {
					throw new SQLException(e.getMessage());
				}
			} finally {
				if (scheduler != null) scheduler.interrupt();
			}
		}
	}

	/**
	 * Same framing as execute, but with the prefix "APREPARE " and without the identification
	 * comment.
	 */
	protected FBJMetaData executePrepareSQL(String sql) throws SQLException {
		StringBuffer buffer = new StringBuffer(50);
		buffer.append("APREPARE ");
		buffer.append(sql);
		if (sql.charAt(sql.length()-1) != ';') buffer.append(';');
		return reply2MetaData( exchange( buffer.toString() ) );
	}

	/**
	 * Frames a statement as 'A', an optional one-shot identification comment line, the SQL and a
	 * closing ';' when it is missing; sql must be non-empty because its last character is read.
	 */
	protected FBJMetaData execute( String sql ) throws SQLException {
		StringBuffer buffer = new StringBuffer( 50 );
		buffer.append('A');

		if (identification != null) {
			buffer.append("-- ");
			buffer.append(identification);
			buffer.append("\n");
			identification = null;
		}
		buffer.append(sql);
		if (sql.charAt(sql.length()-1) != ';') buffer.append(';');
		return reply2MetaData( exchange( buffer.toString() ) );
	}

	/**
	 * Prefixes 'D' and the row count zero-padded to ten digits, e.g. 250 gives D0000000250; 10000
	 * uses presetHeader, which holds the same text. The returned metadata is marked not to use a
	 * fetch handle.
	 */
	protected FBJMetaData execute(String sql, int rowCount) throws SQLException {
		StringBuffer buffer = new StringBuffer(50);
		if (rowCount == 10000) {
			buffer.append(presetHeader);
		} else {
			String text = "D0000000000";
			String size = String.valueOf(rowCount);
			buffer.append(text.substring(0, 11 - size.length()) + size);
		}
		if (identification != null) {
			buffer.append("-- ");
			buffer.append(identification);
			buffer.append("\n");
			identification = null;
		}
		buffer.append(sql);
		if (sql.charAt(sql.length()-1) != ';') buffer.append(';');
		FBJMetaData md = reply2MetaData( exchange(buffer.toString()));
		md.setUseFetchHandle(false);
		return md;
	}

	/**
	 * Reads the next reply without sending anything, so it only works when the server is already
	 * sending batches. Raw rows are read only when the reply reports both a batch size and a row
	 * count; otherwise md's data is cleared. Returns whether the fetch is done.
	 */
	protected boolean fetch( FBJMetaData md ) throws SQLException {
		try {
			String firstReply = socket.receiveStringWithProtocol();
			FBJMetaData reply = new FBJMetaData( firstReply );
			if ( ( reply.getBatchSize() != 0 ) && ( reply.getRowCount() != 0 ) )
				md.setRawData( socket.receiveBytes( reply.getBatchSize() ) );
			else md.setRawData( null );
			return reply.isFetchDone();
		}
		catch( Exception e ) { throw new SQLException( e.getMessage() ); }
	}

	/**
	 * Asks for the next rowCount rows as 'B', the handle, '$' and rowCount, then reads the reply
	 * as fetch(md) does. It writes to the socket directly, outside exchange's lock, lifetime check
	 * and retry.
	 */
	protected boolean fetch( FBJMetaData md, int rowCount ) throws SQLException {
		try {
			socket.writeStringWithProtocol('B'+ md.getFetchHandle() + '$' + rowCount);
			String firstReply = socket.receiveStringWithProtocol();
			FBJMetaData reply = new FBJMetaData( firstReply );
			if ( ( reply.getBatchSize() != 0 ) && ( reply.getRowCount() != 0 ) )
				md.setRawData( socket.receiveBytes( reply.getBatchSize() ) );
			else md.setRawData( null );
			return reply.isFetchDone();
		}
		catch( Exception e ) { throw new SQLException( e.getMessage() ); }
	}

	/**
	 * A null handle means there is no open result, so nothing is sent.
	 */
	protected void cancelFetch( String handle ) throws SQLException {
		if ( handle != null ) {
			exchange( 'C' + handle );
			// don't check the metadata - we don't always need to get the data
		}
	}


	/**
	 * Sends "1" and reads a length-prefixed UTF-8 reply, where -1 means no reply body, then closes
	 * the socket. An exception whose message begins "Could not read from socket:" is not reported
	 * and md is returned. A reply with error code "355" becomes an exception thrown from the
	 * finally block, which overrides any return.
	 */
	public FBJMetaData stopDatabase() throws SQLException {
		FBJMetaData md = null;
		try {
			socket.writeStringWithProtocol("1");
			int size = socket.readInt();
			if (size != -1) {
				byte [] bytes = new byte[size];
				//blocks until the proper # of bytes has been read
				socket.receiveBytes(bytes);
				md = new FBJMetaData(new String(bytes,"UTF8"));
			}
			socket.close();
		}
		catch( Exception e )
		{
			if (e.getMessage().startsWith("Could not read from socket:")) return md;
			throw new SQLException( e.getMessage() );
		}
		finally	{
			if(md != null && md.getErrorCode().equals("355"))
				throw new SQLException ("Current user must be _SYSTEM");
		}	
		return md;
	}

	/**
	 * Sends 'H' plus the byte count padded to ten digits, e.g. 1234 bytes as H0000001234, then the
	 * bytes, and returns the handle from the reply; an int length has at most ten digits, so the
	 * substring end never goes negative.
	 */
	public String writeBLOB(byte[] bytes) throws SQLException {
		String blobSize = "H0000000000";
		String length = String.valueOf(bytes.length);
		String handle = null;

		blobSize = blobSize.substring(0, 11 - length.length()) + length;
		try {
			socket.writeStringWithProtocol(blobSize);
			socket.writeBytes(bytes);
			FBJMetaData md = new FBJMetaData ( socket.receiveStringWithProtocol() );
			if ( md.hasErrors() ) throw getErrorMetaData( md ).getExceptionChain();
			handle = md.getBlobHandle();
			md = null;
		} catch( Exception e ) { throw new SQLException( e.getMessage() ); }
		return handle;
	}

	public String writeBLOB(java.io.InputStream b, int length) throws SQLException {
		return writeFromInputStream(b, length, 'H');
	}

	protected String writeBLOB( java.io.Reader c, int length ) throws SQLException {
		return writeFromReader( c, length, 'H' );
	}

	protected String writeCLOB( java.io.Reader c, int length ) throws SQLException {
		return writeFromReader( c, length, 'I' );
	}

	public String writeCLOB( java.io.InputStream c, int length ) throws SQLException {
		return writeFromInputStream( c, length, 'I' );
	}

	/**
	 * Same framing as writeBLOB but with 'I', and it counts UTF-8 bytes rather than characters, so
	 * "é" is sent with length 2.
	 */
	public String writeCLOB(String s) throws SQLException {
		String blobSize = "I0000000000";
		byte [] bytes;
		String length;
		String handle = null;
		try {
			bytes = s.getBytes("UTF8");
			length = String.valueOf(bytes.length);
			blobSize = blobSize.substring(0, 11 - length.length()) + length;

			socket.writeStringWithProtocol(blobSize);
			socket.writeBytes(bytes);
			FBJMetaData md = new FBJMetaData ( socket.receiveStringWithProtocol() );
			if ( md.hasErrors() ) throw getErrorMetaData( md ).getExceptionChain();
			handle = md.getBlobHandle();
			md = null;
		} catch( Exception e ) { throw new SQLException( e.getMessage() ); }
		return handle;
	}

	protected String writeCHARACTER( java.io.InputStream c, int length ) throws SQLException {
		return writeFromInputStream( c, length, 'G' );
	}

	protected String writeCHARACTER( java.io.Reader c, int length ) throws SQLException {
		return writeFromReader( c, length, 'G' );
	}

	// type is 'H' (BLOB), 'I' (CLOB) or 'G' (CHARACTER)
	protected String writeFromReader( java.io.Reader in, int length, char type ) throws SQLException {
		// Drains the whole Reader, requires exactly length characters, then sends the UTF-8 byte
		// count in the header. E.g. length 3 for "aéb" passes the check, but the header carries 4.
		StringBuffer sb = new StringBuffer();
		int		ch;

		try {
			while ( ( ch = in.read() ) != -1 ) sb.append( (char) ch );

			if ( sb.length() != length ) throw new SQLException( "The specified length does not correspond with the characters in the Reader: " + in );

			byte[] buf 		= sb.toString().getBytes("UTF8");
			String template = "0000000000";
			String sizeStr 	= String.valueOf(buf.length);
			sizeStr 		= type + template.substring(0,10-sizeStr.length()) + sizeStr;
			socket.writeStringWithProtocol(sizeStr);
			socket.writeBytes(buf,buf.length);

			FBJMetaData md	= new FBJMetaData ( socket.receiveStringWithProtocol() );
			if ( md.hasErrors() ) throw getErrorMetaData( md ).getExceptionChain();
			sizeStr		= md.getBlobHandle();

			md	= null;
			buf	= null;
			sb	= null;
			return sizeStr;
		}
		catch( Exception e ) { throw new SQLException( e.getMessage() ); }
	}

	/**
	 * The header carries the declared length before any data is read. The stream is then copied in
	 * blocks of up to 16384 bytes until exactly length bytes are sent, and an early end of stream
	 * throws. A zero length sends only the header.
	 */
	protected String writeFromInputStream( java.io.InputStream b, int length, char type ) throws SQLException {
		String template = "0000000000";
		String sizeStr 	= String.valueOf(length);
		int originalLength = length;
		sizeStr			= type + template.substring(0,10-sizeStr.length()) + sizeStr;

		try	{
			socket.writeStringWithProtocol(sizeStr);
			byte[] buf = new byte[16384];
			int	size;
			while ( length > 0 ) {
				if ( length < 16384 ) size = b.read( buf, 0, length );
				else size = b.read( buf );

				if ( size == -1 ) throw new SQLException( "Could not read " + originalLength + " bytes from " + b );

				socket.writeBytes( buf, size );
				length -=size;
			}
			buf	= null;
			FBJMetaData md		= new FBJMetaData( socket.receiveStringWithProtocol() );
			if ( md.hasErrors() ) throw getErrorMetaData( md ).getExceptionChain();
			sizeStr = md.getBlobHandle();
			md		= null;
			return sizeStr;
	 	}
	 	catch( Exception e ) { throw new SQLException( e.getMessage() ); }

	}

	/**
	 * Asks for a whole LOB with 'J' and the handle, then reads exactly the batch size the reply
	 * announces into a new array.
	 */
	protected byte[] readLOB(String lobHandle) throws SQLException {
		byte[] bytes;
		FBJMetaData md;

		try	{
			socket.writeStringWithProtocol('J' + lobHandle );
			md	= new FBJMetaData ( socket.receiveStringWithProtocol() );
			if ( md.hasErrors() ) throw getErrorMetaData( md ).getExceptionChain();

			// create a new bytes array.  Read the bytes into the array 
			// to prevent wasting memory.  No need to return the metaData
			bytes	= new byte[md.getBatchSize()];
			socket.receiveBytes( bytes );
			md	= null;
			return bytes;
		}
		catch (Exception e) { throw new SQLException( e.getMessage() ); }
	}


	/**
	 * Asks for chunkSize bytes from startIndex as 'e' handle$start$size and reads the announced
	 * batch into bytes from index 0. Returns the count read, or 0 with nothing sent when the
	 * handle or the array is null.
	 */
	protected int readChunk(byte[] bytes, String lobHandle, int startIndex, int chunkSize) throws SQLException {
		FBJMetaData md;
		int length = 0;
		if (lobHandle == null || bytes == null) return length;

		try	{
			socket.writeStringWithProtocol('e' + lobHandle + '$' + startIndex + '$' + chunkSize);
			md = new FBJMetaData (socket.receiveStringWithProtocol());
			if (md.hasErrors()) throw getErrorMetaData( md ).getExceptionChain();
			length = socket.receiveBytes(bytes, 0, md.getBatchSize());
			md	   = null;
		}
		catch (Exception e) { throw new SQLException( e.getMessage() ); }

		return length;
	}

	/**
	 * Stores md as the current metadata. Only when it reports warnings does this build the error
	 * metadata, record its warnings and throw its exception chain if it also holds errors, so
	 * errors surface here only through the hasWarnings flag.
	 */
	protected void checkMetaData(FBJMetaData md) throws SQLException {
		metaData = md;
		if ( metaData.hasWarnings() ) {
			FBJErrorMetaData emd = getErrorMetaData(metaData);
			warnings	    	 = emd.getWarnings();
			if ( emd.errorCount() > 0 ) throw emd.getExceptionChain();
			emd = null;
		}
	}

	/**
	 * Formats the zone as a sign and HH:MM from its raw offset, plus one hour when daylight time
	 * is in force now. E.g. a raw offset of -18000000 during daylight time becomes -14400000,
	 * giving -04:00, and 19800000 gives +05:30.
	 */
	private String getTimezone(TimeZone tz) {
		char sign = '+';
		int offset = tz.getRawOffset();
		if (tz.useDaylightTime() && tz.inDaylightTime(new java.sql.Date(System.currentTimeMillis()))) {
			//advance offset to support daylight savings
			offset += 3600000;
		}
		if (offset < 0) {
			offset = -offset;
			sign = '-';
		}
		int hour = offset / 3600000;
		int minute = (offset % 3600000) / 60000;
		String sH = String.valueOf(hour);
		String sM = String.valueOf(minute);
		if (sH.length() < 2) sH = '0'+sH;
		if (sM.length() < 2) sM = '0'+sM;
		return sign + sH + ':' + sM;
	}

	/**
	 * Uses the reply's own message when it has one; otherwise sends "9" and takes the message from
	 * the server's answer. Both paths return the one shared errorMetaData.
	 */
	protected FBJErrorMetaData getErrorMetaData( FBJMetaData md ) throws SQLException {
		String msg = null;
		if ( md.getErrorCount() == 0 ) {}
		if ( errorMetaData == null ) errorMetaData = new FBJErrorMetaData();
		if ( md.getMessage() != null ) {
			msg = md.getMessage();
			return errorMetaData.setErrorMessage(msg);
		} else {
			try	{
				socket.writeStringWithProtocol("9");
				msg = socket.receiveStringWithProtocol();
			}
			catch( Exception e ) { throw new SQLException( e.getMessage() ); }
			// return an error meta data with check the server error logs
			return errorMetaData.setErrorMessage(new FBJMetaData(msg).getMessage());
		}
	}

	/**
	 * The new database password is digested with the fixed name "_SYSTEM", as the connect check
	 * does, and sent after 'T'.
	 */
	public void setDatabasePassword(String dbPassword) throws Exception {
		if (socket != null) {
			checkMetaData(new FBJMetaData(exchange('T' + FBJPasswordDigest.digest("_SYSTEM",dbPassword))));
		}	
		else
			throw new Exception( "Socket is not connected" );
	}

	/**
	 * Upper-cases the user name before digesting both passwords with it, the same way
	 * createSession digests, and sends them as 5$USER$current$new.
	 */
	public void setPasswordForUser(String userName, String currentPassword, String newPassword) throws Exception {
		if ( socket != null ) {
			userName = userName.toUpperCase();
			currentPassword = FBJPasswordDigest.digest(userName,currentPassword);
			newPassword = FBJPasswordDigest.digest( userName, newPassword );

			checkMetaData(new FBJMetaData(exchange("5$"+userName+'$'+currentPassword+'$'+newPassword)));
		} 
		else
			throw new Exception( "Socket is not connected" );
	}


	/**
	 * Goes through exchange and reply2MetaData, so observers are notified and the reply becomes
	 * metaData, but it is not checked for errors.
	 */
	public FBJMetaData stopAgent( String agentId ) throws SQLException {
		StringBuffer buf = new StringBuffer();
		buf.append( "a" );
		buf.append( agentId );
		return reply2MetaData( exchange( buf.toString() ) );
	}


	public FBJMetaData stopAgentsBusyCondition( String busyCondition ) throws SQLException {
		StringBuffer buf = new StringBuffer();
		buf.append( "b" );
		buf.append( busyCondition );
		return reply2MetaData( exchange( buf.toString() ) );
	}


	/**
	 * Sends "z" at most once per connection object; the flag is set only after checkMetaData
	 * accepts the reply.
	 */
	public void enableOOBMessages() throws Exception {
		if ( socket != null ) {
			if ( !enableOOBMessages ) {
				checkMetaData(new FBJMetaData(exchange("z")));
				enableOOBMessages = true;
			}
		}
		else {
			throw new Exception( "Socket is not connected" );
		}
	}

	public boolean isOOBMessagesEnabled() throws Exception {
		return enableOOBMessages;
	}

	/**
	 * A positive timeout first turns OOB messages on if needed; zero or less turns off the
	 * per-request scheduler in exchange and leaves OOB messages as they are.
	 */
	public void setQueryTimeout(int seconds) throws Exception {
		timeout = seconds;
		if (timeout > 0) { //ensure OOB messages are enabled to use this method
			if (!enableOOBMessages) {
				enableOOBMessages();
			}
		}
	}

	/**
	 * Timer thread that exchange starts for each attempt. It sleeps for timeout milliseconds and
	 * then interrupts the connection's socket; an interrupt during the sleep, sent when the
	 * attempt finishes first, ends it silently.
	 */
	class FBJTimeOutScheduler extends Thread{
		long timeout;

		FBJTimeOutScheduler(long seconds) {
			timeout = seconds * 1000;	//convert to milliseconds
		}
		public void run() {
			try {
				sleep(timeout);
				FBJConnection.this.interrupt();
			}
			catch(InterruptedException e) {
			}
			catch(Exception e) {
			    e.printStackTrace();
			}
		}
	}
	
	/**
	 * Delegates to the socket; this is the call the scheduler makes when a request runs past its
	 * timeout.
	 */
	public void interrupt() throws Exception {
		socket.interrupt();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return null;
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return null;
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return null;
	}

	public void setHoldability(int holdability) throws SQLException {
	}

	public int getHoldability() throws SQLException {
		return 0;
	}

	public Savepoint setSavepoint() throws SQLException {
		return null;
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return null;
	}

	public void rollback(Savepoint savepoint) throws SQLException {
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return null;
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return null;
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return null;
	}

	public Clob createClob() throws SQLException {
		return null;
	}

	public Blob createBlob() throws SQLException {
		return null;
	}

	public NClob createNClob() throws SQLException {
		return null;
	}

	public SQLXML createSQLXML() throws SQLException {
		return null;
	}

	public boolean isValid(int timeout) throws SQLException {
		return false;
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
	}

	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	public Properties getClientInfo() throws SQLException {
		return null;
	}

	public Array createArrayOf(String typeName, Object [] elements) throws SQLException {
		return null;
	}

	public Struct createStruct(String typeName, Object [] attributes) throws SQLException {
		return null;
	}

	public void setSchema(String schema) throws SQLException {
	}

	public String getSchema() throws SQLException {
		return null;
	}

	public void abort(java.util.concurrent.Executor executor) throws SQLException {
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
	}

	public int getNetworkTimeout() throws SQLException {
		return 0;
	}
}
