/*
 * Runs prepared statements, callable statements and large objects against the "pcl" database,
 * including their error paths. The j9 test and the parameter-error test run once with statements
 * prepared on the server (no option) and once with "/pstmt=client". Each mode uses its own table
 * names, so the two passes never touch the same table. The j11 test writes large objects every
 * supported way, then reads them back whole, by handle, in 1000-byte chunks, by skip and partial
 * read, and by position search.
 */
package com.jalralio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

/** J9 prepared statements, J10 callable statements, J11 large objects, and their error paths. */
class PreparedCallableLobTest {

	/**
	 * Loads the driver and connects to database "pcl" with the given URL options appended, such as
	 * "/pstmt=client".
	 */
	static Connection connect(String options) throws Exception {
		Class.forName("com.jalralio.jdbc.FBJDriver");
		return DriverManager.getConnection(StandIn.url("pcl", options));
	}

	@Test
	void j9EverySetterAndBatchPreparedOnServerAndOnClient() throws Exception {
		for (String mode : new String[] {"", "/pstmt=client"}) {
			String t = mode.isEmpty() ? "P9S" : "P9C";
			try (Connection c = connect(mode); Statement st = c.createStatement()) {
				// One column per setter kind; N receives a null and O a value given through
				// setObject.
				st.executeUpdate("create table " + t + " (I INT, L BIGINT, S SMALLINT, B TINYINT, F BOOLEAN, D DECIMAL(10,2), "
					+ "R REAL, X DOUBLE, V VARCHAR(20), Y VARBINARY(8), DT DATE, TM TIME, TS TIMESTAMP, N INT, O INT)");
				try (PreparedStatement ps = c.prepareStatement("insert into " + t + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
					ps.setInt(1, 1);
					ps.setLong(2, 1L << 40);
					ps.setShort(3, (short) -7);
					ps.setByte(4, (byte) 5);
					ps.setBoolean(5, true);
					ps.setBigDecimal(6, new BigDecimal("12.34"));
					ps.setFloat(7, 1.5f);
					ps.setDouble(8, 2.25);
					ps.setString(9, "O'Brien?");
					ps.setBytes(10, new byte[] {0x0A, (byte) 0xFF});
					ps.setDate(11, Date.valueOf("2024-02-29"));
					ps.setTime(12, Time.valueOf("10:11:12"));
					ps.setTimestamp(13, Timestamp.valueOf("2024-02-29 10:11:12.5"));
					ps.setNull(14, Types.INTEGER);
					ps.setObject(15, 7);
					// addBatch keeps the bound values, so the second row only rebinds columns 1,
					// 3, 4 and 13, and every other column repeats row 1.
					ps.addBatch();
					ps.setInt(1, 2);
					ps.setObject(3, (short) -7);
					ps.setObject(4, (byte) 5);
					// A java.util.Date for a TIMESTAMP column keeps its milliseconds, so the .5
					// fraction survives the round trip.
					ps.setObject(13, new java.util.Date(Timestamp.valueOf("2024-02-29 10:11:12.5").getTime()));
					ps.addBatch();
					assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
					// Parameters stay bound after executeBatch, so changing column 1 alone inserts
					// a third row with the same values.
					ps.setInt(1, 3);
					assertEquals(1, ps.executeUpdate());
				}
				try (PreparedStatement ps = c.prepareStatement("select * from " + t + " where I > ? order by I")) {
					// prepared on the server, the result's metadata is known before any execution
					ResultSetMetaData md = mode.isEmpty() ? ps.getMetaData() : null;
					// I > 1 leaves out row 1 and returns rows 2 and 3, so the values read below
					// are the ones row 2 got from setObject.
					ps.setInt(1, 1);
					ResultSet rs = ps.executeQuery();
					md = md != null ? md : rs.getMetaData();
					assertEquals(15, md.getColumnCount());
					assertEquals("TS", md.getColumnName(13));
					assertEquals(Types.INTEGER, md.getColumnType(1));
					assertTrue(rs.next());
					assertEquals(2, rs.getInt(1));
					assertEquals(1L << 40, rs.getLong(2));
					assertEquals(-7, rs.getShort(3));
					assertEquals(5, rs.getByte(4));
					assertTrue(rs.getBoolean(5));
					assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(6));
					assertEquals(1.5f, rs.getFloat(7));
					assertEquals(2.25, rs.getDouble(8));
					assertEquals("O'Brien?", rs.getString(9));
					assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, rs.getBytes(10));
					assertEquals(Date.valueOf("2024-02-29"), rs.getDate(11));
					assertEquals(Time.valueOf("10:11:12"), rs.getTime(12));
					assertEquals(Timestamp.valueOf("2024-02-29 10:11:12.5"), rs.getTimestamp(13));
					// The null INTEGER reads as 0, and only wasNull tells it apart from a stored
					// 0.
					assertEquals(0, rs.getInt(14));
					assertTrue(rs.wasNull());
					assertEquals(7, rs.getInt("O"));
					assertTrue(rs.next());
					assertEquals(3, rs.getInt(1));
					assertFalse(rs.next());
				}
				// with a calendar, the offset is the one its zone has at the value, in winter and in summer
				Calendar berlin = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
				try (PreparedStatement ps = c.prepareStatement("select I from " + t
					+ " where ? = TIMESTAMP '2024-01-15 10:00:00+01:00' and ? = TIMESTAMP '2024-07-15 10:00:00+02:00'")) {
					// Both literals carry Berlin's own offset, so the WHERE holds only if each
					// value is sent as 09:00 UTC in winter and 08:00 UTC in summer; it then holds
					// for every row, and next() finds one.
					ps.setTimestamp(1, Timestamp.valueOf("2024-01-15 10:00:00"), berlin);
					ps.setTimestamp(2, Timestamp.valueOf("2024-07-15 10:00:00"), berlin);
					assertTrue(ps.executeQuery().next());
					ps.close(); // and once more on leaving the block
					assertTrue(ps.isClosed());
				}
			}
		}
	}

	@Test
	void j10ProcedureWithInOutInoutAndFunction() throws Exception {
		try (Connection c = connect(""); Statement st = c.createStatement()) {
			// B = A * 2 and C = C + A; with A = 3 and C = 5 this gives B = 6 and C = 8.
			st.execute("create procedure P10(IN A INT, OUT B INT, INOUT C INT) set (B, C) = (A * 2, C + A)");
			st.execute("create function TRIPLE(A INT) returns INT return A * 3");
			st.execute("create function ECHO(S VARCHAR(10), N INT) returns VARCHAR(20) return S || N");
			try (CallableStatement cs = c.prepareCall("{call P10(?, ?, ?)}")) {
				cs.setInt(1, 3);
				cs.registerOutParameter(2, Types.INTEGER);
				cs.setInt(3, 5);
				cs.registerOutParameter(3, Types.INTEGER);
				cs.execute();
				assertEquals(6, cs.getInt(2));
				assertEquals(8, cs.getInt(3));
				// C is sent with its bound input 5 again, not its last output 8, so the result is
				// again 8.
				cs.execute(); // again, the INOUT input still bound
				assertEquals(8, cs.getInt(3));
				cs.clearParameters(); // the OUT parameter keeps its place holder
				cs.setInt(1, 4);
				// With A = 4 the OUT parameter B becomes 4 * 2 = 8.
				cs.execute();
				assertEquals(8, cs.getInt(2));
			}
			try (CallableStatement cs = c.prepareCall("{? = call TRIPLE(?)}")) {
				// In the {? = call} form parameter 1 is the return value, so TRIPLE's argument is
				// parameter 2, and 5 * 3 = 15.
				cs.registerOutParameter(1, Types.INTEGER);
				cs.setInt(2, 5);
				cs.execute();
				assertEquals(15, cs.getInt(1));
			}
			// the keyword in upper case, and a '?' inside a bound string
			try (CallableStatement cs = c.prepareCall("{? = CALL ECHO(?, ?)}")) {
				cs.registerOutParameter(1, Types.VARCHAR);
				cs.setString(2, "a?");
				cs.setInt(3, 7);
				cs.execute();
				// The '?' inside the bound string "a?" is data, not a placeholder, so the result
				// is "a?" followed by 7.
				assertEquals("a?7", cs.getString(1));
			}
		}
	}

	/** Reads a stream in reads of at most 1000 bytes, so a server stream is fetched in chunks. */
	static byte[] chunks(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		// Stops on -1 at the end, and also on a read of 0.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test
	void j11LargeObjectsWrittenEveryWayAndReadInlineByHandleAndInChunks() throws Exception {
		// Each byte is i * 7 kept to its low 8 bits, so values repeat every 256 bytes: big[1] = 7
		// and big[257] = 7 again.
		byte[] big = new byte[5000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i * 7);
		// 18 characters repeated 250 times gives 4500 characters, more than the 1000-byte chunk
		// size and within VARCHAR(8000).
		String text = "large object text ".repeat(250);
		try (Connection c = connect(""); Statement st = c.createStatement()) {
			st.executeUpdate("create table L11 (ID INT, B BLOB, C CLOB, V VARCHAR(8000))");
			try (PreparedStatement ps = c.prepareStatement("insert into L11 values(?,?,?,?)")) {
				// 1: inline values; 2: uploaded from streams and a reader; 3: from bytes and Blob/Clob objects
				ps.setInt(1, 1);
				// Row 1 is small enough to come back inline: 3 bytes, "small" and "v".
				ps.setBinaryStream(2, new ByteArrayInputStream(new byte[] {1, 2, 3}), 3);
				ps.setString(3, "small");
				ps.setString(4, "v");
				ps.executeUpdate();
				ps.setInt(1, 2);
				ps.setObject(2, new ByteArrayInputStream(big), Types.BLOB);
				ps.setCharacterStream(3, new StringReader(text), text.length());
				// Row 2's V column comes from an ASCII stream of the same 4500 characters.
				ps.setAsciiStream(4, new ByteArrayInputStream(text.getBytes("US-ASCII")), text.length());
				ps.executeUpdate();
				ps.setInt(1, 3);
				ps.setObject(2, big, Types.BLOB);
				ps.setClob(3, new SerialClob(text.toCharArray()));
				// Row 4 rebinds only columns 1 and 2, so it keeps row 3's Clob and null V.
				ps.setNull(4, Types.VARCHAR);
				ps.executeUpdate();
				ps.setInt(1, 4);
				ps.setBlob(2, new SerialBlob(big));
				ps.executeUpdate();
				// 5: the driver's own Blob and Clob, read by handle, written back by their handles
				ResultSet rs = st.executeQuery("select B, C from L11 where ID = 2");
				assertTrue(rs.next());
				ps.setInt(1, 5);
				// Blob and Clob taken from row 2's result go straight into row 5, so row 5 must
				// equal row 2 in both columns.
				ps.setBlob(2, rs.getBlob(1));
				ps.setClob(3, rs.getClob(2));
				ps.executeUpdate();
			}
			ResultSet rs = st.executeQuery("select ID, B, C, V from L11 order by ID");
			assertTrue(rs.next());
			assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(2));
			assertEquals("small", rs.getClob(3).getSubString(1, 5));
			// Rows 2 to 5 all hold the same big bytes and text, however they were written.
			for (int id = 2; id <= 5; id++) {
				assertTrue(rs.next());
				assertEquals(id, rs.getInt(1));
				Blob b = rs.getBlob(2);
				Clob k = rs.getClob(3);
				assertEquals(big.length, b.length());
				assertArrayEquals(big, chunks(b.getBinaryStream()));
				InputStream in = b.getBinaryStream();
				byte[] two = new byte[3];
				assertEquals(10, in.skip(10));
				// After skipping 10 bytes, two bytes go into offsets 1 and 2 of the buffer and
				// index 0 stays 0; the next single read is big[12], unsigned, hence the & 0xff.
				assertEquals(2, in.read(two, 1, 2));
				assertArrayEquals(new byte[] {0, big[10], big[11]}, two);
				assertEquals(big[12] & 0xff, in.read());
				// Positions are 1-based: the pair big[1], big[2] starts at position 2, and a
				// search from 3 finds its repeat at index 257, which is position 258.
				assertEquals(2, b.position(new byte[] {big[1], big[2]}, 1));
				assertEquals(258, b.position(new byte[] {big[1], big[2]}, 3));
				assertArrayEquals(big, b.getBytes(1, big.length));
				// searched from position 1 before any read of the text
				if (id == 2) assertEquals(1, k.position("large", 1));
				// "large " is 6 characters, so "object" starts at position 7.
				if (id == 3) assertEquals(7, k.position(new SerialClob("object".toCharArray()), 1));
				assertEquals(text, k.getSubString(1, text.length()));
				// Only row 2 has V set; rows 3 to 5 read null.
				assertEquals(id == 2 ? text : null, rs.getString(4));
			}
			assertFalse(rs.next());
		}
	}

	@Test
	void parameterAndBatchErrors() throws Exception {
		for (String mode : new String[] {"", "/pstmt=client"})
			try (Connection c = connect(mode); Statement st = c.createStatement()) {
				String t = mode.isEmpty() ? "E1S" : "E1C";
				st.executeUpdate("create table " + t + " (A INT, B INT)");
				PreparedStatement ps = c.prepareStatement("insert into " + t + " values(?, ?)");
				ps.setInt(1, 1);
				assertThrows(SQLException.class, ps::executeUpdate, "missing parameter");
				ps.setInt(2, 2);
				// Setting index 3 of a two-placeholder insert is accepted; the error comes only
				// from executeUpdate.
				ps.setInt(3, 3);
				assertThrows(SQLException.class, ps::executeUpdate, "index out of range");
			}
		try (Connection c = connect("")) {
			CallableStatement cs = c.prepareCall("{call P10(?, ?, ?)}");
			// getInt before any execution fails, as does registering an OUT parameter of type
			// ARRAY.
			assertThrows(SQLException.class, () -> cs.getInt(2), "no call executed");
			assertThrows(SQLException.class, () -> cs.registerOutParameter(2, Types.ARRAY));
			cs.registerOutParameter(2, Types.INTEGER);
			// A batch is refused both for a call with a registered OUT parameter and for the {? =
			// call} function form.
			assertThrows(SQLException.class, cs::executeBatch, "OUT parameters in a batch");
			assertThrows(SQLException.class, c.prepareCall("{? = call TRIPLE(?)}")::executeBatch, "function in a batch");
		}
	}

	@Test
	void errorsOfPrepareAndLobUpload() throws Exception {
		try (Connection c = connect("")) {
			assertThrows(SQLException.class, () -> c.prepareStatement("select * from NO_SUCH_TABLE where A = ?"),
				"a server-side prepare reports bad SQL at once");
		}
		try (Connection c = connect("/pstmt=client")) {
			// In client mode the bad table name passes prepareStatement and shows up only when the
			// query runs.
			PreparedStatement ps = c.prepareStatement("select * from NO_SUCH_TABLE where A = ?");
			ps.setInt(1, 1);
			assertThrows(SQLException.class, ps::executeQuery, "a client-side prepare reports it on execution");
			// The reader holds 3 characters but the length given is 4.
			assertThrows(SQLException.class, () -> ps.setCharacterStream(1, new StringReader("abc"), 4));
			assertThrows(SQLException.class, () -> ps.setObject(1, new Object(), Types.BLOB));
			assertThrows(SQLException.class, () -> ps.setObject(1, "x", Types.STRUCT));
			assertThrows(SQLException.class, () -> ps.setObject(1, "2024-02-29", Types.DATE), "the text is day first");
			// a stream is uploaded whole, also when available() tells less than it holds
			c.createStatement().executeUpdate("create table E2C (B BLOB)");
			PreparedStatement ins = c.prepareStatement("insert into E2C values(?)");
			// SequenceInputStream's available() reports 1, the size of its first part only, yet
			// octet_length must show both bytes were stored.
			ins.setObject(1, new SequenceInputStream(new ByteArrayInputStream(new byte[] {1}), new ByteArrayInputStream(new byte[] {2})), Types.BLOB);
			ins.executeUpdate();
			ResultSet rs = c.createStatement().executeQuery("select octet_length(B) from E2C");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}
}
