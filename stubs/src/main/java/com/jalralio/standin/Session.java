// Stand-in for the real database server, used by the driver's tests and the example; not the real server.
package com.jalralio.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One client connection: reads the driver's requests in order and answers each one. */
final class Session implements Runnable {
	/** A result set the client reads with 'B' (or that a 'D' request pushes). */
	private static final class Cursor {
		final String id;
		final ResultSet rs;
		final Statement st;
		final int[] codes;

		Cursor(String id, ResultSet rs, Statement st) throws SQLException {
			this.id = id;
			this.rs = rs;
			this.st = st;
			this.codes = Wire.typeCodes(rs.getMetaData());
		}

		void close() {
			try {
				rs.close();
				if (st != null) st.close();
			} catch (SQLException e) {
				// closing anyway
			}
		}
	}

	/** A variable of a callable script (declare "_V1" INTEGER). */
	private static final class Var {
		final String type;
		Object value;

		Var(String type) {
			this.type = type;
		}
	}

	/** SQL with @'handle' and :variable replaced by placeholders, and what goes into them. */
	private static final class Bound {
		final StringBuilder sql = new StringBuilder();
		final List<Object> params = new ArrayList<>();
	}

	private static final Pattern TRANSACTION = Pattern.compile(
		"set transaction isolation level (.+), locking (\\w+), (read only|read write)", Pattern.CASE_INSENSITIVE);
	private static final Pattern CURSOR = Pattern.compile("declare\\s+\\S+\\s+(insensitive\\s+)?(scroll\\s+)?cursor\\s.*",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final StandInDatabase db;
	private final Socket socket;
	private final KeyPair keys;
	private InputStream rawIn;
	private DataInputStream in;
	private DataOutputStream out;
	private Connection conn;
	private String user;
	private ZoneId zone = ZoneId.systemDefault();
	private String isolation = "serializable", locking = "pessimistic", access = "read write";
	private final Map<String, Cursor> cursors = new HashMap<>();
	private final Map<String, PreparedStatement> prepared = new HashMap<>();
	private final Map<String, Var> vars = new HashMap<>();
	private final Set<String> declaredCursors = new HashSet<>();
	private String lastMessage;
	private boolean oob;
	private volatile Statement running;
	private volatile long started;	// when the current statement began, for the busy condition

	Session(StandInDatabase db, Socket socket, KeyPair keys) {
		this.db = db;
		this.socket = socket;
		this.keys = keys;
	}

	public void run() {
		try {
			socket.setTcpNoDelay(true);
			rawIn = socket.getInputStream();
			OutputStream rawOut = new BufferedOutputStream(socket.getOutputStream());
			InputStream buffered = new BufferedInputStream(rawIn);
			in = new DataInputStream(buffered);
			out = new DataOutputStream(rawOut);
			if (keys == null) out.writeInt(0);
			else {
				// the buffer may already hold the first encrypted request, so decryption reads from it
				byte[][] k = Crypto.handshake(keys, in, out);
				in = new DataInputStream(Crypto.decrypting(buffered, k[0]));
				out = new DataOutputStream(new BufferedOutputStream(Crypto.encrypting(rawOut, k[1])));
			}
			out.flush();
			while (true) {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				String r = new String(b, StandardCharsets.UTF_8);
				try {
					if (!request(r)) break;
				} catch (RuntimeException e) {
					send(error("NONE", err(6, "EC", e.toString())));
				}
				out.flush();
			}
		} catch (EOFException e) {
			// client went away
		} catch (IOException e) {
			// socket closed
		} finally {
			close();
			db.sessions.remove(this);
		}
	}

	synchronized void close() {
		for (Cursor c : cursors.values()) c.close();
		cursors.clear();
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		try {
			if (conn != null && !conn.isClosed()) {
				conn.rollback();
				conn.close();
			}
		} catch (SQLException e) {
			// session is gone either way
		}
	}

	private void send(String reply) throws IOException {
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	/** Answers one request; false ends the session. */
	private boolean request(String r) throws IOException {
		char op = r.charAt(0);
		String a = r.substring(1);
		if (conn == null && "ADBCHIGJe1T5zab".indexOf(op) >= 0) {
			send(error("NONE", err(6, "CO", "no session; log in first")));
			return true;
		}
		switch (op) {
			case 'S':
				send(db.dbPassword.isEmpty() || db.dbPassword.equals(a) ? "00000" : error("NONE", err(11, "CO", "")));
				return true;
			case 'Z': login(a.split("\\$", -1)); return true;
			case 'A': execute(a, -1); return true;
			case 'D': execute(a.substring(10), Integer.parseInt(a.substring(0, 10))); return true;
			case 'B': {
				int d = a.lastIndexOf('$');
				Cursor c = cursors.get(a.substring(0, d));
				if (c == null) send(error("FETCH", err(10, "EC", "fetch handle " + a.substring(0, d))));
				else fetch(c, Integer.parseInt(a.substring(d + 1)));
				return true;
			}
			case 'C': {
				Cursor c = cursors.remove(a);
				if (c != null) c.close();
				send("00000" + tinfo());
				return true;
			}
			case '9': send("00000$msg=" + (lastMessage == null ? msg(err(6, "EC", "no message")) : lastMessage)); return true;
			case 'H': case 'I': case 'G': {
				byte[] data = new byte[(int) Long.parseLong(a)];
				in.readFully(data);
				send("00000$bhandle=" + db.store(data, op != 'H'));
				return true;
			}
			case 'J': case 'e': {
				String[] p = a.split("\\$");
				StandInDatabase.Lob lob = db.lobs.get(handle(p[0]));
				if (lob == null) {
					send(error("READ", err(10, "EC", "large object handle " + p[0])));
					return true;
				}
				int start = op == 'J' ? 0 : Math.min(Integer.parseInt(p[1]), lob.data.length);
				int n = op == 'J' ? lob.data.length : Math.max(0, Math.min(Integer.parseInt(p[2]), lob.data.length - start));
				send("00000$bsize=" + n);
				out.write(lob.data, start, n);
				return true;
			}
			case '1':
				if (!"_SYSTEM".equals(user)) {
					send("00001$errors=1$ecode=355$msg=" + msg(err(14, "SE", user)));
					return true;
				}
				out.writeInt(-1);
				out.flush();
				db.stop();
				return false;
			case 'T':
				db.dbPassword = a;
				send("00000" + tinfo());
				return true;
			case '5': {
				String[] p = a.split("\\$", -1);
				String stored = db.passwords.getOrDefault(p[1], "");
				if (!stored.isEmpty() && !stored.equals(p[2])) send(error("NONE", err(11, "SE", "")));
				else {
					db.passwords.put(p[1], p[3]);
					send("00000" + tinfo());
				}
				return true;
			}
			case 'z':
				socket.setOOBInline(true);
				oob = true;
				send("00000" + tinfo());
				return true;
			case 'a': {
				// an agent is a session; its id is HSQLDB's session id, which VALUES SESSION_ID() reads
				Session target = null;
				for (Session t : db.sessions)
					if (t.conn instanceof org.hsqldb.jdbc.JDBCConnection
						&& a.equals(String.valueOf(((org.hsqldb.jdbc.JDBCConnection) t.conn).getSession().getId()))) target = t;
				if (target == null) {
					send(error("NONE", err(1, "EC", "agent " + a)));
					return true;
				}
				send("00000" + tinfo());
				if (target != this) target.close();
				return target != this;
			}
			case 'b': {
				// the busy condition is a whole number of seconds: every other agent whose statement has run that long is stopped
				long seconds;
				try {
					seconds = Long.parseLong(a);
				} catch (NumberFormatException e) {
					send(error("NONE", err(1, "EC", "busy condition " + a)));
					return true;
				}
				for (Session t : db.sessions) {
					Statement st = t.running;
					if (t != this && st != null && System.currentTimeMillis() - t.started >= seconds * 1000) {
						try {
							st.cancel();
						} catch (SQLException e) {
							// the statement is already over
						}
						t.close();
					}
				}
				send("00000" + tinfo());
				return true;
			}
			default:
				send(error("NONE", err(0, "SY", r.substring(0, Math.min(r.length(), 20)))));
				return true;
		}
	}

	private static String handle(String h) {
		return h.startsWith("@'") ? h.substring(2, h.length() - 1) : h;
	}

	/** Z$session$USER$digest$system */
	private void login(String[] p) throws IOException {
		String stored = db.passwords.getOrDefault(p[2], "");
		if (!stored.isEmpty() && !stored.equals(p[3])) {
			send("00001$errors=1$ecode=11");
			return;
		}
		try {
			if (conn == null) conn = db.connect();
			user = p[2];
			send("00000$version=" + StandInDatabase.VERSION + tinfo());
		} catch (SQLException e) {
			send(error("NONE", err(e)));
		}
	}

	// ---------------------------------------------------------------- statements

	/** Runs each statement of the request; several replies go back as ~count~reply~reply. */
	private void execute(String text, int push) throws IOException {
		List<String> statements = split(text);
		List<String> replies = new ArrayList<>();
		Cursor first = null;
		for (int k = 0; k < statements.size(); k++) {
			String s = statements.get(k);
			Thread watch = oob ? watch() : null;
			try {
				Object r;
				try {
					started = System.currentTimeMillis();
					r = statement(s);
				} finally {
					running = null;
					if (watch != null) {
						watch.interrupt();
						try {
							watch.join();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
				if (r == null) continue; // declare and set of variables answer nothing
				if (r instanceof Cursor) {
					Cursor c = (Cursor) r;
					if (replies.isEmpty()) first = c;
					replies.add(select(c));
				} else replies.add((String) r);
			} catch (SQLException e) {
				List<String> errors = new ArrayList<>();
				errors.add(err(e));
				for (Throwable x = e.getNextException(); x instanceof SQLException; x = ((SQLException) x).getNextException())
					errors.add(err((SQLException) x));
				int skipped = statements.size() - k - 1;
				if (skipped > 0) errors.add(err(12, "EC", String.valueOf(skipped)));
				replies.add(error(keyword(s), errors.toArray(new String[0])));
				break;
			}
		}
		if (replies.isEmpty()) replies.add("00000$stype=" + (statements.isEmpty() ? "NONE" : keyword(statements.get(0))) + "$rows=0" + tinfo());
		if (replies.size() == 1) send(replies.get(0));
		else send("~" + replies.size() + "~" + String.join("~", replies));
		if (push >= 0 && first != null && replies.get(0).contains("$fhandle=" + first.id + "$")) fetch(first, push);
	}

	/**
	 * With out-of-band messages on, the client's urgent byte arrives while it waits for a reply
	 * (the socket reads it inline); it stops the running statement.
	 */
	private Thread watch() {
		Thread t = new Thread(() -> {
			try {
				while (rawIn.available() == 0) Thread.sleep(10);
				rawIn.read();
				Statement st = running;
				if (st != null) st.cancel();
			} catch (InterruptedException | IOException | SQLException e) {
				// statement over, or nothing left to stop
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The reply of one statement: a String, a Cursor for a result set, or null for nothing. */
	private Object statement(String s) throws SQLException {
		String low = s.toLowerCase(Locale.ROOT);
		String[] w = low.split("\\s+", 3);
		if (low.startsWith("prepare ")) return prepare(s.substring(8).trim());
		if (w[0].equals("execute") && w.length > 1 && prepared.containsKey(s.split("\\s+|with\\(")[1]))
			return executePrepared(s);
		if (w[0].equals("drop") && w.length == 2 && prepared.containsKey(s.split("\\s+")[1])) {
			prepared.remove(s.split("\\s+")[1]).close();
			return done("DROP", 0);
		}
		if (low.startsWith("set time zone ")) {
			zone = Wire.zone(unquote(s.substring(14).trim()));
			return done("SET", 0);
		}
		if (low.startsWith("set transaction ")) return transaction(s);
		if (low.startsWith("set commit ")) {
			conn.setAutoCommit(w[2].startsWith("true"));
			return done("SET", 0);
		}
		if (low.startsWith("set catalog ")) {
			conn.setCatalog(unquote(s.substring(12).trim()));
			return done("SET", 0);
		}
		if (CURSOR.matcher(s).matches()) {
			declaredCursors.add(s.split("\\s+")[1]);
			return done("DECLARE", 0);
		}
		if ((w[0].equals("open") || w[0].equals("close")) && w.length == 2 && declaredCursors.contains(s.split("\\s+")[1]))
			return done(w[0].toUpperCase(Locale.ROOT), 0);
		if (w[0].equals("declare") && w.length == 3) {
			vars.put(name(s.split("\\s+", 3)[1]), new Var(sqlType(s.split("\\s+", 3)[2])));
			return null;
		}
		if (low.startsWith("set :")) {
			int eq = s.indexOf('=');
			Var v = variable(s.substring(5, eq).trim());
			Bound b = bind("VALUES(CAST(" + s.substring(eq + 1) + " AS " + v.type + "))", true);
			try (PreparedStatement ps = conn.prepareStatement(b.sql.toString())) {
				set(ps, b);
				ResultSet rs = ps.executeQuery();
				rs.next();
				v.value = rs.getObject(1);
			}
			return null;
		}
		if (w[0].equals("call")) return call(s);
		Bound b = bind(s, true);
		PreparedStatement ps = conn.prepareStatement(b.sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		set(ps, b);
		return run(ps, keyword(s));
	}

	private Object run(PreparedStatement ps, String type) throws SQLException {
		running = ps;
		try {
			if (ps.execute()) return cursor(ps.getResultSet(), ps);
			int n = ps.getUpdateCount();
			SQLWarning warning = ps.getWarnings();
			ps.close();
			if (warning != null) return warned(type, n, err(8, "CC", warning.getMessage()));
			if (n == 0 && (type.equals("UPDATE") || type.equals("DELETE"))) return warned(type, n, err(7, "CC", type));
			return done(type, Math.max(n, 0));
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
	}

	private Cursor cursor(ResultSet rs, Statement st) throws SQLException {
		Cursor c = new Cursor(db.nextId("F"), rs, st);
		cursors.put(c.id, c);
		return c;
	}

	/** The reply for a result set: handle, row count, columns and the primary key of its one table. */
	private String select(Cursor c) throws SQLException {
		StringBuilder b = new StringBuilder("00000$stype=SELECT$fhandle=").append(c.id).append('$');
		if (c.rs.getType() != ResultSet.TYPE_FORWARD_ONLY && c.rs.last()) {
			b.append("rows=").append(c.rs.getRow()).append('$');
			c.rs.beforeFirst();
		} else if (c.rs.getType() != ResultSet.TYPE_FORWARD_ONLY) b.append("rows=0$");
		ResultSetMetaData md = c.rs.getMetaData();
		b.append("meta=").append(Wire.columns(md, c.codes, conn.getCatalog()));
		String key = primaryKey(md);
		if (key != null) b.append("$pkey=").append(key);
		return b.append(tinfo()).toString();
	}

	private String primaryKey(ResultSetMetaData md) throws SQLException {
		String schema = md.getSchemaName(1), table = md.getTableName(1);
		if (table == null || table.isEmpty()) return null;
		for (int i = 2; i <= md.getColumnCount(); i++)
			if (!table.equals(md.getTableName(i)) || !schema.equals(md.getSchemaName(i))) return null;
		List<String> key = new ArrayList<>();
		try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, schema, table)) {
			while (rs.next()) key.add('"' + rs.getString("COLUMN_NAME") + '"');
		}
		return key.isEmpty() ? null : "(" + String.join(",", key) + ")";
	}

	/** Sends up to max rows: a reply with rows, bsize and done, then the packed rows. */
	private void fetch(Cursor c, int max) throws IOException {
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		Wire.int4(rows, 0);
		int n = 0;
		boolean done;
		try {
			while (n < max && c.rs.next()) {
				Wire.row(rows, c.rs, c.codes, zone, db);
				n++;
			}
			done = n < max || c.rs.isLast() || c.rs.isAfterLast();
		} catch (SQLException e) {
			send(error("FETCH", err(e)));
			return;
		}
		if (done) cursors.remove(c.id).close();
		byte[] b = rows.toByteArray();
		b[0] = (byte) (n >>> 24);
		b[1] = (byte) (n >>> 16);
		b[2] = (byte) (n >>> 8);
		b[3] = (byte) n;
		send("00000$rows=" + n + "$bsize=" + (n == 0 ? 0 : b.length) + "$done=" + (done ? 1 : 0) + tinfo());
		if (n > 0) {
			out.writeInt(b.length);
			out.write(b);
		}
	}

	private String prepare(String sql) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String id = db.nextId("P");
		prepared.put(id, ps);
		StringBuilder b = new StringBuilder("00000$stype=PREPARE$shandle=").append(id);
		ResultSetMetaData md = ps.getMetaData();
		if (md != null && md.getColumnCount() > 0) b.append("$meta=").append(Wire.columns(md, Wire.typeCodes(md), conn.getCatalog()));
		return b.append(tinfo()).toString();
	}

	/** execute <handle> with(v1, v2, ...): the values are SQL literals, NULL or @'handle'. */
	private Object executePrepared(String s) throws SQLException {
		int with = s.toLowerCase(Locale.ROOT).indexOf("with(");
		String id = (with < 0 ? s.substring(8) : s.substring(8, with)).trim();
		PreparedStatement ps = prepared.get(id);
		ps.clearParameters();
		if (with >= 0) {
			List<String> args = splitList(s.substring(with + 5, s.lastIndexOf(')')));
			List<String> literals = new ArrayList<>();
			for (String a : args) if (!a.equalsIgnoreCase("NULL") && !a.startsWith("@'")) literals.add(a);
			List<Object> values = new ArrayList<>();
			if (!literals.isEmpty()) {
				try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("VALUES(" + String.join(",", literals) + ")")) {
					rs.next();
					for (int i = 1; i <= literals.size(); i++) values.add(rs.getObject(i));
				}
			}
			ParameterMetaData pmd = ps.getParameterMetaData();
			for (int i = 0, v = 0; i < args.size(); i++) {
				String a = args.get(i);
				if (a.equalsIgnoreCase("NULL")) ps.setNull(i + 1, pmd.getParameterType(i + 1));
				else if (a.startsWith("@'")) setLob(ps, i + 1, lob(handle(a)));
				else ps.setObject(i + 1, values.get(v++));
			}
		}
		String type = ps.getMetaData() != null && ps.getMetaData().getColumnCount() > 0 ? "SELECT" : "EXECUTE";
		running = ps;
		if (ps.execute()) {
			// the prepared statement stays open for the next execute, so the rows go to a cursor of their own
			ResultSet rs = ps.getResultSet();
			return cursor(rs, rs.getStatement() == ps ? null : rs.getStatement());
		}
		int n = ps.getUpdateCount();
		return done(type, Math.max(n, 0));
	}

	/** call "p"(args): variables are passed by their parameter mode and OUT values stored back. */
	private Object call(String s) throws SQLException {
		Bound b = bind(s, false);
		CallableStatement cs = conn.prepareCall(b.sql.toString());
		ParameterMetaData pmd = cs.getParameterMetaData();
		for (int i = 1; i <= b.params.size(); i++) {
			Object p = b.params.get(i - 1);
			if (p instanceof Var) {
				int mode = pmd.getParameterMode(i);
				if (mode != ParameterMetaData.parameterModeOut) set(cs, i, ((Var) p).value);
				if (mode != ParameterMetaData.parameterModeIn) cs.registerOutParameter(i, pmd.getParameterType(i));
			} else setLob(cs, i, (StandInDatabase.Lob) p);
		}
		running = cs;
		boolean rows = cs.execute();
		for (int i = 1; i <= b.params.size(); i++)
			if (b.params.get(i - 1) instanceof Var && pmd.getParameterMode(i) != ParameterMetaData.parameterModeIn)
				((Var) b.params.get(i - 1)).value = cs.getObject(i);
		if (rows) return cursor(cs.getResultSet(), cs);
		cs.close();
		return done("CALL", 0);
	}

	private String transaction(String s) throws SQLException {
		Matcher m = TRANSACTION.matcher(s);
		if (!m.matches()) throw new SQLException("unexpected token in " + s, "42581");
		String level = m.group(1).toLowerCase(Locale.ROOT);
		int iso;
		switch (level) {
			case "read uncommitted": iso = Connection.TRANSACTION_READ_UNCOMMITTED; break;
			case "read committed": iso = Connection.TRANSACTION_READ_COMMITTED; break;
			case "repeatable read": iso = Connection.TRANSACTION_REPEATABLE_READ; break;
			case "serializable": case "versioned": iso = Connection.TRANSACTION_SERIALIZABLE; break;
			default: throw new SQLException("unknown isolation level " + level, "42581");
		}
		conn.setTransactionIsolation(iso);
		conn.setReadOnly(m.group(3).equalsIgnoreCase("read only"));
		isolation = level;
		locking = m.group(2).toLowerCase(Locale.ROOT);
		access = m.group(3).toLowerCase(Locale.ROOT);
		return done("SET", 0);
	}

	// ---------------------------------------------------------------- parameters

	/** Replaces @'handle' and :variable outside literals by placeholders (typed by a cast when asked). */
	private Bound bind(String sql, boolean cast) throws SQLException {
		Bound b = new Bound();
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				int j = closingQuote(sql, i);
				b.sql.append(sql, i, j + 1);
				i = j;
			} else if (c == '@' && i + 1 < n && sql.charAt(i + 1) == '\'') {
				int j = sql.indexOf('\'', i + 2);
				b.params.add(lob(sql.substring(i + 2, j)));
				b.sql.append('?');
				i = j;
			} else if (c == ':' && i + 1 < n && (sql.charAt(i + 1) == '"' || Character.isLetter(sql.charAt(i + 1)))
				&& (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)) && sql.charAt(i - 1) != ':')) {
				int j = i + 1;
				if (sql.charAt(j) == '"') j = sql.indexOf('"', j + 1) + 1;
				else while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) j++;
				Var v = variable(sql.substring(i + 1, j));
				b.params.add(v);
				b.sql.append(cast ? "CAST(? AS " + v.type + ")" : "?");
				i = j - 1;
			} else b.sql.append(c);
		}
		return b;
	}

	private void set(PreparedStatement ps, Bound b) throws SQLException {
		for (int i = 0; i < b.params.size(); i++) {
			Object p = b.params.get(i);
			if (p instanceof Var) set(ps, i + 1, ((Var) p).value);
			else setLob(ps, i + 1, (StandInDatabase.Lob) p);
		}
	}

	private static void set(PreparedStatement ps, int i, Object v) throws SQLException {
		if (v == null) ps.setNull(i, Types.NULL);
		else ps.setObject(i, v);
	}

	private static void setLob(PreparedStatement ps, int i, StandInDatabase.Lob lob) throws SQLException {
		if (lob.text) ps.setString(i, new String(lob.data, StandardCharsets.UTF_8));
		else ps.setBytes(i, lob.data);
	}

	private StandInDatabase.Lob lob(String handle) throws SQLException {
		StandInDatabase.Lob lob = db.lobs.get(handle);
		if (lob == null) throw new SQLException("large object handle " + handle, "24000");
		return lob;
	}

	private Var variable(String name) throws SQLException {
		Var v = vars.get(name(name));
		if (v == null) throw new SQLException("variable not declared: " + name, "42501");
		return v;
	}

	private static String name(String quoted) {
		return quoted.startsWith("\"") ? quoted.substring(1, quoted.length() - 1) : quoted.toUpperCase(Locale.ROOT);
	}

	/** The callable statement's type names in HSQLDB's words. */
	private static String sqlType(String type) {
		String t = type.trim().toUpperCase(Locale.ROOT);
		if (t.equals("LONGINT")) return "BIGINT";
		if (t.startsWith("BIT VARYING") || t.startsWith("BIT(")) return "VARBINARY" + t.substring(t.indexOf('('));
		if (t.startsWith("CHAR(")) return "VARCHAR" + t.substring(4);
		return t;
	}

	private static String unquote(String s) {
		return s.startsWith("'") ? s.substring(1, s.lastIndexOf('\'')).replace("''", "'") : s;
	}

	// ---------------------------------------------------------------- replies

	private String tinfo() {
		boolean auto;
		try {
			auto = conn != null && conn.getAutoCommit();
		} catch (SQLException e) {
			auto = false;
		}
		return "$tinfo=isolation level " + isolation + ", locking " + locking + ", " + access + ", commit " + auto;
	}

	private String done(String type, int rows) {
		return "00000$stype=" + type + "$rows=" + rows + tinfo();
	}

	/** Warnings travel without their text; the driver asks for it with '9'. */
	private String warned(String type, int rows, String... warnings) {
		lastMessage = msg(warnings);
		return "00003$stype=" + type + "$rows=" + rows + "$errors=" + warnings.length + "$ecode=" + code(warnings[0]) + tinfo();
	}

	private String error(String type, String... errors) {
		lastMessage = msg(errors);
		return "00001$stype=" + type + "$rows=-1$errors=" + errors.length + "$ecode=" + code(errors[0]) + "$msg=" + lastMessage + tinfo();
	}

	private static String code(String err) {
		return err.substring(1, err.indexOf(','));
	}

	private static String msg(String... errors) {
		return "(" + String.join(",", errors) + ")";
	}

	private static String err(int code, String kind, String info) {
		return "(" + code + ", " + kind + ", \"" + Wire.info(info) + "\")";
	}

	/** Error codes by SQLSTATE class; the wording comes from the driver's FBSQLErrors.array. */
	private static String err(SQLException e) {
		String state = e.getSQLState() == null ? "HY000" : e.getSQLState();
		switch (state.substring(0, 2)) {
			case "42": return state.equals("42581") || state.equals("42590") ? err(0, "SY", e.getMessage()) : err(1, "SE", e.getMessage());
			case "23": return err(2, "EC", e.getMessage());
			case "22": return err(3, "EC", e.getMessage());
			case "25": return err(4, "EC", e.getMessage());
			case "40": return state.equals("40502") ? err(13, "EC", e.getMessage()) : err(5, "EC", e.getMessage());
			case "0A": return err(9, "EC", e.getMessage());
			case "24": case "34": return err(10, "EC", e.getMessage());
			default: return err(6, "EC", e.getMessage());
		}
	}

	private static String keyword(String s) {
		String k = s.trim().split("[\\s(]", 2)[0].toUpperCase(Locale.ROOT);
		return k.equals("VALUES") || k.equals("WITH") ? "SELECT" : k.isEmpty() ? "NONE" : k;
	}

	// ---------------------------------------------------------------- splitting

	/** The index of the quote that closes the literal or quoted name opening at i (doubled quotes stay inside). */
	private static int closingQuote(String text, int i) {
		char c = text.charAt(i);
		int j = text.indexOf(c, i + 1);
		while (j > 0 && j + 1 < text.length() && text.charAt(j + 1) == c) j = text.indexOf(c, j + 2);
		return j < 0 ? text.length() - 1 : j;
	}

	/**
	 * Splits a request at the semicolons that end statements: not inside literals, quoted names,
	 * comments, or BEGIN ... END blocks of routine bodies. Comments are dropped.
	 */
	static List<String> split(String text) {
		List<String> list = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		int depth = 0, n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			if (c == '\'' || c == '"') {
				int j = closingQuote(text, i);
				cur.append(text, i, j + 1);
				i = j;
			} else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
				int j = text.indexOf('\n', i);
				i = j < 0 ? n : j;
				cur.append(' ');
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int j = text.indexOf("*/", i + 2);
				i = j < 0 ? n : j + 1;
				cur.append(' ');
			} else if (Character.isLetter(c) && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))) {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) j++;
				String word = text.substring(i, j).toUpperCase(Locale.ROOT);
				if (word.equals("BEGIN") || word.equals("CASE")) depth++;
				else if (word.equals("END")) {
					Matcher m = Pattern.compile("\\s+(\\w+)").matcher(text).region(j, n);
					String next = m.lookingAt() ? m.group(1).toUpperCase(Locale.ROOT) : "";
					if (next.equals("CASE")) {
						cur.append(text, i, m.end());
						i = m.end() - 1;
						depth--;
						continue;
					}
					if (!next.matches("IF|LOOP|WHILE|REPEAT|FOR")) depth--;
				}
				cur.append(text, i, j);
				i = j - 1;
			} else if (c == ';' && depth <= 0) {
				if (cur.toString().trim().length() > 0) list.add(cur.toString().trim());
				cur.setLength(0);
				depth = 0;
			} else cur.append(c);
		}
		if (cur.toString().trim().length() > 0) list.add(cur.toString().trim());
		return list;
	}

	/** Splits a with(...) list at the commas outside literals and parentheses. */
	private static List<String> splitList(String s) {
		List<String> list = new ArrayList<>();
		int depth = 0, from = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') i = closingQuote(s, i);
			else if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (c == ',' && depth == 0) {
				list.add(s.substring(from, i).trim());
				from = i + 1;
			}
		}
		list.add(s.substring(from).trim());
		return list;
	}
}
