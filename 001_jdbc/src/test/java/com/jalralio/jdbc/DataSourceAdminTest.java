package com.jalralio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jalralio.standin.StandInAgent;
import com.jalralio.standin.StandInDatabase;

/** J16 (data sources, the connection pool, JNDI, references), J19 (session administration, the query timeout). */
class DataSourceAdminTest {

	static final String ALIVE = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'PUBLIC'";
	static StandInAgent agent;

	@BeforeAll
	static void start() throws Exception {
		Class.forName("com.jalralio.jdbc.FBJDriver");
		// an in-memory naming provider, chosen through the standard java.naming properties
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		// a data source rebuilt from its reference connects by database name, through the agent on port 20020
		agent = new StandInAgent();
		agent.start();
	}

	@AfterAll
	static void stop() {
		agent.stop();
	}

	static int count(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	@Test
	void j16DataSourcesConnectAndThePoolHandsClosedConnectionsOutAgain() throws Exception {
		FBJExecHandler exec = new FBJExecHandler("localhost");
		exec.createDatabaseNamed("DSA_POOL");
		FBJDataSource ds = new FBJDataSource();
		ds.setServerName("localhost");
		ds.setPortNumber(String.valueOf(exec.portNumberForDatabaseNamed("DSA_POOL")));
		exec.close();
		ds.setUser("carol");
		try (Connection c = ds.getConnection()) {
			((FBJConnection) c).setPasswordForUser("carol", null, "pw");
		}
		// from now on carol's login needs her password, so these show the setters' user and password arrive
		assertThrows(SQLException.class, ds::getConnection);
		assertThrows(SQLException.class, () -> ds.getConnection("carol", "bad"));
		ds.setPassword("pw");
		try (Connection c = ds.getConnection()) {
			assertEquals(1, count(c, ALIVE));
		}
		// a copy rebuilt from the reference of a data source addressed by port connects by that port
		try (Connection c = ((FBJDataSource) new FBJObjectFactory().getObjectInstance(ds.getReference(), null, null, null)).getConnection()) {
			assertEquals(1, count(c, ALIVE));
		}
		ds.setDatabaseName("DSA_POOL");
		FBJDataSource copy = (FBJDataSource) new FBJObjectFactory().getObjectInstance(ds.getReference(), null, null, null);
		try (Connection c = copy.getConnection()) {
			assertEquals(1, count(c, ALIVE));
		}

		FBJConnectionPoolDataSource cpds = new FBJConnectionPoolDataSource();
		cpds.setServerName("localhost");
		cpds.setDatabaseName("DSA_POOL");
		// the lookup hands the reference to FBJObjectFactory, which rebuilds the pool data source
		new InitialContext().bind("DSA_POOL", cpds.getReference());
		FBJConnectionPoolModule named = new FBJConnectionPoolModule();
		named.setDataSourceName("DSA_POOL");
		FBJConnectionPoolModule module = (FBJConnectionPoolModule) new FBJObjectFactory().getObjectInstance(named.getReference(), null, null, null);
		Connection first = module.getConnection("carol", "pw");
		assertEquals(1, count(first, ALIVE));
		first.close();
		Connection again = module.getConnection("carol", "pw");
		assertSame(first, again);
		assertEquals(1, count(again, ALIVE));
		again.close();
		// the closed connection goes out again only for the same data source, user and password
		assertThrows(SQLException.class, () -> module.getConnection("carol", "bad"));
		new InitialContext().bind("DSA_POOL_B", cpds.getReference());
		named.setDataSourceName("DSA_POOL_B");
		Connection other = named.getConnection("carol", "pw");
		assertNotSame(again, other);
		other.close();
		named.setDataSourceName("DSA_NONE");
		assertThrows(SQLException.class, named::getConnection);
		named.setDataSourceName(null);
		assertThrows(SQLException.class, named::getConnection);
	}

	@Test
	void j19SessionAdministrationAndTheQueryTimeout() throws Exception {
		String url = StandIn.url("DSA_ADMIN", "");
		try (Connection c = DriverManager.getConnection(url + "/user=_SYSTEM")) {
			((FBJConnection) c).setDatabasePassword("dbpw");
			((FBJConnection) c).setPasswordForUser("dave", "", "pw");
		}
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "/user=_SYSTEM"));
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "/dbpasswd=dbpw/user=dave"));

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (Connection c = DriverManager.getConnection(url + "/dbpasswd=dbpw/user=dave/upasswd=pw"); Statement st = c.createStatement()) {
			System.setErr(new PrintStream(printed));
			st.executeUpdate("CREATE TABLE T (N INTEGER)");
			st.executeUpdate("INSERT INTO T SELECT ROWNUM() FROM INFORMATION_SCHEMA.COLUMNS A, INFORMATION_SCHEMA.COLUMNS B LIMIT 500");
			// 'z' enables out-of-band messages; counting 125 million rows runs well past one second
			((FBJConnection) c).setQueryTimeout(1);
			long started = System.currentTimeMillis();
			SQLException x = assertThrows(SQLException.class, () -> st.executeQuery("SELECT COUNT(*) FROM T A, T B, T C"));
			assertEquals(13, x.getErrorCode()); // the server's "statement cancelled", not a broken socket
			assertTrue(System.currentTimeMillis() - started < 5000);
			assertEquals(500, count(c, "SELECT COUNT(*) FROM T"));
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());

		// an agent (session) stopped by id: the other connection finds its session gone and reconnects
		try (Connection c = DriverManager.getConnection(url + "/dbpasswd=dbpw/user=_SYSTEM");
				Connection other = DriverManager.getConnection(url + "/dbpasswd=dbpw/user=_SYSTEM")) {
			int id = count(other, "VALUES SESSION_ID()");
			assertFalse(((FBJConnection) c).stopAgent(String.valueOf(id)).hasErrors());
			assertNotEquals(id, count(other, "VALUES SESSION_ID()"));
			assertTrue(((FBJConnection) c).stopAgent("-1").hasErrors());
			// busy for at least a second: the other connection's long count is stopped, c's own session is not;
			// the driver reconnects and sends the count once more, so it ends when stopped a second time
			FutureTask<Integer> busy = new FutureTask<>(() -> count(other, "SELECT COUNT(*) FROM T A, T B, T C"));
			new Thread(busy).start();
			Thread.sleep(2000);
			assertFalse(((FBJConnection) c).stopAgentsBusyCondition("1").hasErrors());
			Thread.sleep(2000);
			assertFalse(busy.isDone());
			assertFalse(((FBJConnection) c).stopAgentsBusyCondition("1").hasErrors());
			ExecutionException stopped = assertThrows(ExecutionException.class, () -> busy.get(5, TimeUnit.SECONDS));
			assertInstanceOf(SQLException.class, stopped.getCause());
			assertEquals(1, count(c, ALIVE));
			assertTrue(((FBJConnection) c).stopAgentsBusyCondition("soon").hasErrors());
		}
		try (Connection c = DriverManager.getConnection(url + "/dbpasswd=dbpw/user=_SYSTEM")) {
			((FBJConnection) c).stopDatabase();
		}
		StandInDatabase db = StandIn.database("DSA_ADMIN", false);
		for (int i = 0; i < 500 && db.isRunning(); i++)
			Thread.sleep(20);
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "/dbpasswd=dbpw/user=_SYSTEM"));
	}

	@Test
	void refusedAdministrationAndAnOccupiedPooledConnection() throws Exception {
		String url = StandIn.url("DSA_REFUSE", "/user=erin");
		try (Connection c = DriverManager.getConnection(url)) {
			FBJConnection fc = (FBJConnection) c;
			fc.setPasswordForUser("erin", "", "pw");
			assertThrows(SQLException.class, () -> fc.setPasswordForUser("erin", "wrong", "other"));
			SQLException e = assertThrows(SQLException.class, fc::stopDatabase);
			assertEquals("Current user must be _SYSTEM", e.getMessage());
		}
		// still running, and erin's password is still the first one
		DriverManager.getConnection(url + "/upasswd=pw").close();

		FBJConnectionPoolDataSource cpds = new FBJConnectionPoolDataSource();
		cpds.setServerName("localhost");
		cpds.setPortNumber(String.valueOf(StandIn.database("DSA_REFUSE", false).getPort()));
		cpds.setUser("erin");
		cpds.setPassword("pw");
		PooledConnection pc = cpds.getPooledConnection();
		Connection c = pc.getConnection();
		assertThrows(SQLException.class, pc::getConnection);
		// closing the handed-out connection frees it; closing the free one ends the physical connection
		c.close();
		assertSame(c, pc.getConnection());
		// a listener may remove itself when told of the close
		pc.addConnectionEventListener(new javax.sql.ConnectionEventListener() {
			public void connectionClosed(javax.sql.ConnectionEvent e) { pc.removeConnectionEventListener(this); }
			public void connectionErrorOccurred(javax.sql.ConnectionEvent e) { }
		});
		c.close();
		pc.close();
		assertThrows(SQLException.class, pc::getConnection);
	}

	@Test
	void j19TheConnectionTimeoutOptionReconnects() throws Exception {
		// timeout is in minutes: the first exchange after it expires opens a new session
		try (Connection c = DriverManager.getConnection(StandIn.url("DSA_TIMEOUT", "/timeout=1"))) {
			int id = count(c, "VALUES SESSION_ID()");
			Thread.sleep(61000);
			assertNotEquals(id, count(c, "VALUES SESSION_ID()"));
		}
	}
}
