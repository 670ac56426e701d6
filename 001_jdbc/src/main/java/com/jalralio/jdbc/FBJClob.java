package com.jalralio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A lightweight representation of a CLOB object of the FrontBase SQL database.
 * A CLOB object is associated with, and defined by the property
 * getHandle().
 * The text is read when the object is created from a handle; a handle is
 * only written on demand for text that has no handle yet.
 *
 * <p>
 * This class is package-private, as it is not intended to be instantiated by users
 * of the JDBC Driver.
 *
 */
class FBJClob implements Clob
{

	/**
	 * Not read anywhere in this class.
	 */
	protected static int FBClobHandleByteSize = 24;
	protected static int FBClobThresholdSize  = 512;
	                                       
  /**
   * Initialied by the constructor.
   */	
  private String text;
  private String handle;
  private FBJConnection fbjdc;							// Used to get at the DB server.
	
  /**
   * The whole text is read from the server at creation, so later reads need no server round trip.
   */
  protected FBJClob(FBJConnection fbjdc, String handle) throws SQLException {

	this.handle = handle;
	this.fbjdc = fbjdc;
	text = fbjdc.readCLOB(handle);
  }
  
  /**
   * The bytes are decoded as UTF-8. A decoding failure is rethrown as SQLException, and the handle
   * stays null until getHandle().
   */
  protected FBJClob(FBJConnection fbjdc, byte[] someBytes) throws SQLException {

	handle = null;
	this.fbjdc = fbjdc;
	try {
		text = new String(someBytes, "UTF8");
	} catch (Exception e) {
		throw new SQLException(e.getMessage());
	}
  }

  protected void close() {
	text = null;
	handle = null;
	fbjdc = null;
  }
	  
  /**
   * Returns the number of characters in the CLOB value designated
   * by this Clob object.
   * @return length of the Clob in characters
   * @exception SQLException
   */
  public long length() throws SQLException {
	// Counts UTF-16 chars of the Java string.
	return text.length();
  }

  /**
   * Retrieves the CLOB designated by this Clob object as a stream of bytes
   * in the platform's default encoding.
   * @return InputStream -- a Java InputStream that contains the CLOB data
   * @exception SQLException
   */
  public InputStream getAsciiStream() throws SQLException {
	// Uses the platform default encoding, so non-ASCII characters may take several bytes each and
	// the stream length can differ from length().
	byte[] bytes = text.getBytes();
	return new ByteArrayInputStream(bytes, 0, bytes.length);
  }
  
	/**
	 * Retrieves the CLOB designated by this Clob object as a stream of Unicode
	 * characters.
   * @return Reader -- a Java Reader that contains the CLOB data
   * @exception SQLException
	 */
	public Reader getCharacterStream() throws SQLException {
		return new StringReader(text);
	}

	protected String getString() throws SQLException {
		return getSubString(1, (int)length());
	}

	/**
	 * Returns a copy of the specified substring of the CLOB value designated by this Clob object.
	 * @param pos-- the ordinal position of the first character in the substring to be extracted
	 * @param length -- the number of characters to be extracted
	 * @return A String containing the specified substring
	 * @exception SQLException
	 */
	public String getSubString(long pos, int length) throws SQLException{

	  // pos is 1-based, and a request longer than the text returns null.
	  if (pos < 1 ||  length > length()) {
		return null;
	  }

		// Strings are immutable, so the whole text is returned without copying.
		if (--pos == 0 && length == length()) {
			return text;
		}

		// For the text "hello", getSubString(2, 3) gives "ell". A range ending past the text
		// throws StringIndexOutOfBoundsException.
		return text.substring((int)pos, (int)pos+length);
	}

	/**
	 * Determines the character position at which the specified substring searchstr, is first found.
	 * @param start -- start searching from this character pos
	 * @param searchstr -- substring for which to search
	 * @return the position at which the substring
	 * @exception SQLException
	 */
	public long position(String searchstr, long start) throws SQLException{

	  if (searchstr == null  ||  searchstr.length() == 0) {
		return -1;
	  }
		// start and the result are both 1-based character positions, and -1 means not found.
		int index = text.indexOf(searchstr, (int) start - 1);
		return index == -1 ? -1 : index + 1;

	}

  /**
   * Determines the character position at which the text of the specified Clob is first found.
   * @param searchstr -- Clob whose text is searched for
   * @param start -- start searching from this character pos
   * @return the position at which the text is found, or -1
   * @exception SQLException exception
   */
	public long position(Clob searchstr, long start) throws SQLException {
	  if (searchstr == null ) {
		return -1;
	  }
	// 1-based as in position(String, long).
	int index = text.indexOf(searchstr.getSubString(1, (int) searchstr.length()), (int) start - 1);
	return index == -1 ? -1 : index + 1;
  }
	  

	/**
	 * Text created from bytes is written to the server on the first call, and the handle is reused
	 * after that.
	 */
	protected String getHandle() throws SQLException {
		if (handle == null) {
		  handle = fbjdc.writeCLOB(text);
		}
		return handle;
	}
}
