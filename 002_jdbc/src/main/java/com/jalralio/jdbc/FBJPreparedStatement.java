package com.jalralio.jdbc;

import static java.sql.Types.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Parameters are held as ready-made SQL literal text in paramValues, 0-based, and are only turned
 * into a statement when it is executed or batched. Every public setter takes the 1-based JDBC
 * index and decrements it only where it calls insertIntoParamValues directly.
 */
public class FBJPreparedStatement extends FBJStatement implements PreparedStatement
{
    /***************************************************************************
     * FBJPreparedStatement constructs an FBJPreparedStatement object with a
     * given connection and a String representation of a prepared statement. It
     * calls the FBJStatement class constructor to set the basic SQL parameters.
     * When serverSide is set, the String argument is sent to the server as an
     * SQL prepare statement and the returned statement handle is kept.
     * 
     * @param connection The FBJConnection object
     * @param psql String
     * @exception java.sql.SQLException
     **************************************************************************/
    protected FBJPreparedStatement(
        FBJConnection connection,
        String psql,
        int resultSetType,
        int resultSetConcurrency,
        boolean serverSide)
        throws SQLException
    {
        super(connection, resultSetType, resultSetConcurrency);

        // psql is kept even when serverSide is set, but it is only substituted into when
        // serverSide is false.
        this.psql = psql;
        this.serverSide = serverSide;

        // Escape processing is turned off before any execute, so the prepare below already runs
        // with it off.
        this.setEscapeProcessing(false);

        if (psql != null)
        {
            // isSelect is true only when psql begins with one of the select prefixes and has
            // either no ';' or a single first ';' as its last character; "select 1;" counts,
            // "select 1; select 2" does not.
            if (psql.trim().regionMatches(true, 0, select_upper, 0, select_upper.length()))
                isSelect =
                    psql.indexOf(';') == -1 || psql.indexOf(';') == psql.length() - 1;

            // The handle can only be read after the prepare has run, because it comes from the
            // metadata that execute fills in.
            if (serverSide)
            {
                // Prepare statement
                super.execute("prepare " + psql);

                statementHandle = metaData.getStatementHandle();
            }
        }
    }

    /***************************************************************************
     * Drops the server-side prepared statement, if any, and closes the
     * statement.
     * 
     * @exception java.sql.SQLException
     **************************************************************************/
    public void close() throws SQLException
    {
        // The drop runs through this statement, so it must come before super.close(), which
        // runs even when the drop fails; statementHandle stays null unless the constructor
        // prepared on the server, and a statement already closed sends no drop again.
        paramValues = null;
        try
        {
            if (statementHandle != null && !isClosed())
            {
                // execute drop
                super.execute("drop " + statementHandle + ';');
            }
        }
        finally
        {
            super.close();
        }
    }

    /***************************************************************************
     * returns a ResultSetMetaData object describing the metadata of the columns
     * in the ResultSet that will be returned when this PreparedStatement
     * object is executed.
     * 
     * @return java.sql.ResultSetMetaData
     * @exception java.sql.SQLException
     **************************************************************************/
    public ResultSetMetaData getMetaData() throws SQLException
    {
        // Wraps the metadata left by the last execute on this statement, which for a server-side
        // statement is the prepare.
        return new FBJResultSetMetaData(metaData);
    }

    /**
     * sqlType is not used; every null becomes the literal NULL.
     */
    public void setNull(int index, int sqlType) throws SQLException
    {
        insertIntoParamValues(--index, NULL);
    }

    public void setNull(int index, int sqlType, String typeName) throws SQLException
    {
        insertIntoParamValues(--index, NULL);
    }

    private void setBit(int index, boolean bit) throws SQLException
    {
        // Produces a one-bit literal, B'1' or B'0'. setObject with BOOLEAN produces true or false
        // instead.
        insertIntoParamValues(--index, (bit ? "B'1'" : "B'0'"));
    }

    public void setBoolean(int index, boolean boolValue) throws SQLException
    {
        insertIntoParamValues(--index, (boolValue ? "B'1'" : "B'0'"));
    }

    public void setByte(int index, byte value) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(value));
    }

    public void setShort(int index, short value) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(value));
    }

    public void setInt(int index, int value) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(value));
    }

    public void setLong(int index, long value) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(value));
    }

    public void setFloat(int index, float value) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(value));
    }

    public void setDouble(int index, double value) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(value));
    }

    public void setBigDecimal(int index, BigDecimal value) throws SQLException
    {
        insertIntoParamValues(--index, value == null ? NULL : String.valueOf(value));
    }

    public void setString(int index, String value) throws SQLException
    {
        // Embedded quotes are doubled by parseString before the value is wrapped in quotes, so
        // O'Brien becomes 'O''Brien'.
        insertIntoParamValues(
            --index,
            value == null ? NULL : '\'' + parseString(value) + '\'');
    }

    public void setBytes(int index, byte[] value) throws SQLException
    {
        if (value == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, formatBit(value));
    }

    public void setDate(int index, Date value) throws SQLException
    {
        if (value == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "DATE '" + value.toString() + '\'');
    }

    /**
     * The Calendar is not used; the date text is the same as in the two-argument form.
     */
    public void setDate(int index, Date value, Calendar calendar) throws SQLException
    {
        if (value == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "DATE '" + value.toString() + '\'');
    }

    public void setTime(int index, Time value) throws SQLException
    {
        if (value == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "TIME '" + value.toString() + '\'');
    }

    /**
     * With a Calendar, an offset such as +05:30 is appended inside the literal, giving TIME
     * '12:00:00+05:30'; with a null Calendar nothing is appended.
     */
    public void setTime(int index, Time value, Calendar calendar) throws SQLException
    {
        String tzStr = "";

        // A time has no date of its own, so the offset is the one the zone has now.
        if (calendar != null)
            tzStr = getTimeZoneString(calendar.getTimeZone(), System.currentTimeMillis());

        if (value == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "TIME '" + value.toString() + tzStr + '\'');
    }

    public void setTimestamp(int index, Timestamp value) throws SQLException
    {
        if (value == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "TIMESTAMP '" + value.toString() + '\'');
    }

    public void setTimestamp(int index, Timestamp value, Calendar calendar)
        throws SQLException
    {
        String tzStr = "";

        // The offset is the one the zone has at the value, not today.
        if (calendar != null && value != null)
            tzStr = getTimeZoneString(calendar.getTimeZone(), value.getTime());

        if (value == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "TIMESTAMP '" + value.toString() + tzStr + '\'');
    }

    public void setAsciiStream(int index, InputStream value, int length) throws SQLException
    {
        // A zero length gives NULL here, while setCharacterStream writes a CLOB even for length 0.
        if (value == null || length == 0)
        {
            insertIntoParamValues(--index, NULL);
        }
        else
        {
            insertIntoParamValues(--index, connection.writeCHARACTER(value, length));
        }
    }

    public void setCharacterStream(int index, Reader value, int length)
        throws SQLException
    {
        if (value == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else
        {
            insertIntoParamValues(--index, connection.writeCLOB(value, length));
        }
    }

    public void setBinaryStream(int index, InputStream value, int length)
        throws SQLException
    {
        if (value == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else
        {
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // At most length reads are made, one byte each, stopping at the end of the stream,
                // and the bytes become a hex literal through setBytes rather than a BLOB.
                for (int i = 0, b; i < length && (b = value.read()) != -1; i++)
                {
                    os.write(b);
                }
                // index is still 1-based here, since this branch never decremented it.
                setBytes(index, os.toByteArray());
            }
            catch (IOException e)
            {
                throw new SQLException(e.getMessage());
            }
        }
    }

    /***************************************************************************
     * Deprecated
     **************************************************************************/
    public void setUnicodeStream(int index, InputStream value, int length) throws SQLException
    {
        throw new SQLException("PreparedStatement.setUnicodeStream is deprecated");
    }

    /***************************************************************************
     * The JDBC Array class is currently not supported. Therefore, this method
     * is not supported.
     **************************************************************************/
    public void setArray(int index, Array value) throws SQLException
    {
        throw new SQLException("Not implemented yet");
    }

    /***************************************************************************
     * The JDBC Ref class is currently not supported. Therefore, this method is
     * also not supported.
     **************************************************************************/
    public void setRef(int index, Ref value) throws SQLException
    {
        throw new SQLException("Not implemented yet");
    }

    /***************************************************************************
     * clearParameters clears the current parameter values immediately.
     * 
     * @exception java.sql.SQLException
     **************************************************************************/
    public void clearParameters() throws SQLException
    {
        paramValues = null;
    }

    /***************************************************************************
     * setBlob sets the designated parameter to a binary large object. If the
     * argument is null, then an SQL NULL value is used. A FBJBlob is passed by
     * its handle; any other Blob is written to the server first.
     * 
     * @param index int
     * @param value Blob
     * @exception java.sql.SQLException
     **************************************************************************/
    public void setBlob(int index, Blob value) throws SQLException
    {
        if (value == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else if (value instanceof FBJBlob)
        {
            // An FBJBlob is already held by the server, so only its handle text is inserted and
            // nothing is written.
            insertIntoParamValues(--index, ((FBJBlob) value).getHandle());
        }
        else
        {
            // The length is cast to int, so the Blob must be no longer than Integer.MAX_VALUE
            // bytes.
            insertIntoParamValues(
                --index,
                connection.writeBLOB(value.getBinaryStream(), (int) value.length()));
        }
    }

    public void setBlob(int index, byte[] value) throws SQLException
    {
        if (value == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, connection.writeBLOB(value));
    }

    /***************************************************************************
     * setClob sets the designated parameter to a Clob. If the argument is null,
     * then an SQL NULL value is used. A FBJClob is passed by its handle; any
     * other Clob is written to the server first.
     * 
     * @param index int
     * @param value Clob
     * @exception java.sql.SQLException
     **************************************************************************/
    public void setClob(int index, Clob value) throws SQLException
    {
        if (value == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else if (value instanceof FBJClob)
        {
            insertIntoParamValues(--index, ((FBJClob) value).getHandle());
        }
        else
        {
            insertIntoParamValues(
                --index,
                connection.writeCLOB(
                    value.getCharacterStream(),
                    (int) value.length()));
        }
    }

    /***************************************************************************
     * setObject sets the value of the designated parameter with the given
     * Object converted to the given SQL type.
     * 
     * @param index int
     * @param value Object
     * @param targetSqlType int
     * @param scale int
     * @exception java.sql.SQLException
     **************************************************************************/
    public void setObject(int index, Object value, int targetSqlType, int scale)
        throws SQLException
    {
        /*
         * scale is ignored.
         */
        setObject(index, value, targetSqlType);
    }

    public void setObject(int index, Object value, int sqlType)
        throws SQLException
    {
        // A null value gives NULL for every sqlType, before any cast or parse.
        if (value == null)
        {
            insertIntoParamValues(--index, NULL);
            return;
        }

        // Each case passes the 1-based index on to a typed setter, except where it calls
        // insertIntoParamValues itself with --index. An sqlType matching no case stores nothing
        // and throws nothing.
        switch (sqlType)
        {
            case BIGINT :
                setLong(index, Long.parseLong(value.toString()));
                break;
            case BINARY :
            case LONGVARBINARY :
            case VARBINARY :
                setBytes(index, (byte[]) value);
                break;
            case BIT :
                // A non-Boolean is true only if its text starts with '1': "1" and "10" are true,
                // "true" and "" are false.
                if (value instanceof Boolean)
                    setBit(index, ((Boolean) value).booleanValue());
                else
                {
                    String fBit = value.toString();
                    if (fBit.length() < 1)
                        setBit(index, false);
                    else
                        setBit(index, fBit.charAt(0) == '1');
                }
                break;
            case BLOB :
                // The order of tests matters: byte[] is Serializable and is caught first, and an
                // InputStream that is also Serializable is serialized, not streamed.
                if (value instanceof Blob)
                    setBlob(index, (Blob) value);
                else if (value instanceof byte[])
                    setBlob(index, (byte[]) value);
                else if (value instanceof Serializable)
                {
                    try
                    {
                        ByteArrayOutputStream baos =
                            new ByteArrayOutputStream();
                        new ObjectOutputStream(baos).writeObject(value);
                        // A serialized object is sent as a hex literal through setBytes, not
                        // written as a BLOB.
                        setBytes(index, baos.toByteArray());
                    }
                    catch (IOException e)
                    {
                        throw new SQLException(e.getMessage());
                    }
                }
                else if (value instanceof InputStream)
                {
                    InputStream is = (InputStream) value;
                    try
                    {
                        // Read to the end, since available() is not the length of the stream.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = is.read(buffer)) != -1;)
                            baos.write(buffer, 0, n);
                        setBlob(index, baos.toByteArray());
                    }
                    catch (IOException e)
                    {
                        throw new SQLException(e.getMessage());
                    }
                }
                else
                {
                    throw new SQLException(
                        "PreparedStatement.setObject cannot take "
                            + "binary object type");
                }

                break;
            case CHAR :
            case LONGVARCHAR :
            case VARCHAR :
                setString(index, value.toString());
                break;
            case CLOB :
                setClob(index, (Clob) value);
                break;
            case DATE :
                try
                {
                    // A string is parsed strictly with the pattern dd-MM-yyyy in Locale.US; any
                    // other form ends in an SQLException from the ParseException.
                    if (value instanceof Date)
                        setDate(index, (Date) value);
                    else
                        if (value instanceof Timestamp)
                            setDate(
                                index,
                                new java.sql.Date(((Timestamp) value).getTime()));
                        else
                        {
                            SimpleDateFormat format =
                                new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                            format.setLenient(false);
                            setDate(
                                index,
                                new java.sql.Date(format.parse(value.toString()).getTime()));
                        }
                }
                catch (java.text.ParseException pe)
                {
                    throw new SQLException(pe.getMessage());
                }
                break;
            case DECIMAL :
            case NUMERIC :
                setBigDecimal(index, new BigDecimal(value.toString()));
                break;
            case DOUBLE :
                setDouble(index, Double.valueOf(value.toString()).doubleValue());
                break;
            case FLOAT :
            case REAL :
                setFloat(index, Float.valueOf(value.toString()).floatValue());
                break;
            case INTEGER :
                setInt(index, Integer.parseInt(value.toString()));
                break;
            case JAVA_OBJECT :
            case OTHER :
            case STRUCT :
            case DISTINCT :
                throw new SQLException(
                    "PreparedStatement.setObject cannot take argument");
            case SMALLINT :
            case TINYINT :
                setShort(index, Short.parseShort(value.toString()));
                break;
            case ARRAY :
                setArray(index, (Array) value);
                break;
            case BOOLEAN :
                // Same text rule as BIT, but the result is the keyword true or false, not a bit
                // literal.
                if (value instanceof Boolean)
                    insertIntoParamValues(
                        --index,
                        (((Boolean) value).booleanValue() ? "true" : "false"));
                else
                {
                    String fBool = value.toString();
                    if (fBool.length() < 1)
                        insertIntoParamValues(--index, "false");
                    else
                        insertIntoParamValues(
                            --index,
                            (fBool.charAt(0) == '1' ? "true" : "false"));
                }
                break;
            case REF :
                setRef(index, (Ref) value);
                break;
            case TIME :
                try
                {
                    // A string is parsed with HH:mm:ss in Locale.US.
                    if (value instanceof Time)
                        setTime(index, (Time) value);
                    else
                        setTime(
                            index,
                            new Time((new SimpleDateFormat("HH:mm:ss", Locale.US))
                                .parse(
                                value.toString()).getTime()));
                }
                catch (ParseException e)
                {
                    throw new SQLException(e.getMessage());
                }
                break;
            case TIMESTAMP :
                // A non-Timestamp must be text of a long, read as milliseconds since the epoch;
                // "0" gives the epoch itself.
                if (value instanceof Timestamp)
                    setTimestamp(index, (Timestamp) value);
                else
                    setTimestamp(index, new Timestamp(Long.parseLong(value.toString())));
                break;
        }
    }

    /***************************************************************************
     * setObject sets the value of the designated parameter with the given
     * Object.
     * 
     * @param index int
     * @param value Object
     * @exception java.sql.SQLException
     **************************************************************************/
    public void setObject(int index, Object value) throws SQLException
    {
        // Types are tested in the order below, so the first match wins; a java.util.Date that is
        // none of the java.sql types is set as a timestamp. Anything not listed falls to the
        // BINARY case, which casts to byte[].
        if (value == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else
        {
            // following tests java.sql objects first, if none
            // treat it as a binary object
            if (value instanceof String)
                setString(index, value.toString());
            else if (value instanceof BigDecimal)
                setObject(index, value, DECIMAL);
            else if (value instanceof Boolean)
                setObject(index, value, BIT);
            else if (value instanceof Integer)
                setObject(index, value, INTEGER);
            else if (value instanceof Long)
                setObject(index, value, BIGINT);
            else if (value instanceof Float)
                setObject(index, value, FLOAT);
            else if (value instanceof Double)
                setObject(index, value, DOUBLE);
            else if (value instanceof Short)
                setObject(index, value, SMALLINT);
            else if (value instanceof Byte)
                setObject(index, value, TINYINT);
            else if (value instanceof Date)
                setDate(index, (Date) value);
            else if (value instanceof Time)
                setTime(index, (Time) value);
            else if (value instanceof Timestamp)
                setTimestamp(index, (Timestamp) value);
            else if (value instanceof java.util.Date)
                setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
            else if (value instanceof Clob)
                setClob(index, (Clob) value);
            else if (value instanceof Blob)
                setBlob(index, (Blob) value);
            else if (value instanceof Array)
                setArray(index, (Array) value);
            else if (value instanceof Ref)
                setRef(index, (Ref) value);
            else
            {
                setObject(index, value, BINARY);
            }
        }
    }

    /***************************************************************************
     * Builds the SQL text to run: either an execute of the server-side
     * statement handle with the parameter list, or the original statement with
     * each '?' replaced by its parameter value.
     * 
     * @return SQLString
     **************************************************************************/
    private String buildSQLString()
    {
        // Use server side parameter list
        if (serverSide)
        {
            StringBuffer sql = new StringBuffer(50);
            sql.append("execute ");
            sql.append(statementHandle);
            // With no parameters set, this is just "execute <handle>;". Unset positions below the
            // highest one set are sent as NULL.
            if (paramValues != null && paramValues.size() > 0)
            {
                boolean isFirst = true;

                sql.append(" with(");
                for (int i = 0; i < paramValues.size(); i++)
                {
                    String value = (String) paramValues.elementAt(i);

                    if (!isFirst)
                        sql.append(',');

                    isFirst = false;

                    sql.append(value == null ? NULL : value);
                }
                sql.append(')');
            }
            return (sql.append(';').toString());
        }
        // Use embedded parameter list
        else
        {
            // Each value, in order, replaces the next '?' found scanning forward from the end of
            // the previous replacement, so a '?' inside a value is left alone. Unset positions
            // become NULL.
            StringBuffer sql = new StringBuffer(psql);
            int idx = 0;
            if (paramValues != null && paramValues.size() > 0)
            {
                for (int i = 0; i < paramValues.size(); i++)
                {
                    String value = (String) paramValues.elementAt(i);
                    while (idx < sql.length() && sql.charAt(idx) != '?')
                        idx++;
                    sql.replace(idx, idx + 1, (value == null ? NULL : value));
                    idx += (value == null ? NULL : value).length();
                }
            }
            return (sql.toString());
        }
    }

    // execute returns true if the query returns a result set
    public boolean execute() throws SQLException
    {
        return super.executePrepared(buildSQLString(), isSelect);
    }

    public ResultSet executeQuery() throws SQLException
    {
        return super.executeQuery(buildSQLString());
    }

    public int executeUpdate() throws SQLException
    {
        return super.executeUpdate(buildSQLString());
    }

    public void addBatch() throws SQLException
    {
        super.addBatch(buildSQLString());
    }

    private void insertIntoParamValues(int index, String value) throws SQLException
    {
        if (paramValues == null)
            paramValues = new Vector();
        // Pads with nulls up to index, so setting parameter 3 first on an empty list adds three
        // nulls and then sets element 2. When index is already inside the list, size is zero or
        // less and nothing is added. A negative index, from parameter 0, makes setElementAt throw.
        int size = (index - paramValues.size() + 1);
        for (int i = 0; i < size; i++)
        {
            paramValues.addElement(null);
        }
        paramValues.setElementAt(value, index);
    }

    /**
     * Gives a signed hh:mm offset. A raw offset of 19800000 ms gives +05:30. One hour is added
     * when the zone is in daylight time at the given time, the moment of the value being set.
     */
    private String getTimeZoneString(TimeZone tz, long time)
    {
        char sign = '+';
        int offset = tz.getRawOffset();

        if (tz.useDaylightTime())
            if (tz.inDaylightTime(new Date(time)))
                offset += 1000 * 60 * 60;
        if (offset < 0)
        {
            // The sign is taken off first, so hours and minutes are formatted from a non-negative
            // value.
            offset = -offset;
            sign = '-';
        }
        int hours = offset / (1000 * 60 * 60);
        offset = offset % (1000 * 60 * 60);
        int minutes = offset / (1000 * 60);

        String hr = String.valueOf(hours);
        String mn = String.valueOf(minutes);

        // Pads to two digits, so 5 becomes 05. Hours of 100 or more would stay three digits.
        if (hr.length() < 2)
            hr = '0' + hr;
        if (mn.length() < 2)
            mn = '0' + mn;
        return (sign + hr + ':' + mn);
    }

    private String formatBit(byte[] barray)
    {
        char[] digits =
            {
                '0',
                '1',
                '2',
                '3',
                '4',
                '5',
                '6',
                '7',
                '8',
                '9',
                'A',
                'B',
                'C',
                'D',
                'E',
                'F' };

        // Capacity covers two hex digits per byte plus X, and two quotes.
        StringBuffer bit = new StringBuffer(2 * barray.length + 3);
        bit.append("X'");
        int j = 0;
        for (int i = 0; i < barray.length; i++)
        {
            // Masking gives 0 to 255, so a negative byte such as (byte) 0xFF becomes 255 and
            // prints as FF; {0x0A, (byte) 0xFF} gives X'0AFF'.
            j = barray[i] & 0xFF;
            bit.append(digits[j / 16]).append(digits[j % 16]);
        }
        bit.append("'");
        return bit.toString();
    }

    /***************************************************************************
     * parses the string checking for internal quotes and converting them to
     * doubled single quotes.
     * @param string java.lang.String
     * @return java.lang.String
     **************************************************************************/
    private String parseString(String string)
    {
        int quote;

        // Strings with no quote are returned as they are, with no copy made.
        if ((quote = string.indexOf('\'')) == -1)
            return (string);

        quote = 0;
        StringBuffer enCoded = new StringBuffer(string);

        // quote indexes the original string and i counts the quotes already inserted, so quote + i
        // is the position in enCoded. For a'b'c, quotes go in at 1 and then 3 + 1 = 4, giving
        // a''b''c.
        for (int i = 0; i < string.length(); i++)
        {
            if ((quote = string.indexOf('\'', quote)) == -1)
                break;
            else
                enCoded.insert(quote++ + i, '\'');
        }

        return enCoded.toString();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        throw new SQLException("Not implemented yet");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        throw new SQLException("Not implemented yet");
    }

    /**
     * Also stands in for null entries of paramValues when the SQL is built.
     */
    private String NULL = "NULL";

    private String statementHandle = null;

    private boolean isSelect = false;

    private boolean serverSide = true;

    protected Vector paramValues;

    private String psql;
}
