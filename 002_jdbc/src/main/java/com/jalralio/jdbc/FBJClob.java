/*
 * Provides a read-only JDBC Clob whose content is either a byte array in memory or a handle that
 * the connection resolves. A handle-based instance takes its length from hex digits in the handle.
 * It loads the bytes through fbjdc.readLOB on the first getSubString or position call and caches
 * them, after which streams read the cached bytes. An in-memory instance gets a handle only when
 * getHandle has the connection write it. Text is decoded as UTF-8, and the setters, truncate and
 * free throw.
 */
package com.jalralio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.SQLException;

class FBJClob implements Clob
{
	protected static int FBClobHandleByteSize = 24;
	protected static int FBClobThresholdSize = 512;
	/**
	 * Length in bytes: the array length, or the value decoded from the handle.
	 */
	private long size;
	private FBJInputStream inputStream;
	/**
	 * Cached content; null for a handle-based instance until it is first read.
	 */
	private byte bytePtr[];
	private String handle;
	private FBJConnection fbjdc;

	protected FBJClob(FBJConnection fbjdc, String handle) throws SQLException
	{
		this.handle = handle;
		this.fbjdc = fbjdc;
		setSize();
	}

	protected FBJClob(FBJConnection fbjdc, byte inBytePtr[]) throws SQLException
	{
		this.fbjdc = fbjdc;
		handle = null;
		bytePtr = inBytePtr;
		size = inBytePtr.length;
	}

	// The size is hex-encoded in the handle from offset 16 onwards.
	private void setSize()
	{
		byte hexDigits[] = handle.substring(16).getBytes();
		// Each digit is shifted four bits for every digit after it: "1F" gives (1 << 4) + 15 = 31.
		for(int i = 0, len = hexDigits.length;i < len;i++)
			size += _2dec(hexDigits[i]) << 4 * (len - 1 - i);
	}

	protected void close()
	{
		bytePtr = null;
		handle = null;
		fbjdc = null;
		inputStream = null;
	}

	public long length() throws SQLException
	{
		return size;
	}

	public InputStream getAsciiStream() throws SQLException
	{
		// Cached bytes win, so a handle-based value is streamed from the connection only until
		// getSubString or position has loaded it.
		if(bytePtr != null)
			return new ByteArrayInputStream(bytePtr, 0, (int)size);
		else
			return new FBJInputStream(fbjdc, handle, size);
	}

	public Reader getCharacterStream() throws SQLException
	{
		try
		{
			return new InputStreamReader(getAsciiStream(), "UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new SQLException("Stream not recognized as UTF8 endoded.");
		}
	}

	protected String getString() throws SQLException
	{
		return getSubString(1L, (int)length());
	}

	public String getSubString(long pos, int len) throws SQLException
	{
		// pos is 1-based, and pos and len count bytes of the UTF-8 content, not characters. A pos
		// below 1 or a len over the length returns null instead of throwing. With 10 bytes,
		// getSubString(3, 4) decodes bytes 2 to 5.
		if(pos < 1L || len > length())
			return null;
		try
		{
			if(bytePtr == null)
				bytePtr = fbjdc.readLOB(handle);
			long startIndex;
			if((startIndex = pos - 1L) == 0L && len == length())
				return new String(bytePtr, "UTF8");
			else
				return new String(bytePtr, (int)startIndex, len, "UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new SQLException("Stream not recognized as UTF8 endoded.");
		}
	}

	public long position(String pattern, long start) throws SQLException
	{
		if(pattern == null || pattern.length() == 0)
			return -1L;
		// An empty clob never matches.
		if(size == 0L)
			return -1L;
		try
		{
			if(bytePtr == null)
				bytePtr = fbjdc.readLOB(handle);
			// start is a 1-based character position. The result is the 1-based position, or -1
			// when the pattern is absent.
			long index = new String(bytePtr, "UTF8").indexOf(pattern, (int)start - 1);
			return index == -1L ? -1L : index + 1L;
		}
		catch(UnsupportedEncodingException e)
		{
			throw new SQLException("Stream not recognized as UTF8 endoded.");
		}
	}

	public long position(Clob pattern, long start) throws SQLException
	{
		if(pattern == null)
			return -1L;
		if(size == 0L)
			return -1L;
		try
		{
			if(bytePtr == null)
				bytePtr = fbjdc.readLOB(handle);
			// 1-based as in position(String, long).
			long index = new String(bytePtr, "UTF8").indexOf(pattern.getSubString(1L, (int)pattern.length()), (int)start - 1);
			return index == -1L ? -1L : index + 1L;
		}
		catch(UnsupportedEncodingException e)
		{
			throw new SQLException("Stream not recognized as UTF8 endoded.");
		}
	}

	protected String getHandle() throws SQLException
	{
		// An in-memory value is written through the connection on first use, and the returned
		// handle is kept, so later calls reuse it.
		if(handle == null)
			handle = fbjdc.writeCLOB(getAsciiStream(), (int)size);
		// A handle read from a row is bare; in SQL it is written @'handle', as FBJBlob does.
		return handle.charAt(0) != '@' ? "@'" + handle + '\'' : handle;
	}

	/**
	 * Converts one ASCII hex digit, in either case, to 0 to 15; any other byte gives -1.
	 */
	private int _2dec(byte hexByte)
	{
		switch((char)hexByte)
		{
		case 48: // '0'
			return 0;

		case 49: // '1'
			return 1;

		case 50: // '2'
			return 2;

		case 51: // '3'
			return 3;

		case 52: // '4'
			return 4;

		case 53: // '5'
			return 5;

		case 54: // '6'
			return 6;

		case 55: // '7'
			return 7;

		case 56: // '8'
			return 8;

		case 57: // '9'
			return 9;

		case 65: // 'A'
		case 97: // 'a'
			return 10;

		case 66: // 'B'
		case 98: // 'b'
			return 11;

		case 67: // 'C'
		case 99: // 'c'
			return 12;

		case 68: // 'D'
		case 100: // 'd'
			return 13;

		case 69: // 'E'
		case 101: // 'e'
			return 14;

		case 70: // 'F'
		case 102: // 'f'
			return 15;
		}
		return -1;
	}
	
    /**
     * Writes are refused: the setters, truncate, free and the ranged reader all throw
     * SQLException.
     */
    public int setString(long pos, String str) throws SQLException
	{
		throw new SQLException( "Not implemented yet" );
	}
	
    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
		throw new SQLException( "Not implemented yet" );
    }
    
    public OutputStream setAsciiStream(long pos) throws SQLException
    {
		throw new SQLException( "Not implemented yet" );
    }
    
    public java.io.Writer setCharacterStream(long pos) throws SQLException
    {
		throw new SQLException( "Not implemented yet" );
    }

	public 	void  truncate(long len) throws SQLException
	{
		throw new SQLException( "Not implemented yet" );
	}
    public void free() throws SQLException
    {
		throw new SQLException( "Not implemented yet" );
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
		throw new SQLException( "Not implemented yet" );
    }

}
