/*
 * Parses a '$'-delimited server response into a key/value table, then builds per-column metadata
 * from its "meta" entry and a list of primary-key names from its "pkey" entry. The getters read
 * strings from that table, and the numeric ones parse them and fall back to a default when the key
 * is absent. An object can also hold a vector of sibling metadata objects for a response with
 * several results, which the indexing, popping, error and close methods walk.
 */
package com.jalralio.jdbc;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FBJMetaData {

	private Hashtable values;             /* The dictionary which hold the MetaData */
	private byte[] rawData;               /* The encoded meta data string           */
	private boolean useFetchHandle = true;
	private String stmtType;
	private int columnCount;
	private FBJColumnMetaData[] columnMetaData;
	protected Vector metaDataArray;       /* Each element in this vector is a meta data object */
	protected Vector primaryKey;
	protected String meta_str;

	/**
	 * The constructor must store the table before building columns, because buildColumnMetaData
	 * writes "catalogName" into it.
	 */
	protected FBJMetaData (String metaData_str) {
		String token;
		String delim = "$";
		meta_str = metaData_str;

		StringTokenizer st = new StringTokenizer (metaData_str, delim);
		// Create hash table
		values = new Hashtable (st.countTokens());
		// The first token is kept whole as the error class, without any '=' split. An empty string
		// has no tokens, so this call throws. For "X$rows=5$done=1" the table gets errorClass=X,
		// rows=5 and done=1.
		values.put ("errorClass", st.nextToken());

		// Store tokens in keys / values hashtable
		try {
			while (st.hasMoreTokens()) {
				token = st.nextToken(delim);

				// Only the first '=' splits a token, so a value may itself contain '='. Tokens
				// without '=' are skipped, and an exception ends the loop, keeping the entries
				// stored so far.
				int equal = token.indexOf ('=');
				if (equal == -1)
					continue;

				values.put (token.substring (0, equal),
						token.substring (equal+1));
			}
		}
		catch (Exception e) {
		}

		buildColumnMetaData ((String)values.get ("meta"));
		primaryKey = buildPrimaryKey ((String)values.get ("pkey"));
	}


	protected String getOriginalMetaData() {
		return meta_str;
	}


	/**
	 * The index is zero-based, but the message reports it one-based to match the JDBC column
	 * numbering that findColumn returns.
	 */
	protected FBJColumnMetaData getColumn (int columnIndex) throws SQLException {
		try {
			return columnMetaData[columnIndex];
		}
		catch (Exception e) {
			throw new SQLException ("Illegal column index: " + (columnIndex + 1));
		}
	}

	public boolean isFetchDone() {
		String doneString = (String)values.get ("done");
		// Only the first character counts: any value starting with '1' means done.
		if (doneString != null)
			return doneString.charAt (0) == '1';
		return false;
	}

	protected void setFetchDone (boolean value) {
		values.put ("done", value ? "1" : "0");
	}
	
	public int getColumnCount() {
		return columnCount;
	}

	public int getErrorCount() {
		Object obj = values.get ("errors");
		return obj != null ? Integer.parseInt ((String)obj) : 0;
	}

	public int getBatchSize() {
		Object obj = values.get ("bsize");
		return obj != null ? Integer.parseInt ((String)obj) : 0;
	}

	public int getRowIndex() {
		Object obj = values.get ("rindex");
		return obj != null ? Integer.parseInt ((String)obj) : -1;
	}

	public int getRowCount() {
		Object obj = values.get ("rows");
		return obj != null ? Integer.parseInt ((String)obj) : 0;
	}

	public String getMessage() {
		return (String)values.get ("msg");
	}

	public String getErrorCode (){
		return (String)values.get ("ecode");
	}

	public String getExecutionTime (){
		return (String)values.get ("time");
	}
	public String getFetchHandle () {
		return (String)values.get ("fhandle");
	}

	public String getStatementHandle () {
		return (String)values.get ("shandle");
	}
	
	public String getStatementType () {
		return (String)values.get ("stype");
	}

	protected boolean isSelect () {
		// The type is cached on first use, so later changes to the table are not seen here.
		if (stmtType == null)
			stmtType = (String)values.get ("stype");
		return (stmtType != null) && (stmtType.equals ("SELECT") || stmtType.equals ("UNIQUE"));
	}

	public String getVersion () {
		return (String)values.get ("version");
	}

	protected String getBlobHandle () {
		String bhandle = (String)values.get ("bhandle");
		// A present handle is wrapped as @'handle'.
		return bhandle == null ? bhandle : "@'" + bhandle + '\'';
	}

	public String getErrorClass () {
		return (String)values.get ("errorClass");
	}

	public String getTransactionInfo() {
		return (String)values.get ("tinfo");
	}
	
	public String getCatalogName() {
		return (String)values.get ("catalogName");
	}
	protected String getValueForKey (String key){
		return (String)values.get(key);
	}
	
	protected void setRawData(byte[] bytes) {
		rawData = bytes;
	}

	protected byte[] getRawData() {
		return rawData;
	}

	protected void setUseFetchHandle (boolean flag) {
		useFetchHandle = flag;
	}

	protected boolean useFetchHandle() {
		return useFetchHandle;
	}

	/**
	 * Matches labels case-insensitively and returns the first match as a one-based index, or -1.
	 */
	protected int findColumn (String columnName) {
		if (columnMetaData == null)
			return -1;

		for (int i = 0; i < columnMetaData.length; i += 1) {
			if (columnName.equalsIgnoreCase (columnMetaData[i].getLabelName ()))
				return i + 1;
		}
		return -1;
	}
	
	protected void close(){
		int i = 0;
		rawData = null;
		values = null;
		
		if (metaDataArray != null){
			for(i = 0; i < metaDataArray.size(); i++){
				FBJMetaData md = (FBJMetaData)metaDataArray.elementAt(i);
				// This object is skipped because it may sit in its own sibling vector, and closing
				// it again would recurse.
				if (md != this )
					md.close();
			}
			metaDataArray.removeAllElements();
			metaDataArray = null;
		}
		
		if (primaryKey != null){
			primaryKey.removeAllElements();
			primaryKey = null;
		}
		
		if (values != null){
			values.clear();
			values = null;
		}
		
		if (columnMetaData != null){
			for(i = 0; i < columnMetaData.length; i++){
				columnMetaData[i].close();
				columnMetaData[i] = null;
			}
			columnMetaData = null;
		}
	}

	/**
	 * Expects a form like ("ID","NAME") with no spaces. Tracing it: quotes at 1 and 4 give "ID".
	 * The ',' at 5 is not ')', so the scan moves to the quote at 6, and the quotes at 6 and 11
	 * give "NAME". The ')' at 12 then stops the loop.
	 */
	protected Vector buildPrimaryKey(String pkString) {
		if(pkString == null)
			return null;

		Vector keys = new Vector();
		int quotePos = 1;

		// Collect the quoted key names until the closing paren
		while (true) {
			int nextQuotePos = pkString.indexOf('\"', quotePos + 1);
			keys.addElement(pkString.substring(quotePos + 1, nextQuotePos));
			quotePos = nextQuotePos + 1;
			if (pkString.charAt(quotePos) == ')')
				break;
			quotePos += 1;
		}
		return keys;
	}


	/**
	 * Expects (count,"catalog",(col),(col)...). For (2,"CAT",(a),(b)) the count is "2", the
	 * catalog runs from 4 to the quote at 7, and the columns are cut at each ')' as "(a)" and
	 * "(b)", with one separator character skipped after each. A column string may not contain ')'
	 * itself.
	 */
	protected void buildColumnMetaData (String columnMetaDataString) {
		if (columnMetaDataString == null)
			return;
		
		// Find first comma
		int index = columnMetaDataString.indexOf (',');
		
		// Parse number of columns
		columnCount = Integer.parseInt (columnMetaDataString.substring (1, index));
		
		// Get the catalog name
		index += 2; 
		int closeQuote = columnMetaDataString.indexOf('\"', index);
		values.put ("catalogName", columnMetaDataString.substring (index, closeQuote));
		
		// Start parsing ColumnMetaData strings
		index = closeQuote + 2;

		columnMetaData = new FBJColumnMetaData [columnCount];

		for (int i = 0; i < columnCount; i++) {
			int index2 = columnMetaDataString.indexOf (')', index);

			columnMetaData[i] = new FBJColumnMetaData (columnMetaDataString.substring (index, index2 + 1));

			index = index2 + 2;
		}
	}

	protected boolean hasColumns() {
		return columnMetaData != null;
	}

	protected boolean hasErrors() {
		// With several results, a sibling with errors whose error class has a fifth character
		// other than '3' is enough; otherwise this object's own values decide.
		if (metaDataArrayCount() > 1)
			for (int i = 0; i < metaDataArray.size(); i++)
				if (((FBJMetaData)metaDataArray.get(i)).getErrorCount() != 0
						&& ((FBJMetaData)metaDataArray.get(i)).getErrorClass().charAt (4) != '3')
					return true;
		if (getErrorCount() == 0)
			return false;
		return getErrorClass().charAt (4) != '3';
	}

	protected boolean hasWarnings() {
		if (getErrorCount() == 0)
			return false;
		return getErrorClass().charAt (4) != '3' || getErrorClass().charAt (4) != '4';
	}

	/**
	 * Hashtable rejects null values, so src must carry both "rows" and "bsize".
	 */
	protected void takeValuesFrom (FBJMetaData src) {
		values.put ("rows", src.getValueForKey ("rows"));
		values.put ("bsize", src.getValueForKey ("bsize"));
	}

	protected int metaDataArrayCount () {
		// Without a sibling vector, this object counts as its own single result, matching
		// metaDataAtIndex returning this for index 0.
		return metaDataArray == null ? 1 : metaDataArray.size ();
	}

	protected FBJMetaData metaDataAtIndex (int index) {
		if (metaDataArray == null)
			return index > 0 ? null : this;
		return index >= metaDataArray.size () ? null : (FBJMetaData)metaDataArray.elementAt (index);
	}

	protected FBJMetaData getAndRemoveLastMetaData () {
		// The first call creates an empty vector and hands back this object; later calls pop the
		// last sibling.
		if (metaDataArray == null) {
			metaDataArray = new Vector ();
			return this;
		}
		return (FBJMetaData)metaDataArray.remove (metaDataArray.size () - 1);
	}

	protected void setMetaDataArray (Vector aRay) {
		metaDataArray = aRay;
	}
	
	public String toString() {
		return values.toString();
	}

}
