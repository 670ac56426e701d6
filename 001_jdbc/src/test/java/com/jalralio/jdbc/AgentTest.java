/*
 * Checks the driver's agent paths against one StandInAgent started before all tests and stopped
 * after them: connecting by database name or by a cluster list, administering databases through
 * FBJExecHandler, and running a replicator through FBJReplicatorHandler. Each test opens its own
 * FBJExecHandler and closes it as its last step. Each test also uses its own AG_ database names,
 * so the three can share the one agent in any order. Only j17 reaches into the agent itself,
 * through its backup directory.
 */
package com.jalralio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jalralio.standin.StandInAgent;

/** J4 (connecting through the agent), J17 (agent administration), J18 (replication). */
class AgentTest {

	static StandInAgent agent;

	@BeforeAll
	static void startAgent() throws Exception {
		// the driver always asks the agent on port 20020; another stand-in agent may already serve it
		agent = new StandInAgent();
		try {
			agent.start();
		} catch (BindException e) {
			// stop() then leaves that one alone
		}
	}

	@AfterAll
	static void stopAgent() {
		agent.stop();
	}

	@Test
	void j4ConnectsByDatabaseNameAndToTheFirstRunningOfACluster() throws Exception {
		FBJExecHandler exec = new FBJExecHandler("localhost");
		// Both databases are created running; only AG_B gets the ONLY_B row, so a read of 7 below
		// proves which database a connection reached.
		exec.createDatabaseNamed("AG_A");
		exec.createDatabaseNamed("AG_B");
		// The host/name form asks the agent on that host for the database's port.
		try (Connection c = DriverManager.getConnection(StandIn.PREFIX + "localhost/AG_B"); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE ONLY_B (N INTEGER)");
			s.executeUpdate("INSERT INTO ONLY_B VALUES (7)");
		}
		// With AG_A stopped, AG_B becomes the first running entry of the cluster list that
		// follows.
		exec.killDatabaseNamed("AG_A");
		// Each '/'-separated entry is database@host; the driver passes over the stopped AG_A and
		// connects to AG_B, shown by reading its row.
		try (Connection c = DriverManager.getConnection(StandIn.PREFIX + "AG_A@localhost/AG_B@localhost");
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT N FROM ONLY_B")) {
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
		// The driver reports three cases apart: a name the agent never had is unknown, while a
		// stopped AG_A is not running.
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.PREFIX + "localhost/AG_NONE"));
		assertEquals("Database - AG_NONE - is unknown", e.getMessage());
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.PREFIX + "localhost/AG_A"));
		assertEquals("Database - AG_A - is not running", e.getMessage());
		// A single database@host entry keeps the singular message and quotes the entry as written.
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.PREFIX + "AG_A@localhost"));
		assertEquals("Database - AG_A@localhost - is not running", e.getMessage());
		// an unreachable last agent ends the search as well
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.PREFIX + "AG_A@localhost/AG_B@127.0.0.2"));
		// With two entries the message turns plural and joins both entries with ", " in URL order.
		assertEquals("Databases - AG_A@localhost, AG_B@127.0.0.2 - are not running", e.getMessage());
		exec.close();
	}

	@Test
	void j17AdministersDatabasesThroughTheAgent() throws Exception {
		FBJExecHandler exec = new FBJExecHandler("localhost");
		assertFalse(exec.getVersion().isEmpty());
		exec.createDatabaseNamedWithOptions("AG_C", "-x");
		assertTrue(exec.availableDatabases().contains("AG_C"));
		// Status is read as one of FBJConnection's FB constants; after the kill it changes from
		// FBRunning to FBStopped.
		assertEquals(FBJConnection.FBRunning, exec.statusForDatabaseNamed("AG_C"));
		assertTrue(exec.portNumberForDatabaseNamed("AG_C") > 0);
		assertEquals("-x", exec.getOptionsForDatabaseNamed("AG_C"));
		exec.killDatabaseNamed("AG_C");
		assertEquals(FBJConnection.FBStopped, exec.statusForDatabaseNamed("AG_C"));
		// Restarting with "-y" replaces the options recorded at creation, as the next line reads
		// back.
		exec.startDatabaseNamedWithOptions("AG_C", "-y", "");
		assertEquals("-y", exec.getOptionsForDatabaseNamed("AG_C"));

		// a statement moves the transaction version on; a backup made with SQL is listed and deleted
		int version = exec.getTransactionVersion("AG_C");
		// The file goes into the agent's backup directory, under a subdirectory named after the
		// database, which is where getBackups finds it.
		Path backup = agent.getBackupDirectory().resolve("AG_C").resolve("b1");
		Files.createDirectories(backup.getParent());
		// Removed first, so the listing below can only show a file written by this run's SCRIPT
		// statement.
		Files.deleteIfExists(backup);
		try (Connection c = DriverManager.getConnection(StandIn.PREFIX + "localhost/AG_C"); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE L1 (N INTEGER)");
			s.execute("SCRIPT '" + backup + "'");
		}
		// Two statements ran since the reading, and the strict test against version + 1 asks for
		// at least two steps.
		assertTrue(exec.getTransactionVersion("AG_C") > version + 1);
		// Backups come back as one string: "b1" for the single file, and "" once it is deleted.
		assertEquals("b1", exec.getBackups("AG_C"));
		exec.deleteBackup("AG_C", "b1");
		assertEquals("", exec.getBackups("AG_C"));

		exec.killDatabaseNamed("AG_C");
		// After the rename the old name is unknown rather than stopped, and the log under the new
		// name ends with the rename line.
		exec.renameDatabaseNamed("AG_C", "AG_D", "");
		assertEquals(FBJConnection.FBUnknownStatus, exec.statusForDatabaseNamed("AG_C"));
		assertTrue(exec.getDatabaseLogTail("AG_D").endsWith("renamed from AG_C to AG_D"));
		// a database created under the old name starts empty
		exec.createDatabaseNamed("AG_C");
		try (Connection c = DriverManager.getConnection(StandIn.PREFIX + "localhost/AG_C"); Statement s = c.createStatement()) {
			assertThrows(SQLException.class, () -> s.executeQuery("SELECT N FROM L1"));
		}
		exec.killDatabaseNamed("AG_C");
		exec.deleteDatabaseNamed("AG_C");
		// The two-argument form takes an agent password; the wrong one fails with this message and
		// leaves AG_D in place for the plain delete that follows.
		IOException wrong = assertThrows(IOException.class, () -> exec.deleteDatabaseNamed("AG_D", "wrong"));
		assertEquals("Wrong agent password", wrong.getMessage());
		exec.deleteDatabaseNamed("AG_D");
		assertEquals(FBJConnection.FBUnknownStatus, exec.statusForDatabaseNamed("AG_D"));

		// Both license calls fail with IOException against this agent.
		assertThrows(IOException.class, () -> exec.setLicenseString("any"));
		assertThrows(IOException.class, () -> exec.licenseString());
		assertTrue(exec.getKeywordsText().contains("SELECT"));
		assertNotNull(exec.sqlErrorsText());
		// A client name the agent does not know gives -1.
		assertEquals(-1, exec.getClientID("nobody"));

		// Two entries, one with options containing '!' and one with an empty string; both must
		// come back unchanged, and the empty one must not be dropped.
		FBJAutoStartInfo info = new FBJAutoStartInfo("AG_E", "-a!b");
		info.addInfo("AG_F", "");
		exec.setAutoStartInfo(info, "");
		FBJAutoStartInfo back = exec.getAutoStartInfo();
		assertEquals(2, back.size());
		assertEquals("-a!b", back.getOptionsForDatabase("AG_E"));
		assertEquals("", back.getOptionsForDatabase("AG_F"));
		exec.close();
	}

	@Test
	void j18StartsAReplicatorAndManagesItsClients() throws Exception {
		FBJExecHandler exec = new FBJExecHandler("localhost");
		exec.createDatabaseNamed("AG_M");
		// The two-argument constructor only attaches to a running replicator and fails with this
		// message when there is none; the four-argument form on the next line starts one.
		Exception none = assertThrows(Exception.class, () -> new FBJReplicatorHandler("localhost", "AG_M"));
		assertEquals("The database AG_M@localhost does not have a running replicator.", none.getMessage());

		FBJReplicatorHandler r = new FBJReplicatorHandler("localhost", "AG_M", "", "");
		assertTrue(FBJReplicatorHandler.isReplicatorRunningForDatabaseNamed("localhost", "AG_M"));
		// The agent's replicator listing begins with "1$AG_M$" once this replicator runs.
		assertTrue(exec.getReplicators().startsWith("1$AG_M$"));
		// A second start for a database that already has a replicator is refused.
		assertThrows(SQLException.class, () -> FBJReplicatorHandler.startReplicatorForDatabaseNamed("localhost", "AG_M", "", ""));

		r.addClientWithHost("AG_C1", "localhost", "active", "0");
		r.createClientWithHost("AG_C2", "localhost", "new", "1000000");
		// Adding a client that is already there fails with this message, and the count stays at
		// two.
		assertEquals("Add client command failed.",
			assertThrows(Exception.class, () -> r.addClientWithHost("AG_C1", "localhost", "active", "0")).getMessage());
		assertEquals(2, r.getNumberOfClients());
		assertTrue(r.isClient("localhost", "AG_C2"));
		// Index 1 holds AG_C2, the second client, whose status was given as "new".
		assertEquals("new", r.getClientStatusAtIndex(1));
		assertEquals(0, r.getMinVersion());
		assertTrue(r.getMaxVersion() > 0);
		assertFalse(r.isDiscontinued());
		assertEquals(1, r.needsUpdate());

		r.removeClientWithHost("AG_C1", "localhost");
		assertEquals(1, r.getNumberOfClients());
		assertEquals("Remove client command failed.",
			assertThrows(Exception.class, () -> r.removeClientWithHost("AG_C1", "localhost")).getMessage());
		exec.killDatabaseNamed("AG_M");
		// isDiscontinued turns true only after refresh() has read the state again following the
		// kill.
		r.refresh();
		assertTrue(r.isDiscontinued());

		r.stopReplicator();
		// stopReplicator returns before the replicator is gone, so the check polls up to 50 times
		// 20 ms, one second in all.
		for (int i = 0; i < 50 && FBJReplicatorHandler.isReplicatorRunningForDatabaseNamed("localhost", "AG_M"); i++)
			Thread.sleep(20);
		assertFalse(FBJReplicatorHandler.isReplicatorRunningForDatabaseNamed("localhost", "AG_M"));
		r.close();
		exec.close();
	}
}
