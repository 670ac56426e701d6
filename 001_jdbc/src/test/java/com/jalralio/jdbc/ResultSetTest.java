/*
 * Exercises the driver's ResultSet and metadata through DriverManager, against one database that
 * StandIn starts once under the name resultset and that every test here connects to. tables() runs
 * first, as a BeforeAll step. It creates TYPES, which holds one fully filled row and one row that
 * is all NULL apart from its key, and NUMS, which holds 1 to 5. The tests read these tables and
 * create their own under distinct names (J8T, J8U, J15T). The helpers column and strings drain a
 * result set into a list.
 */
package com.jalralio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J6 (reading every column type), J7 (scrolling), J8 (updatable results), J15 (database metadata). */
class ResultSetTest {

	/**
	 * Every call reaches the same database, because StandIn.database starts a name only once and
	 * returns the cached one after that; no URL options are appended.
	 */
	static Connection connect() throws Exception {
		return DriverManager.getConnection(StandIn.url("resultset", ""));
	}

	@BeforeAll
	static void tables() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// Column order fixes the indexes the tests use: ID is 1, D is 5, V is 12, DT is 15, YM
			// is 20 and BL is 23, with 23 columns in all.
			s.executeUpdate("CREATE TABLE TYPES (ID INTEGER PRIMARY KEY, SI SMALLINT, BI BIGINT, TI TINYINT,"
				+ " D DECIMAL(10,2), N NUMERIC(8,3), R REAL, DB DOUBLE, F FLOAT, B BOOLEAN, C CHAR(5), V VARCHAR(20),"
				+ " BT BIT(8), BN BINARY(3), DT DATE, TM TIME, TS TIMESTAMP, TTZ TIME WITH TIME ZONE,"
				+ " TSZ TIMESTAMP WITH TIME ZONE, YM INTERVAL YEAR TO MONTH, DS INTERVAL DAY TO SECOND, CL CLOB, BL BLOB)");
			// 9000000000 is beyond the int range, so BI must be read with getLong. The +02:00
			// offsets make the zoned columns differ from the local ones by two hours.
			s.executeUpdate("INSERT INTO TYPES VALUES (1, -300, 9000000000, 7, 123.45, -12.345, 1.5, 2.25, 0.125, TRUE,"
				+ " 'ab', 'h\u00e9llo', B'10100101', X'0A0B0C', DATE '2024-02-29', TIME '12:34:56',"
				+ " TIMESTAMP '2024-02-29 12:34:56.5', TIME '12:34:56+02:00', TIMESTAMP '2024-02-29 12:34:56+02:00',"
				+ " INTERVAL '12-03' YEAR TO MONTH, INTERVAL '12 10:20:30.05' DAY TO SECOND, 'a clob', X'DEADBEEF')");
			// Only the key is set, so every other column of row 2 is NULL; the null and wasNull
			// checks rely on this.
			s.executeUpdate("INSERT INTO TYPES (ID) VALUES (2)");
			s.executeUpdate("CREATE TABLE NUMS (N INTEGER PRIMARY KEY)");
			s.executeUpdate("INSERT INTO NUMS VALUES (1), (2), (3), (4), (5)");
		}
	}

	/**
	 * Reads forward from the current position until next() is false, so the result set is
	 * consumed; under setMaxRows it stops at the limit.
	 */
	static List<Integer> column(ResultSet rs, String label) throws SQLException {
		List<Integer> l = new ArrayList<>();
		while (rs.next())
			l.add(rs.getInt(label));
		return l;
	}

	@Test
	void j6ReadsEveryColumnTypeAndFurtherBatches() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT * FROM TYPES ORDER BY ID");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			// The label is lower case, so this checks that si still finds column SI.
			assertEquals(-300, rs.getShort("si"));
			assertEquals(9000000000L, rs.getLong("BI"));
			assertEquals(7, rs.getByte("TI"));
			// compareTo is used rather than equals, because BigDecimal.equals also compares scale.
			assertEquals(0, new BigDecimal("123.45").compareTo(rs.getBigDecimal(5)));
			assertEquals(0, new BigDecimal("-12.345").compareTo(rs.getBigDecimal("N")));
			assertEquals(1.5f, rs.getFloat("R"), 1e-6);
			assertEquals(2.25, rs.getDouble("DB"), 1e-9);
			assertEquals(0.125, rs.getDouble("F"), 1e-9);
			assertTrue(rs.getBoolean("B"));
			// CHAR(5) pads 'ab' with three spaces up to its declared length.
			assertEquals("ab   ", rs.getString("C"));
			assertEquals("h\u00e9llo", rs.getString(12));
			// BIT(8) comes back as hex text: 1010 gives A and 0101 gives 5.
			assertEquals("A5", rs.getString("BT"));
			assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C}, rs.getBytes("BN"));
			assertEquals("2024-02-29", rs.getDate("DT").toString());
			assertEquals("12:34:56", rs.getTime("TM").toString());
			assertEquals("2024-02-29 12:34:56.5", rs.getTimestamp("TS").toString());
			// TIME '12:34:56+02:00' is 10:34:56 UTC, so getTime must be (36000 + 2040 + 56) * 1000
			// = 38,096,000 ms.
			assertEquals((10 * 3600 + 34 * 60 + 56) * 1000L, rs.getTime("TTZ").getTime());
			assertEquals(Instant.parse("2024-02-29T10:34:56Z").toEpochMilli(), rs.getTimestamp("TSZ").getTime());
			assertEquals("INTERVAL '12-03' YEAR TO MONTH", rs.getString("YM"));
			// The day-to-second interval is written with six fractional digits, so .05 becomes
			// .050000, and it carries a SECOND(6) qualifier.
			assertEquals("INTERVAL '12 10:20:30.050000' DAY TO SECOND(6)", rs.getString("DS"));
			assertEquals("a clob", rs.getClob("CL").getSubString(1, 6));
			assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, rs.getBlob(23).getBytes(1, 4));
			// wasNull reports on the last column read, which is BL, and BL is not null in row 1.
			assertFalse(rs.wasNull());

			assertTrue(rs.next());
			// A NULL SMALLINT reads as 0, so only wasNull tells it apart from a real zero.
			assertEquals(0, rs.getInt("SI"));
			assertTrue(rs.wasNull());
			assertNull(rs.getString("V"));
			assertNull(rs.getTimestamp("TSZ"));
			assertNull(rs.getBlob("BL"));
			assertTrue(rs.wasNull());
			assertEquals(2, rs.getInt("ID"));
			assertFalse(rs.wasNull());
			assertFalse(rs.next());

			// Metadata must still be available after next() has returned false.
			ResultSetMetaData m = rs.getMetaData();
			assertEquals(23, m.getColumnCount());
			assertEquals("D", m.getColumnLabel(5));
			assertEquals(Types.DECIMAL, m.getColumnType(5));
			assertEquals(2, m.getScale(5));
			assertEquals(Types.DATE, m.getColumnType(15));
			assertEquals("INTERVAL YEAR TO MONTH", m.getColumnTypeName(20));
			// ID is the primary key and so is columnNoNulls; SI has no constraint.
			assertEquals(ResultSetMetaData.columnNoNulls, m.isNullable(1));
			assertEquals(ResultSetMetaData.columnNullable, m.isNullable(2));
			for (int i = 1; i <= m.getColumnCount(); i++)
				assertNotNull(m.getColumnClassName(i));
			// BIGINT maps to Long, and TINYINT maps to Integer rather than Byte.
			assertEquals("java.lang.Long", m.getColumnClassName(3));
			assertEquals("java.lang.Integer", m.getColumnClassName(4));
			// Row 1 has no nulls, so every getObject result must be an instance of the class its
			// metadata names; the message identifies the failing column.
			ResultSet one = s.executeQuery("SELECT * FROM TYPES WHERE ID = 1");
			assertTrue(one.next());
			for (int i = 1; i <= m.getColumnCount(); i++)
				assertTrue(Class.forName(one.getMetaData().getColumnClassName(i)).isInstance(one.getObject(i)), "column " + i);

			// a whole-byte bit value ending in a zero digit; inline large objects of 254 and 255 bytes
			rs = s.executeQuery("SELECT CAST(B'10100000' AS BIT(8)), CAST(REPEAT('x', 254) AS CLOB),"
				+ " CAST(HEXTORAW(REPEAT('41', 255)) AS BLOB) FROM NUMS WHERE N = 1");
			assertTrue(rs.next());
			assertEquals("A0", rs.getString(1));
			assertEquals("x".repeat(254), rs.getString(2));
			// HEXTORAW(REPEAT('41', 255)) builds 255 bytes that must equal the bytes of "A"
			// repeated 255 times.
			assertArrayEquals("A".repeat(255).getBytes(), rs.getBinaryStream(3).readAllBytes());

			// A fetch size of 2, smaller than the five rows, checks that reading carries on past
			// the first fetch and keeps the rows in order.
			s.setFetchSize(2);
			assertEquals(List.of(1, 2, 3, 4, 5), column(s.executeQuery("SELECT N FROM NUMS ORDER BY N"), "N"));
			// setMaxRows(3) caps the result at three rows although five match; the fetch size of 2
			// still applies.
			s.setMaxRows(3);
			assertEquals(List.of(1, 2, 3), column(s.executeQuery("SELECT N FROM NUMS ORDER BY N"), "N"));
		}
	}

	@Test
	void j7ScrollsBothWays() throws Exception {
		// The set must be scroll-insensitive for last, absolute, relative and previous; with fetch
		// size 2 these moves reach rows beyond the first two fetched.
		try (Connection c = connect();
				Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			s.setFetchSize(2);
			ResultSet rs = s.executeQuery("SELECT N FROM NUMS ORDER BY N");
			assertTrue(rs.last());
			assertEquals(5, rs.getInt(1));
			assertEquals(5, rs.getRow());
			assertTrue(rs.absolute(2));
			assertEquals(2, rs.getInt(1));
			// relative(2) from row 2 lands on row 4.
			assertTrue(rs.relative(2));
			assertEquals(4, rs.getInt(1));
			assertTrue(rs.previous());
			assertEquals(3, rs.getInt(1));
			// absolute(-2) counts from the end, so it lands on row 4 of five.
			assertTrue(rs.absolute(-2));
			assertEquals(4, rs.getInt(1));
			assertTrue(rs.first());
			assertEquals(1, rs.getInt(1));
			// previous() from the first row returns false and leaves the cursor before the first
			// row.
			assertFalse(rs.previous());
			assertTrue(rs.isBeforeFirst());
			rs.afterLast();
			assertTrue(rs.isAfterLast());
			assertTrue(rs.previous());
			assertEquals(5, rs.getInt(1));
			rs.beforeFirst();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void j8UpdatesDeletesAndInsertsRows() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE J8T (ID INTEGER PRIMARY KEY, NAME VARCHAR(20))");
			s.executeUpdate("INSERT INTO J8T VALUES (1, 'a'), (2, 'b'), (3, 'c')");
			// Updates need their own CONCUR_UPDATABLE statement; s stays read-only and is used for
			// the check that follows.
			Statement u = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = u.executeQuery("SELECT ID, NAME FROM J8T ORDER BY ID");
			assertTrue(rs.next());
			rs.updateString("NAME", "A");
			rs.updateRow();
			assertEquals("A", rs.getString("NAME"));
			assertTrue(rs.next());
			// After deleteRow the inserted row is built on the insert row. The result is checked
			// only by a fresh query on s after u is closed, which gives 1A 3c 4d.
			rs.deleteRow();
			rs.moveToInsertRow();
			rs.updateInt(1, 4);
			rs.updateString(2, "d");
			rs.insertRow();
			rs.moveToCurrentRow();
			rs.close();
			u.close();

			rs = s.executeQuery("SELECT ID, NAME FROM J8T ORDER BY ID");
			StringBuilder b = new StringBuilder();
			while (rs.next())
				b.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
			assertEquals("1A 3c 4d ", b.toString());

			// a longer middle row, an updated last row and a deleted middle row leave the others in place
			s.executeUpdate("CREATE TABLE J8U (ID INTEGER PRIMARY KEY, NAME VARCHAR(20))");
			s.executeUpdate("INSERT INTO J8U VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
			u = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			rs = u.executeQuery("SELECT ID, NAME FROM J8U ORDER BY ID");
			// Row 3 grows from one character to three, row 5 changes case, and then row 2 is
			// deleted. Reading backward from afterLast must show the remaining rows in place with
			// their new values.
			assertTrue(rs.absolute(3));
			rs.updateString(2, "ccc");
			rs.updateRow();
			assertTrue(rs.last());
			rs.updateString(2, "E");
			rs.updateRow();
			assertTrue(rs.absolute(2));
			rs.deleteRow();
			b.setLength(0);
			for (rs.afterLast(); rs.previous(); )
				b.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
			assertEquals("5E 4d 3ccc 1a ", b.toString());
			u.close();
		}
	}

	@Test
	void j15DescribesTheDatabase() throws Exception {
		// The URL is kept so that getURL can be compared with the exact string the connection was
		// opened with.
		String url = StandIn.url("resultset", "");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE J15T (ID INTEGER PRIMARY KEY, NAME VARCHAR(30) NOT NULL)");
			DatabaseMetaData md = c.getMetaData();
			Driver d = DriverManager.getDriver(url);
			assertEquals(d.getMajorVersion(), md.getDriverMajorVersion());
			// The cast is needed because getDriverVersion is declared on FBJDriver and not on
			// java.sql.Driver.
			assertEquals(((FBJDriver) d).getDriverVersion(), md.getDriverVersion());
			assertFalse(md.getDriverName().isEmpty());
			assertFalse(md.getDatabaseProductVersion().isEmpty());
			assertEquals(url, md.getURL());
			assertSame(c, md.getConnection());

			assertTrue(strings(md.getCatalogs(), "TABLE_CAT").contains("PUBLIC"));
			assertTrue(strings(md.getSchemas(), "TABLE_SCHEM").contains("PUBLIC"));
			// The pattern J15% must match only J15T, and a null types array asks for all table
			// types.
			assertEquals(List.of("J15T"), strings(md.getTables(null, "PUBLIC", "J15%", null), "TABLE_NAME"));
			// JDBC orders getColumns by ordinal position, so ID comes before NAME.
			ResultSet rs = md.getColumns(null, "PUBLIC", "J15T", "%");
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
			assertEquals("INTEGER", rs.getString("TYPE_NAME"));
			assertTrue(rs.next());
			assertEquals("NAME", rs.getString("COLUMN_NAME"));
			assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
			assertFalse(rs.next());
			rs = md.getPrimaryKeys(null, "PUBLIC", "J15T");
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
			assertEquals(1, rs.getInt("KEY_SEQ"));
			assertFalse(rs.next());
		}
	}

	/**
	 * Drains the rest of rs into the string values of that label, in row order.
	 */
	static List<String> strings(ResultSet rs, String label) throws SQLException {
		List<String> l = new ArrayList<>();
		while (rs.next())
			l.add(rs.getString(label));
		return l;
	}

	@Test
	void gettersNeedACurrentRowAKnownColumnAndAnOpenResultSet() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT N FROM NUMS ORDER BY N");
			// Before the first next() there is no current row, so even a valid index throws.
			assertThrows(SQLException.class, () -> rs.getInt(1));
			assertTrue(rs.next());
			assertThrows(SQLException.class, () -> rs.getInt("NOPE"));
			// The query has only one column, so index 2 is out of range.
			assertThrows(SQLException.class, () -> rs.getInt(2));
			rs.close();
			assertTrue(rs.isClosed());
			// After close, every getter throws whatever the cursor position.
			assertThrows(SQLException.class, () -> rs.getInt(1));
		}
	}

	@Test
	void forwardOnlyReadOnlyResultsRefuseScrollingAndUpdates() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT N FROM NUMS ORDER BY N");
			assertTrue(rs.next());
			// A plain createStatement gives TYPE_FORWARD_ONLY and CONCUR_READ_ONLY, so moving back
			// and updating are both refused.
			assertThrows(SQLException.class, rs::previous);
			assertThrows(SQLException.class, rs::updateRow);
		}
	}
}
