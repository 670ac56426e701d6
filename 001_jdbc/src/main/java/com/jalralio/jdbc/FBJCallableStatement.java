package com.jalralio.jdbc;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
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

/**
 * 
 * A <code>CallableStatement</code> is used to execute SQL stored procedures.
 * A JDBC API escape clause provides a standard way to call stored procedures.
 * The escape syntax has two forms:
 * <pre>
 * {[?=] call <i>procedure-name</i>[(<i>arg1</i>,<i>arg2</i>, ...)]}
 * {[?=] call <i>function-name</i>[(<i>arg1</i>,<i>arg2</i>, ...)]}
 * </pre>
 *
 * Where <i>procedure-name</i> specifies a stored procedure
 * and <i>function-name</i> specifies a stored function.
 * Thus, for example,
 * <pre>
 * {call get_limit(?, ?, ?)}
 * {?= call get_max(?)}
 * </pre>
 * are correctly formed.
 *
 * <P>The CallableStatement inherits methods from
 *   PreparedStatement and Statement and the methods
 *   for setting parameters from PreparedStatement.
 *
 * Numbered parameters are mapped to unnumbered place holders (i.e. '?').
 *
 */
public class FBJCallableStatement extends FBJPreparedStatement
								   implements CallableStatement {

	/**
	 * Holds the single row of OUT values. After each execute it is already positioned on that row.
	 */
	private FBJResultSet callResultSet;				// A ResultSet with at least one row.
	/**
	 * One "?" entry per place holder inside the argument list. It stays null when the call has no
	 * place holders.
	 */
	private Vector specValues               = null; // Values and place holders for SQL update string
	/**
	 * Parallel to specValues: slot i holds the SQL type of OUT place holder i, and null for an IN
	 * place holder.
	 */
	private Vector outParamTypes            = null; // Parameter types for OUT parameters
	private String name;
	/**
	 * True for the "?= call" form, whose result is read as parameter 1.
	 */
	private boolean isFunction;
	/**
	 * Decides whether execute wraps the last result as callResultSet.
	 */
	private boolean isCallWithOutParams;
	
  /**
   * Creates a callable statement from an escape clause of the form '{...}'.
   * @exception SQLException
   */
  protected FBJCallableStatement (FBJConnection connection,
						 		  String sql,
						 		  int resultSetType,
						 		  int resultSetConcurrency) throws SQLException {
	// The SQL text passed here is null because buildSQLString() builds the statement text at
	// execute time.
	super(connection, null, resultSetType, resultSetConcurrency);
	
	// Strip the enclosing braces
	parseSQL(sql.substring(1, sql.length() - 1));
  }
  
  /**
   * Closes the result set holding the OUT parameters and releases
   * the resources of this statement.
   *
   * @exception SQLException */
  public void close() throws SQLException {
	// The OUT row is closed before the statement's own resources are released.
	if (callResultSet != null) {
	  callResultSet.close();
	  callResultSet = null;
	}

	metaData = null;
	name = null;
	specValues = null;
	outParamTypes = null;
	super.close();
  }
	
  private void parseSQL(String sql) {
	int index = 0;
 	// After the braces are stripped, a leading '?' marks "?= call". A function always yields a
 	// result row, so both flags are set.
 	isFunction = isCallWithOutParams = (sql.charAt(0) == '?');
 	
 	// Only text from '(' on is scanned, so the '?' of "?=" is never counted as a place holder.
 	if ((index = sql.indexOf('(')) != -1) {
 	  String parameters = sql.substring(index);
 	  
 	  for (int i = 0;  i < parameters.length();  i++) {
 	  	if (parameters.charAt(i) == '?') {
 	  	  if (specValues == null) {
 	  	  	specValues = new Vector();	
 	  	  }
 	  	  specValues.addElement("?");
 	  	}
 	  }
 	  
 	  // The +5 skips "call", in any case, and exactly one separator character. For example,
 	  // "?= call get_max(?)" yields the name get_max.
 	  name = sql.substring(sql.toLowerCase().indexOf("call") + 5, index);
 	  return;
 	}
 	
 	name = sql.substring(sql.toLowerCase().indexOf("call") + 5);
 	return;
  }
 
  /**
   * <P>Registers the type of an OUT parameter, using the default size or scale.
   * @exception SQLException
   */
  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
	// -1 selects the default precision or length chosen in the switch below.
	registerOutParameter(parameterIndex, sqlType, -1);
  }

  
  /**
   * <P>Registers the type of an OUT parameter; scale is used as size or scale
   * of the declared type, -1 selects the default.
   * @exception SQLException
   */
  public void registerOutParameter(int parameterIndex, int sqlType, int scale)
	 throws SQLException {
	String type = "?";
	
	// Maps the JDBC type to the type text used in the DECLARE of the OUT variable. BIGINT becomes
	// LONGINT.
	switch (sqlType) {
	  case Types.TINYINT:       {
		type = "TINYINT";
		break; }
	  case Types.SMALLINT:      {
		type = "SMALLINT";
		break; }
	  case Types.INTEGER:       {
		type = "INTEGER";
		break; }
	  case Types.BIGINT:        {
		type = "LONGINT";
		break; }
	  case Types.FLOAT:         {
		type = "FLOAT";
		break; }
	  case Types.REAL:          {
		type = "REAL";
		break; }
	  case Types.DOUBLE:        {
		type = "DOUBLE PRECISION";
		break; }
	  case Types.NUMERIC:       {
		// A scale of 2 gives NUMERIC(19,2); the default -1 gives NUMERIC(19,0).
		type = new StringBuffer().append("NUMERIC(19,").append(scale == -1 ? 0 : scale).append(')').toString();
		break; }
	  case Types.DECIMAL:       {
		type = new StringBuffer().append("DECIMAL(38,").append(scale == -1 ? 0 : scale).append(')').toString();
		break; }
	  case Types.CHAR:          {
		// For character and bit types the third argument is the length; -1 gives a length of
		// 1000000.
		type = new StringBuffer().append("CHAR(").append(scale == -1 ? 1000000 : scale).append(')').toString();
		break; }
	  case Types.VARCHAR:
	  case Types.LONGVARCHAR:   {
		type = new StringBuffer().append("VARCHAR(").append(scale == -1 ? 1000000 : scale).append(')').toString();
		break; }
	  case Types.DATE:          {
		type = "DATE";
		break; }
	  case Types.TIME:          {
		type = "TIME";
		break; }
	  case Types.TIMESTAMP:     {
		type = "TIMESTAMP";
		break; }
	  case Types.BINARY:        {
	  	type = new StringBuffer().append("BIT(").append(scale == -1 ? 1000000 : scale).append(')').toString();
		break; }
	  case Types.BIT:
	  case Types.VARBINARY:
	  case Types.LONGVARBINARY: {
		type = new StringBuffer().append("BIT VARYING(").append(scale == -1 ? 1000000 : scale).append(')').toString();
	    break; }
	  
	  case Types.OTHER: 		
	  case Types.BLOB:      	{ 
	    type = "BLOB";
	    break;	} 
	  case Types.CLOB:      	{ 
	  	type = "CLOB";
	    break;	}
	  case Types.JAVA_OBJECT:
	  case Types.DISTINCT:
	  case Types.STRUCT: 		
	  case Types.REF: 			
	  case Types.ARRAY: {
		throw new SQLException("Not implemented yet");}
	}

	// A function result has no variable: it is always the first value of the VALUES row, as
	// parseSQL already set isCallWithOutParams.
	if (isFunction && parameterIndex == 1) {
	  return;
	}
	// parameterIndex becomes 0-based here. An index without a place holder throws before anything
	// is changed.
	int index = getPlaceHolderIndex(--parameterIndex);

	// Created on first registration with one null slot per place holder, matching the size of
	// paramValues.
	if (outParamTypes == null) {
	  outParamTypes = new Vector(specValues.size());	
	  for (int i = 0;  i < specValues.size();  i++) {
		outParamTypes.addElement(null);
	  }
	}
	
	isCallWithOutParams = true;
	outParamTypes.setElementAt(type, index);
	
  }

  /**
   * <P>This version of registerOutParameter should be used for a user defined type.
   *
   * @exception SQLException
   */
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
	throw new SQLException("Not implemented yet");

  }

  // Builds the SQL call by adding parameter values to places holders
  // and prefixing it with the OUT parameter declarations and
  // suffixing it with a query requesting the OUT parameter values
  private String buildSQLString() {
	String sql = "";
	String call;
	// The bound values stay as set for the next execute; the variable references go into this
	// copy.
	Vector paramValues = this.paramValues == null ? null : new Vector(this.paramValues);
	
	if (outParamTypes != null) {
	  for (int i = 0;   i < outParamTypes.size();   i++) {
	  	String type;
		if ((type = (String)outParamTypes.elementAt(i)) != null) {
	  	  String varName = new StringBuffer().append("\"_V").append(i).append("\"").toString();
		  // paramValues cannot be null here: registerOutParameter calls getPlaceHolderIndex, which
		  // creates it.
		  String value = (String)paramValues.elementAt(i);
		  sql = new StringBuffer().append(sql).append("DECLARE ").append(varName).append(" ").append(type).append("; ").toString();
		  // A value set before execute makes the parameter INOUT, and it is assigned to the
		  // variable first. "NULL" is cast to the declared type so the SET is typed.
		  if (value != null && !value.equals("?")) {
		  	varName = new StringBuffer().append(":").append(varName).toString();
		  	sql = new StringBuffer().append(sql).append("SET ").append(varName).append(" = ").append(value.equals("NULL") ? new StringBuffer().append("CAST(NULL AS ").append(type).append(")").toString() : value).append("; ").toString();
		  	// The slot now refers to the host variable, so the call passes the variable instead of
		  	// the value.
		  	paramValues.setElementAt(varName, i);
		  } else {
		  	varName = new StringBuffer().append(":").append(varName).toString();
		  	paramValues.setElementAt(varName, i);
		  }
		}
	  }
	}
	
	call = new StringBuffer().append("\"").append(name).append("\"").append("(").toString();
	
	if (paramValues != null) {
	  boolean first = true;
	  for (int i = 0;   i < paramValues.size();   i++) {
	  	String value = (String)paramValues.elementAt(i);
	  	if (!first) {
	  	  call = new StringBuffer().append(call).append(", ").toString();
	  	}
	  	first = false;
	  	// Parameters never set are passed as NULL.
	  	call = new StringBuffer().append(call).append((value == null ? "NULL" : value)).toString();
	  }
	}
	
	call = new StringBuffer().append(call).append(")").toString();
	
	// A function is called inside VALUES, so its result is the first column, matching parameter 1.
	if (isFunction) {
	  sql = new StringBuffer().append(sql).append("VALUES").append("(").append(call).toString();
	  if (outParamTypes != null) {
	  	sql = new StringBuffer().append(sql).append(", ").toString();
	  }
	} else {
	  if (outParamTypes != null) {
	  	// OUT values of a procedure are read back by a VALUES following the CALL.
	  	sql = new StringBuffer().append(sql).append("CALL ").append(call).append("; ").append("VALUES").append("(").toString();
	  } else {
	  	sql = new StringBuffer().append(sql).append("CALL ").append(call).toString();
	  }
	}
	
	// Variables are listed in place holder order, after any function result.
	if (outParamTypes != null) {
	  boolean first = true;
	  for (int i = 0;   i < outParamTypes.size();   i++) {
		if (outParamTypes.elementAt(i) != null) {
		  if (!first) {
			sql = new StringBuffer().append(sql).append(", ").toString();
		  }
		  first = false;
		  sql = new StringBuffer().append(sql).append(paramValues.elementAt(i)).toString();
		}
	  }
	  sql = new StringBuffer().append(sql).append(")").toString();
	} else if (isFunction) {
	  sql = new StringBuffer().append(sql).append(")").toString();
	}
	
	sql = new StringBuffer().append(sql).append(";").toString();
	
	return sql;
  }

  /**
   * <P>Reports whether the last OUT parameter read had the value SQL NULL.
   * @exception SQLException
   */
  public boolean wasNull() throws SQLException {
	checkForCallResultSet();
	return callResultSet.wasNull();
  }

  /**
   * <P>Batches may neither contain OUT or INOUT parameters nor stored functions.
   * @exception SQLException
   */
  public int[] executeBatch() throws SQLException, BatchUpdateException {
	// A batch produces no OUT row to read, so OUT parameters and functions are rejected up front.
	if (outParamTypes != null) {
	  throw new SQLException("CallableStatement.executeBatch does not allow OUT or INOUT parameters");
	}
	if (isFunction) {
	  throw new SQLException("CallableStatement.executeBatch does not allow stored functions");
	}
	return super.executeBatch();
  }

  /**
   * <P>The values of the OUT parameters (including those returned by result parameters)
   * are available after execution.
   *
   * <P>Note that setValues() and setXXX() methods should be called before
   * execute().
   * @exception SQLException
   */
  public boolean execute() throws SQLException {
	// The VALUES query is the last statement in the built text, so its metadata is the last entry.
	boolean value = super.execute(buildSQLString());

	if (isCallWithOutParams) {
	  // Removing that entry keeps the OUT row from being reported as a result of the statement
	  // itself.
	  callResultSet = new FBJResultSet(this, metaData.getAndRemoveLastMetaData(), 0, null);
	  callResultSet.next();  // Position on the row holding the OUT parameters
	}
	// If only the OUT row produced a result, execute reports no result set.
	return metaData.metaDataArrayCount() == 0 ? false : value;
  }

  /**
   * <P>Note that setValues() and setXXX() methods should be called before
   * executeQuery().
   * @exception SQLException if error getting the result set
   * @return a ResultSet object
   */
  public ResultSet executeQuery() throws SQLException {
	ResultSet rs = super.executeQuery(buildSQLString());

	if (isCallWithOutParams) {
	  callResultSet = new FBJResultSet(this, metaData.getAndRemoveLastMetaData(), 0, null);
	  callResultSet.next();  // Position on the row holding the OUT parameters
	}

	return rs;
  }

  /**
   * <P>In the case of stored procedures that return no results, executeUpdate should be used.
   * @exception SQLException */
  public int executeUpdate() throws SQLException {
	int value = super.executeUpdate(buildSQLString());
	if (isCallWithOutParams) {
	  callResultSet = new FBJResultSet(this, metaData.getAndRemoveLastMetaData(), 0, null);
	  callResultSet.next();  // Position on the row holding the OUT parameters
	}
	return value;
  }
 
  /**
   * Any getXXX before an execute that produced an OUT row throws.
   */
  private void checkForCallResultSet() throws SQLException {
	if ( callResultSet == null) {
	  throw new SQLException("No ResultSet");
	}
  }

  /**
   * Maps a parameter number to its column in the OUT row, which holds a function result first and
   * then the registered OUT parameters in place holder order. An unregistered parameter gives 0.
   */
  private int getColumn(int parameterIndex) throws SQLException {
	if (isFunction && parameterIndex == 1) {
	  return 1;
	}
	int index = getPlaceHolderIndex(parameterIndex - 1);
	if (outParamTypes == null || outParamTypes.elementAt(index) == null) {
	  return 0;
	}
	int column = isFunction ? 1 : 0;
	for (int i = 0;  i <= index;  i++) {
	  if (outParamTypes.elementAt(i) != null) {
		column++;
	  }
	}
	return column;
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @exception SQLException
   */
  public String getString(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getString(getColumn(parameterIndex));
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @exception SQLException
   */
  public boolean getBoolean(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getBoolean(getColumn(parameterIndex));
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return byte
   * @exception SQLException
   */
  public byte getByte(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getByte(getColumn(parameterIndex));
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   *
   * @return short
   * @exception SQLException
   */
  public short getShort(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getShort(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return int
   * @exception SQLException
   */
  public int getInt(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getInt(getColumn(parameterIndex));
  }
  
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return long
   * @exception SQLException
   */
  public long getLong(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getLong(getColumn(parameterIndex));
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return float
   * @exception SQLException
   */
  public float getFloat(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getFloat(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return double
   * @exception SQLException
   */
  public double getDouble(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getDouble(getColumn(parameterIndex));
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *@param scale ignored
   *
   * @return BigDecimal
   * @exception SQLException
   */
  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
	// scale is ignored; the value keeps the scale returned by the server.
	return getBigDecimal(parameterIndex);
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   *
   * @return byte[]
   * @exception SQLException
   */
  public byte[] getBytes(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getBytes(getColumn(parameterIndex));
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   *
   * @return java.sql.Date
   * @exception SQLException */
  public Date getDate(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getDate(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Time Object
   * @exception SQLException
   */
  public Time getTime(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getTime(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Timestamp Object
   * @exception SQLException */
  public Timestamp getTimestamp(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getTimestamp(getColumn(parameterIndex));
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.lang.Object
   * @exception SQLException
   */
  public Object getObject(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getObject(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Array
   * @exception SQLException
   */
  public Array getArray(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getArray(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Blob
   * @exception SQLException
   */
  public Blob getBlob(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getBlob(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Clob
   * @exception SQLException
   */
  public Clob getClob(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getClob(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Ref
   * @exception SQLException
   */
  public Ref getRef(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getRef(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return BigDecimal
   * @exception SQLException
   */
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getBigDecimal(getColumn(parameterIndex));
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Date
   * @exception SQLException
   */
  public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getDate(getColumn(parameterIndex), cal);
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Time Object
   * @exception SQLException
   */
  public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getTime(getColumn(parameterIndex), cal);
  }
  
  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.sql.Timestamp Object
   * @exception SQLException
   */
  public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getTimestamp(getColumn(parameterIndex), cal);
  }

  /**
   * <P>However, call getXXX() immediately after you execute the stored procedure.
   *
   * <P>JDBC supports this because, for some DBMS's, the return type of a
   * procedure or function may be unknown.
   *
   * <P>A return parameter should be registered before it is used.
   *
   * @return java.lang.Object
   * @exception SQLException
   */
  public Object getObject(int parameterIndex, Map map) throws SQLException {
	checkForCallResultSet();
	return callResultSet.getObject(getColumn(parameterIndex), map);
  }

	// Maps a parameter number to the index of its place holder.
	private int getPlaceHolderIndex(int parameterIndex) throws SQLException {
		// For a function, index 0 is the result, which has no place holder, so the arguments shift
		// down by one.
		if (isFunction) {
		  if (parameterIndex == 0) {
		  	throw new SQLException("Cannot access place holder for function result");
		  }
		  parameterIndex--;
		}
		
		if (specValues == null) {
		  throw new SQLException("No place holder for actual value");
		}
		
		// Every slot starts as "?", which buildSQLString treats as having no value.
		if (paramValues == null) { /* From preparedStatement */
		  paramValues = new Vector(specValues.size());
		  for (int i = 0;  i < specValues.size();  i++) {
			paramValues.addElement(specValues.elementAt(i));
		  }
		}
		
		// Returns the position of the (parameterIndex+1)-th "?". For "?= call f(?, ?)", parameter
		// 3 maps to place holder 1.
		for (int i = 0;  i < specValues.size();  i++) {
		  String value = (String)specValues.elementAt(i);
		  if (value.equals("?")) {
			if (--parameterIndex < 0) {
		  	  return i;
			}
		  }
		}
		
		// Reached when the index exceeds the number of place holders.
		throw new SQLException("No place holder for actual value");
  }
}
