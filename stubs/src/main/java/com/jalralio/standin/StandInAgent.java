// Stand-in for the real agent that creates, starts and stops the databases of a host, used by the
// driver's tests and the example; not the real agent.
package com.jalralio.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.hsqldb.Tokens;

/**
 * The agent of one host: a TCP listener on 127.0.0.1 port 20020 that answers the
 * numbered '$'-separated commands the driver's FBJExecHandler sends with "0$payload" or "1$error".
 * Its databases are StandInDatabase listeners; backups are the files under
 * getBackupDirectory()/database.
 */
public class StandInAgent {
	public static final int PORT = 20020;
	private static final int LOG_TAIL = 20;

	/** A database the agent knows, with the options it was created or started with and its log. */
	private static final class Entry {
		final StandInDatabase db;
		String options = "";
		final List<String> log = new ArrayList<>();

		Entry(StandInDatabase db) {
			this.db = db;
		}
	}

	private ServerSocket listener;
	private final Map<String, Entry> databases = new HashMap<>();
	private final Map<String, Integer> clients = new HashMap<>(); // "type$name" -> port
	private final Map<String, StandInReplicator> replicators = new HashMap<>();
	/** Digest of the agent password; none is set, so only the empty password (digest "") passes. */
	private final String passwordDigest = "";
	private String autoStartInfo = "";
	private final Path backups = Path.of(System.getProperty("java.io.tmpdir"), "standin-backups");

	public StandInAgent() {
	}

	/** An agent on the default port that already knows the given databases (StandInServer's main). */
	StandInAgent(List<StandInDatabase> started) {
		for (StandInDatabase db : started) databases.put(db.getName(), new Entry(db));
	}

	public synchronized int start() throws IOException {
		if (listener != null) return listener.getLocalPort();
		listener = listen(PORT, "standin-agent", "standin-agent-client", this::serve);
		return listener.getLocalPort();
	}

	/** Closes the listener and stops the replicators and databases the agent started. */
	public synchronized void stop() {
		if (listener == null) return;
		close(listener);
		listener = null;
		for (StandInReplicator r : new ArrayList<>(replicators.values())) r.stop();
		for (Entry e : databases.values()) e.db.stop();
	}

	/** Where the backups of a database are kept: one file per backup in getBackupDirectory()/database. */
	public Path getBackupDirectory() {
		return backups;
	}

	/**
	 * A listener on 127.0.0.1 at port (0 for any free one) whose thread, named name, serves each
	 * client on a thread of its own, named clientName, until the listener is closed.
	 */
	static ServerSocket listen(int port, String name, String clientName, java.util.function.Consumer<Socket> serve)
			throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> accept(ss, clientName, serve), name);
		t.setDaemon(true);
		t.start();
		return ss;
	}

	static void close(ServerSocket listener) {
		try {
			listener.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void accept(ServerSocket ss, String threadName, java.util.function.Consumer<Socket> serve) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				if (ss.isClosed()) {
					// the listener was closed while this client came in: it is refused like those after it
					s.close();
					continue;
				}
				Thread t = new Thread(() -> serve.accept(s), threadName);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				String command = read(in);
				String[] t = command.split("\\$", -1);
				if (t[0].equals("12")) {
					// the SQL errors text goes raw, without the status prefix; "11" marks a failure
					byte[] text = sqlErrorsText();
					write(out, text == null ? "11".getBytes(StandardCharsets.US_ASCII) : text);
					continue;
				}
				String reply;
				try {
					String payload = answer(t);
					reply = payload.isEmpty() ? "0" : "0$" + payload;
				} catch (Exception e) {
					reply = "1$" + e.getMessage();
				}
				write(out, reply.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** One command, split at '$'; returns the payload or throws with the error text. */
	private synchronized String answer(String[] t) throws Exception {
		switch (Integer.parseInt(t[0])) {
			case 1: // the handshake; its text is taken as it comes
				return "";
			case 2: // start [$options$1]
				return start(t[1], t.length > 3 ? t[2] : null);
			case 24: // start with password [$options$1]
				checkPassword(t[2]);
				return start(t[1], t.length > 4 ? t[3] : null);
			case 3: // create [$options]
				return create(t[1], t.length > 2 ? t[2] : "");
			case 23: // create with password [$options]
				checkPassword(t[2]);
				return create(t[1], t.length > 3 ? t[3] : "");
			case 4: {
				Entry e = entry(t[1]);
				e.db.stop();
				log(e, "stopped");
				return "";
			}
			case 5: {
				StringBuilder b = new StringBuilder().append(databases.size());
				for (Map.Entry<String, Entry> e : databases.entrySet())
					b.append('$').append(e.getKey()).append('$').append(status(e.getKey()));
				return b.toString();
			}
			case 6:
				return Integer.toString(status(t[1]));
			case 7: {
				Entry e = entry(t[1]);
				if (!e.db.isRunning()) throw new IOException("Database " + t[1] + " is not running");
				return Integer.toString(e.db.getPort());
			}
			case 11:
				return delete(t[1]);
			case 22:
				checkPassword(t[2]);
				return delete(t[1]);
			case 16:
				return rename(t[1], t[2]);
			case 25:
				checkPassword(t[3]);
				return rename(t[1], t[2]);
			case 13: case 14: case 26: case 27:
				throw new IOException("Licence commands are refused by the stand-in agent");
			case 15: {
				Integer p = clients.get(t[2] + "$" + t[1]);
				if (p == null) throw new IOException("No client " + t[1] + " of type " + t[2]);
				return p.toString();
			}
			case 17:
				return keywords();
			case 18:
				return entry(t[1]).options;
			case 20:
				return autoStartInfo;
			case 21: {
				String[] p = String.join("$", t).split("\\$", 3);
				checkPassword(p[1]);
				autoStartInfo = p[2];
				return "";
			}
			case 28: // application, its arguments, the database, the password digest
				checkPassword(t[t.length - 1]);
				if (!t[1].equals("FBReplicator")) throw new IOException("Unknown application " + t[1]);
				entry(t[3]);
				if (!replicators.containsKey(t[3])) {
					StandInReplicator r = new StandInReplicator(this, t[3]);
					r.start();
					replicators.put(t[3], r);
				}
				return "";
			case 32: {
				List<String> log = entry(t[1]).log;
				return String.join("\n", log.subList(Math.max(0, log.size() - LOG_TAIL), log.size()));
			}
			case 33:
				return StandInDatabase.VERSION;
			case 34: {
				StringBuilder b = new StringBuilder().append(replicators.size());
				for (Map.Entry<String, StandInReplicator> e : replicators.entrySet())
					b.append('$').append(e.getKey()).append('$').append(e.getValue().getPort());
				return b.toString();
			}
			case 36:
				return Long.toString(transactionVersion(t[1]));
			case 42: {
				checkPassword(t[2]);
				entry(t[1]);
				Path dir = backups.resolve(t[1]);
				if (!Files.isDirectory(dir)) return "";
				try (Stream<Path> files = Files.list(dir)) {
					return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.joining("$"));
				}
			}
			case 43: {
				checkPassword(t[3]);
				entry(t[1]);
				if (!Files.deleteIfExists(backups.resolve(t[1]).resolve(t[2])))
					throw new IOException("No backup " + t[2] + " of " + t[1]);
				return "";
			}
			default:
				throw new IOException("Unknown command " + t[0]);
		}
	}

	private Entry entry(String name) throws IOException {
		Entry e = databases.get(name);
		if (e == null) throw new IOException("Database " + name + " is unknown");
		return e;
	}

	/** 2 running, 0 stopped, -1 unknown (FBJConnection's FBRunning, FBStopped, FBUnknownStatus). */
	private int status(String name) {
		Entry e = databases.get(name);
		return e == null ? -1 : e.db.isRunning() ? 2 : 0;
	}

	private void checkPassword(String digest) throws IOException {
		if (!digest.equals(passwordDigest)) throw new IOException("Wrong agent password");
	}

	private String create(String name, String options) throws IOException {
		if (databases.containsKey(name)) throw new IOException("Database " + name + " exists");
		Entry e = new Entry(new StandInDatabase(name));
		databases.put(name, e);
		log(e, "created");
		return start(name, options);
	}

	private String start(String name, String options) throws IOException {
		Entry e = entry(name);
		if (options != null) e.options = options;
		log(e, "started on port " + e.db.start(false) + " with options '" + e.options + "'");
		return "";
	}

	/** Only a stopped database is deleted; its HSQLDB data goes with it. */
	private String delete(String name) throws Exception {
		Entry e = entry(name);
		if (e.db.isRunning()) throw new IOException("Database " + name + " is running");
		try (Connection c = e.db.connect(); Statement st = c.createStatement()) {
			st.execute("SHUTDOWN");
		}
		databases.remove(name);
		return "";
	}

	/** Only a stopped database is renamed; its data stays with it under the new name. */
	private String rename(String name, String newName) throws IOException {
		Entry e = entry(name);
		if (e.db.isRunning()) throw new IOException("Database " + name + " is running");
		if (databases.containsKey(newName)) throw new IOException("Database " + newName + " exists");
		databases.put(newName, databases.remove(name));
		log(e, "renamed from " + name + " to " + newName);
		return "";
	}

	private static void log(Entry e, String line) {
		e.log.add(LocalDateTime.now().withNano(0) + " " + line);
	}

	/** The database's HSQLDB change counter, which every statement advances. */
	synchronized long transactionVersion(String name) throws IOException, SQLException {
		try (Connection c = entry(name).db.connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("VALUES ACTION_ID()")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	synchronized boolean isRunning(String name) {
		return status(name) == 2;
	}

	synchronized void register(String name, int type, int port) {
		clients.put(type + "$" + name, port);
	}

	synchronized void unregister(String name, int type, String database) {
		clients.remove(type + "$" + name);
		replicators.remove(database);
	}

	/** HSQLDB's own error texts, the engine that does the SQL. */
	private static byte[] sqlErrorsText() throws IOException {
		try (InputStream in = Tokens.class.getResourceAsStream("/org/hsqldb/resources/sql-state-messages.properties")) {
			return in == null ? null : in.readAllBytes();
		}
	}

	/** The keywords among HSQLDB's public token names, one a line. */
	private static String keywords() throws IllegalAccessException {
		TreeSet<String> words = new TreeSet<>();
		for (Field f : Tokens.class.getFields()) {
			if (f.getType() == String.class && Modifier.isStatic(f.getModifiers()) && Tokens.isKeyword((String) f.get(null)))
				words.add((String) f.get(null));
		}
		return String.join("\n", words);
	}

	static String read(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	static void write(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}
}
