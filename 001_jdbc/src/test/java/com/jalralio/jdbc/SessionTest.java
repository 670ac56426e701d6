/*
 * Checks the driver's session behaviour: logging in with URL options, an encrypted session, plain
 * and batched statements with several results, transactions and their observers, switching
 * catalog, and the wording of server errors and warnings. Most tests connect to a database that
 * StandIn starts once under the name session. passwords() runs first and sets a database password,
 * and a password for alice, on a separate database named sessionpw, so those logins leave the
 * other tests alone. count runs a one-row query and returns its first column. ALIVE yields 1 while
 * the PUBLIC schema is visible.
 */
package com.jalralio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sessions and plain statements against the stand-in: J2, J3, J5, J12, J13, J14 and their error paths. */
class SessionTest {

	static final String ALIVE = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'PUBLIC'";

	@BeforeAll
	static void passwords() throws Exception {
		Class.forName("com.jalralio.jdbc.FBJDriver");
		// This connection is opened with no password, so it has to run before any password is set,
		// which BeforeAll ensures.
		try (Connection c = DriverManager.getConnection(StandIn.url("sessionpw", ""))) {
			((FBJConnection) c).setDatabasePassword("dbpw");
			((FBJConnection) c).setPasswordForUser("alice", null, "pw");
		}
	}

	static Connection connect(String options) throws Exception {
		return DriverManager.getConnection(StandIn.url("session", options));
	}

	/**
	 * Reads only the first row and leaves the result set open; it fails if there is no row.
	 */
	static int count(Statement st, String sql) throws SQLException {
		ResultSet rs = st.executeQuery(sql);
		assertTrue(rs.next());
		return rs.getInt(1);
	}

	@Test
	void j2ConnectWithPasswordsSessionAndTimeZone() throws Exception {
		// Options are slash-separated key=value pairs after host:port. The tz value contains a
		// slash of its own, yet the session zone ID must come back whole.
		Connection c = DriverManager.getConnection(StandIn.url("sessionpw",
			"/dbpasswd=dbpw/user=alice/upasswd=pw/session=Nightly/system=host1/tz=Europe/Oslo"));
		assertFalse(c.isClosed());
		assertEquals("Europe/Oslo", ((FBJConnection) c).getSessionTimeZone().getID());
		assertEquals(1, count(c.createStatement(), ALIVE));
		Statement st = c.createStatement();
		// st is created before close, so using it afterwards must throw.
		c.close();
		assertTrue(c.isClosed());
		assertThrows(SQLException.class, () -> st.execute("CREATE TABLE closed_t (id INT)"));
	}

	@Test
	void j3EncryptedSession() throws Exception {
		// Passing true starts secureSession as a secure database; the URL carries no options.
		String url = StandIn.PREFIX + "localhost:" + StandIn.database("secureSession", true).getPort();
		try (Connection c = DriverManager.getConnection(url)) {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE s3 (id INT, name VARCHAR(20))");
			assertEquals(2, st.executeUpdate("INSERT INTO s3 VALUES (1, 'one'), (2, 'two')"));
			ResultSet rs = st.executeQuery("SELECT name FROM s3 WHERE id = 2");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
		}
		// a server that closes before sending its security flag gives an end of stream, not a length of -1
		try (java.net.ServerSocket gone = new java.net.ServerSocket(0)) {
			// The accepting thread closes the socket at once, so the client's first read hits the
			// end of the stream.
			new Thread(() -> { try { gone.accept().close(); } catch (Exception e) { } }).start();
			SQLException e = assertThrows(SQLException.class,
				() -> DriverManager.getConnection(StandIn.PREFIX + "localhost:" + gone.getLocalPort()));
			assertTrue(e.getMessage().startsWith("Could not read from socket"), e.getMessage());
		}
	}

	@Test
	void j5StatementsBatchesSeveralResultsAndEscapes() throws Exception {
		try (Connection c = connect("")) {
			Statement st = c.createStatement();
			assertFalse(st.execute("CREATE TABLE j5 (id INT PRIMARY KEY, d DATE, t TIME, ts TIMESTAMP)"));
			// The {d}, {t} and {ts} escapes must reach the server as date, time and timestamp
			// literals.
			assertEquals(1, st.executeUpdate("INSERT INTO j5 VALUES (1, {d '2024-02-29'}, {t '12:34:56'}, {ts '2024-02-29 12:34:56'})"));
			((FBJConnection) c).setIdentification("nightly report");
			assertEquals(1, st.executeUpdate("INSERT INTO j5 (id) VALUES (2)"));
			st.addBatch("INSERT INTO j5 (id) VALUES (3)");
			st.addBatch("UPDATE j5 SET d = DATE '2024-03-01' WHERE id >= 2");
			// The batch counts come in order: the insert adds row 3, and the update then matches
			// ids 2 and 3.
			assertArrayEquals(new int[] {1, 2}, st.executeBatch());

			// The DELETE comes first, so execute returns false and its count of 1 is read before
			// getMoreResults moves on to the SELECT. Only id 1 still has the 2024-02-29 date.
			assertFalse(st.execute("DELETE FROM j5 WHERE id = 3; SELECT id FROM j5 WHERE d = DATE '2024-02-29'"
				+ " AND t = TIME '12:34:56' AND ts = TIMESTAMP '2024-02-29 12:34:56'"));
			assertEquals(1, st.getUpdateCount());
			assertTrue(st.getMoreResults());
			ResultSet rs = st.getResultSet();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertFalse(rs.next());
			assertFalse(st.getMoreResults());
			assertEquals(2, count(st, "SELECT COUNT(*) FROM j5"));
			// A leading space and a mixed-case Select must still be recognised as a query.
			assertTrue(st.execute(" Select id FROM j5 WHERE id = 1"));
			assertTrue(st.getResultSet().next());
		}
	}

	@Test
	void j12TransactionsAndTheirObservers() throws Exception {
		try (Connection c = connect("/isolation=read_committed/locking=optimistic")) {
			FBJConnection fc = (FBJConnection) c;
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
			assertEquals(FBJConnection.OPTIMISTIC, fc.getLockingDiscipline());
			// DEFERRED is given in upper case, while the options above are lower case.
			try (Connection d = connect("/locking=DEFERRED")) {
				assertEquals(FBJConnection.DEFERRED, ((FBJConnection) d).getLockingDiscipline());
			}
			List<Object> seen = new ArrayList<>();
			// Records each info argument passed to the observer; the last one recorded must equal
			// the current getTransactionInfo.
			fc.addObserver((o, info) -> seen.add(info));
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE j12 (id INT)");
			c.setAutoCommit(false);
			st.executeUpdate("INSERT INTO j12 VALUES (1)");
			c.rollback();
			assertEquals(0, count(st, "SELECT COUNT(*) FROM j12"));
			st.executeUpdate("INSERT INTO j12 VALUES (2)");
			c.commit();
			// A rollback right after commit has nothing to undo, so the committed row 2 remains.
			c.rollback();
			assertEquals(1, count(st, "SELECT COUNT(*) FROM j12"));
			c.setAutoCommit(true);
			assertNotNull(fc.getTransactionInfo());
			assertEquals(fc.getTransactionInfo(), seen.get(seen.size() - 1));

			c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			fc.setLockingDiscipline(FBJConnection.DEFERRED);
			c.setReadOnly(true);
			assertTrue(c.isReadOnly());
			// Read-only mode refuses the insert. Once it is turned off, the insert succeeds under
			// the changed isolation and locking.
			assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO j12 VALUES (3)"));
			c.setReadOnly(false);
			assertEquals(1, st.executeUpdate("INSERT INTO j12 VALUES (3)"));
		}
	}

	@Test
	void j13CurrentCatalog() throws Exception {
		try (Connection c = connect("")) {
			assertEquals("PUBLIC", c.getCatalog());
			// The catalog is given in lower case and must not throw; ALIVE must still find PUBLIC
			// afterwards.
			c.setCatalog("public");
			assertEquals(1, count(c.createStatement(), ALIVE));
		}
	}

	@Test
	void j14ServerErrorsAndWarningsAreWordedFromTheTemplates() throws Exception {
		// Matches a capitalised word, then error or condition, then a number and a full stop, then
		// further text.
		String worded = "[A-Z][a-z]+ (error|condition) \\d+\\. .+";
		try (Connection c = connect("")) {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE j14 (id INT)");
			// The first of the two statements fails, and the exception must carry a next exception
			// worded the same way.
			SQLException e = assertThrows(SQLException.class, () -> st.execute("DELETE FROM nosuch_table; DELETE FROM j14"));
			assertTrue(e.getMessage().matches(worded), e.getMessage());
			assertEquals(5, e.getSQLState().length(), e.getSQLState());
			assertTrue(e.getNextException().getMessage().matches(worded), e.getNextException().getMessage());
			// Deleting from the empty table returns 0 and leaves a warning starting with
			// Completion condition.
			assertEquals(0, st.executeUpdate("DELETE FROM j14"));
			assertTrue(st.getWarnings().getMessage().startsWith("Completion condition "), st.getWarnings().getMessage());
			assertEquals(0, count(st, "SELECT COUNT(*) FROM j14"));
		}
	}

	@Test
	void wrongPasswordsAreRefused() throws Exception {
		// The wrong database password gives this exact message; the wrong user password, checked
		// below, gives a Connection error prefix.
		SQLException e = assertThrows(SQLException.class,
			() -> DriverManager.getConnection(StandIn.url("sessionpw", "/dbpasswd=wrong")));
		assertEquals("Incorrect database password", e.getMessage());
		e = assertThrows(SQLException.class,
			() -> DriverManager.getConnection(StandIn.url("sessionpw", "/dbpasswd=dbpw/user=alice/upasswd=wrong")));
		assertTrue(e.getMessage().startsWith("Connection error "), e.getMessage());
	}

	@Test
	void statementErrors() throws Exception {
		try (Connection c = connect("")) {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE errs (id INT PRIMARY KEY)");
			st.addBatch("INSERT INTO errs VALUES (1)");
			st.addBatch("INSERT INTO errs VALUES (1)");
			// The second insert repeats key 1, so the batch fails and its update counts still hold
			// 1 for the first entry.
			BatchUpdateException b = assertThrows(BatchUpdateException.class, st::executeBatch);
			assertEquals(1, b.getUpdateCounts()[0]);
			st.clearBatch();
			// Once the batch is cleared, executing the empty batch throws.
			assertThrows(SQLException.class, st::executeBatch);
			SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("SELECT id FROM errs"));
			assertEquals("Statement.executeUpdate generated a ResultSet", e.getMessage());
			// The statement must stay usable after these errors.
			assertEquals(1, count(st, ALIVE));
		}
	}

	@Test
	void transactionAndCatalogErrors() throws Exception {
		// ro is opened read-only through the URL option, so inserting into the table c creates
		// must be refused.
		try (Connection c = connect(""); Connection ro = connect("/readOnly=true")) {
			c.createStatement().executeUpdate("CREATE TABLE ro (id INT)");
			assertTrue(ro.isReadOnly());
			assertThrows(SQLException.class, () -> ro.createStatement().executeUpdate("INSERT INTO ro VALUES (1)"));
			assertThrows(SQLException.class, () -> c.setCatalog("NOSUCH_CATALOG"));
			// 99 is neither an isolation constant of Connection nor one of the locking
			// disciplines, so both setters must throw.
			assertThrows(SQLException.class, () -> c.setTransactionIsolation(99));
			assertThrows(SQLException.class, () -> ((FBJConnection) c).setLockingDiscipline(99));
		}
	}
}
