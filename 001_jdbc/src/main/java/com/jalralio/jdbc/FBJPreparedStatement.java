package com.jalralio.jdbc;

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
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class implements the PreparedStatement JDBC interface.
 *
 * @see PreparedStatement
 */
@SuppressWarnings({"unused","deprecation","unchecked"})
public class FBJPreparedStatement extends FBJStatement implements PreparedStatement {
    /**
     * Handle of the statement prepared on the server.
     *
     * It is used by subsequent execute and drop calls to the engine.
     */
    private String statementHandle = null;

    /**
     * textual representation of null
     */
    private String NULL = "NULL";

    /**
     * The parameter values as SQL literals, indexed by parameter position
     * (starting at 0). Positions that have not been set hold null.
     */
    protected Vector paramValues;

    /** boolean flag if sql is select */
    private boolean isSelect = false;

    /**
     * server side or client side prepare? 
     */
    private boolean serverSide = true;

    /** the sql string being prepared */
    private String psql;

    /**
     * the constructor
     * for a server side prepare the prepare method on the server is called here.  The prepare is kept on the server
     * side connection for future calls to executes.  The SQL string here is with parameters
     * @param connection the jdbc connection that created this object
     * @param psql the prepared SQL string
     * @param resultSetType the default result set type
     * @param resultSetConcurrency the default result set concurrency
     * @param serverSide true to prepare on the server, false to substitute the parameters on the client
     * @throws SQLException the SQL exception thrown in case of engine error
     */
    protected FBJPreparedStatement(FBJConnection connection, String psql, int resultSetType, int resultSetConcurrency, boolean serverSide ) throws SQLException {
        super(connection, resultSetType, resultSetConcurrency);

        this.psql = psql;
        this.serverSide = serverSide;

        setEscapeProcessing(false);
        if (psql != null) {
            if (psql.trim().regionMatches(true, 0, select_upper, 0, select_upper.length())) {
                // isSelect is true only if the text starts with a select prefix and has no ';' or
                // only one as its last character, so a statement with several parts is not treated
                // as a query.
                isSelect = (psql.indexOf(';') == -1 || psql.indexOf(';') == psql.length() - 1);
            }
            if ( serverSide ) {
                // The prepare must run before metaData is read, because the handle and the result
                // metadata come from this execution.
                super.execute("prepare " + psql);
                // In client-side mode, or when psql is null, no prepare is sent and
                // statementHandle stays null.
                statementHandle = metaData.getStatementHandle();
            }
        }
    }

    /**
     * Drops the statement prepared on the server and closes this statement.
     * @throws SQLException thrown in case of engine error.
     *
     * @see PreparedStatement#close
     */
    public void close() throws SQLException {
        paramValues = null;

        try {
            // A handle exists only after a server-side prepare, so client-side statements send no
            // drop, and a statement already closed sends none again.
            if ( statementHandle != null && !isClosed() ) {
                // The drop is sent through this statement before super.close(), which runs even
                // when the drop fails.
                super.execute("drop " + statementHandle + ';');
            }
        } finally {
            super.close();
        }
    }

    /**
     * Returns the meta data of the prepared statement.
     * @return java.sql.ResultSetMetaData
     * @exception java.sql.SQLException thrown in case of engine error.
     * 
     * @see PreparedStatement#getMetaData
     */
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        // This wraps the metadata recorded when the statement was executed in the constructor.
        return new FBJResultSetMetaData(this.metaData);
    }



    /**
     * Set SQL NULL
     *
     *       null cannot be set to a variety of types as per the jdbc spec.
     *       let them fail in the engine if necessary 
     *
     * @param parameterIndex index starting at 1
     * @param sqlType use value defined in java.sql.Types 
     * @throws SQLException thrown in case of engine error.
     *
     */
    public void setNull(int parameterIndex,int sqlType)
        throws SQLException{
        // sqlType is not used; every type gets the same unquoted NULL literal.
        insertIntoParamValues(parameterIndex - 1, NULL);
    }
    /** 
     *
     * Set SQL NULL
     *
     * The JDBC/ODBC type name is used since a SQL NULL value may be
     * passed to a stored procedure and this call specifies the type
     * of NULL parameter 
     *
     * @param parameterIndex index starting at 1
     * @param sqlType use value defined in java.sql.Types 
     * @param typeName the JDBC/ODBC type name
     * @throws SQLException thrown in case of engine error.

     */
    public void setNull (int parameterIndex, int sqlType, String typeName) throws SQLException {
        // sqlType and typeName are not used.
        insertIntoParamValues(parameterIndex - 1, NULL);
    }

    /** 
     * Set the a 'bit' data type
     *
     * @param parameterIndex the index to set the bit at
     * @param bitValue the boolean representation of the bit, true for 1, false for 0
     * @throws SQLException thrown in case of engine error.
     * */
    private void setBit( int parameterIndex, boolean bitValue ) throws SQLException {
        // BIT is written as a one-bit literal, B'1' or B'0'.
        insertIntoParamValues( parameterIndex - 1, bitValue ? "B'1'" : "B'0'" );
    }

    /**
     * Set the boolean data type
     *
     * @param parameterIndex the index to set the bit at
     * @param bitValue the boolean value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setBoolean(int parameterIndex, boolean bitValue) throws SQLException {
        // This writes the same bit literal as setBit, not a boolean keyword.
        insertIntoParamValues( parameterIndex - 1, bitValue ? "B'1'" : "B'0'" );
    }

    /**
     * Set the byte data type
     *
     * @param parameterIndex the index to set the byte at
     * @param byteValue the byte value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setByte(int parameterIndex, byte byteValue) throws SQLException {
        insertIntoParamValues(parameterIndex - 1, String.valueOf( (int)byteValue) );
    }

    /**
     * Set the short data type
     *
     * @param parameterIndex the index to set the short at
     * @param shortValue the short value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setShort(int parameterIndex, short shortValue) throws SQLException {
        insertIntoParamValues(parameterIndex - 1, String.valueOf(shortValue) );
    }

    /**
     * Set the int data type
     *
     * @param parameterIndex the index to set the int at
     * @param intValue the int value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setInt(int parameterIndex, int intValue) throws SQLException {
        insertIntoParamValues(parameterIndex - 1, String.valueOf(intValue) );
    }

    /**
     * Set the long data type
     *
     * @param parameterIndex the index to set the long at
     * @param longValue the long value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setLong(int parameterIndex, long longValue) throws SQLException {
        insertIntoParamValues(parameterIndex - 1, String.valueOf(longValue) );
    }

    /**
     * Set the float data type
     *
     * @param parameterIndex the index to set the float at
     * @param floatValue the float value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setFloat(int parameterIndex, float floatValue) throws SQLException {
        insertIntoParamValues(parameterIndex - 1, String.valueOf(floatValue) );
    }

    /**
     * Set the double data type
     *
     * @param parameterIndex the index to set the double at
     * @param doubleValue the double value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setDouble(int parameterIndex, double doubleValue) throws SQLException {
        insertIntoParamValues(parameterIndex - 1, String.valueOf(doubleValue) );
    }

    /**
     * Set the BigDecimal data type
     *
     * @param parameterIndex the index to set the BigDecimal at
     * @param bigDecimalValue the BigDecimal value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setBigDecimal(int parameterIndex, BigDecimal bigDecimalValue) throws SQLException {
        insertIntoParamValues(parameterIndex - 1, bigDecimalValue == null ? NULL : String.valueOf(bigDecimalValue) );
    }

    /**
     * Set the String data type
     *
     * @param parameterIndex the index to set the String at
     * @param stringValue the String value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setString(int parameterIndex, String stringValue) throws SQLException {
        // Null becomes the unquoted NULL keyword. Otherwise quotes are doubled and the text is
        // wrapped in single quotes, so O'Brien becomes 'O''Brien'.
        insertIntoParamValues(parameterIndex - 1, stringValue == null ? NULL : '\'' + parseString(stringValue) + '\'' );
    }

    /**
     * Set the byte[] data type, sent as a hex literal X'...'
     *
     * @param parameterIndex the index to set the byte[] at
     * @param byteValue the byte [] value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setBytes(int parameterIndex, byte[] byteValue) throws SQLException {
        // Bytes are inlined as a hex literal, so the SQL text grows by two characters per byte.
        if (byteValue == null) insertIntoParamValues(parameterIndex - 1, NULL);
        else insertIntoParamValues(parameterIndex - 1, formatBit(byteValue) );
    }

    /** 
     * Set the Date data type
     *
     * @param parameterIndex the index to set the Date at
     * @param dateValue the Date value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setDate(int parameterIndex, Date dateValue) throws SQLException {
        if (dateValue == null) {
            insertIntoParamValues(parameterIndex - 1, NULL);
        } else {
            // The value is written as a DATE literal using java.sql.Date.toString().
            insertIntoParamValues(parameterIndex - 1, "DATE '" + dateValue.toString() + '\'' );
        }
    }

    /** 
     * Set the Date data type given the calendar
     *
     * @param parameterIndex the index to set the Date at
     * @param dateValue the Date value to set
     * @param calendar ignored
     * @throws SQLException thrown in case of engine error.
     * */
    public void setDate(int parameterIndex, java.sql.Date dateValue, Calendar calendar) throws SQLException {
        if (dateValue == null) {
            insertIntoParamValues(parameterIndex - 1, NULL);
        } else {
            // The calendar is not used, unlike the Time and Timestamp forms.
            insertIntoParamValues(parameterIndex - 1, "DATE '" + dateValue.toString() + '\'' );
        }
    }

    /** 
     * Set the Time data type
     *
     * @param parameterIndex the index to set the Time at
     * @param timeValue the Time value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setTime(int parameterIndex, java.sql.Time timeValue) throws SQLException {
        if (timeValue == null) {
            insertIntoParamValues(parameterIndex - 1, NULL);
        } else {
            insertIntoParamValues(parameterIndex - 1, "TIME '" + timeValue.toString() + '\'' );
        }
    }

    /** 
     * Set the Time data type given a calendar
     *
     * @param parameterIndex the index to set the Time at
     * @param timeValue the Time value to set
     * @param calendar the Calendar to use for timezone information
     * @throws SQLException thrown in case of engine error.
     * */
    public void setTime(int parameterIndex, java.sql.Time timeValue, Calendar calendar) throws SQLException {
        // With a null calendar no zone suffix is added and the literal matches the two-argument
        // form.
        String zone = "";
        if (calendar != null) {
            // A time has no date of its own, so the offset is the one the zone has now.
            zone = getTimeZoneString(calendar.getTimeZone(), System.currentTimeMillis());
        }
        if (timeValue == null) {
            insertIntoParamValues(parameterIndex - 1, NULL);
        } else {
            // The zone goes inside the quotes, for example TIME '10:15:00+02:00'.
            insertIntoParamValues(parameterIndex - 1, "TIME '" + timeValue.toString() + zone + '\'' );
        }
    }

    /** 
     * Set the DateTime data type
     *
     * @param parameterIndex the index to set the DateTime at
     * @param dateTimeValue the DateTime value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setTimestamp(int parameterIndex, java.sql.Timestamp dateTimeValue)
        throws SQLException{

        if (dateTimeValue == null) {
            insertIntoParamValues(parameterIndex - 1, NULL);
        } else {
            insertIntoParamValues(parameterIndex - 1, "TIMESTAMP '" + dateTimeValue.toString() + '\'' );
        }
    }

    /** 
     * Set the DateTime data type given a calendar
     *
     * @param parameterIndex the index to set the DateTime at
     * @param dateTimeValue the DateTime value to set
     * @param calendar the Calendar to use for timezone information
     * @throws SQLException thrown in case of engine error.
     * */
    public void setTimestamp( int parameterIndex, java.sql.Timestamp dateTimeValue, Calendar calendar) throws SQLException {
        String zone = "";
        if (calendar != null && dateTimeValue != null) {
            // The offset is the one the zone has at the value, so a winter value gets the
            // winter offset whatever the date today.
            zone = getTimeZoneString(calendar.getTimeZone(), dateTimeValue.getTime());
        }
        if (dateTimeValue == null) {
            insertIntoParamValues(parameterIndex - 1, NULL);
        } else {
            // As with setTime, the offset is appended inside the literal.
            insertIntoParamValues(parameterIndex - 1, "TIMESTAMP '" + dateTimeValue.toString() + zone + '\'' );
        }
    }

    /**
     * Set the ASCII text data type given an assessor to an object <code>InputStream</code>
     *
     * @param parameterIndex the index to set the text to
     * @param asciiValue the ASCII stream to set, this class will read asciiValue
     * @param length the amount of data to read from the asciiValue parameter
     * @throws SQLException thrown in case of engine error.
     * */
    public void setAsciiStream(int parameterIndex, InputStream asciiValue, int length)
        throws SQLException{
        // A zero length is sent as NULL, the same as a null stream.
        if (asciiValue == null || length == 0) insertIntoParamValues(parameterIndex - 1, NULL);
        else insertIntoParamValues( parameterIndex - 1, connection.writeCHARACTER(asciiValue,length) );
    }

    /**
     * Set the CLOB data type given an assessor to an object <code>Reader</code>
     *
     * @param parameterIndex the index to set the CLOB to
     * @param reader the character stream to set, this class will read reader
     * @param length the amount of data to read from the reader parameter
     * @throws SQLException thrown in case of engine error.
     * */
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length )
        throws SQLException{
        if (reader == null) insertIntoParamValues(parameterIndex - 1, NULL);
        else insertIntoParamValues( parameterIndex - 1, connection.writeCLOB(reader, length) );
    }

    /**
     * Set the LONGVARBINARY data type given an assessor to an object <code>InputStream</code>
     *
     * @param parameterIndex the index to set the binary to
     * @param binaryValue the binary stream to set, this class will read binaryValue
     * @param length the amount of data to read from the binaryValue parameter
     * @throws SQLException thrown in case of engine error.
     * */
    public void setBinaryStream(int parameterIndex, InputStream binaryValue, int length)
        throws SQLException {
        if (binaryValue == null) insertIntoParamValues(parameterIndex - 1, NULL);
        else {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // At most length bytes are read, fewer if the stream ends first, and they are
                // buffered in memory before they are sent.
                for (int i=0, b; i < length && (b = binaryValue.read()) != -1; i++) os.write(b);
                // This passes the 1-based parameterIndex because setBytes subtracts 1 itself.
                setBytes(parameterIndex, os.toByteArray() );
            } catch (IOException e) { throw new SQLException(e.getMessage()); }
        }
    }

    /**
     * Set the Unicode data type given an assessor to an object <code>InputStream</code>
     *
     * @deprecated
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLException("PreparedStatement.setUnicodeStream is deprecated");
    }


    /** 
     * clear parameter set up for object, reuse variables etc.
     * @throws SQLException thrown in case of engine error.
     */
    public void clearParameters() throws SQLException {
        // After this the next setter creates a fresh vector, and an execute with nothing set sends
        // no parameter values.
        paramValues = null;
    }

    /** 
     * set parameter blob
     * @param parameterIndex index starting at 1
     * @param blobValue the Blob value to set
     * @throws SQLException thrown in case of engine error.
     */
    public void setBlob(int parameterIndex, java.sql.Blob blobValue) throws java.sql.SQLException {
        if (blobValue == null) insertIntoParamValues(parameterIndex - 1, NULL);
        else if (blobValue instanceof FBJBlob) {
            // A driver Blob already has a server handle, so its handle is used instead of
            // uploading the data again.
            insertIntoParamValues(parameterIndex - 1, ((FBJBlob) blobValue).getHandle());
        } else {
            // Other Blob implementations are uploaded from their binary stream, with the length
            // narrowed to int.
            insertIntoParamValues( parameterIndex - 1, connection.writeBLOB( blobValue.getBinaryStream(), (int)blobValue.length() ) );
        }
    }

    /**
    * not defined in jdbc, added for this implementation.
    */
    public void setBlob(int parameterIndex, byte x[]) throws java.sql.SQLException {
        if (x == null) insertIntoParamValues(parameterIndex - 1, NULL);
        else insertIntoParamValues( parameterIndex - 1, connection.writeBLOB( x ) );
    }

    /**
     * Set the CLOB data type given a subclass of class <code>Clob</code>
     *
     * @param parameterIndex the index to set the CLOB at
     * @param clobValue the CLOB value to set
     * @throws SQLException thrown in case of engine error.
     * */
    public void setClob(int parameterIndex, Clob clobValue) throws java.sql.SQLException {
        if (clobValue == null) insertIntoParamValues(parameterIndex - 1, NULL);
        else if (clobValue instanceof FBJClob) {
            // A driver Clob already has a server handle, so its handle is used instead of
            // uploading the data again.
            insertIntoParamValues(parameterIndex - 1, ((FBJClob) clobValue).getHandle());
        } else {
            // Other Clob implementations are uploaded from their character stream, with the length
            // narrowed to int.
            insertIntoParamValues( parameterIndex - 1, connection.writeCLOB( clobValue.getCharacterStream(), (int)clobValue.length() ) );
        }
    }

    /**
     * Set the a generic data type given an attribute
     *
     * @param parameterIndex the index to set the object at
     * @param object the object to set
     * @param targetSqlType the SQL type defined in java.sql.Types to convert the object to
     * @param scale ignored
     * @throws SQLException thrown in case of engine error.
     * */
    public void setObject(int parameterIndex, Object object, int targetSqlType, int scale) throws SQLException {
        // The scale is not used; the value is formatted exactly as the three-argument form does
        // it.
        setObject(parameterIndex, object, targetSqlType);
    }

    /**
     * Set the a generic data type given an attribute
     *
     * @param parameterIndex the index to set the object at
     * @param object the object to set
     * @param targetSqlType the SQL type defined in java.sql.Types to convert the object to
     * @throws SQLException thrown in case of engine error.
     * */
    public void setObject(int parameterIndex, Object object, int targetSqlType) throws SQLException {
        if (object == null) {
            // A null object becomes NULL whatever the target type.
            insertIntoParamValues(parameterIndex - 1, NULL);
            return;
        }

        switch (targetSqlType){
            case Types.BIT:
                // For non-Boolean values only the first character counts: "1" or "10" gives B'1',
                // and an empty string or any other first character gives B'0'.
                if (object instanceof Boolean)
                    setBit(parameterIndex, ((Boolean) object).booleanValue());
                else {
                    String s = object.toString();
                    if (s.length() < 1)
                        setBit(parameterIndex, false);
                    else
                        setBit(parameterIndex, s.charAt(0) == '1');
                }
                break;

            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.CHAR:
                setString(parameterIndex, object.toString());
                break;

            case Types.INTEGER:
                // Numeric targets go through toString and a parse, so a value whose text does not
                // parse throws NumberFormatException, not SQLException.
                setInt(parameterIndex, Integer.parseInt(object.toString()));
                break;

            case Types.DECIMAL:
            case Types.NUMERIC:
                setBigDecimal(parameterIndex, new BigDecimal(object.toString()));
                break;

            case Types.FLOAT:
            case Types.REAL:
                setFloat(parameterIndex, Float.valueOf(object.toString()).floatValue());
                break;

            case Types.DOUBLE:
                setDouble(parameterIndex, Double.valueOf(object.toString()).doubleValue());
                break;

            case Types.TINYINT:
            case Types.SMALLINT:
                setShort(parameterIndex, Short.parseShort(object.toString()));
                break;

            case Types.BIGINT:
                setLong(parameterIndex, Long.parseLong(object.toString()));
                break;

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // The object must be a byte[] here; any other type fails the cast with
                // ClassCastException.
                setBytes(parameterIndex, (byte[])object);
                break;

            case Types.BLOB:
                // Blob and byte[] are tested before Serializable because Java arrays are
                // Serializable. Without this order a byte[] would be serialized instead of written
                // with writeBLOB.
                if (object instanceof Blob)
                    setBlob(parameterIndex, (Blob)object);
                else if (object instanceof byte[])
                    setBlob(parameterIndex, (byte[])object);
                else if (object instanceof Serializable) {
                    try {

                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // A Serializable object is sent as its Java serialization bytes, inlined
                        // as a hex literal by setBytes rather than uploaded through the
                        // connection.
                        new ObjectOutputStream(os).writeObject(object);
                        setBytes(parameterIndex, os.toByteArray());

                    } catch (IOException e) { throw new SQLException(e.getMessage()); }
                } else if (object instanceof InputStream) {
                    InputStream inputStream = (InputStream) object;
                    try {
                        // The stream is read to its end, since available() tells only the bytes
                        // that can be read without blocking, not the length of the stream.
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = inputStream.read(buffer)) != -1; ) os.write(buffer, 0, n);
                        setBlob(parameterIndex, os.toByteArray());
                    } catch (IOException e) { throw new SQLException(e.getMessage()); }

                } else throw new SQLException("PreparedStatement.setObject cannot take binary object type");
                break;

            case Types.DATE :
                try {
                    // A Timestamp is reduced to a date through its millisecond value. Any other
                    // object's text is parsed strictly with the day-month-year pattern dd-MM-yyyy
                    // in the US locale, so text in another form such as 2024-02-29 is refused. A
                    // ParseException is rethrown as SQLException.
                    if (object instanceof java.sql.Date)
                        setDate(parameterIndex, (java.sql.Date)object);
                    else if (object instanceof java.sql.Timestamp)
                        setDate(parameterIndex, new java.sql.Date(((java.sql.Timestamp)object).getTime()));
                    else {
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                        format.setLenient(false);
                        setDate(parameterIndex, new java.sql.Date(format.parse(object.toString()).getTime()));
                    }
                } catch (ParseException e) {
                    throw new SQLException(e.getMessage());
                }
                break;

            case Types.TIME:
                try {
                    // Non-Time values are parsed with the HH:mm:ss pattern.
                    if (object instanceof java.sql.Time)
                        setTime(parameterIndex, (java.sql.Time)object);
                    else
                        setTime(parameterIndex, new java.sql.Time(new SimpleDateFormat("HH:mm:ss", Locale.US).parse(object.toString()).getTime()));
                } catch (ParseException e) {
                    throw new SQLException(e.getMessage());
                }
                break;

            case Types.TIMESTAMP:
                // A Timestamp is set as it is, with its nanoseconds. Values that are not a
                // Timestamp must be a decimal count of milliseconds since the epoch, parsed by
                // Long.parseLong.
                if (object instanceof Timestamp)
                    setTimestamp(parameterIndex, (Timestamp)object);
                else
                    setTimestamp(parameterIndex, new Timestamp(Long.parseLong(object.toString())));
                break;

            case Types.ARRAY:
                setArray(parameterIndex, (Array)object);
                break;

            case Types.BOOLEAN:
               // Unlike BIT, this writes the words true and false rather than a bit literal. The
               // same first-character rule applies.
               if (object instanceof Boolean)        
                    insertIntoParamValues(parameterIndex - 1, ((Boolean) object).booleanValue() ? "true" : "false");
                else {
                    String s = object.toString();
                    if (s.length() < 1)
                        insertIntoParamValues(parameterIndex - 1, "false");
                    else
                        insertIntoParamValues(parameterIndex - 1, (s.charAt(0) == '1') ? "true" : "false");
                }
                break;

            case Types.STRUCT:
            case Types.OTHER:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
                throw new SQLException("PreparedStatement.setObject cannot take argument");

            case Types.CLOB:
                setClob(parameterIndex, (Clob)object);
                break;

            case Types.REF:
                setRef(parameterIndex, (Ref)object);
                break;
        }
    }
    // Maps the runtime class to a target type. Boolean goes through the BIT path and so becomes
    // B'1' or B'0'. A java.util.Date that is none of the java.sql types is set as a timestamp.
    // Classes not listed fall through to BINARY and must then be a byte[].
    public void setObject(int parameterIndex, Object object) throws SQLException {
        if (object == null) {
            insertIntoParamValues(parameterIndex - 1, NULL);
        } else {
            if (object instanceof String) {
                setString(parameterIndex, object.toString());
            } else {
                // Date here is java.sql.Date. Timestamp is not a subclass of it, so the Date test
                // cannot catch timestamps.
                if (object instanceof BigDecimal) setObject(parameterIndex,object, Types.DECIMAL);
                else if (object instanceof Boolean) setObject(parameterIndex,object, Types.BIT);
                else if (object instanceof Integer) setObject(parameterIndex,object, Types.INTEGER);
                else if (object instanceof Long) setObject(parameterIndex,object, Types.BIGINT);
                else if (object instanceof Float) setObject(parameterIndex,object, Types.FLOAT);
                else if (object instanceof Double) setObject(parameterIndex,object, Types.DOUBLE);
                else if (object instanceof Short) setObject(parameterIndex,object, Types.SMALLINT);
                else if (object instanceof Byte) setObject(parameterIndex,object, Types.TINYINT);
                else if (object instanceof Date) setDate(parameterIndex, (Date)object);
                else if (object instanceof Time) setTime(parameterIndex, (Time)object);
                else if (object instanceof Timestamp) setTimestamp(parameterIndex, (Timestamp)object);
                else if (object instanceof java.util.Date) setTimestamp(parameterIndex, new Timestamp(((java.util.Date)object).getTime()));
                else if (object instanceof Clob) setClob(parameterIndex, (Clob)object);
                else if (object instanceof Blob) setBlob(parameterIndex, (Blob)object);
                else if (object instanceof Array) setArray(parameterIndex, (Array)object);
                else if (object instanceof Ref) setRef(parameterIndex, (Ref)object);
                else setObject(parameterIndex, object, Types.BINARY);
            }
        }
    }


    /**
     * Builds the SQL to send: an execute of the server side handle with the parameter values,
     * or the prepared SQL with each '?' replaced by its parameter value.
     */
    private String buildSQLString() {
        if ( serverSide ) {

            StringBuffer exe = new StringBuffer( 50 );
            exe.append("execute ");
            exe.append( statementHandle );

            // This builds execute <handle> with(v1,v2,...); for example, handle H with values 1
            // and 'a' gives execute H with(1,'a');. With no parameters set it is just execute H;.
            if ( paramValues != null && paramValues.size() > 0 ) {
                boolean notFirst = false;
                exe.append(" with(");
                for (int i = 0; i < paramValues.size(); i++) {
                    String val = (String)paramValues.elementAt(i);
                    if (notFirst) exe.append(',');

                    // Slots skipped by the padding in insertIntoParamValues hold null and are sent
                    // as NULL, so the value count always equals the highest index set.
                    exe.append(val == null ? NULL : val);
                    notFirst = true;
                }
                exe.append( ')' );
            }
            return exe.append( ';' ).toString();
        } else {

            // Client-side mode sends psql itself with the values spliced in, so psql must contain
            // one '?' per parameter, in order.
            StringBuffer sqlBuffer = new StringBuffer( psql );

            int sqlBufferindex = 0;

            if ( paramValues != null && paramValues.size() > 0 ) {
                for (int i = 0; i < paramValues.size(); i++) {
                    String val = (String)paramValues.elementAt(i);

                    // scan the sql buffer for the ?
                    while ( sqlBufferindex < sqlBuffer.length() && sqlBuffer.charAt( sqlBufferindex ) != '?' ) sqlBufferindex++;

                    // The client-side path consumes parameter i at the i-th '?' found after the
                    // previous replacement. A slot that was never set is written as the NULL
                    // literal.
                    String replacement = (val == null) ? NULL : val;
                    // This replaces the single '?' character with the literal text.
                    sqlBuffer.replace( sqlBufferindex, (sqlBufferindex + 1), replacement );
                    // continue scanning after the inserted value
                    sqlBufferindex += replacement.length();
                }
            }
            return sqlBuffer.toString();
        }
    }

    /**
     * Executes the prepared statement with the current parameter values.
     * @exception java.sql.SQLException thrown in case of engine error.
     * 
     * @see PreparedStatement#execute
     */
    public boolean execute() throws SQLException {
        // isSelect, fixed when the statement was constructed, tells the caller whether to expect a
        // result set.
        return super.executePrepared( buildSQLString(), isSelect );
    }

    /**
     * Executes the prepared query with the current parameter values.
     * @return java.sql.ResultSet the defaults are defined
     * @exception java.sql.SQLException thrown in case of engine error
     * 
     * @see PreparedStatement#executeQuery
     */
    public ResultSet executeQuery() throws SQLException {
        return super.executeQuery( buildSQLString() );
    }

    /** 
     * Executes the prepared update with the current parameter values.
     * @return int the number of rows affected by an update statement
     * @exception java.sql.SQLException thrown in case of engine error.
     * 
     * @see java.sql.PreparedStatement
     */
    public int executeUpdate() throws SQLException {
        return super.executeUpdate( buildSQLString() );
    }


    /**
     * Adds the statement with the current parameter values to the batch
     */
    public void addBatch() throws SQLException {
        // Parameters are substituted now, so the batch keeps the values current at this call even
        // if setters change them later.
        super.addBatch( buildSQLString() );
    }


    /**
     * insert the specified string in the specified index of the parameter values vector
     */
    private void insertIntoParamValues( int index, String value) throws SQLException {
        // The vector is created lazily. close and clearParameters set it back to null.
        if ( paramValues == null ) {
            paramValues = new Vector();
        }

        int iCurrent = paramValues.size();
        // This pads the vector with nulls up to and including index, so parameters can be set in
        // any order. From size 0, index 2 adds three nulls and then fills slot 2. An index below
        // the current size adds nothing and overwrites the slot. A parameterIndex of 0 or less
        // gives a negative index, and Vector.setElementAt throws ArrayIndexOutOfBoundsException.
        for (int i=0; i<index - iCurrent + 1; i++) {
            paramValues.addElement( null );
        }
        paramValues.setElementAt( value, index );
    }

    /** computes a time zone string for the timestamp types, with the offset tz has at time */
    private String getTimeZoneString( TimeZone tz, long time ) {
        char sign = '+';
        int zone = tz.getRawOffset();
        // The extra hour depends on whether the zone is in daylight time at the given time, the
        // moment of the value being formatted. It always adds exactly 3600000 ms.
        if ( tz.useDaylightTime() && tz.inDaylightTime( new Date(time) ) ) {
            zone += 3600000;
        }
        // The sign is split off first, so the hour and minute divisions work on a non-negative
        // number.
        if ( zone < 0 ) {
            zone = -zone;
            sign = '-';
        }

        // Offsets are in milliseconds. 19800000 gives 5 hours and 30 minutes, so +05:30. -18000000
        // gives -05:00.
        int hours = zone / 3600000;
        int minutes = (zone % 3600000) / 60000;

        String hr = String.valueOf(hours);
        String mn = String.valueOf(minutes);

        // This pads to two digits. Offsets of 10 hours or more are already two digits.
        if ( hr.length() < 2 ) {
            hr = '0' + hr;
        }

        if ( mn.length() < 2 ) {
            mn = '0' + mn;
        }

        return sign + hr + ':' + mn;
    }

    /**
     *  build a string in this format, and is passed to the engine X'45FF2400'
     */
    private String formatBit( byte[] b ) {
        char[] hexString = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // The capacity is exact: two hex digits per byte plus X, ' and '. An empty array gives
        // X''.
        StringBuffer sb = new StringBuffer( 2 * b.length + 3 );
        sb.append( "X'" );
        for (int i=0; i<b.length; i++) {
            // Masking maps a negative byte to 0..255, so the table index stays in range. For
            // example, -1 becomes 255, which is written as FF.
            int j = b[i] & 0xFF;
            sb.append( hexString[j / 16] );
            sb.append( hexString[j % 16] );
        }
        sb.append( "'" );
        return sb.toString();
    }

    /** doubles every single quote so the string can be used inside an SQL string literal */
    private String parseString(String s) {
        // Strings without a quote are returned as they are, without building a buffer.
        if (s.indexOf('\'') == -1) return s;
        int iIndex = 0;
        StringBuffer sb = new StringBuffer(s);

        // There cannot be more quotes than characters, so s.length() iterations are always enough.
        // The loop ends early once indexOf finds no further quote.
        for (int i=0; i<s.length(); i++) {
            iIndex = s.indexOf('\'', iIndex);
            if (iIndex == -1)   break;

            // i counts the quotes already inserted, so each quote found in the unchanged s sits i
            // places further right in sb. For a'b'c the quotes at 1 and 3 get inserts at 1 and 4,
            // giving a''b''c.
            sb.insert(iIndex + i, '\'');

            iIndex++;
        }
        return sb.toString();
    }


    @Override
    public boolean isClosed() throws SQLException {
        return super.isClosed();
    }


    @Override
    public void setPoolable(boolean poolable) throws SQLException {

    }


    @Override
    public boolean isPoolable() throws SQLException {
        return false;
    }


    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }


    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {

    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {

    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return null;
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {

    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {

    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {

    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {

    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {

    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {

    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {

    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {

    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {

    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {

    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {

    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {

    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {

    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {

    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {

    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {

    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {

    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {

    }

    @Override
    public void setRef(int parameterIndex, Ref ref) throws SQLException {

    }
}
