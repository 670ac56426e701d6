/*
 * Moves a cursor over the rows of one server reply, fetching them from the server in batches only
 * as far as needed. fetch() has the connection leave a batch in metaData's raw data, wraps it in
 * an FBJRowHandler, and either starts the chain of handlers, replaces it (forward-only) or extends
 * it. Every cursor move goes through moveTo(), which calls have() to load enough batches, limits
 * visible rows to maxRows through count(), and steps the current handler. Getters decode a column
 * of the current row according to its FB_ data type. Updates collect values in an array and, on
 * updateRow, insertRow or deleteRow, run SQL against the table by its primary key, then read the
 * row back and splice it into the chain.
 */
package com.jalralio.jdbc;

import static com.jalralio.jdbc.FBJTypes.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * The rows of one reply, read batch by batch into a chain of <code>FBJRowHandler</code>s.
 * Rows are numbered from 1; row 0 is before the first row, and a row past the last row is
 * after it. Updates go to the table by its primary key and are mirrored in the local rows.
 */
public class FBJResultSet implements ResultSet
{
	// marks a column updated to SQL NULL
	private static final Object NULL = new Object();

	/**
	 * close() sets this to null, and isClosed() tests exactly that. The constructor takes the
	 * connection, type, concurrency and fetch size from it.
	 */
	private FBJStatement statement;
	/**
	 * Sends the fetches and cancels, and prepares the UPDATE, INSERT, DELETE and read-back SQL.
	 */
	private FBJConnection connection;
	/**
	 * Shared with the row handlers: fetch() and readRow() leave raw row data in it before a
	 * handler is built. It also carries the fetch handle, the use-handle flag and primaryKey.
	 */
	private FBJMetaData metaData;
	private FBJRowHandler current;      // handler holding the current row
	private String cursorName;
	/**
	 * 0 means no limit. count() hides any rows loaded beyond this number.
	 */
	private int maxRows;
	/**
	 * The number of rows asked for in each later batch. It starts from the statement, and
	 * setFetchSize changes it for fetches still to come.
	 */
	private int fetchSize;
	private int type;
	private int concurrency;
	private int row;                    // current row, from 1
	/**
	 * Counts whole batches, so it can exceed maxRows. For example, with maxRows 50 and a first
	 * batch of 100 rows, loaded is 100 while count() gives 50.
	 */
	private int loaded;                 // rows held in the handlers
	private boolean done;               // no batch left on the server
	/**
	 * Null when no update is pending. A null entry marks an untouched column, which is left out of
	 * the UPDATE or INSERT.
	 */
	private Object[] values;            // updated column values, NULL for SQL NULL
	/**
	 * Set by moveToInsertRow. Cleared by moveToCurrentRow and by every cursor move.
	 */
	private boolean onInsertRow;
	/**
	 * Reported by rowUpdated and rowDeleted, and reset by the next cursor move.
	 */
	private boolean updated;
	private boolean deleted;

	protected FBJResultSet (FBJStatement statement, FBJMetaData metaData, int maxRows, String cursorName)
		throws SQLException
	{
		this.statement = statement;
		this.metaData = metaData;
		this.maxRows = maxRows;
		this.cursorName = cursorName;
		// Assumes the statement's connection is an FBJConnection; any other connection fails this
		// cast.
		connection = (FBJConnection) statement.getConnection();
		type = statement.getResultSetType();
		concurrency = statement.getResultSetConcurrency();
		// Taken once here, so later changes to the statement's fetch size do not reach this
		// ResultSet.
		fetchSize = statement.getFetchSize();
		// a reply without columns has no rows; otherwise the first batch is read now,
		// since the server may already have sent it
		done = !metaData.hasColumns();
		if (!done)
			fetch();
	}

	protected FBJMetaData getFBJMetaData()
		{ return metaData; }

	// reads the next batch and adds its rows
	private void fetch() throws SQLException
	{
		// From the second batch on, rows are requested by fetch handle with fetchSize.
		// connection.fetch returns whether the server has no batch left.
		if (metaData.useFetchHandle())
			done = connection.fetch(metaData, fetchSize);
		else
		{
			// the batch pushed after the reply; later ones are asked for by the fetch handle
			done = connection.fetch(metaData);
			// The flag is kept on metaData, so every later fetch for this reply goes by handle.
			metaData.setUseFetchHandle(true);
		}
		// No raw data means the batch brought no rows, so no handler is added; done keeps what
		// fetch returned.
		if (metaData.getRawData() == null)
			return;

		// The handler is given loaded as its starting offset, so its rows continue the numbering.
		// For example, after a first batch of 100 rows, the next handler starts at offset 100.
		FBJRowHandler handler = new FBJRowHandler(connection, metaData, loaded, type);
		loaded += handler.getRowCount();
		// The first batch with rows starts the chain.
		if (current == null)
			current = handler;
		else if (type == ResultSet.TYPE_FORWARD_ONLY)
		{
			// rows already passed are not needed again
			current.close();
			current = handler;
		}
		else
			current.append(handler);
	}

	/**
	 * Rows visible to the caller: loaded, capped at maxRows when a limit is set. For example,
	 * maxRows 50 with loaded 100 gives 50; maxRows 0 gives loaded.
	 */
	private int count()
		{ return maxRows > 0 && loaded > maxRows ? maxRows : loaded; }

	// loads batches until row r is held, as far as maxRows allows
	private boolean have(int r) throws SQLException
	{
		// Fetching stops once row r is loaded, the server has no more, or the limit is reached.
		// The test against count() makes a row that was loaded beyond maxRows still report false.
		while (r > loaded && !done && (maxRows == 0 || loaded < maxRows))
			fetch();
		return r <= count();
	}

	private boolean moveTo(int r) throws SQLException
	{
		// Forward-only allows only a step of one forward. first() from row 0 is still allowed,
		// because 1 == 0 + 1.
		if (type == ResultSet.TYPE_FORWARD_ONLY && r != row + 1)
			throw new SQLException("ResultSet is TYPE_FORWARD_ONLY");

		// Any move drops pending values and the insert-row state, and clears updated and deleted.
		values = null;
		onInsertRow = updated = deleted = false;
		if (r < 1 || !have(r))
		{
			// Off either end, the cursor parks at 0 or just after the last visible row. For
			// example, with 3 rows, relative(10) leaves row 4, and a following previous() reaches
			// row 3 by absolute position.
			row = r < 1 ? 0 : count() + 1;
			return false;
		}

		// A step to the next row uses the handler's neighbour only from a real row; from row 0,
		// the r == 1 branch goes to the first row. A step back uses the neighbour only when the
		// old row is on a handler (row <= count()). The handler's absolute index counts from 0,
		// hence r - 1.
		if (r == row + 1 && row > 0)
			current = current.moveToNextRow();
		else if (r == row - 1 && row <= count())
			current = current.moveToPreviousRow();
		else if (r == 1)
			current = current.moveToFirstRow();
		else
			current = current.moveToAbsoluteRow(r - 1);
		// The row number changes only after the handler has moved, so a failing move keeps the old
		// number.
		row = r;
		return true;
	}

	public boolean next() throws SQLException
		{ return moveTo(row + 1); }

	public boolean previous() throws SQLException
		{ return moveTo(row - 1); }

	public boolean first() throws SQLException
		{ return moveTo(1); }

	public boolean last() throws SQLException
	{
		// Loads every batch first, so count() is the real last row. An empty result means
		// moveTo(0), which returns false.
		have(Integer.MAX_VALUE);
		return moveTo(count());
	}

	public void beforeFirst() throws SQLException
		{ moveTo(0); }

	/**
	 * No row can reach Integer.MAX_VALUE, so have() loads every batch up to the limit, fails, and
	 * leaves the row at count() + 1.
	 */
	public void afterLast() throws SQLException
		{ moveTo(Integer.MAX_VALUE); }

	public boolean absolute(int r) throws SQLException
	{
		if (r < 0)
		{
			// A negative row counts from the end. With 10 rows, absolute(-1) gives 10,
			// absolute(-10) gives 1, and absolute(-11) gives 0, before the first row.
			have(Integer.MAX_VALUE);
			r += count() + 1;
		}
		return moveTo(r);
	}

	/**
	 * Under forward-only, only relative(1) passes moveTo's check.
	 */
	public boolean relative(int rows) throws SQLException
		{ return moveTo(row + rows); }

	/**
	 * Reports 0 after the last row as well as before the first row.
	 */
	public int getRow() throws SQLException
		{ return row > count() ? 0 : row; }

	/**
	 * Needs at least one row, which may mean fetching the first batch; an empty result is never
	 * before its first row.
	 */
	public boolean isBeforeFirst() throws SQLException
		{ return row == 0 && have(1); }

	/**
	 * Needs at least one visible row, so an empty result is never after its last row.
	 */
	public boolean isAfterLast() throws SQLException
		{ return row > count() && count() > 0; }

	public boolean isFirst() throws SQLException
		{ return row == 1 && count() > 0; }

	/**
	 * Looks for a further row, which can fetch the next batch from the server.
	 */
	public boolean isLast() throws SQLException
		{ return row > 0 && row == count() && !have(row + 1); }

	public void close() throws SQLException
	{
		// a fetch still open on the server is cancelled
		if (!done)
			connection.cancelFetch(metaData.getFetchHandle());
		// Setting done stops further fetches, so a second close() does not cancel again.
		done = true;
		if (current != null)
			current.close();
		current = null;
		statement = null;
	}

	public boolean isClosed() throws SQLException
		{ return statement == null; }


	// Getters ////////////////////////////////////////////////////////////

	// checks for a current row and the index, and gives the column from 0
	private int column(int columnIndex) throws SQLException
	{
		// A value can be read only from a row held on a handler: not before the first row, not
		// after the last row, and not on the insert row.
		if (current == null || onInsertRow || row < 1 || row > count())
			throw new SQLException("No current row");
		// The column is looked up here and the result discarded. What happens for an index out of
		// range is decided by metaData.getColumn.
		metaData.getColumn(columnIndex - 1);
		return columnIndex - 1;
	}

	public int findColumn(String columnLabel) throws SQLException
	{
		int columnIndex = metaData.findColumn(columnLabel);
		// metaData returns -1 when no column has this label.
		if (columnIndex == -1)
			throw new SQLException("Unknown column: " + columnLabel);
		return columnIndex;
	}

	/**
	 * Reflects the last unpack on the current handler, and is false before any handler exists.
	 */
	public boolean wasNull() throws SQLException
		{ return current != null && current.wasNull(); }

	public Object getObject(int columnIndex) throws SQLException
	{
		int c = column(columnIndex);
		Object value;
		// Each FB_ type picks a handler unpack method and a Java class. For example, FB_Real is
		// unpacked as a double and narrowed to Float, and FB_Boolean is true for any nonzero
		// integer.
		switch (metaData.getColumn(c).getDataType())
		{
			case FB_Boolean:
				value = Boolean.valueOf(current.unpackInteger(c) != 0);
				break;
			case FB_PrimaryKey: case FB_Integer: case FB_SmallInteger: case FB_TinyInteger:
				value = Integer.valueOf(current.unpackInteger(c));
				break;
			case FB_LongInteger:
				value = Long.valueOf(current.unpackLong(c));
				break;
			case FB_Float: case FB_Double:
				value = Double.valueOf(current.unpackDouble(c));
				break;
			case FB_Real:
				value = Float.valueOf((float) current.unpackDouble(c));
				break;
			case FB_Numeric: case FB_Decimal:
				value = current.unpackBigDecimal(c);
				break;
			case FB_Character: case FB_VCharacter:
				value = current.unpackString(c);
				break;
			case FB_Bit: case FB_VBit:
				value = current.unpackBits(c);
				break;
			case FB_YearMonth:
				value = current.unpackYearMonthInterval(c);
				break;
			case FB_DayTime:
				value = current.unpackDayTimeInterval(c);
				break;
			case FB_CLOB:
				value = current.unpackClob(c);
				break;
			case FB_BLOB:
				value = current.unpackBlob(c);
				break;
			default:
				// Types not listed above go to dateTime, which throws for anything that is not a
				// date, time or timestamp.
				value = dateTime(c, null);
		}
		// Checked after the unpack, because the handler sets its null flag while unpacking.
		return current.wasNull() ? null : value;
	}

	/**
	 * A null calendar is passed through to the handler, as getObject does.
	 */
	private java.util.Date dateTime(int c, Calendar calendar) throws SQLException
	{
		switch (metaData.getColumn(c).getDataType())
		{
			case FB_Date: return current.unpackDate(c, calendar);
			case FB_Time: return current.unpackTime(c, calendar);
			case FB_TimeTZ: return current.unpackTimeTZ(c, calendar);
			case FB_Timestamp: return current.unpackTimestamp(c, calendar);
			case FB_TimestampTZ: return current.unpackTimestampTZ(c, calendar);
		}
		// The message gives the column number counted from 1.
		throw new SQLException("Column " + (c + 1) + " is not a date, time or timestamp");
	}

	// the value as a number; booleans count as 1 and 0, strings are parsed
	private Number number(int columnIndex) throws SQLException
	{
		Object value = getObject(columnIndex);
		try
		{
			if (value instanceof Boolean)
				return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
			if (value instanceof String)
				return new BigDecimal(((String) value).trim());
			return (Number) value;
		}
		catch (RuntimeException e)
		{
			throw new SQLException("Column " + columnIndex + " is not a number");
		}
	}

	public String getString(int columnIndex) throws SQLException
	{
		int c = column(columnIndex);
		// Bit and CLOB columns skip getObject: bits are formatted by the handler, and CLOB bytes
		// are decoded as UTF-8.
		switch (metaData.getColumn(c).getDataType())
		{
			case FB_Bit: case FB_VBit:
				return current.unpackAndFormatBitsAsString(c);
			case FB_CLOB:
				byte[] bytes = current.getBytes(c);
				return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
		}
		Object value = getObject(columnIndex);
		// toPlainString avoids exponent form, so a value of 1E+3 prints as 1000.
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(int columnIndex) throws SQLException
	{
		Object value = getObject(columnIndex);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		// Bits count as true when any bit is set. With sign 1, BigInteger reads the bytes as
		// unsigned, so {0,0} is false and {0,1} is true.
		if (value instanceof byte[])
			return new BigInteger(1, (byte[]) value).signum() != 0;
		// Only "1" or "true" (in any case), after trimming, are true; "yes" or "2" give false.
		if (value instanceof String)
			return ((String) value).trim().equals("1") || ((String) value).trim().equalsIgnoreCase("true");
		// Other values go through number(), so 0.0 is false, 0.5 is true, and SQL NULL is false.
		return value != null && number(columnIndex).doubleValue() != 0;
	}

	/**
	 * Narrowed from long by a cast, so out-of-range values wrap; 300 gives 44.
	 */
	public byte getByte(int columnIndex) throws SQLException
		{ return (byte) getLong(columnIndex); }

	public short getShort(int columnIndex) throws SQLException
		{ return (short) getLong(columnIndex); }

	public int getInt(int columnIndex) throws SQLException
	{
		Number value = number(columnIndex);
		// SQL NULL gives 0. A BigDecimal drops its fraction, so 12.9 gives 12.
		return value == null ? 0 : value.intValue();
	}

	public long getLong(int columnIndex) throws SQLException
	{
		Number value = number(columnIndex);
		return value == null ? 0 : value.longValue();
	}

	public float getFloat(int columnIndex) throws SQLException
		{ return (float) getDouble(columnIndex); }

	public double getDouble(int columnIndex) throws SQLException
	{
		Number value = number(columnIndex);
		return value == null ? 0 : value.doubleValue();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		Number value = number(columnIndex);
		// Other numbers are converted through their string form, so a Double 0.1 becomes exactly
		// 0.1 rather than its binary expansion.
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		BigDecimal value = getBigDecimal(columnIndex);
		// Rounds half up, so 2.345 at scale 2 gives 2.35.
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	// bits, and large objects read inline or by handle
	public byte[] getBytes(int columnIndex) throws SQLException
		{ return current.getBytes(column(columnIndex)); }

	public Date getDate(int columnIndex) throws SQLException
		{ return getDate(columnIndex, null); }

	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		java.util.Date value = dateTime(column(columnIndex), cal);
		// A handler that returns a plain java.util.Date is wrapped into java.sql.Date with the
		// same milliseconds; getTime and getTimestamp below do the same.
		return value == null || value instanceof Date ? (Date) value : new Date(value.getTime());
	}

	public Time getTime(int columnIndex) throws SQLException
		{ return getTime(columnIndex, null); }

	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		java.util.Date value = dateTime(column(columnIndex), cal);
		return value == null || value instanceof Time ? (Time) value : new Time(value.getTime());
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
		{ return getTimestamp(columnIndex, null); }

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		java.util.Date value = dateTime(column(columnIndex), cal);
		return value == null || value instanceof Timestamp ? (Timestamp) value : new Timestamp(value.getTime());
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		String value = getString(columnIndex);
		// Streams the string form of the value through the handler.
		return value == null ? null : current.getBinaryStream(value);
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		throw new SQLException("ResultSet.getUnicodeStream is deprecated");
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException
		{ return current.getBinaryStream(column(columnIndex)); }

	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		int c = column(columnIndex);
		int dataType = metaData.getColumn(c).getDataType();
		// Character and bit types, and CLOB, are streamed straight from the handler. The range
		// test depends on FB_Character through FB_VBit being numbered in order. Other types are
		// read as strings first.
		if ((dataType >= FB_Character && dataType <= FB_VBit) || dataType == FB_CLOB)
			return current.getCharacterStream(c, dataType);
		String value = getString(columnIndex);
		return value == null ? null : current.getCharacterStream(value);
	}

	/**
	 * Goes through the typed getObject, so a value that is not a Blob fails the cast and becomes
	 * SQLException.
	 */
	public Blob getBlob(int columnIndex) throws SQLException
		{ return getObject(columnIndex, Blob.class); }

	public Clob getClob(int columnIndex) throws SQLException
		{ return getObject(columnIndex, Clob.class); }

	/**
	 * The type map is not used.
	 */
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
		{ return getObject(columnIndex); }

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		Object value;
		// Each listed class goes to its matching getter and that getter's conversions; any other
		// class gets getObject's value.
		if (type == String.class)
			value = getString(columnIndex);
		else if (type == Boolean.class)
			value = getBoolean(columnIndex);
		else if (type == Byte.class)
			value = getByte(columnIndex);
		else if (type == Short.class)
			value = getShort(columnIndex);
		else if (type == Integer.class)
			value = getInt(columnIndex);
		else if (type == Long.class)
			value = getLong(columnIndex);
		else if (type == Float.class)
			value = getFloat(columnIndex);
		else if (type == Double.class)
			value = getDouble(columnIndex);
		else if (type == BigDecimal.class)
			value = getBigDecimal(columnIndex);
		else if (type == byte[].class)
			value = getBytes(columnIndex);
		else if (type == Date.class)
			value = getDate(columnIndex);
		else if (type == Time.class)
			value = getTime(columnIndex);
		else if (type == Timestamp.class)
			value = getTimestamp(columnIndex);
		else
			value = getObject(columnIndex);
		// After a primitive getter, wasNull tells SQL NULL apart from a real 0 or false, so
		// Integer.class on a NULL gives null, not 0.
		if (wasNull())
			return null;
		try
		{
			// An unsuitable class, for example Date.class on a string column, fails here and
			// becomes SQLException.
			return type.cast(value);
		}
		catch (ClassCastException e)
		{
			throw new SQLException("Column " + columnIndex + " cannot be read as " + type.getName());
		}
	}

	public String getNString(int columnIndex) throws SQLException
		{ return getString(columnIndex); }

	public Reader getNCharacterStream(int columnIndex) throws SQLException
		{ return getCharacterStream(columnIndex); }

	public Ref getRef(int columnIndex) throws SQLException
		{ return null; }

	public Array getArray(int columnIndex) throws SQLException
		{ return null; }

	public URL getURL(int columnIndex) throws SQLException
		{ return null; }

	public RowId getRowId(int columnIndex) throws SQLException
		{ return null; }

	public NClob getNClob(int columnIndex) throws SQLException
		{ return null; }

	public SQLXML getSQLXML(int columnIndex) throws SQLException
		{ return null; }

	public String getString(String columnLabel) throws SQLException
		{ return getString(findColumn(columnLabel)); }

	public boolean getBoolean(String columnLabel) throws SQLException
		{ return getBoolean(findColumn(columnLabel)); }

	public byte getByte(String columnLabel) throws SQLException
		{ return getByte(findColumn(columnLabel)); }

	public short getShort(String columnLabel) throws SQLException
		{ return getShort(findColumn(columnLabel)); }

	public int getInt(String columnLabel) throws SQLException
		{ return getInt(findColumn(columnLabel)); }

	public long getLong(String columnLabel) throws SQLException
		{ return getLong(findColumn(columnLabel)); }

	public float getFloat(String columnLabel) throws SQLException
		{ return getFloat(findColumn(columnLabel)); }

	public double getDouble(String columnLabel) throws SQLException
		{ return getDouble(findColumn(columnLabel)); }

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException
		{ return getBigDecimal(findColumn(columnLabel)); }

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
		{ return getBigDecimal(findColumn(columnLabel), scale); }

	public byte[] getBytes(String columnLabel) throws SQLException
		{ return getBytes(findColumn(columnLabel)); }

	public Date getDate(String columnLabel) throws SQLException
		{ return getDate(findColumn(columnLabel)); }

	public Date getDate(String columnLabel, Calendar cal) throws SQLException
		{ return getDate(findColumn(columnLabel), cal); }

	public Time getTime(String columnLabel) throws SQLException
		{ return getTime(findColumn(columnLabel)); }

	public Time getTime(String columnLabel, Calendar cal) throws SQLException
		{ return getTime(findColumn(columnLabel), cal); }

	public Timestamp getTimestamp(String columnLabel) throws SQLException
		{ return getTimestamp(findColumn(columnLabel)); }

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
		{ return getTimestamp(findColumn(columnLabel), cal); }

	public InputStream getAsciiStream(String columnLabel) throws SQLException
		{ return getAsciiStream(findColumn(columnLabel)); }

	public InputStream getUnicodeStream(String columnLabel) throws SQLException
		{ return getUnicodeStream(findColumn(columnLabel)); }

	public InputStream getBinaryStream(String columnLabel) throws SQLException
		{ return getBinaryStream(findColumn(columnLabel)); }

	public Reader getCharacterStream(String columnLabel) throws SQLException
		{ return getCharacterStream(findColumn(columnLabel)); }

	public Object getObject(String columnLabel) throws SQLException
		{ return getObject(findColumn(columnLabel)); }

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
		{ return getObject(findColumn(columnLabel), map); }

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
		{ return getObject(findColumn(columnLabel), type); }

	public Blob getBlob(String columnLabel) throws SQLException
		{ return getBlob(findColumn(columnLabel)); }

	public Clob getClob(String columnLabel) throws SQLException
		{ return getClob(findColumn(columnLabel)); }

	public String getNString(String columnLabel) throws SQLException
		{ return getNString(findColumn(columnLabel)); }

	public Reader getNCharacterStream(String columnLabel) throws SQLException
		{ return getNCharacterStream(findColumn(columnLabel)); }

	public Ref getRef(String columnLabel) throws SQLException
		{ return null; }

	public Array getArray(String columnLabel) throws SQLException
		{ return null; }

	public URL getURL(String columnLabel) throws SQLException
		{ return null; }

	public RowId getRowId(String columnLabel) throws SQLException
		{ return null; }

	public NClob getNClob(String columnLabel) throws SQLException
		{ return null; }

	public SQLXML getSQLXML(String columnLabel) throws SQLException
		{ return null; }


	// Updates ////////////////////////////////////////////////////////////

	// column positions (from 0) of the table's primary key
	private int[] keys() throws SQLException
	{
		Vector primaryKey = metaData.primaryKey;
		// Updates need CONCUR_UPDATABLE and a primary key list in metaData.
		if (concurrency != ResultSet.CONCUR_UPDATABLE || primaryKey == null)
			throw new SQLException("ResultSet is not updatable");

		int[] keys = new int[primaryKey.size()];
		for (int i = 0; i < keys.length; i++)
		{
			// Searches from the last column backwards, ignoring case, so the match nearest the end
			// wins. For example, key ID with columns (ID, NAME) gives 0.
			keys[i] = metaData.getColumnCount();
			while (--keys[i] >= 0 && !metaData.getColumn(keys[i]).getColumnName().equalsIgnoreCase((String) primaryKey.elementAt(i)))
				;
			// A key column that is not selected makes the row impossible to address, so this
			// fails.
			if (keys[i] < 0)
				throw new SQLException("Primary key column " + primaryKey.elementAt(i) + " is not in the ResultSet");
		}
		return keys;
	}

	// the key's values: on the insert row or after an update the values given, else the row's
	private Vector<Object> key(int[] keys, boolean updated) throws SQLException
	{
		Vector<Object> key = new Vector<Object>();
		for (int i = 0; i < keys.length; i++)
			key.addElement(onInsertRow || (updated && values[keys[i]] != null) ? values[keys[i]] : getObject(keys[i] + 1));
		return key;
	}

	private String name(int c) throws SQLException
		{ return '"' + metaData.getColumn(c).getColumnName() + '"'; }

	private String table(int[] keys) throws SQLException
	{
		FBJColumnMetaData column = metaData.getColumn(keys[0]);
		// The table comes from the first key column. The schema is added only when it is not
		// empty, and names are quoted so their stored case is kept.
		return (column.getSchemaName().length() == 0 ? "" : '"' + column.getSchemaName() + "\".") + '"' + column.getTableName() + '"';
	}

	private String where(int[] keys) throws SQLException
	{
		// For example, keys ID and CODE give " WHERE "ID" = ? AND "CODE" = ?", and key() supplies
		// the values in the same order.
		StringBuffer where = new StringBuffer(" WHERE ");
		for (int i = 0; i < keys.length; i++)
			where.append(i == 0 ? "" : " AND ").append(name(keys[i])).append(" = ?");
		return where.toString();
	}

	// runs sql with the values as parameters; a query gives the raw rows read
	private byte[] run(String sql, Vector<Object> args) throws SQLException
	{
		PreparedStatement ps = connection.prepareStatement(sql);
		try
		{
			for (int i = 0; i < args.size(); i++)
				ps.setObject(i + 1, args.elementAt(i) == NULL ? null : args.elementAt(i));
			// Only a SELECT, such as the one readRow builds, returns data: the raw rows of the
			// query's first batch.
			if (sql.startsWith("SELECT"))
				return ((FBJResultSet) ps.executeQuery()).metaData.getRawData();
			ps.executeUpdate();
			return null;
		}
		finally
		{
			// Closed in every case, including when binding or running the statement fails.
			ps.close();
		}
	}

	// reads the row with this key back in this ResultSet's columns, as a one-row handler
	private FBJRowHandler readRow(int[] keys, Vector<Object> key, int offset) throws SQLException
	{
		StringBuffer sql = new StringBuffer("SELECT ");
		// Selects every column in this result's order, so the row read back decodes with the same
		// metaData.
		for (int i = 0; i < metaData.getColumnCount(); i++)
			sql.append(i == 0 ? "" : ", ").append(name(i));
		byte[] data = run(sql.append(" FROM ").append(table(keys)).append(where(keys)).toString(), key);
		if (data == null)
			return null;
		// The row is stored in this ResultSet's own metaData, and offset gives the handler its row
		// number.
		metaData.setRawData(data);
		return new FBJRowHandler(connection, metaData, offset, type);
	}

	// puts the row read back in place of the current row
	private void replace(FBJRowHandler handler) throws SQLException
	{
		if (handler == null)
			throw new SQLException("Row not found");
		FBJRowHandler next = current.deleteSplitAndInsert(handler);
		current = next == handler ? handler.moveToNextRow() : next;
	}

	private void update(int columnIndex, Object x) throws SQLException
	{
		if (concurrency != ResultSet.CONCUR_UPDATABLE)
			throw new SQLException("ResultSet is not updatable");
		metaData.getColumn(columnIndex - 1);
		if (values == null)
			values = new Object[metaData.getColumnCount()];
		// NULL marks a column set to null, which is different from an untouched column.
		values[columnIndex - 1] = x == null ? NULL : x;
	}

	public void updateRow() throws SQLException
	{
		// Runs first, so a result that is not updatable fails even when nothing is pending.
		int[] keys = keys();
		// With nothing pending, no SQL is run and updated stays false.
		if (values == null)
			return;

		Vector<Object> args = new Vector<Object>();
		StringBuffer sql = new StringBuffer("UPDATE ").append(table(keys)).append(" SET ");
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
			{
				// Only touched columns are set. For example, updating column 2 of (ID, NAME) gives
				// UPDATE "T" SET "NAME" = ? WHERE "ID" = ?.
				sql.append(args.isEmpty() ? "" : ", ").append(name(i)).append(" = ?");
				args.addElement(values[i]);
			}
		// The old key values follow the SET values, matching the order of the placeholders in
		// WHERE.
		args.addAll(key(keys, false));
		run(sql.append(where(keys)).toString(), args);
		// Reads the row back by its key, new if the key was changed; row - 1 is the handler
		// offset, counted from 0.
		replace(readRow(keys, key(keys, true), row - 1));
		values = null;
		updated = true;
	}

	public void deleteRow() throws SQLException
	{
		int[] keys = keys();
		run("DELETE FROM " + table(keys) + where(keys), key(keys, false));
		// the row before becomes current, so next() gives the row after the deleted one
		current = current.deleteRow();
		// With 5 rows, deleting row 3 leaves row 2 current and 4 rows held, so next() gives what
		// was row 4.
		loaded--;
		row--;
		// A scrollable result repositions the handler by absolute index, counted from 0.
		if (current != null && row > 0 && type != ResultSet.TYPE_FORWARD_ONLY)
			current = current.moveToAbsoluteRow(row - 1);
		values = null;
		deleted = true;
	}

	public void insertRow() throws SQLException
	{
		int[] keys = keys();
		// Requires moveToInsertRow first and at least one value set.
		if (!onInsertRow || values == null)
			throw new SQLException("No values on the insert row");

		Vector<Object> args = new Vector<Object>();
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(table(keys)).append(" (");
		StringBuffer marks = new StringBuffer(") VALUES (");
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
			{
				sql.append(args.isEmpty() ? "" : ", ").append(name(i));
				marks.append(args.isEmpty() ? "?" : ", ?");
				args.addElement(values[i]);
			}
		// For example, this gives INSERT INTO "T" ("ID", "NAME") VALUES (?, ?).
		run(sql.append(marks).append(')').toString(), args);

		// the new row is added after the rows held
		FBJRowHandler inserted = readRow(keys, key(keys, true), loaded);
		// Cleared only after readRow, because key() reads the new key from values while
		// onInsertRow is true.
		values = null;
		// If the row cannot be read back, for example because its key was not given, nothing is
		// added to the local rows.
		if (inserted == null)
			return;
		inserted.setWasInserted(true);
		if (current == null)
			current = inserted;
		else
			current.append(inserted);
		// A cursor after the last row stays after it as the row count grows.
		if (row > count())
			row++;
		loaded++;
	}

	public void refreshRow() throws SQLException
	{
		int[] keys = keys();
		replace(readRow(keys, key(keys, false), row - 1));
	}

	/**
	 * Drops pending values; the updated flag is left as it was.
	 */
	public void cancelRowUpdates() throws SQLException
		{ values = null; }

	public void moveToInsertRow() throws SQLException
	{
		// Called only for its check that the result is updatable and has a key.
		keys();
		values = null;
		onInsertRow = true;
	}

	public void moveToCurrentRow() throws SQLException
	{
		values = null;
		onInsertRow = false;
	}

	public boolean rowUpdated() throws SQLException
		{ return updated; }

	public boolean rowDeleted() throws SQLException
		{ return deleted; }

	/**
	 * True for rows that insertRow added, through the handler's flag.
	 */
	public boolean rowInserted() throws SQLException
		{ return current != null && current.wasInserted(); }

	private byte[] read(InputStream in, long length) throws SQLException
	{
		if (in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A length of -1 reads to the end of the stream, because the countdown does not reach
			// 0 first. A length of 0 reads nothing. For example, a length of 3 on a 5-byte stream
			// gives 3 bytes.
			for (int b; length-- != 0 && (b = in.read()) != -1; )
				out.write(b);
			return out.toByteArray();
		}
		catch (IOException e) { throw new SQLException(e.getMessage()); }
	}

	private String read(Reader in, long length) throws SQLException
	{
		if (in == null)
			return null;
		try
		{
			StringBuffer out = new StringBuffer();
			// The same counting as the byte version, applied to characters.
			for (int c; length-- != 0 && (c = in.read()) != -1; )
				out.append((char) c);
			return out.toString();
		}
		catch (IOException e) { throw new SQLException(e.getMessage()); }
	}

	public void updateNull(int columnIndex) throws SQLException
		{ update(columnIndex, null); }

	public void updateBoolean(int columnIndex, boolean x) throws SQLException
		{ update(columnIndex, Boolean.valueOf(x)); }

	/**
	 * Byte and short values are stored as Integer.
	 */
	public void updateByte(int columnIndex, byte x) throws SQLException
		{ update(columnIndex, Integer.valueOf(x)); }

	public void updateShort(int columnIndex, short x) throws SQLException
		{ update(columnIndex, Integer.valueOf(x)); }

	public void updateInt(int columnIndex, int x) throws SQLException
		{ update(columnIndex, Integer.valueOf(x)); }

	public void updateLong(int columnIndex, long x) throws SQLException
		{ update(columnIndex, Long.valueOf(x)); }

	public void updateFloat(int columnIndex, float x) throws SQLException
		{ update(columnIndex, Float.valueOf(x)); }

	public void updateDouble(int columnIndex, double x) throws SQLException
		{ update(columnIndex, Double.valueOf(x)); }

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
		{ update(columnIndex, x); }

	public void updateString(int columnIndex, String x) throws SQLException
		{ update(columnIndex, x); }

	public void updateBytes(int columnIndex, byte[] x) throws SQLException
		{ update(columnIndex, x); }

	public void updateDate(int columnIndex, Date x) throws SQLException
		{ update(columnIndex, x); }

	public void updateTime(int columnIndex, Time x) throws SQLException
		{ update(columnIndex, x); }

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
		{ update(columnIndex, x); }

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		byte[] bytes = read(x, length);
		// Decodes one character per byte as ISO-8859-1.
		update(columnIndex, bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
		{ updateAsciiStream(columnIndex, x, (long) length); }

	/**
	 * -1 means read to the end of the stream.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
		{ updateAsciiStream(columnIndex, x, -1L); }

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
		{ update(columnIndex, read(x, length)); }

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
		{ updateBinaryStream(columnIndex, x, (long) length); }

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
		{ updateBinaryStream(columnIndex, x, -1L); }

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
		{ update(columnIndex, read(x, length)); }

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
		{ updateCharacterStream(columnIndex, x, (long) length); }

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
		{ updateCharacterStream(columnIndex, x, -1L); }

	/**
	 * scaleOrLength is not used; the object is stored as given.
	 */
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
		{ update(columnIndex, x); }

	public void updateObject(int columnIndex, Object x) throws SQLException
		{ update(columnIndex, x); }

	public void updateBlob(int columnIndex, Blob x) throws SQLException
		{ update(columnIndex, x); }

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
		{ update(columnIndex, read(x, length)); }

	public void updateBlob(int columnIndex, InputStream x) throws SQLException
		{ update(columnIndex, read(x, -1L)); }

	public void updateClob(int columnIndex, Clob x) throws SQLException
		{ update(columnIndex, x); }

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException
		{ update(columnIndex, read(x, length)); }

	public void updateClob(int columnIndex, Reader x) throws SQLException
		{ update(columnIndex, read(x, -1L)); }

	public void updateNString(int columnIndex, String x) throws SQLException
		{ update(columnIndex, x); }

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
		{ update(columnIndex, read(x, length)); }

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
		{ update(columnIndex, read(x, -1L)); }

	public void updateNClob(int columnIndex, NClob x) throws SQLException
		{ update(columnIndex, x); }

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
		{ update(columnIndex, read(x, length)); }

	public void updateNClob(int columnIndex, Reader x) throws SQLException
		{ update(columnIndex, read(x, -1L)); }

	/**
	 * These return without storing anything, so nothing is written for these types.
	 */
	public void updateRef(int columnIndex, Ref x) throws SQLException
		{}

	public void updateArray(int columnIndex, Array x) throws SQLException
		{}

	public void updateRowId(int columnIndex, RowId x) throws SQLException
		{}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
		{}

	public void updateNull(String columnLabel) throws SQLException
		{ updateNull(findColumn(columnLabel)); }

	public void updateBoolean(String columnLabel, boolean x) throws SQLException
		{ updateBoolean(findColumn(columnLabel), x); }

	public void updateByte(String columnLabel, byte x) throws SQLException
		{ updateByte(findColumn(columnLabel), x); }

	public void updateShort(String columnLabel, short x) throws SQLException
		{ updateShort(findColumn(columnLabel), x); }

	public void updateInt(String columnLabel, int x) throws SQLException
		{ updateInt(findColumn(columnLabel), x); }

	public void updateLong(String columnLabel, long x) throws SQLException
		{ updateLong(findColumn(columnLabel), x); }

	public void updateFloat(String columnLabel, float x) throws SQLException
		{ updateFloat(findColumn(columnLabel), x); }

	public void updateDouble(String columnLabel, double x) throws SQLException
		{ updateDouble(findColumn(columnLabel), x); }

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
		{ updateBigDecimal(findColumn(columnLabel), x); }

	public void updateString(String columnLabel, String x) throws SQLException
		{ updateString(findColumn(columnLabel), x); }

	public void updateBytes(String columnLabel, byte[] x) throws SQLException
		{ updateBytes(findColumn(columnLabel), x); }

	public void updateDate(String columnLabel, Date x) throws SQLException
		{ updateDate(findColumn(columnLabel), x); }

	public void updateTime(String columnLabel, Time x) throws SQLException
		{ updateTime(findColumn(columnLabel), x); }

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
		{ updateTimestamp(findColumn(columnLabel), x); }

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
		{ updateAsciiStream(findColumn(columnLabel), x, length); }

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
		{ updateAsciiStream(findColumn(columnLabel), x, length); }

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
		{ updateAsciiStream(findColumn(columnLabel), x); }

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
		{ updateBinaryStream(findColumn(columnLabel), x, length); }

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
		{ updateBinaryStream(findColumn(columnLabel), x, length); }

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
		{ updateBinaryStream(findColumn(columnLabel), x); }

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
		{ updateCharacterStream(findColumn(columnLabel), x, length); }

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
		{ updateCharacterStream(findColumn(columnLabel), x, length); }

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
		{ updateCharacterStream(findColumn(columnLabel), x); }

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
		{ updateObject(findColumn(columnLabel), x, scaleOrLength); }

	public void updateObject(String columnLabel, Object x) throws SQLException
		{ updateObject(findColumn(columnLabel), x); }

	public void updateBlob(String columnLabel, Blob x) throws SQLException
		{ updateBlob(findColumn(columnLabel), x); }

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
		{ updateBlob(findColumn(columnLabel), x, length); }

	public void updateBlob(String columnLabel, InputStream x) throws SQLException
		{ updateBlob(findColumn(columnLabel), x); }

	public void updateClob(String columnLabel, Clob x) throws SQLException
		{ updateClob(findColumn(columnLabel), x); }

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException
		{ updateClob(findColumn(columnLabel), x, length); }

	public void updateClob(String columnLabel, Reader x) throws SQLException
		{ updateClob(findColumn(columnLabel), x); }

	public void updateNString(String columnLabel, String x) throws SQLException
		{ updateNString(findColumn(columnLabel), x); }

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
		{ updateNCharacterStream(findColumn(columnLabel), x, length); }

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
		{ updateNCharacterStream(findColumn(columnLabel), x); }

	public void updateNClob(String columnLabel, NClob x) throws SQLException
		{ updateNClob(findColumn(columnLabel), x); }

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
		{ updateNClob(findColumn(columnLabel), x, length); }

	public void updateNClob(String columnLabel, Reader x) throws SQLException
		{ updateNClob(findColumn(columnLabel), x); }

	public void updateRef(String columnLabel, Ref x) throws SQLException
		{}

	public void updateArray(String columnLabel, Array x) throws SQLException
		{}

	public void updateRowId(String columnLabel, RowId x) throws SQLException
		{}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
		{}


	// Properties /////////////////////////////////////////////////////////

	public ResultSetMetaData getMetaData() throws SQLException
		{ return new FBJResultSetMetaData(metaData); }

	public Statement getStatement() throws SQLException
		{ return statement; }

	public String getCursorName() throws SQLException
		{ return cursorName; }

	public SQLWarning getWarnings() throws SQLException
		{ return null; }

	public void clearWarnings() throws SQLException
		{}

	public void setFetchDirection(int direction) throws SQLException
	{
		// Only the value is checked; getFetchDirection reports FETCH_FORWARD whatever is set.
		if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN)
			throw new SQLException("Illegal fetch direction");
		// only forward fetching is used
	}

	public int getFetchDirection() throws SQLException
		{ return ResultSet.FETCH_FORWARD; }

	public void setFetchSize(int rows) throws SQLException
	{
		if (rows < 0)
			throw new SQLException("Illegal fetch size");
		// 0 selects 10000 rows. The new size applies to the next batch fetch() requests.
		fetchSize = rows == 0 ? 10000 : rows;
	}

	public int getFetchSize() throws SQLException
		{ return fetchSize; }

	public int getType() throws SQLException
		{ return type; }

	public int getConcurrency() throws SQLException
		{ return concurrency; }

	public int getHoldability() throws SQLException
		{ return ResultSet.CLOSE_CURSORS_AT_COMMIT; }

	public <T> T unwrap(Class<T> iface) throws SQLException
		{ return null; }

	public boolean isWrapperFor(Class<?> iface) throws SQLException
		{ return false; }

}
