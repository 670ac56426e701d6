/*
 * Answers JDBC's questions about the database behind one FBJConnection. Six methods read real
 * data: getCatalogs, getSchemas, getTableTypes, getTables, getColumns and getPrimaryKeys. Each
 * builds its SELECT in a StringBuffer and collects arguments in a Vector through where(), then
 * hands both to query(), which appends ORDER BY, binds the arguments as strings in order and runs
 * the statement on the connection. The WHERE or AND choice is made by testing whether the Vector
 * is empty, so the written conditions and the bound values stay in step only if every condition
 * goes through that test. Most other methods return fixed answers, or values read from the
 * connection or from FBJDriver.
 */
package com.jalralio.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Describes the database of a connection. Catalogs, schemas, tables, columns and primary keys are
 * read through the connection's own prepared statements from the server's INFORMATION_SCHEMA
 * views, labelled as JDBC names them; patterns and names are passed as parameters.
 */
public class FBJDatabaseMetaData implements DatabaseMetaData
{
	/**
	 * Runs every metadata query through its prepareStatement, and supplies the URL, the user
	 * property and the server version that the identity methods report.
	 */
	private FBJConnection connection;
	// a column that has no value here, e.g. NONE + "REMARKS"
	private static final String NONE = "CAST(NULL AS VARCHAR(1)) AS ";
	/**
	 * Typed null for integer columns that JDBC requires but the views do not hold. For example,
	 * NO_INT + "BUFFER_LENGTH" yields CAST(NULL AS INTEGER) AS BUFFER_LENGTH.
	 */
	private static final String NO_INT = "CAST(NULL AS INTEGER) AS ";
	/**
	 * The caller's pattern is bound to the ?, and a backslash inside it escapes % or _. The Java
	 * literal "\\" is one backslash, which matches getSearchStringEscape.
	 */
	private static final String LIKE = " LIKE ? ESCAPE '\\'";

	/**
	 * Protected, so instances come from code in this package with the connection they describe.
	 */
	protected FBJDatabaseMetaData(FBJConnection connection) {
		this.connection = connection;
	}

	/**
	 * Adds condition to the WHERE clause when value is not null, with value as its parameter.
	 */
	private void where( StringBuffer sql, Vector<String> params, String condition, String value ) {
		// A null value means no filter, so neither the condition nor a parameter is added. An
		// empty string is still added and matches only empty names.
		if ( value == null ) return;
		// The first condition opens the WHERE clause and later ones join with AND. For example,
		// getSchemas(null, "APP%") yields " WHERE SCHEMA_NAME LIKE ? ESCAPE '\'" with the single
		// parameter "APP%".
		sql.append( params.isEmpty() ? " WHERE " : " AND " ).append( condition );
		params.addElement( value );
	}

	/**
	 * Appends ORDER BY to the caller's buffer itself, so the buffer must not be used again
	 * afterwards. The order argument lists select-list positions, not names.
	 */
	private ResultSet query( StringBuffer sql, Vector<String> params, String order ) throws SQLException {
		PreparedStatement ps = connection.prepareStatement( sql.append( " ORDER BY " ).append( order ).toString() );
		// JDBC parameters count from 1, so the value collected at index i goes to placeholder i +
		// 1. Every value is bound with setString, including the mapped table types.
		for ( int i = 0; i < params.size(); i++ ) ps.setString( i + 1, params.elementAt( i ) );
		return ps.executeQuery();
	}

	public ResultSet getCatalogs() throws SQLException {
		// SCHEMATA has one row per schema, so DISTINCT is needed to list a catalog once however
		// many schemas it holds. The empty Vector means no WHERE clause.
		return query( new StringBuffer( "SELECT DISTINCT CATALOG_NAME AS TABLE_CAT FROM INFORMATION_SCHEMA.SCHEMATA" ), new Vector<String>(), "1" );
	}

	public ResultSet getSchemas() throws SQLException {
		// Null for both arguments adds no filter, so every schema in every catalog is listed.
		return getSchemas( null, null );
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		StringBuffer sql = new StringBuffer( "SELECT SCHEMA_NAME AS TABLE_SCHEM, CATALOG_NAME AS TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA" );
		Vector<String> params = new Vector<String>();
		where( sql, params, "CATALOG_NAME = ?", catalog );
		where( sql, params, "SCHEMA_NAME" + LIKE, schemaPattern );
		// Sorts by position 2 (TABLE_CATALOG) and then position 1 (TABLE_SCHEM), the order JDBC
		// gives for getSchemas.
		return query( sql, params, "2, 1" );
	}

	// The views report a table as BASE TABLE, which JDBC calls TABLE.
	public ResultSet getTableTypes() throws SQLException {
		// DISTINCT collapses the one-row-per-table view into one row per type name, after BASE
		// TABLE has been renamed.
		return query( new StringBuffer( "SELECT DISTINCT CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END AS TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES" ), new Vector<String>(), "1" );
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// The five NONE columns fill REMARKS through REF_GENERATION with typed nulls, so the
		// result carries the ten columns JDBC lists for getTables.
		StringBuffer sql = new StringBuffer( "SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, " +
			"CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END AS TABLE_TYPE, " + NONE + "REMARKS, " +
			NONE + "TYPE_CAT, " + NONE + "TYPE_SCHEM, " + NONE + "TYPE_NAME, " + NONE + "SELF_REFERENCING_COL_NAME, " +
			NONE + "REF_GENERATION FROM INFORMATION_SCHEMA.TABLES" );
		Vector<String> params = new Vector<String>();
		where( sql, params, "TABLE_CATALOG = ?", catalog );
		where( sql, params, "TABLE_SCHEMA" + LIKE, schemaPattern );
		where( sql, params, "TABLE_NAME" + LIKE, tableNamePattern );
		// A null array adds no type filter, so tables of every type are returned.
		if ( types != null ) {
			// Repeats where()'s empty test, so the IN list opens the clause or joins earlier
			// conditions correctly.
			sql.append( params.isEmpty() ? " WHERE " : " AND " ).append( "TABLE_TYPE IN (" );
			for ( int i = 0; i < types.length; i++ ) {
				// Writes one placeholder per requested type. For example, {"TABLE", "VIEW"} writes
				// "TABLE_TYPE IN (?, ?)" and binds "BASE TABLE" and "VIEW".
				sql.append( i == 0 ? "?" : ", ?" );
				// The filter compares against the raw view column, not the CASE alias, so JDBC's
				// TABLE must be turned back into BASE TABLE. Other names pass through unchanged.
				params.addElement( "TABLE".equals( types[i] ) ? "BASE TABLE" : types[i] );
			}
			sql.append( ')' );
		}
		// Sorts by TABLE_TYPE, then catalog, schema and name, the order JDBC specifies for
		// getTables.
		return query( sql, params, "4, 1, 2, 3" );
	}

	// DATA_TYPE follows the type mapping of FBJResultSetMetaData.
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		// The Types constants are joined in as numbers, so the server itself returns JDBC type
		// codes. AND binds tighter than OR, so the first branch means BOOLEAN, or BIT of length 1.
		// That branch comes before the plain BIT branch, so only a longer BIT reaches BINARY. Any
		// type not listed becomes OTHER. COLUMN_SIZE takes the character length and falls back to
		// the numeric precision. NULLABLE uses this interface's columnNoNulls and columnNullable
		// constants. The empty IS_AUTOINCREMENT and IS_GENERATEDCOLUMN values are JDBC's way of
		// saying unknown.
		StringBuffer sql = new StringBuffer( "SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, CASE" +
			" WHEN DATA_TYPE = 'BOOLEAN' OR DATA_TYPE = 'BIT' AND CHARACTER_MAXIMUM_LENGTH = 1 THEN " + Types.BIT +
			" WHEN DATA_TYPE = 'INTEGER' THEN " + Types.INTEGER + " WHEN DATA_TYPE = 'SMALLINT' THEN " + Types.SMALLINT +
			" WHEN DATA_TYPE = 'TINYINT' THEN " + Types.TINYINT + " WHEN DATA_TYPE IN ('BIGINT', 'LONGINT') THEN " + Types.BIGINT +
			" WHEN DATA_TYPE = 'FLOAT' THEN " + Types.FLOAT + " WHEN DATA_TYPE = 'REAL' THEN " + Types.REAL +
			" WHEN DATA_TYPE IN ('DOUBLE', 'DOUBLE PRECISION') THEN " + Types.DOUBLE +
			" WHEN DATA_TYPE = 'NUMERIC' THEN " + Types.NUMERIC + " WHEN DATA_TYPE = 'DECIMAL' THEN " + Types.DECIMAL +
			" WHEN DATA_TYPE = 'CHARACTER' THEN " + Types.CHAR + " WHEN DATA_TYPE = 'CHARACTER VARYING' THEN " + Types.VARCHAR +
			" WHEN DATA_TYPE = 'BIT' THEN " + Types.BINARY + " WHEN DATA_TYPE = 'BIT VARYING' THEN " + Types.VARBINARY +
			" WHEN DATA_TYPE = 'DATE' THEN " + Types.DATE + " WHEN DATA_TYPE IN ('TIME', 'TIME WITH TIME ZONE') THEN " + Types.TIME +
			" WHEN DATA_TYPE IN ('TIMESTAMP', 'TIMESTAMP WITH TIME ZONE') THEN " + Types.TIMESTAMP +
			" WHEN DATA_TYPE = 'CLOB' THEN " + Types.CLOB + " WHEN DATA_TYPE = 'BLOB' THEN " + Types.BLOB +
			" ELSE " + Types.OTHER + " END AS DATA_TYPE, DATA_TYPE AS TYPE_NAME, " +
			"COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION) AS COLUMN_SIZE, " + NO_INT + "BUFFER_LENGTH, " +
			"NUMERIC_SCALE AS DECIMAL_DIGITS, NUMERIC_PRECISION_RADIX AS NUM_PREC_RADIX, " +
			"CASE IS_NULLABLE WHEN 'NO' THEN " + columnNoNulls + " ELSE " + columnNullable + " END AS NULLABLE, " +
			NONE + "REMARKS, COLUMN_DEFAULT AS COLUMN_DEF, " + NO_INT + "SQL_DATA_TYPE, " + NO_INT + "SQL_DATETIME_SUB, " +
			"CHARACTER_OCTET_LENGTH AS CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, " + NONE + "SCOPE_CATALOG, " +
			NONE + "SCOPE_SCHEMA, " + NONE + "SCOPE_TABLE, CAST(NULL AS SMALLINT) AS SOURCE_DATA_TYPE, " +
			"'' AS IS_AUTOINCREMENT, '' AS IS_GENERATEDCOLUMN FROM INFORMATION_SCHEMA.COLUMNS" );
		Vector<String> params = new Vector<String>();
		where( sql, params, "TABLE_CATALOG = ?", catalog );
		where( sql, params, "TABLE_SCHEMA" + LIKE, schemaPattern );
		where( sql, params, "TABLE_NAME" + LIKE, tableNamePattern );
		where( sql, params, "COLUMN_NAME" + LIKE, columnNamePattern );
		// Position 17 is ORDINAL_POSITION: counting the select list from TABLE_CAT at 1,
		// CHAR_OCTET_LENGTH falls at 16. Rows are sorted by catalog, schema, table and then column
		// order.
		return query( sql, params, "1, 2, 3, 17" );
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		// Joining usage rows to their constraint on all three name parts keeps same-named
		// constraints in other schemas apart. KEY_SEQ is the column's position within the key.
		StringBuffer sql = new StringBuffer( "SELECT K.TABLE_CATALOG AS TABLE_CAT, K.TABLE_SCHEMA AS TABLE_SCHEM, K.TABLE_NAME, " +
			"K.COLUMN_NAME, K.ORDINAL_POSITION AS KEY_SEQ, K.CONSTRAINT_NAME AS PK_NAME " +
			"FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K " +
			"ON K.CONSTRAINT_CATALOG = T.CONSTRAINT_CATALOG AND K.CONSTRAINT_SCHEMA = T.CONSTRAINT_SCHEMA " +
			"AND K.CONSTRAINT_NAME = T.CONSTRAINT_NAME" );
		Vector<String> params = new Vector<String>();
		where( sql, params, "T.CONSTRAINT_TYPE = ?", "PRIMARY KEY" );
		where( sql, params, "K.TABLE_CATALOG = ?", catalog );
		where( sql, params, "K.TABLE_SCHEMA = ?", schema );
		where( sql, params, "K.TABLE_NAME = ?", table );
		// Sorts by position 4, COLUMN_NAME, as JDBC orders getPrimaryKeys.
		return query( sql, params, "4" );
	}

	// identity
	public Connection getConnection() throws SQLException { return connection; }
	/**
	 * Gives the URL string kept by the connection.
	 */
	public String getURL() throws SQLException { return connection.getURL(); }
	/**
	 * Reads the "user" property from the connection's url field, so the result is null when that
	 * property was not given.
	 */
	public String getUserName() throws SQLException { return connection.url.getProperty( "user" ); }
	public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
	public String getDatabaseProductName() throws SQLException { return null; }
	/**
	 * Reports the version string the connection keeps for the server it reached.
	 */
	public String getDatabaseProductVersion() throws SQLException { return connection.getServerVersion(); }
	public int getDatabaseMajorVersion() throws SQLException { return 0; }
	public int getDatabaseMinorVersion() throws SQLException { return 0; }
	public String getDriverName() throws SQLException { return FBJDriver.class.getName(); }
	/**
	 * A new FBJDriver instance is created only to read its version string.
	 */
	public String getDriverVersion() throws SQLException { return new FBJDriver().getDriverVersion(); }
	/**
	 * Read from static fields of FBJDriver, so no instance is needed.
	 */
	public int getDriverMajorVersion() { return FBJDriver.major_version; }
	public int getDriverMinorVersion() { return FBJDriver.minor_version; }
	public int getJDBCMajorVersion() throws SQLException { return 4; }
	public int getJDBCMinorVersion() throws SQLException { return 2; }
	// server errors carry the SQLSTATE of their message template
	public int getSQLStateType() throws SQLException { return sqlStateSQL; }

	// transactions: the levels FBJConnection.setTransactionIsolation accepts, serializable by default
	public boolean supportsTransactions() throws SQLException { return true; }
	public boolean supportsMultipleTransactions() throws SQLException { return true; }
	public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_SERIALIZABLE; }
	/**
	 * Returns true for the four standard levels and FBJConnection.TRANSACTION_VERSIONED. Any other
	 * number, including Connection.TRANSACTION_NONE, gives false.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		switch ( level ) {
			case Connection.TRANSACTION_READ_UNCOMMITTED:
			case Connection.TRANSACTION_READ_COMMITTED:
			case Connection.TRANSACTION_REPEATABLE_READ:
			case Connection.TRANSACTION_SERIALIZABLE:
			case FBJConnection.TRANSACTION_VERSIONED:
				return true;
			default:
				return false;
		}
	}

	// result sets: the types and concurrencies FBJConnection.createStatement accepts
	public boolean supportsResultSetType(int type) throws SQLException {
		// All three JDBC result set types are accepted, so only an unknown constant gives false.
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE || type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		// A known type with either read-only or updatable concurrency is accepted. An unknown type
		// makes the pair false whatever the concurrency.
		return supportsResultSetType( type ) && ( concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE );
	}
	public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	/**
	 * HOLD_CURSORS_OVER_COMMIT gives false, which agrees with supportsOpenCursorsAcrossCommit.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public boolean supportsBatchUpdates() throws SQLException { return true; }
	public boolean supportsMultipleResultSets() throws SQLException { return true; }
	public boolean supportsSelectForUpdate() throws SQLException { return true; }
	public boolean supportsPositionedDelete() throws SQLException { return true; }
	public boolean supportsPositionedUpdate() throws SQLException { return true; }
	public boolean supportsStoredProcedures() throws SQLException { return true; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return true; }

	// identifiers: unquoted names are stored in upper case, quoted ones as written
	public boolean storesUpperCaseIdentifiers() throws SQLException { return true; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	/**
	 * The double quote is also the character FBJResultSet puts around table and column names in
	 * the SQL it builds for updates.
	 */
	public String getIdentifierQuoteString() throws SQLException { return "\""; }
	/**
	 * The same backslash is the character the LIKE clause in these queries declares as its ESCAPE.
	 */
	public String getSearchStringEscape() throws SQLException { return "\\"; }
	public String getSchemaTerm() throws SQLException { return "schema"; }
	public String getCatalogTerm() throws SQLException { return "catalog"; }
	public String getProcedureTerm() throws SQLException { return "procedure"; }
	public String getCatalogSeparator() throws SQLException { return "."; }
	/**
	 * Together with the "." separator, a qualified name reads as catalog.name, catalog first.
	 */
	public boolean isCatalogAtStart() throws SQLException { return true; }

	// the SQL-92 entry level the queries above use
	public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
	public boolean supportsColumnAliasing() throws SQLException { return true; }
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	public boolean supportsLikeEscapeClause() throws SQLException { return true; }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
	public boolean supportsNonNullableColumns() throws SQLException { return true; }
	public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
	public boolean supportsGroupBy() throws SQLException { return true; }
	public boolean supportsUnion() throws SQLException { return true; }
	public boolean supportsUnionAll() throws SQLException { return true; }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
	public boolean supportsSubqueriesInExists() throws SQLException { return true; }
	public boolean supportsSubqueriesInIns() throws SQLException { return true; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }

	// not supported
	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean allTablesAreSelectable() throws SQLException { return false; }
	public boolean nullsAreSortedHigh() throws SQLException { return false; }
	public boolean nullsAreSortedLow() throws SQLException { return false; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public boolean usesLocalFiles() throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }
	/**
	 * These return null rather than a comma-separated list, so callers must check for null before
	 * splitting.
	 */
	public String getSQLKeywords() throws SQLException { return null; }
	public String getNumericFunctions() throws SQLException { return null; }
	public String getStringFunctions() throws SQLException { return null; }
	public String getSystemFunctions() throws SQLException { return null; }
	public String getTimeDateFunctions() throws SQLException { return null; }
	public String getExtraNameCharacters() throws SQLException { return null; }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsConvert() throws SQLException { return false; }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
	public boolean supportsOrderByUnrelated() throws SQLException { return false; }
	public boolean supportsGroupByUnrelated() throws SQLException { return false; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	public boolean supportsOuterJoins() throws SQLException { return false; }
	public boolean supportsFullOuterJoins() throws SQLException { return false; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
	/**
	 * JDBC reads 0 in these limits as no limit or an unknown limit.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	public int getMaxCharLiteralLength() throws SQLException { return 0; }
	public int getMaxColumnNameLength() throws SQLException { return 0; }
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 0; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 0; }
	public int getMaxProcedureNameLength() throws SQLException { return 0; }
	public int getMaxCatalogNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	public int getMaxStatementLength() throws SQLException { return 0; }
	public int getMaxStatements() throws SQLException { return 0; }
	public int getMaxTableNameLength() throws SQLException { return 0; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 0; }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	public boolean supportsSavepoints() throws SQLException { return false; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean updatesAreDetected(int type) throws SQLException { return false; }
	public boolean deletesAreDetected(int type) throws SQLException { return false; }
	public boolean insertsAreDetected(int type) throws SQLException { return false; }
	public boolean locatorsUpdateCopy() throws SQLException { return false; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	/**
	 * Consistent with FBJResultSet.getRowId, which returns null.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
	/**
	 * These return null rather than an empty result set, so callers must test for null before
	 * iterating.
	 */
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { return null; }
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { return null; }
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { return null; }
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return null; }
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { return null; }
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { return null; }
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return null; }
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return null; }
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { return null; }
	public ResultSet getTypeInfo() throws SQLException { return null; }
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { return null; }
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { return null; }
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { return null; }
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return null; }
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { return null; }
	public ResultSet getClientInfoProperties() throws SQLException { return null; }
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { return null; }
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { return null; }
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return null; }

	/**
	 * Returns null for any interface, and isWrapperFor answers false for any interface.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return null; }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
}
