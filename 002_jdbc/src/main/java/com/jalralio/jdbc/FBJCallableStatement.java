/*
 * Runs JDBC stored-procedure and function calls by rewriting the call escape text into a script of
 * SQL statements. The constructor parses the call once into a name, an argument text and one value
 * slot per "?", and registerOutParameter records an SQL type for a slot. execute, executeQuery and
 * executeUpdate each send the script from buildSQLString, which declares one variable per OUT
 * slot, runs the call with those variables in place, and ends with values(...) over them. That
 * final row becomes callResultSet, and the getters by index read it through map, which
 * createOutputMap builds after execution. Name-based access and several JDBC 4 methods throw
 * SQLException.
 */
package com.jalralio.jdbc;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

public class FBJCallableStatement extends FBJPreparedStatement implements CallableStatement 
{	
	/**
	 * Taken from just after "call" up to the "(" and trimmed; buildSQLString writes it between
	 * double quotes.
	 */
	private String name;
	/**
	 * The argument text from the first "(" to the end, e.g. "(?, ?)"; buildSQLString replaces its
	 * "?" marks in order, one per entry of paramValues.
	 */
	private String parameters;
	/**
	 * One "?" entry per placeholder found in parameters. It stays null when the call has none,
	 * which makes registerOutParameter and getPlaceHolderIndex throw and makes buildSQLString
	 * append "()".
	 */
	private Vector specValues = null;
	/**
	 * Per slot, the SQL type text from registerOutParameter, or null for a slot that is only an
	 * input. The first registration creates it with one null per slot.
	 */
	private Vector outParamTypes = null;
	/**
	 * The row of OUT values after an execution; each execute method moves it to its row with
	 * next() right after creating it.
	 */
	private FBJResultSet callResultSet;

	/**
	 * True when the call text starts with "?", as in "? = call f(?)". That leading "?" lies before
	 * the "(" and so is not counted as a slot.
	 */
	private boolean isFunction;
	/**
	 * Set by registerOutParameter and not cleared by clearParameters, so later executions still
	 * read back an OUT row.
	 */
	private boolean isCallWithOutParams;
	/**
	 * Maps a 1-based parameter index to its column in the OUT row; index 0 and slots that are not
	 * OUT stay 0.
	 */
	private int map[];

	
	protected FBJCallableStatement(FBJConnection fbjdc, String sqlStatement, int resultSetType, int resultSetConcurrency ) throws SQLException
	{
		super(fbjdc, null, resultSetType, resultSetConcurrency, true);
		// The escape text is expected with its enclosing braces, because the first and last
		// characters are dropped: "{call p(?)}" is parsed as "call p(?)". The superclass gets no
		// SQL text, since each execution sends the script from buildSQLString.
		parseSQL(sqlStatement.substring(1, sqlStatement.length() - 1).trim());
	}

	public void close() throws SQLException
	{
		// Closes the OUT row first and drops the parsed state. After this, every getter by index
		// fails with "No ResultSet".
		if (callResultSet != null)
		{
			callResultSet.close();
			callResultSet = null;
		}
		metaData = null;
		name = null;
		specValues = null;
		outParamTypes = null;
		super.close();
	}
	
	/**
	 * Clears the bound values back to one null slot per placeholder, as parseSQL leaves them, so
	 * an OUT parameter that is not set again still has its slot.
	 */
	public void clearParameters() throws SQLException
	{
		super.clearParameters();
		// With no placeholders, specValues is null and paramValues is left as
		// super.clearParameters set it.
		if (specValues != null)
		{
			paramValues = new Vector();
			for (int i = 0; i < specValues.size(); i++)
				paramValues.add(null);
		}
	}

	/**
	 * Numbers the OUT slots in slot order as columns 1, 2, ... of the values(...) row. get(j++)
	 * tests slot j, and the assignment then uses the incremented j, so map is 1-based:
	 * outParamTypes [null, INTEGER, VARCHAR] gives map [0, 0, 1, 2], and parameter 3 reads column
	 * 2. With nothing registered it returns and leaves any earlier map.
	 */
	private void createOutputMap()
	{
		int column = 1;	
		
		if (outParamTypes == null)
			return;
		
		if (specValues != null && specValues.size() > 0)
		{
			map = new int[specValues.size() + 1];
			int j = 0;
			while (j < specValues.size())
				if (outParamTypes.get(j++) != null)
					map[j] = column++;
		}	
	}

	/**
	 * Only "?" marks at or after the first "(" become slots, each adding a null value and a "?"
	 * spec. Example: "? = call f(?, ?)" gives isFunction true, parameters "(?, ?)", two slots and,
	 * since "call" is found at 4 and 4 + 5 = 9, the name "f".
	 */
	private void parseSQL(String sql)
	{
		isFunction = sql.charAt(0) == '?';
		int index;
		if ((index = sql.indexOf('(')) != -1)
		{
			parameters = sql.substring(index);
			for (int k = 0; k < parameters.length(); k++)
				if (parameters.charAt(k) == '?')
				{
					if (specValues == null)
					{
						specValues = new Vector();
						paramValues = new Vector();
					}
					paramValues.add(null);
					specValues.add("?");
				}

			// The +5 skips "call", in any case, and the one character after it.
			name = sql.substring(sql.toLowerCase().indexOf("call") + 5, index).trim();
		} else
		{
			// Without "(" the name runs to the end of the text, and no slots are created.
			name = sql.substring(sql.toLowerCase().indexOf("call") + 5).trim();
		}
	}

	/**
	 * Passes scale -1, so VARCHAR becomes "VARCHAR(1000000)" and NUMERIC becomes "NUMERIC(19,0)".
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		registerOutParameter(parameterIndex, sqlType, -1);
	}

	/**
	 * scale gives the length or scale. A value of -1 selects the defaults below: 1000000 for lengths and
	 * scale 0. Types not listed keep the text "?".
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		// The JDBC type becomes the text used in the declare statement of buildSQLString. For
		// example, VARCHAR with scale 20 gives "VARCHAR(20)" and DECIMAL with scale 2 gives
		// "DECIMAL(38,2)".
		String type = "?";
		switch (sqlType)
		{
			case Types.BIT:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				type = (new StringBuilder()).append("BIT VARYING(").append(scale != -1 ? scale : 1000000).append(')')
						.toString();
				break;

			case Types.TINYINT:
				type = "TINYINT";
				break;

			case Types.SMALLINT:
				type = "SMALLINT";
				break;

			case Types.INTEGER:
				type = "INTEGER";
				break;

			case Types.BIGINT:
				type = "LONGINT";
				break;

			case Types.FLOAT:
				type = "FLOAT";
				break;

			case Types.REAL:
				type = "REAL";
				break;

			case Types.DOUBLE:
				type = "DOUBLE PRECISION";
				break;

			case Types.NUMERIC:
				type = (new StringBuilder()).append("NUMERIC(").append(19).append(',').append(scale != -1 ? scale : 0)
						.append(')').toString();
				break;

			case Types.DECIMAL:
				type = (new StringBuilder()).append("DECIMAL(38,").append(scale != -1 ? scale : 0).append(')').toString();
				break;

			case Types.BINARY:
				type = (new StringBuilder()).append("BIT(").append(scale != -1 ? scale : 1000000).append(')').toString();
				break;

			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				type = (new StringBuilder()).append("VARCHAR(").append(scale != -1 ? scale : 1000000).append(')').toString();
				break;

			case Types.CHAR:
				type = (new StringBuilder()).append("CHAR(").append(scale != -1 ? scale : 1000000).append(')').toString();
				break;

			case Types.DATE:
				type = "DATE";
				break;

			case Types.TIME:
				type = "TIME";
				break;

			case Types.TIMESTAMP:
				type = "TIMESTAMP";
				break;

			case Types.OTHER:
				type = "BLOB";
				break;

			case Types.CLOB:
				type = "CLOB";
				break;

			case Types.BLOB:
				type = "BLOB";
				break;

			case Types.JAVA_OBJECT:
			case Types.ARRAY:
			case Types.DISTINCT:
			case Types.STRUCT:
			case Types.REF:
				throw new SQLException("Not implemented yet");
		}
		// The type switch runs first, so an unsupported type is reported before this check finds
		// that the call has no placeholders.
		if (specValues == null)
			throw new SQLException("No place holder for actual value");
		if (outParamTypes == null)
		{
			outParamTypes = new Vector(specValues.size());
			for (int l = 0; l < specValues.size(); l++)
				outParamTypes.addElement(null);

		}
		// Registering the same index again replaces the earlier type. An index outside the slots
		// makes Vector.setElementAt throw ArrayIndexOutOfBoundsException.
		isCallWithOutParams = true;
		// parameterIndex is 1-based, and the slot is stored 0-based.
		outParamTypes.setElementAt(type, --parameterIndex);
	}

	/**
	 * The form with a type name always throws.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	/**
	 * Builds the whole script for one execution. Bound values are cast to String and spliced in as
	 * SQL text. For "{call p(?, ?)}" with slot 0 bound to the text "5" and slot 1 registered as
	 * INTEGER, the result is: declare "_V1" INTEGER; call "p"(5, :"_V1"); values(:"_V1");
	 */
	private String buildSQLString()
	{
		StringBuffer call = new StringBuffer(100);
		StringBuffer sql = new StringBuffer(100);
		String value = null;
		// The bound values stay as set for the next execute; the variable references go into this
		// copy.
		Vector paramValues = this.paramValues == null ? null : new Vector(this.paramValues);
		
		if (outParamTypes != null)
		{
			for (int i = 0; i < outParamTypes.size(); i++)
			{
				String type = (String) outParamTypes.elementAt(i);
				if (type != null)
				{
					// Variables are named by slot ("_V0", "_V1", ...), so each OUT slot has its
					// own variable.
					String varName = (new StringBuilder()).append("\"_V").append(i).append("\"").toString();
					sql.append("declare ");
					sql.append(varName);
					sql.append(" ");
					sql.append(type);
					sql.append("; ");
					
					// A value bound to the slot becomes the variable's initial value, and the text
					// "NULL" is cast to the declared type. The copy's slot then holds the variable
					// reference, so the call passes the variable.
					if (i < paramValues.size())
						value = (String) paramValues.elementAt(i);
					varName = (new StringBuilder()).append(":").append(varName).toString();
					paramValues.setElementAt(varName, i);
					if (value != null && !value.equals("?"))
					{
						sql.append("set ");
						sql.append(varName);
						sql.append("=");
						sql.append(value.equals("NULL") ? (new StringBuilder()).append(
								"cast(null as ").append(type).append(")").toString() : value);
						sql.append("; ");
					}
				}
			}
		}
		
		call.append("\"");
		call.append(name);
		call.append("\"");
		if (paramValues != null)
		{
			StringBuffer arguments = new StringBuffer(parameters);
			int position = 0;
			int k;
			// k starts at 1 only for a function whose copy holds more entries than there are "?"
			// marks in parameters. Otherwise every entry, from the first, fills the next "?".
			if(isFunction && paramValues.size() > specValues.size())
				k = 1;
			else
				k = 0;
			for (; k < paramValues.size(); k++)
			{
				Object obj = paramValues.elementAt(k);
				position = arguments.toString().indexOf("?", position);
				// Placeholders are filled left to right, each search starting after the value put in
				// before. A value never set becomes NULL.
				String argument = obj == null ? "NULL" : (String) obj;
				arguments.replace(position, position + 1, argument);
				position += argument.length();
			}

			call.append(arguments);
		}
		// A registered function result is assigned to its variable, which the closing values(...)
		// returns; otherwise the result comes back as a result set of its own.
		if (isFunction)
			sql.append(outParamTypes != null && outParamTypes.elementAt(0) != null ? "set " + paramValues.elementAt(0) + "=" : "values ");
		else
			sql.append("call ");
		sql.append(call);
		// When parsing found no "?", "()" follows the name.
		if (specValues == null)
			sql.append("()");
		if (outParamTypes != null)
		{
			boolean first = true;
			// The OUT variables are listed in slot order, which is the column order
			// createOutputMap assigns.
			sql.append("; values(");
			for (int j = 0; j < outParamTypes.size(); j++)
				if (outParamTypes.elementAt(j) != null)
				{
					if (!first)
						sql.append(", ");
					first = false;
					sql.append(paramValues.elementAt(j));
				}

			sql.append(")");
		}
		sql.append(";");
		return sql.toString();
	}

	/**
	 * Refers to the last getter call on the OUT row, and fails when there is no callResultSet.
	 */
	public boolean wasNull() throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.wasNull();
	}

	/**
	 * Batches go straight to the superclass without buildSQLString, so OUT slots and function
	 * results are refused before anything is sent.
	 */
	public int[] executeBatch() throws SQLException, BatchUpdateException
	{
		if (outParamTypes != null)
			throw new SQLException("CallableStatement.executeBatch does not allow OUT or INOUT parameters");
		if (isFunction)
		{
			throw new SQLException("CallableStatement.executeBatch does not allow stored functions");
		} else
		{
			return super.executeBatch();
		}
	}

	public boolean execute() throws SQLException
	{
		boolean result = super.execute(buildSQLString());
		if (isCallWithOutParams)
		{
			createOutputMap();
			// With a count of 1, the single result is the OUT row. It becomes callResultSet and is
			// moved to its row, clearResultSet is called, and false is returned so the caller is
			// told there is no result set.
			if (metaData.metaDataArrayCount() == 1)
			{
				callResultSet = (FBJResultSet) getResultSet();
				callResultSet.next();
				clearResultSet();
				return false;
			} else
			{
				// With more results, the last metadata is taken by getAndRemoveLastMetaData for
				// the OUT row, and true is returned for the earlier results.
				callResultSet = new FBJResultSet(this, metaData.getAndRemoveLastMetaData(), 0, null);
				callResultSet.next();
				return true;
			}
		} else
		{
			// Without OUT parameters, a function with more than one result is handled by
			// setLastResultSet. A count of zero gives false whatever the superclass returned.
			if (isFunction && metaData.metaDataArrayCount() > 1)
			{
				return setLastResultSet();
			}
			return metaData.metaDataArrayCount() == 0 ? false : result;
		}
	}

	public ResultSet executeQuery() throws SQLException
	{
		// The caller gets the superclass's result set; the OUT row is built separately from the
		// last metadata.
		ResultSet resultSet = super.executeQuery(buildSQLString());
		if(isCallWithOutParams)
		{
			createOutputMap();			
			callResultSet = new FBJResultSet(this, metaData.getAndRemoveLastMetaData(), 0, null);
			callResultSet.next();
		}
		
		return resultSet;
	}

	public int executeUpdate() throws SQLException
	{
		int updateCount = super.executeUpdate(buildSQLString());
		// Called before the check; it does nothing when no type was registered.
		createOutputMap();		
		if(isCallWithOutParams)
		{
			callResultSet = new FBJResultSet(this, metaData.getAndRemoveLastMetaData(), 0, null);
			callResultSet.next();
		}

		return updateCount;
	}

	/**
	 * Guards every getter by index. callResultSet is null before any execution with OUT parameters
	 * and after close.
	 */
	private void checkForCallResultSet() throws SQLException
	{
		if (callResultSet == null)
			throw new SQLException("No ResultSet");
	}

	/**
	 * Each getter by index reads column map[i] of the OUT row, so i is the same 1-based index
	 * passed to registerOutParameter. With map [0, 0, 1, 2], getString(3) reads column 2.
	 */
	public String getString(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getString(map[i]);
	}

	public boolean getBoolean(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getBoolean(map[i]);
	}

	public byte getByte(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getByte(map[i]);
	}

	public short getShort(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getShort(map[i]);
	}

	public int getInt(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getInt(map[i]);
	}

	public long getLong(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getLong(map[i]);
	}

	public float getFloat(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getFloat(map[i]);
	}

	public double getDouble(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getDouble(map[i]);
	}

	/**
	 * The scale j is not used; this reads the same value as getBigDecimal(i).
	 */
	public BigDecimal getBigDecimal(int i, int j) throws SQLException
	{
		return getBigDecimal(i);
	}

	public byte[] getBytes(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getBytes(map[i]);
	}

	public Date getDate(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getDate(map[i]);
	}

	public Time getTime(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getTime(map[i]);
	}

	public Timestamp getTimestamp(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getTimestamp(map[i]);
	}

	public Object getObject(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getObject(map[i]);
	}

	public BigDecimal getBigDecimal(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getBigDecimal(map[i]);
	}

	/**
	 * The parameter map hides the field, so the column comes from this.map.
	 */
	public Object getObject(int i, java.util.Map map) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getObject(this.map[i], map);
	}

	public Ref getRef(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getRef(map[i]);
	}

	public Blob getBlob(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getBlob(map[i]);
	}

	public Clob getClob(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getClob(map[i]);
	}

	public Array getArray(int i) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getArray(map[i]);
	}

	public Date getDate(int i, Calendar calendar) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getDate(map[i], calendar);
	}

	public Time getTime(int i, Calendar calendar) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getTime(map[i], calendar);
	}

	public Timestamp getTimestamp(int i, Calendar calendar) throws SQLException
	{
		checkForCallResultSet();
		return callResultSet.getTimestamp(map[i], calendar);
	}

	/**
	 * For a function, index 0 is refused and every other index is lowered by one. The first call
	 * fills paramValues with the "?" entries of specValues, so slots not yet set hold "?" rather
	 * than null.
	 */
	private int getPlaceHolderIndex(int parameterIndex) throws SQLException
	{
		if (isFunction)
		{
			if (parameterIndex == 0)
				throw new SQLException("Cannot access place holder for function result");
			else
				parameterIndex--;
		}
		if (specValues == null)
			throw new SQLException("No place holder for actual value");
		if (paramValues == null)
		{
			paramValues = new Vector(specValues.size());
			for (int j = 0; j < specValues.size(); j++)
				paramValues.addElement(specValues.elementAt(j));

		}
		// Returns the slot of the (n+1)-th "?", where n is the index after the function shift. For
		// a procedure with two slots, index 1 returns slot 1 and index 2 throws. For a function,
		// index 1 becomes 0 and returns slot 0.
		for (int k = 0; k < specValues.size(); k++)
			if (((String) specValues.elementAt(k)).equals("?") && --parameterIndex < 0)
				return k;

		throw new SQLException("No place holder for actual value");
	}

	/**
	 * Every method from here to the end of the class throws SQLException. This covers all
	 * name-based getters and setters and some index-based ones, such as getURL, getNString and
	 * getCharacterStream.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}
	
	public Array getArray(String parameterName) throws SQLException 
	{
		throw new SQLException("Not implemented yet");
	}
	
	public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}
	
	public Blob getBlob(String parameterName) throws SQLException                  
	{
		throw new SQLException("Not implemented yet");
	}
		
	public boolean getBoolean(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}
	public byte getByte(String parameterName) throws SQLException
{
		throw new SQLException("Not implemented yet");
	}
	public byte getBytes(String parameterName)[] throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}
	public Clob getClob(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public Date getDate(String parameterName) throws SQLException
{
		throw new SQLException("Not implemented yet");
	}

	public Date getDate(String parameterName,Calendar cal) throws SQLException
{
		throw new SQLException("Not implemented yet");
	}

	public double getDouble(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public int getInt(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public long getLong(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public float getFloat (String parameterName) throws SQLException  
	{
		throw new SQLException("Not implemented yet");
	}

	public Object getObject(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public Object getObject(String parameterName, Map map) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public Ref getRef(String parameterName) throws SQLException     
	{
		throw new SQLException("Not implemented yet");
	}

	public short getShort(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public String getString(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public Time getTime(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public Time getTime(String parameterName,Calendar cal) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public Timestamp getTimestamp(String parameterName,Calendar cal) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public URL getURL(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}
	
	public URL getURL(int parameterIndex) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setAsciiStream(String parameterName, java.io.InputStream in, int length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBigDecimal(String parameterName, java.math.BigDecimal in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBinaryStream(String parameterName, java.io.InputStream in, int length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBoolean(String parameterName, boolean in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setByte(String parameterName, byte in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBytes(String parameterName, byte in[]) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setCharacterStream(String parameterName, java.io.Reader in, int length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setDate(String parameterName, java.sql.Date in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setDate(String parameterName, java.sql.Date in, Calendar cal) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setDouble(String parameterName, double in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setFloat(String parameterName, float in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setInt(String parameterName, int in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setLong(String parameterName, long in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setNull(String parameterName, int in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setNull(String parameterName, int in, String sqlType) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setObject(String parameterName, Object in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setObject(String parameterName, Object in,int datatype) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setObject(String parameterName, Object in,int datatype, int scale) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setShort(String parameterName, short in) throws SQLException                      
	{
		throw new SQLException("Not implemented yet");
	}

	public void setString (String parameterName, String in) throws SQLException 
	{
		throw new SQLException("Not implemented yet");
	}

	public void setTime (String parameterName, java.sql.Time in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setTime (String parameterName, java.sql.Time in,Calendar cal) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setTimestamp (String parameterName, java.sql.Timestamp in) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setTimestamp (String parameterName, java.sql.Timestamp in,Calendar cal) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setURL (String parameterName, java.net.URL in) throws SQLException                 
	{
		throw new SQLException("Not implemented yet");
	}

	/**
	 * The row id, national-character, SQLXML and stream methods throw as well.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public RowId getRowId(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setNString(String parameterName, String value) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setNCharacterStream(String parameterName, java.io.Reader value, long length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setClob(String parameterName, java.io.Reader reader, long length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBlob(String parameterName, java.io.InputStream inputStream, long length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setNClob(String parameterName, java.io.Reader reader, long length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public NClob getNClob(int parameterIndex) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public NClob getNClob(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public String getNString(int parameterIndex) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public String getNString(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public java.io.Reader getNCharacterStream(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public java.io.Reader getCharacterStream(String parameterName) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setClob(String parameterName, Clob x) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setCharacterStream(String parameterName, java.io.Reader reader, long length) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setCharacterStream(String parameterName, java.io.Reader reader) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setNCharacterStream(String parameterName, java.io.Reader value) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setClob(String parameterName, java.io.Reader reader) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setBlob(String parameterName, java.io.InputStream inputStream) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public void setNClob(String parameterName, java.io.Reader reader) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	/**
	 * The typed getObject forms also throw, so conversion to a requested class is not offered.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		throw new SQLException("Not implemented yet");
	}
}
