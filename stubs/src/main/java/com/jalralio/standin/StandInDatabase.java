// Stand-in for the real database server, used by the driver's tests and the example; not the real server.
package com.jalralio.standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One database: a TCP listener on 127.0.0.1 speaking the driver's protocol, with the SQL done by an
 * in-memory HSQLDB database of its own that outlives stop/start and renaming while the JVM lives.
 */
public class StandInDatabase {
	static final String VERSION = "StandIn 1.0 (HSQLDB 2.7.4)";

	/** A stored large object: uploaded with 'H' (bytes) or 'I'/'G' (text), or kept for a large column value. */
	static final class Lob {
		final byte[] data;
		final boolean text;

		Lob(byte[] data, boolean text) {
			this.data = data;
			this.text = text;
		}
	}

	private static final AtomicLong STORES = new AtomicLong();

	private final String name;
	private final String store; // the HSQLDB database, kept whatever the agent renames this one to
	private volatile ServerSocket listener;
	private KeyPair keys;
	private boolean secure;
	private int port;
	final Map<String, Lob> lobs = new ConcurrentHashMap<>();
	final Map<String, String> passwords = new ConcurrentHashMap<>(); // user -> digest sent by '5'
	volatile String dbPassword = ""; // digest sent by 'T'; empty lets every 'S' pass
	final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicLong ids = new AtomicLong(System.nanoTime() & 0xffffffffL);

	public StandInDatabase(String name) {
		this.name = name;
		this.store = "mem:" + name + "_" + STORES.incrementAndGet();
	}

	public synchronized int start(boolean secure) throws IOException {
		if (listener != null) return this.port;
		try {
			if (secure && keys == null) keys = Crypto.newKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}
		this.secure = secure;
		listener = StandInAgent.listen(0, "standin-" + name, "standin-" + name + "-session", this::serve);
		this.port = listener.getLocalPort();
		return this.port;
	}

	private void serve(Socket s) {
		Session session = new Session(this, s, secure ? keys : null);
		sessions.add(session);
		session.run();
	}

	public synchronized void stop() {
		if (listener == null) return;
		StandInAgent.close(listener);
		listener = null;
		for (Session s : sessions) s.close();
		sessions.clear();
	}

	public boolean isRunning() {
		return listener != null;
	}

	public int getPort() {
		return port;
	}

	public String getName() {
		return name;
	}

	private boolean prepared;

	/** A new HSQLDB session; the first one switches the database to MVCC so sessions do not block each other. */
	synchronized Connection connect() throws SQLException {
		Connection c = DriverManager.getConnection("jdbc:hsqldb:" + store, "SA", "");
		if (!prepared) {
			try (Statement st = c.createStatement()) {
				st.execute("SET DATABASE TRANSACTION CONTROL MVCC");
			}
			prepared = true;
		}
		return c;
	}

	/** 24 characters: 16 hex digits of id, then the size as 8 hex digits (FBJBlob and FBJInputStream read it). */
	String store(byte[] data, boolean text) {
		String handle = String.format("%016X%08X", ids.incrementAndGet(), data.length);
		lobs.put(handle, new Lob(data, text));
		return handle;
	}

	String nextId(String prefix) {
		return prefix + Long.toHexString(ids.incrementAndGet()).toUpperCase();
	}
}
