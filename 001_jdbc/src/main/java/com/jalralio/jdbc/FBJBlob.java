package com.jalralio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A Binary Large Object (BLOB) capable of buffering, reading and writing BLOB values
 * to and from FrontBase. The class can handle reading, writing and storing of
 * byte array instances.
 *
 * @see java.sql.Blob
 */
public class FBJBlob implements Blob {

    /** Size of the FBHandle describing the blob. */
    protected static int FBBlobHandleByteSize = 24;

    /** Limit (in bytes) of blob that gets read immediately vs inputstream. */
    protected static int FBBlobThresholdSize = 512;

    /** The underlying database connection. */
    private FBJConnection fbjdc;

    /** The underlying handle to the BLOB. */
    private String handle;

    /** This Blob's size */
    private long size;

    /** The byte content of this BLOB, if supplied or already read. */
    private byte[] objectAsByteArray;

    /** An InputStream used to fetch parts of this blob. */
    private FBJInputStream inputStream;

    /**
     * Creates a new <code>FBJBlob</code> object. This constructor is 
     * not intended for public use.
     *
     * @param aConnection Underlying connection
     * @param aHandle Underlying handle to the data
     * @exception SQLException If the handle is invalid
     */
    protected FBJBlob(FBJConnection aConnection, String aHandle) throws SQLException {
        fbjdc = aConnection;
        handle = aHandle;
        // For blobs read from the server, the size comes from the handle itself and needs no round
        // trip.
        setSize();
    }

    /**
     * Creates a new <code>FBJBlob</code> object. This constructor is
     * intended for public use when setting blobs via <code>FBJPreparedStatement</code>
     * objects.
     *
     * <p>The byte[] buffer is written to the database when the handle of this
     * BLOB is first requested.</p>
     *
     */
    public FBJBlob(FBJConnection aConnection, byte[] buffer) {
        fbjdc = aConnection;
        handle = null;
        objectAsByteArray = buffer;
        // The buffer must not be null. The handle stays null until getHandle writes the bytes to
        // the server.
        size = buffer.length;
    }

    /**
     * This method calculates the BLOB size as a long value from the BLOB handle.
     */
    private void setSize() {
        int b;
        // The characters after the first 16 of the handle are the size in hexadecimal, most
        // significant digit first.
        byte[] hexDigits = handle.substring(16).getBytes();
        final int max = hexDigits.length;
        for (int i = 0; i < max; i++) {
            b = _2dec(hexDigits[i]);
            // Each digit moves 4 bits per place from the right. For example, "00000100" gives 1 <<
            // 8 = 256.
            size += (long) (b << (max - 1 - i) * 4);
        }
    }

    /**
     * Releases the references held by this object. This method is
     * not part of JDBC specification and is not intended for public use.
     */
    protected void close() {
        // After close the blob holds no data, handle or connection and can no longer be read.
        objectAsByteArray = null;
        handle = null;
        fbjdc = null;
        inputStream = null;
    }

    /**
     * Returns the number of bytes in the <code>FBJBlob</code> object.
     * This method is intended for public use.
     *
     * @return length of the <code>FBJBlob</code>
     * @exception SQLException If an error in the underlying database occurs
     */
    public long length() throws SQLException {
        return size;
    }

    /**
     * Retrieves a stream that can be used to write to the BLOB value.
     *
     * <p>This method is not supported by this driver.</p>
     *
     * @param pos the position for start writing bytes.
     * @return null
     */
    public OutputStream setBinaryStream(long pos) throws SQLException {
        return null;
    }

    /**
     * Retrieves the BLOB designated by this <code>Blob</code> instance
     * as a stream.
     *
     * <p>This method is intended for public use.</p>
     *
     * @return a stream containing the BLOB data
     * @exception SQLException If an error in the underlying database occurs
     */
    public InputStream getBinaryStream() throws SQLException {
        if (objectAsByteArray != null) {
            // A blob built from bytes, or already loaded by getBytes, streams from memory without
            // asking the server.
            return new ByteArrayInputStream(objectAsByteArray, 0, (int) size);
        }
        // Otherwise the data is streamed from the server through the handle.
        return new FBJInputStream(fbjdc, handle, size);
    }

    /**
     * Returns a <code>Stream</code> object that contains a partial 
     * <code>Blob</code> object, 
     * beginning with the byte specified by <code>pos</code> and continuing for the 
     * next <code>length</code> 
     * bytes.
     *
     * <p>This method is not supported by this driver.</p>
     *
     * @param pos the byte specifying the first position of the subset
     * @param length the number of consecutive bytes to be copied
     * @return null
     */
    public InputStream getBinaryStream(long pos, long length)
	throws SQLException { return null; }


    /**
     * Writes the given array of bytes to the BLOB value that this 
     * Blob object designates at the position pos.
     *
     * <p>This method is not supported by this driver.</p>
     *
     * @param pos the position in this Blob to start the write
     * @param bytes the array of bytes to be written to this Blob object
     * 
     * @return 0
     */
    public int setBytes(long pos, byte[] bytes) throws SQLException { 
	return 0; 
    }

    /**
     * Writes the given array of bytes to the BLOB value that this 
     * Blob object designates at the position pos.
     *
     * <p>This method is not supported by this driver.</p>
     *
     * @param pos the position in this Blob to start the write
     * @param bytes the array of bytes to be written to this Blob object
     * @param offset indicates which position in bytes should be the first to be 
     * written into the first position in this Blob object
     * @param len indicates the number of bytes in the array bytes to be written
     *	to this Blob object
     * 
     * @return 0
     */
    public int setBytes(long pos, byte[] bytes, int offset, int len) 
	throws SQLException { return 0; }


    /**
     * Retrieves a copy of the specified <code>Blob</code> value as a byte array.
     *
     * <p>This method is intended for public use.</p>
     *
     * @param pos ordinal position of first byte to be extracted. position is 1 based.
     * @param length number of bytes in the <code>Blob</code> value 
     * to be extracted
     * @return A byte array containing up to <code>length</code> 
     * consecutive bytes stored in <code>Blob</code> 
     * starting with the byte at position <code>pos</code>, or null if pos is
     * less than 1 or the requested range exceeds the <code>Blob</code>
     * @exception SQLException If reading the BLOB from the database fails
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        // pos is 1-based. A length larger than the whole blob is rejected before anything is read.
        if (pos < 1 || length > size) return null;
        if (objectAsByteArray == null) {
            // The first call loads the whole LOB and keeps it. Later calls and position() use
            // these cached bytes.
            objectAsByteArray = fbjdc.readLOB(handle);
        }
        // A request for the whole blob returns the cached array itself, not a copy, so changes
        // made by the caller change this blob's data.
        if ((pos-1) == 0 && length == size) {
            return objectAsByteArray;
        } 
        // For example, pos=3 and length=2 copies indexes 2 and 3. A range that runs past the end
        // returns null.
        if ((pos-1) + length <= size) {
            byte[] rSet = new byte[length];
            for (int i = 0; i < length; i++) {
                rSet[i] = objectAsByteArray[(int) (pos - 1) + i];
            }
            return rSet;
        }
        return null;
    }
    
    /**
     * Determines the byte position at which the specified byte
     * <code>pattern</code> begins within
     * this Blob object.
     *
     * <p>This method is intended for public use.</p>
     *
     * @param pattern The byte pattern to search a position for
     * @param start The 1-based position at which the search begins
     * @return The 1-based position at which the <code>pattern</code> begins,
     * -1 if not found or <code>pattern</code> is null or empty
     */
    public long position(byte[] pattern, long start) throws SQLException {
        long result = -1;
        // A null or empty pattern returns -1 without scanning.
        if (pattern != null && pattern.length !=0) {
            // Only objectAsByteArray is scanned; it holds data when the blob was built from bytes,
            // and a blob read by handle loads it here as getBytes does. The bound keeps i+j inside
            // the data: size 5 with a 2-byte pattern gives a last start of 3.
            if (objectAsByteArray == null) {
                objectAsByteArray = fbjdc.readLOB(handle);
            }
            for (int i = (int) start - 1; i <= size - pattern.length; i++) {
                if (objectAsByteArray[i] == pattern[0]) {
                    int j = 1;
                    for (; j < pattern.length && objectAsByteArray[i+j] == pattern[j];) {
                        j++;
                    }
                    if (j == pattern.length) {
                        // The first match wins and the position is 1-based: {5,6} in {1,5,6} gives 2.
                        result = (long) i + 1;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Determines the byte position at which the specified byte
     * <code>pattern</code> begins within
     * this Blob object.
     *
     * <p>This method is intended for public use.</p>
     *
     * @param pattern The Blob pattern to search a position for
     * @param start The 1-based position at which the search begins
     * @return The 1-based position at which the <code>pattern</code> begins,
     * -1 if not found or <code>pattern</code> is null
     */
    public long position(Blob pattern, long start)
        throws SQLException {
	long result = -1L;
	if (pattern != null) {
	    // The pattern blob is read in full and then searched as bytes.
	    result = position(pattern.getBytes(1, (int) pattern.length()), 
		    start);
	}
	return result;
    }

    /**
     * Truncates the BLOB value that this <code>Blob</code> object 
     * represents to be len bytes in length.
     *
     * <p>This method is not implemented by this driver.</p>
     *
     * @param len the length, in bytes, to which the BLOB value that this 
     * <code>Blob</code> object represents should be truncated
     */
    public void truncate(long len) throws SQLException { }

    /**
     * Releases the resources that this Blob object represents.
     *
     * <p>This method does nothing in this driver.</p>
     */
    public void free() throws SQLException { }

    /**
     * This method retrieves this blobs handle. If the blob is backed up
     * by a byte array, the byte array gets written to FrontBase upon first
     * request. 
     *
     * @return the handle describing the BLOB.
     */
    public String getHandle() throws SQLException {
        // A byte-backed blob is written to the server only on the first request. The returned
        // handle is kept, so later calls do not write again.
        if (handle == null && objectAsByteArray != null) {
            handle = fbjdc.writeBLOB(objectAsByteArray);
        }
        // A handle not starting with '@' is returned wrapped, for example "abc" becomes "@'abc'".
        // The stored handle stays unwrapped.
        if (handle.charAt(0) != '@') {
            return new StringBuffer().append("@").append("'").append(handle).append('\'').toString();
        }
        return handle;
    }
    
    /**
     * Converts a byte to decimal. This method is used for converting the FrontBase LOB
     * handle which is a hexadecimal value to a long value.
     *
     * @param value The byte to be converted to decimal.
     */
    private int _2dec(byte value) {
        // Hex digits of either case map to 0-15; any other character maps to -1.
        switch ((char) value) {
            case '0' :
                return 0;
            case '1' :
                return 1;
            case '2' :
                return 2;
            case '3' :
                return 3;
            case '4' :
                return 4;
            case '5' :
                return 5;
            case '6' :
                return 6;
            case '7' :
                return 7;
            case '8' :
                return 8;
            case '9' :
                return 9;
            case 'a' :
            case 'A' :
                return 10;
            case 'b' :
            case 'B' :
                return 11;
            case 'c' :
            case 'C' :
                return 12;
            case 'd' :
            case 'D' :
                return 13;
            case 'e' :
            case 'E' :
                return 14;
            case 'f' :
            case 'F' :
                return 15;
            default :
                return -1;
        }
    }
}
