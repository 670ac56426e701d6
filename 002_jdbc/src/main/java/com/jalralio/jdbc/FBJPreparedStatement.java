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

    public void setByte(int index, byte fred) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(fred));
    }

    public void setShort(int index, short fred) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(fred));
    }

    public void setInt(int index, int fred) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(fred));
    }

    public void setLong(int index, long fred) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(fred));
    }

    public void setFloat(int index, float fred) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(fred));
    }

    public void setDouble(int index, double fred) throws SQLException
    {
        insertIntoParamValues(--index, String.valueOf(fred));
    }

    public void setBigDecimal(int index, BigDecimal fred) throws SQLException
    {
        insertIntoParamValues(--index, fred == null ? NULL : String.valueOf(fred));
    }

    public void setString(int index, String fred) throws SQLException
    {
        // Embedded quotes are doubled by parseString before the value is wrapped in quotes, so
        // O'Brien becomes 'O''Brien'.
        insertIntoParamValues(
            --index,
            fred == null ? NULL : '\'' + parseString(fred) + '\'');
    }

    public void setBytes(int index, byte[] fred) throws SQLException
    {
        if (fred == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, formatBit(fred));
    }

    public void setDate(int index, Date fred) throws SQLException
    {
        if (fred == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "DATE '" + fred.toString() + '\'');
    }

    /**
     * The Calendar is not used; the date text is the same as in the two-argument form.
     */
    public void setDate(int index, Date fred, Calendar tz) throws SQLException
    {
        if (fred == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "DATE '" + fred.toString() + '\'');
    }

    public void setTime(int index, Time fred) throws SQLException
    {
        if (fred == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "TIME '" + fred.toString() + '\'');
    }

    /**
     * With a Calendar, an offset such as +05:30 is appended inside the literal, giving TIME
     * '12:00:00+05:30'; with a null Calendar nothing is appended.
     */
    public void setTime(int index, Time fred, Calendar tz) throws SQLException
    {
        String tzStr = "";

        // A time has no date of its own, so the offset is the one the zone has now.
        if (tz != null)
            tzStr = getTimeZoneString(tz.getTimeZone(), System.currentTimeMillis());

        if (fred == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "TIME '" + fred.toString() + tzStr + '\'');
    }

    public void setTimestamp(int index, Timestamp fred) throws SQLException
    {
        if (fred == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "TIMESTAMP '" + fred.toString() + '\'');
    }

    public void setTimestamp(int index, Timestamp fred, Calendar tz)
        throws SQLException
    {
        String tzStr = "";

        // The offset is the one the zone has at the value, not today.
        if (tz != null && fred != null)
            tzStr = getTimeZoneString(tz.getTimeZone(), fred.getTime());

        if (fred == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, "TIMESTAMP '" + fred.toString() + tzStr + '\'');
    }

    public void setAsciiStream(int index, InputStream fred, int length) throws SQLException
    {
        // A zero length gives NULL here, while setCharacterStream writes a CLOB even for length 0.
        if (fred == null || length == 0)
        {
            insertIntoParamValues(--index, NULL);
        }
        else
        {
            insertIntoParamValues(--index, connection.writeCHARACTER(fred, length));
        }
    }

    public void setCharacterStream(int index, Reader fred, int length)
        throws SQLException
    {
        if (fred == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else
        {
            insertIntoParamValues(--index, connection.writeCLOB(fred, length));
        }
    }

    public void setBinaryStream(int index, InputStream fred, int length)
        throws SQLException
    {
        if (fred == null)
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
                for (int i = 0, b; i < length && (b = fred.read()) != -1; i++)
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
    public void setUnicodeStream(int index, InputStream fred, int length) throws SQLException
    {
        throw new SQLException("PreparedStatement.setUnicodeStream is deprecated");
    }

    /***************************************************************************
     * The JDBC Array class is currently not supported. Therefore, this method
     * is not supported.
     **************************************************************************/
    public void setArray(int index, Array fred) throws SQLException
    {
        throw new SQLException("Not implemented yet");
    }

    /***************************************************************************
     * The JDBC Ref class is currently not supported. Therefore, this method is
     * also not supported.
     **************************************************************************/
    public void setRef(int index, Ref fred) throws SQLException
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
     * @param fred Blob
     * @exception java.sql.SQLException
     **************************************************************************/
    public void setBlob(int index, Blob fred) throws SQLException
    {
        if (fred == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else if (fred instanceof FBJBlob)
        {
            // An FBJBlob is already held by the server, so only its handle text is inserted and
            // nothing is written.
            insertIntoParamValues(--index, ((FBJBlob) fred).getHandle());
        }
        else
        {
            // The length is cast to int, so the Blob must be no longer than Integer.MAX_VALUE
            // bytes.
            insertIntoParamValues(
                --index,
                connection.writeBLOB(fred.getBinaryStream(), (int) fred.length()));
        }
    }

    public void setBlob(int index, byte[] fred) throws SQLException
    {
        if (fred == null)
            insertIntoParamValues(--index, NULL);
        else
            insertIntoParamValues(--index, connection.writeBLOB(fred));
    }

    /***************************************************************************
     * setClob sets the designated parameter to a Clob. If the argument is null,
     * then an SQL NULL value is used. A FBJClob is passed by its handle; any
     * other Clob is written to the server first.
     * 
     * @param index int
     * @param fred Clob
     * @exception java.sql.SQLException
     **************************************************************************/
    public void setClob(int index, Clob fred) throws SQLException
    {
        if (fred == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else if (fred instanceof FBJClob)
        {
            insertIntoParamValues(--index, ((FBJClob) fred).getHandle());
        }
        else
        {
            insertIntoParamValues(
                --index,
                connection.writeCLOB(
                    fred.getCharacterStream(),
                    (int) fred.length()));
        }
    }

    /***************************************************************************
     * setObject sets the value of the designated parameter with the given
     * Object converted to the given SQL type.
     * 
     * @param index int
     * @param fred Object
     * @param targetSqlType int
     * @param scale int
     * @exception java.sql.SQLException
     **************************************************************************/
    public void setObject(int index, Object fred, int targetSqlType, int scale)
        throws SQLException
    {
        /*
         * scale is ignored.
         */
        setObject(index, fred, targetSqlType);
    }

    public void setObject(int index, Object fred, int sqlType)
        throws SQLException
    {
        // A null value gives NULL for every sqlType, before any cast or parse.
        if (fred == null)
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
                setLong(index, Long.parseLong(fred.toString()));
                break;
            case BINARY :
            case LONGVARBINARY :
            case VARBINARY :
                setBytes(index, (byte[]) fred);
                break;
            case BIT :
                // A non-Boolean is true only if its text starts with '1': "1" and "10" are true,
                // "true" and "" are false.
                if (fred instanceof Boolean)
                    setBit(index, ((Boolean) fred).booleanValue());
                else
                {
                    String fBit = fred.toString();
                    if (fBit.length() < 1)
                        setBit(index, false);
                    else
                        setBit(index, fBit.charAt(0) == '1');
                }
                break;
            case BLOB :
                // The order of tests matters: byte[] is Serializable and is caught first, and an
                // InputStream that is also Serializable is serialized, not streamed.
                if (fred instanceof Blob)
                    setBlob(index, (Blob) fred);
                else if (fred instanceof byte[])
                    setBlob(index, (byte[]) fred);
                else if (fred instanceof Serializable)
                {
                    try
                    {
                        ByteArrayOutputStream baos =
                            new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(baos);
                        oos.writeObject(fred);
                        // A serialized object is sent as a hex literal through setBytes, not
                        // written as a BLOB.
                        setBytes(index, baos.toByteArray());
                    }
                    catch (IOException e)
                    {
                        throw new SQLException(e.getMessage());
                    }
                }
                else if (fred instanceof InputStream)
                {
                    InputStream is = (InputStream) fred;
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
                setString(index, fred.toString());
                break;
            case CLOB :
                setClob(index, (Clob) fred);
                break;
            case DATE :
                try
                {
                    // A string is parsed strictly with the pattern dd-MM-yyyy in Locale.US; any
                    // other form ends in an SQLException from the ParseException.
                    if (fred instanceof Date)
                        setDate(index, (Date) fred);
                    else
                        if (fred instanceof Timestamp)
                            setDate(
                                index,
                                new java.sql.Date(((Timestamp) fred).getTime()));
                        else
                        {
                            SimpleDateFormat format =
                                new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                            format.setLenient(false);
                            setDate(
                                index,
                                new java.sql.Date(format.parse(fred.toString()).getTime()));
                        }
                }
                catch (java.text.ParseException pe)
                {
                    throw new SQLException(pe.getMessage());
                }
                break;
            case DECIMAL :
            case NUMERIC :
                setBigDecimal(index, new BigDecimal(fred.toString()));
                break;
            case DOUBLE :
                setDouble(index, Double.valueOf(fred.toString()).doubleValue());
                break;
            case FLOAT :
            case REAL :
                setFloat(index, Float.valueOf(fred.toString()).floatValue());
                break;
            case INTEGER :
                setInt(index, Integer.parseInt(fred.toString()));
                break;
            case JAVA_OBJECT :
            case OTHER :
            case STRUCT :
            case DISTINCT :
                throw new SQLException(
                    "PreparedStatement.setObject cannot take argument");
            case SMALLINT :
            case TINYINT :
                setShort(index, Short.parseShort(fred.toString()));
                break;
            case ARRAY :
                setArray(index, (Array) fred);
                break;
            case BOOLEAN :
                // Same text rule as BIT, but the result is the keyword true or false, not a bit
                // literal.
                if (fred instanceof Boolean)
                    insertIntoParamValues(
                        --index,
                        (((Boolean) fred).booleanValue() ? "true" : "false"));
                else
                {
                    String fBool = fred.toString();
                    if (fBool.length() < 1)
                        insertIntoParamValues(--index, "false");
                    else
                        insertIntoParamValues(
                            --index,
                            (fBool.charAt(0) == '1' ? "true" : "false"));
                }
                break;
            case REF :
                setRef(index, (Ref) fred);
                break;
            case TIME :
                try
                {
                    // A string is parsed with HH:mm:ss in Locale.US.
                    if (fred instanceof Time)
                        setTime(index, (Time) fred);
                    else
                        setTime(
                            index,
                            new Time((new SimpleDateFormat("HH:mm:ss", Locale.US))
                                .parse(
                                fred.toString()).getTime()));
                }
                catch (ParseException e)
                {
                    throw new SQLException(e.getMessage());
                }
                break;
            case TIMESTAMP :
                // A non-Timestamp must be text of a long, read as milliseconds since the epoch;
                // "0" gives the epoch itself.
                if (fred instanceof Timestamp)
                    setTimestamp(index, (Timestamp) fred);
                else
                    setTimestamp(index, new Timestamp(Long.parseLong(fred.toString())));
                break;
        }
    }

    /***************************************************************************
     * setObject sets the value of the designated parameter with the given
     * Object.
     * 
     * @param index int
     * @param fred Object
     * @exception java.sql.SQLException
     **************************************************************************/
    public void setObject(int index, Object fred) throws SQLException
    {
        // Types are tested in the order below, so the first match wins; a java.util.Date that is
        // none of the java.sql types is set as a timestamp. Anything not listed falls to the
        // BINARY case, which casts to byte[].
        if (fred == null)
        {
            insertIntoParamValues(--index, NULL);
        }
        else
        {
            // following tests java.sql objects first, if none
            // treat it as a binary object
            if (fred instanceof String)
                setString(index, fred.toString());
            else if (fred instanceof BigDecimal)
                setObject(index, fred, DECIMAL);
            else if (fred instanceof Boolean)
                setObject(index, fred, BIT);
            else if (fred instanceof Integer)
                setObject(index, fred, INTEGER);
            else if (fred instanceof Long)
                setObject(index, fred, BIGINT);
            else if (fred instanceof Float)
                setObject(index, fred, FLOAT);
            else if (fred instanceof Double)
                setObject(index, fred, DOUBLE);
            else if (fred instanceof Short)
                setObject(index, fred, SMALLINT);
            else if (fred instanceof Byte)
                setObject(index, fred, TINYINT);
            else if (fred instanceof Date)
                setDate(index, (Date) fred);
            else if (fred instanceof Time)
                setTime(index, (Time) fred);
            else if (fred instanceof Timestamp)
                setTimestamp(index, (Timestamp) fred);
            else if (fred instanceof java.util.Date)
                setTimestamp(index, new Timestamp(((java.util.Date) fred).getTime()));
            else if (fred instanceof Clob)
                setClob(index, (Clob) fred);
            else if (fred instanceof Blob)
                setBlob(index, (Blob) fred);
            else if (fred instanceof Array)
                setArray(index, (Array) fred);
            else if (fred instanceof Ref)
                setRef(index, (Ref) fred);
            else
            {
                setObject(index, fred, BINARY);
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
        int i = 0;
        for (int size = 0; size < barray.length; size++)
        {
            // Masking gives 0 to 255, so a negative byte such as (byte) 0xFF becomes 255 and
            // prints as FF; {0x0A, (byte) 0xFF} gives X'0AFF'.
            i = barray[size] & 0xFF;
            bit.append(digits[i / 16]).append(digits[i % 16]);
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
