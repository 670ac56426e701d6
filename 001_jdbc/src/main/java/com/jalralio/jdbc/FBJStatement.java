/*
 * Implements JDBC Statement on top of FBJConnection, whose execute call sends an SQL string and
 * returns an FBJMetaData that can hold several per-statement results. metaData keeps the latest
 * reply and metaDataIndex marks which of its entries is current, with -1 meaning none, which
 * drives getResultSet, getUpdateCount and getMoreResults. Each reply passes through checkMetaData,
 * which stores server warnings and throws when the server reported errors. Before execution, SQL
 * can have JDBC date, time and timestamp escapes rewritten, and updatable queries first declare
 * and open a named cursor. Batches are joined into one semicolon-separated string and sent in a
 * single call.
 */
package com.jalralio.jdbc;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class FBJStatement implements Statement
{
    /**
     * Set to null by close, which is what isClosed tests.
     */
    protected FBJConnection connection;      // the "parent"
    protected FBJMetaData metaData;          // from execute
    protected int fetchSize;
    protected int fetchDirection;
    protected int type;
    protected int concurrency;
    /**
     * At most one result set is held; most execute paths close the previous one before running new
     * SQL.
     */
    private FBJResultSet resultSet;
    private SQLWarning warnings;
    /**
     * Accumulates every added statement into one string, each ending in a semicolon.
     */
    private StringBuffer batch;
    private String cursorName;
    /**
     * Position within metaData of the current result, or -1 when no entry is current.
     */
    private int metaDataIndex;
    private int maxRows;
    private boolean escapeProcessing;
    protected String select_upper = "SELECT";
    protected String select_lower = "select";
    /**
     * Numbers the generated names of updatable cursors, so each unnamed updatable query on this
     * statement gets a distinct cursor.
     */
    private int cursorCounter = 0;

    protected FBJStatement (FBJConnection connection,
	int type, int concurrency)
    {
        this.connection = connection;
        this.concurrency = concurrency;
        this.type = type;
        batch = null;
        metaData = null;
        metaDataIndex = -1;
        resultSet = null;
        // The same value is restored when setFetchSize is given 0.
        fetchSize = 10000; // default
        fetchDirection = ResultSet.FETCH_FORWARD;
        cursorName = null;
        escapeProcessing = true;
        maxRows = 0;
    }

    public void addBatch (String sql) throws SQLException
    {
        if (batch == null)
            batch = new StringBuffer (sql);
        else
            batch.append(sql);

        // Appends a separator only when the statement lacks one: adding "a" and then "b;" gives
        // "a;b;".
        if (sql.charAt(sql.length()-1) != (';'))
            batch.append(';');
    }

    public void cancel() throws SQLException 
    { 
	// not implemented
    }

    public void clearBatch() throws SQLException
    {
        batch = null;
    }

    public void clearWarnings() throws SQLException 
    {
        warnings = null;
    }

    public void close () throws SQLException 
    {
    // Releases the result set and then the reply data before dropping the connection reference.
    if (resultSet != null) {
        resultSet.close();
        resultSet = null;
    }
    if (metaData != null) {
        metaData.close();
        metaData = null;
    }

    warnings = null;
    batch = null;
    cursorName = null;
    connection = null;
    }

    public int[] executeBatch() throws SQLException, BatchUpdateException 
    {
        int[] updateCounts = null;

        if (batch == null) 
            throw new SQLException ("No batch statements to execute");        

        // The whole batch goes out as one execute call, so the reply holds one entry per statement
        // the server ran.
        metaData = connection.execute(batch.toString());
        metaDataIndex = -1;
        int count = metaData.metaDataArrayCount();
        updateCounts = new int[count];

        for (int i = 0; i < count; i++)
        {
            FBJMetaData md = metaData.metaDataAtIndex(i);
            checkMetaData (md);
            // A row count of -1 is reported as EXECUTE_FAILED; checkMetaData above may already
            // have thrown the server's own exception chain.
            updateCounts[i] = (md.getRowCount() == -1) ? Statement.EXECUTE_FAILED : md.getRowCount();
        
            if (md.hasErrors())
                throw new BatchUpdateException(updateCounts);
        }

        clearBatch();
        return updateCounts;
    }

    /**
     * isSelect only decides whether fetchSize is passed and a result set built; the return value
     * comes from the statement type the server reports.
     */
    protected boolean executePrepared(String sql, boolean isSelect) throws SQLException
    {
        if (resultSet != null) 
        {
            resultSet.close();
            resultSet = null;
        }

        // Escape rewriting runs before the SELECT test, so a leading escape cannot hide the
        // keyword.
        if (escapeProcessing == true) 
            sql = scanForEscapeSyntax(sql);

        if (isSelect)
        {
            metaData = connection.execute(sql, fetchSize);
            metaDataIndex = 0;
            checkMetaData (metaData);
            resultSet = new FBJResultSet (this, metaData, maxRows, null);
        }
        else  
        {
            metaData = connection.execute(sql);
            metaDataIndex = 0;
            checkMetaData (metaData);
        }

        return metaData.getStatementType().equals(select_upper) ;
    }

    public boolean execute (String sql) throws SQLException
    {
        if (resultSet != null) 
        {
            resultSet.close();
            resultSet = null;
        }

        if (escapeProcessing == true) 
            sql = scanForEscapeSyntax(sql);

        // A case-insensitive prefix test on the trimmed text: "  select * from t" counts as a
        // query, and "WITH ..." does not.
        if ( sql.trim().regionMatches (true, 0, select_upper, 0, select_upper.length())  )
        { 
            metaData = connection.execute(sql, fetchSize);
            // Index 0 makes the first reply entry current for getResultSet and getMoreResults.
            metaDataIndex = 0;
            checkMetaData (metaData);
            resultSet = new FBJResultSet (this, metaData, maxRows, null);
            return true;
        }
        else
        {
            metaData = connection.execute(sql);
            metaDataIndex = 0;
            checkMetaData (metaData);
        }
        
        return false;
    }

    public ResultSet executeQuery (String sql) throws SQLException 
    {
        if (resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }

        if (escapeProcessing == true)
            sql = scanForEscapeSyntax(sql);

        // Updatable queries run through a server cursor whose name is later passed to the result
        // set.
        if (concurrency == ResultSet.CONCUR_UPDATABLE)
        {
            String tempCursorName;
            if (cursorName == null) 
	    {
                // Without a user-set name this yields a quoted "_CNAME0", then "_CNAME1", and so
                // on.
                tempCursorName = "\"_CNAME" + cursorCounter++ + "\"";
	    }
            else
	    {
                tempCursorName = cursorName;
	    }

            String sql2 = "DECLARE " + tempCursorName;
            if (type == ResultSet.TYPE_SCROLL_INSENSITIVE)
	    {
                sql2 = sql2 +  " INSENSITIVE SCROLL CURSOR FOR ";
	    }
            else if (type == ResultSet.TYPE_SCROLL_SENSITIVE)
	    {
                sql2 = sql2 + " SCROLL CURSOR FOR ";
	    }
            else
	    {
                sql2 = sql2 + " CURSOR FOR ";
	    }
            // The trailing semicolon is removed because the query is embedded inside the DECLARE
            // text.
            if (sql.charAt(sql.length()-1) == ';')
	    {
                sql = sql.substring(0, sql.length()-1);
	    }
            // Example: a forward-only "SELECT a FROM t;" becomes DECLARE "_CNAME0" CURSOR FOR
            // SELECT a FROM t FOR UPDATE; OPEN "_CNAME0"; and the stripped query is then run again
            // without a fetch size.
            sql2 = sql2 + sql + " FOR UPDATE; OPEN " + tempCursorName + ";";
            connection.execute (sql2);
            metaData = connection.execute(sql);
            // -1 means getResultSet returns null and getMoreResults returns false afterwards; the
            // returned result set is the only handle.
            metaDataIndex = -1;
            checkMetaData (metaData);
            resultSet = new FBJResultSet (this, metaData, maxRows, tempCursorName);
        }
        else
        {
            metaData = connection.execute(sql, fetchSize);
            metaDataIndex = -1;
            checkMetaData (metaData);
            resultSet = new FBJResultSet (this, metaData, maxRows, null);
        }

        return resultSet;
    }


    public int executeUpdate(String sql) throws SQLException 
    {
        if (escapeProcessing == true)
            sql = scanForEscapeSyntax(sql);

        metaData = connection.execute(sql, fetchSize);
        metaDataIndex = -1;
        checkMetaData (metaData);
        
        // Only the first reply entry is checked for a SELECT, while the count returned below comes
        // from the top-level reply.
        if (metaData.metaDataAtIndex(0).getStatementType().equals(select_upper))
        {
            // reads the rows the server sent after the reply, so the next request stays in step
            new FBJResultSet (this, metaData, maxRows, null).close();
            throw new SQLException("Statement.executeUpdate generated a ResultSet");
        }

        return metaData.getRowCount();
    }


    /**
     * Requires a prior execution, since it reads metaData directly.
     */
    public String getMessage() 
        { return metaData.getMessage(); }

    public SQLWarning getWarnings() throws SQLException
        { return warnings; }

    public int getMaxFieldSize() throws SQLException
        {return 0;}

    public int getMaxRows() throws SQLException
        { return maxRows; }

    public int getQueryTimeout() throws SQLException
        { return 0; } // 0 means unlimited

    public Connection getConnection() throws SQLException
        { return connection; }

    public int getFetchSize() throws SQLException
        { return fetchSize; }

    public int getResultSetConcurrency() throws SQLException
        { return concurrency; }

    public int getResultSetType() throws SQLException
        { return type; }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public ResultSet getResultSet() throws SQLException
    {
        if (metaDataIndex == -1) return null;

        // Reuses the cached result set only when it was built on this same metadata object;
        // otherwise a new one replaces it without closing the old one.
        FBJMetaData md = metaData.metaDataAtIndex(metaDataIndex);

        if (resultSet != null && resultSet.getFBJMetaData() == md)
            return resultSet;
        else
            resultSet = new FBJResultSet (this, md, maxRows, null );

        return resultSet;
    }

    /**
     * Creates a result set for the current entry if none exists, then reports its row count only
     * when that entry is not a SELECT, so queries and "no current result" both give -1.
     */
    public int getUpdateCount() throws SQLException
    {
        // if we have a resultSet, and it isn't a select, it is from an update type query.
        // if there is no top level metadata (not executed) return -1

        if (resultSet == null && metaDataIndex != -1)
	{
            resultSet = new FBJResultSet (this, metaData.metaDataAtIndex(metaDataIndex), maxRows, null );

        }

        if (resultSet != null && !(resultSet.getFBJMetaData().getStatementType().equals(select_upper)) )
            return resultSet.getFBJMetaData().getRowCount();


        return -1;
    }

    public boolean getMoreResults() throws SQLException
    {
        if (metaDataIndex == -1 || metaData == null) return false;

        // The index advances even past the end, so calls after the last result keep returning
        // false.
        metaDataIndex++;
        
        if (metaDataIndex >= metaData.metaDataArrayCount())
            return false;

        // The previous result set is closed only when another result exists.
        if (resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }

        return metaData.metaDataAtIndex(metaDataIndex).getStatementType().equals(select_upper);
    }

    public void setCursorName (String name)
        throws SQLException

    {
        cursorName = name;
    }

    public void setFetchSize (int rows)
        throws SQLException
    {
        if (rows < 0)
            throw new SQLException("Illegal fetch size");

        // Zero restores the default of 10000; negative sizes are rejected.
        fetchSize = rows == 0 ? 10000 : rows;
    }

    public void setMaxFieldSize(int max)
        throws SQLException 
        {}


    public void setFetchDirection(int direction)
        throws SQLException
    {
        if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN)
            throw new SQLException("Illegal fetch direction");

        // only forward fetching is used
        fetchDirection = ResultSet.FETCH_FORWARD;
    }

    public void setEscapeProcessing (boolean enable)
        throws SQLException
        { escapeProcessing = enable; }

    /**
     * A positive limit also becomes the fetch size, so setMaxRows(50) makes fetchSize 50, while 0
     * leaves fetchSize unchanged.
     */
    public void setMaxRows(int max)
        throws SQLException 
    {
        if (max < 0)
            throw new SQLException("Illegal fetch size");

        maxRows = max;
        if (max > 0)
            fetchSize = max;
    }

    public void setQueryTimeout(int seconds)
        throws SQLException 
    {}


    // replaces JDBC {d ...}, {ts ...} and {t ...} escapes with SQL literals
    private String scanForEscapeSyntax(String sql) throws SQLException
     {
        // Text without '{' is returned unchanged.
        if (sql.indexOf('{') != -1)
        { 
            StringBuffer sb = new StringBuffer();
            int i;
            for (i = 0; i < sql.length(); i++)
            {
                int j;
                // Each pass copies the plain text up to the next '{', rewrites the clause up to
                // its first '}', and leaves i on that '}' so the loop increment resumes just after
                // it.
                if ((j = sql.indexOf('{', i)) == -1)
                {
                    sb.append(sql.substring(i));
                    break;
                }
                else
                {
                    // An unmatched '{' and everything after it are copied verbatim.
                    if (sql.indexOf('}', j) == -1)
                    {
                        sb.append(sql.substring(i));
                        break;
                    }                    
                    else
                    {
                        sb.append(sql.substring(i, j));
                        i = sql.indexOf('}', j);
                        sb.append(parseEscape(sql.substring(j, i + 1)));
                    }
                }
            }
            return sb.toString();
        }
        else
        {
            return sql;
        }
    }
    /**
     * Keeps the quoted literal and replaces the brace prefix with a keyword: "{d 'v'}" becomes
     * DATE 'v', and "{ts 'v'}" becomes TIMESTAMP 'v'; any other clause, braces included, is
     * returned untouched.
     */
    private String parseEscape(String escapeClause)
        throws SQLException 
    {    
        if (escapeClause.startsWith("{d '"))
            return "DATE " + escapeClause.substring(3, escapeClause.length() - 1);
        else if (escapeClause.startsWith("{ts '"))
            return "TIMESTAMP " + escapeClause.substring(4, escapeClause.length() - 1);
        else if (escapeClause.startsWith("{t '"))
            return "TIME " + escapeClause.substring(3, escapeClause.length() - 1);
        else 
            return escapeClause;
    }


    /**
     * Error details are fetched only when the reply flags warnings; each such call replaces the
     * stored warnings instead of adding to them, and throws the server's exception chain when it
     * holds any errors.
     */
    private void checkMetaData (FBJMetaData md)
        throws SQLException
    {

        if (md.hasWarnings())
        {
            FBJErrorMetaData emd = connection.getErrorMetaData(md);
            warnings = emd.getWarnings();
            if (emd.errorCount() > 0)
                throw emd.getExceptionChain();
            emd = null;
        }

    }

    // clears the result set once a caller has taken it over
    protected void clearResultSet()
    {
        resultSet = null;
        metaDataIndex = -1;
    }

    // makes the last of several results the current one
    protected boolean setLastResultSet() throws SQLException
    {
        // Assumes a prior execution; returns whether the final entry is a SELECT.
        resultSet = null;
        metaDataIndex = metaData.metaDataArrayCount() - 1;
        return metaData.metaDataAtIndex(metaDataIndex).getStatementType().equals(select_upper);
    }

    public boolean getMoreResults(int current) throws SQLException
        { return getMoreResults(); }

    public ResultSet getGeneratedKeys() throws SQLException
        { return null; }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
        { return executeUpdate(sql); }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
        { return executeUpdate(sql); }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
        { return executeUpdate(sql); }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
        { return execute(sql); }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException
        { return execute(sql); }

    public boolean execute(String sql, String[] columnNames) throws SQLException
        { return execute(sql); }

    /**
     * Always reports CLOSE_CURSORS_AT_COMMIT, whatever the statement was created with.
     */
    public int getResultSetHoldability() throws SQLException
        { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }

    public boolean isClosed() throws SQLException
        { return connection == null; }

    public void setPoolable(boolean poolable) throws SQLException
        {}

    public boolean isPoolable() throws SQLException
        { return false; }

    public void closeOnCompletion() throws SQLException
        {}

    public boolean isCloseOnCompletion() throws SQLException
        { return false; }

    public <T> T unwrap(Class<T> iface) throws SQLException
        { return null; }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
        { return false; }

}
