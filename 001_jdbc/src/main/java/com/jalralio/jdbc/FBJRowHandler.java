package com.jalralio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A <code>RowHandler</code> used by <code>FBJResultSet</code> and 
 * <code>UpdateHandler</code> to manipulate rows of data according 
 * to the FBJMetaData format.
*/
class FBJRowHandler extends FBJTypes {

    /** <code>FBJConnection</code> that this object works within. */
    private FBJConnection fbjdc;
    /** <code>FBJMetaData</code> that represents the packed data. */
    private FBJMetaData metaData;
    /** Raw packed data. */
    private byte[] data;
    /** Index is the row number of data, value is the data offset. */
    private int[] rowsInRawData;
    /** Index is column number, value is the offset of the data. */
    private int[] columnOffsets;
    /** Whether the last value read was SQL NULL. */
    private boolean wasNull;
    /** Whether the current row was recently inserted. */
    private boolean wasInserted;
    /** Number of rows local to this <code>RowHandler</code>. */
    private int rowCount;
    /** Offset of the row following the current row. */
    private int nextRowOffset;
    /** Offset of the current row. */
    private int currentRowOffset;
    /** Row number in the <code>ResultSet</code> of the first local row. */
    private int rowCountOffset;
    /** Local row number for the current row. */
    private int currentRow;
    /**
     * String encoding required for character conversion. Current value is
     * fixed at value "UTF8".
     */
    private String UTF8 = "UTF8";
    /**
     * Handler for the next row of data which comes after the data in this
     * <code>RowHandler</code>.
     */
    private FBJRowHandler nextRowHandler;
    /**
     * Handler for the previous row of data which comes before the data in this
     * <code>RowHandler</code>.
     */
    private FBJRowHandler prevRowHandler;
    /**
     * Number of milliseconds differences from Java day 0 and FrontBase day 0.
     * <UL>
     * <LI> Java day 0: 1970-01-01 00:00:00+0000
     * <LI> FrontBase day 0: 2001-01-01 00:00:00+0000
     * </UL>
     *
     * This value is obviously an approximation because time zone and
     * daylight savings time differences are not considered. As such, they
     * must be handled separately.
     */
    private long offsetFor19700101; 


    /**
     * Constructor handles data packing.
     *
     * @param fbjdc should come from the <code>FBJConnection</code> or
     * <code>Statement</code> object for availability of blob data access
     * on Blob data.
     * @param metaData should come from query results or previewing.
     * @param rowCountOffset should come from query results or previewing.
     * @param type is the result set type.
     */
    protected FBJRowHandler(FBJConnection fbjdc, FBJMetaData metaData,
                            int rowCountOffset, int type)
                                throws SQLException {

        // FrontBase day 0 lies 11323 days after Java day 0 (31 years plus 8 leap days), and 11323
        // × 86,400,000 ms gives 978,307,200,000.
        this.offsetFor19700101 = 978307200000L;
        this.fbjdc = fbjdc;
        this.metaData = metaData;
        this.data = metaData.getRawData();
        this.rowsInRawData = null;
        this.rowCountOffset = rowCountOffset;
        this.wasNull = true;
        // -1 marks the position before the first local row.
        this.currentRow = -1;
        this.nextRowHandler = null;
        this.prevRowHandler = null;
        this.wasInserted = false;

        // The first 4 bytes of the buffer are a big-endian row count, and rows begin at offset 4.
        // For example, bytes 00 00 01 02 give 258 rows.
        this.rowCount = ((data[0]&0xff)<<24) + ((data[1]&0xff)<<16) +
           ((data[2]&0xff)<<8) + (data[3]&0xff);

	this.currentRowOffset = -1;
        this.nextRowOffset = 4;

        columnOffsets = new int[metaData.getColumnCount()];

        // Forward-only results need no index of row offsets.
        if( type!=ResultSet.TYPE_FORWARD_ONLY ) {
            // Scrollable results index the start of every row once, up front. moveToAbsoluteRow,
            // moveToLastLocalRow, moveToPreviousRow and the indexed branch of deleteRow all read
            // this array, so they need a type other than TYPE_FORWARD_ONLY.
            rowsInRawData = new int[rowCount];

            int i;
            for( i=0; i<rowCount; i++ ) {
                rowsInRawData[i] = nextRowOffset;
                nextRowOffset = moveToNextRowFromOffset(nextRowOffset);
            }

            // The scan above left both offsets at the end of the data, so they are reset to the
            // position before the first row, with the next row at offset 4.
            currentRowOffset = -1;
            nextRowOffset = 4;
        }
    }

    // Convenience methods ///////////////////////////////////////////////////

    /**
     * Returns whether or not the current row was recently inserted.
     */
    protected boolean wasInserted() { return wasInserted; }

    /**
     * Sets whether or not the current row was recently inserted.
     */
    protected void setWasInserted(boolean wasInserted) {
        this.wasInserted = wasInserted;
    }

    /**
     * Returns wasNull setting from last <code>unpackXXX</code> or
     * <code>getXXXStream</code> call in the defined range for the row.
     */
    protected boolean wasNull() { return wasNull; }

    /**
     * Gives the number of rows local to this <code>RowHandler</code>.
     */
    protected int getRowCount() { return rowCount; }

    /**
     * Gets size of data field from <code>offset</code>.
     */
    private int getDataSize(int offset) {
        return (data[offset]&0xff);
    }

    /**
     * Checks if <code>size</code> is zero, then sets wasNull to true if so.
     */
    private boolean checkDataSize(int size) {
        // Every unpack and stream method goes through this, so wasNull always reflects the most
        // recent read. A size of 0 is SQL NULL.
        wasNull = (size==0) ? true : false;
        return wasNull;
    }

    /**
     * Reads a big-endian value of <code>length</code> bytes.
     *
     * @param length is the number of bytes to read.
     * @param offset is the offset, typically should be <code>offset+1</code>.
     */
    private int getSize(int length, int offset) {
        int i;
        int size = 0;

        for( i=0; i<length; i++ ) {
            // Example: length 3 with bytes 01 02 03 gives 0x010203 = 66051.
            size += (data[offset+i]&0xff)<<(8*((length-1)-i));
        }

        return size;
    }

    /**
     * Close should be called explicitly if appended to the first row.
     * Otherwise, close the first handler then call
     * <code>FBJResultSet.close</code>.
     */
    protected void close() {

        // Manually clear out contents of the structure.
        FBJRowHandler tmpRowHandler;
        // Walks back to the first handler, cutting each backward link on the way, then clears it
        // and closes onward through nextRowHandler. Closing any handler therefore releases every
        // handler linked after the first.
        FBJRowHandler next = this;
        while( next.prevRowHandler!=null ) {
            tmpRowHandler = next.prevRowHandler;
            next.prevRowHandler = null;
            next = tmpRowHandler;
        }

        // Delete all.
        next.data = null;
        next.rowsInRawData = null;
        next.columnOffsets = null;
        next.fbjdc = null;
        next.metaData = null;
        next.UTF8 = null;
        if( next.nextRowHandler!=null ) {
            next.nextRowHandler.close();
            next.nextRowHandler = null;
        }

        tmpRowHandler = null;
    }

    /**
     * Deletes current row from the <code>RowHandler</code> structure,
     * thus removing 1 from the rowCount value of this.
     */
    protected FBJRowHandler deleteRow() throws SQLException {

        FBJRowHandler next = this;

        // Resize array and copy pieces over.
        if( currentRow<(rowCount-1) && rowCount>1 ) {

            // metaOff is the byte length of the current row, which relies on currentRowOffset and
            // nextRowOffset still describing that row. A row at offset 40 followed by one at 70
            // removes 30 bytes.
            int metaOff = nextRowOffset-currentRowOffset;
            byte[] newData = new byte[data.length-metaOff];
            int i;

            for( i=0; i<currentRowOffset; i++ ) { newData[i] = data[i]; }
            for( i=nextRowOffset; i<data.length; i++ ) {
                newData[i-metaOff] = data[i];
            }
            data = newData;

            // Resize rowsInRawData array too.
            if( rowsInRawData!=null ) {
                int[] newRowsInRawData = new int[rowCount-1];

                for( i=0; i<currentRow; i++ ) {
                    newRowsInRawData[i] = rowsInRawData[i];
                }
                for( i=currentRow; i<rowCount-1; i++ ) {
                    newRowsInRawData[i] = rowsInRawData[i+1]-metaOff;
                }
                rowsInRawData = newRowsInRawData;
            }
        }

        // Decrement row counts.
        rowCount--;
        // Stepping back one row lets the next moveToNextRow land on the row that followed the
        // deleted one.
        currentRow--;
        // Every later handler's rows now sit one position earlier in the ResultSet.
        FBJRowHandler rs = nextRowHandler;
        while( rs!=null ) {
            rs.rowCountOffset--;
            rs = rs.nextRowHandler;
        }

        // Check for deletion of <code>RowHandler</code>.
        if( rowCount==0 ) {
            // An emptied handler is unlinked and closed. The returned neighbour is placed on its
            // last row if it came before, or on its first row if it came after. Null is returned
            // when this was the only handler.
            if( prevRowHandler!=null ) {
                prevRowHandler.nextRowHandler = nextRowHandler;
                next = prevRowHandler;
                next.moveToLastLocalRow();
            } else {
                next = nextRowHandler;
                if( next!=null ) next.moveToFirstLocalRow();
            }
            if( nextRowHandler!=null ) {
                nextRowHandler.prevRowHandler = prevRowHandler;
            }
            prevRowHandler = null;
            nextRowHandler = null;
            close();

        } else if( rowsInRawData!=null && currentRow>=0 ) {
            nextRowOffset = moveToNextRowFromOffset(rowsInRawData[currentRow]);

        } else {
            int i;
            // Without the index, the row is found by rescanning from offset 4. When currentRow is
            // -1 the loop does not run, and the next row is the first one.
            nextRowOffset = 4;
            for( i=0; i<=currentRow; i++ ) {
                nextRowOffset = moveToNextRowFromOffset(nextRowOffset);
            }
        }

        return next;
    }

    /**
     * Takes an associated row handler which contains exactly one line,
     * deletes the current row, and does the internal math to insert the new
     * line into the current place.<br>
     *
     * Returns the row handler that contains the next row after the
     * deletion and insertion.
     */
    protected FBJRowHandler deleteSplitAndInsert(FBJRowHandler splitRow)
       throws SQLException {

        FBJRowHandler next;

        // If the current row is the only row in this <code>RowHandler</code>,
        // just change all links and remove unnecessary structure.

        if( rowCount==1 ) {
            // With a single row, splitRow takes this handler's place in the chain and this handler
            // is closed.
            splitRow.prevRowHandler = prevRowHandler;
            if( prevRowHandler!=null ) prevRowHandler.nextRowHandler = splitRow;
            splitRow.nextRowHandler = nextRowHandler;
            if( nextRowHandler!=null ) nextRowHandler.prevRowHandler = splitRow;
            prevRowHandler = null;
            nextRowHandler = null;
            close();
            next = splitRow;

        // If the row to be deleted is at the beginning or end of this
        // <code>RowHandler</code>, just change the links of the affected
        // handler and split the proper <code>RowHandler</code> in the
        // <code>FBJResult</code>'s chain of handlers.
        } else if( currentRow==0 || currentRow==rowCount-1 ) {
            boolean first = currentRow==0;
            // Quick splice to get row position corrected.
            deleteRow();

            // The row is replaced, not removed, so later handlers keep their row numbers.
            for( FBJRowHandler rs=nextRowHandler; rs!=null; rs=rs.nextRowHandler ) rs.rowCountOffset++;

            if( first ) {
                // splitRow is linked in directly before this handler.
                rowCountOffset++;
                splitRow.nextRowHandler = this;
                splitRow.prevRowHandler = prevRowHandler;
                if( prevRowHandler!=null ) prevRowHandler.nextRowHandler = splitRow;
                prevRowHandler = splitRow;
            } else {
                // splitRow is linked in directly after this handler.
                splitRow.prevRowHandler = this;
                splitRow.nextRowHandler = nextRowHandler;
                if( nextRowHandler!=null ) nextRowHandler.prevRowHandler = splitRow;
                nextRowHandler = splitRow;
            }
            next = splitRow;

        // Otherwise, delete the current row by copying splitRow data
        // into the appropriate place and recalculating all row offset
        // values from current to rowCount.
        } else {

            // Get metadata offset information for size adjustment.
            int metaOff = nextRowOffset-currentRowOffset;

            // Get splitRow size information and create a buffer.
            int newRowSize = splitRow.data.length-4;
            // splitRow's buffer is a 4-byte row count followed by its single row, so that row is
            // data.length-4 bytes long; a 54-byte buffer holds a 50-byte row. The new buffer swaps
            // the old row's bytes for these.
            byte[] newData = new byte[data.length-metaOff+newRowSize];

            // Start copying in data.
            int i;

            // Copy from [0..currentRowOffset-1], this is unchanged.
            for( i=0; i<currentRowOffset; i++ ) { newData[i] = data[i]; }

            // Skip the first 4 bytes from splitRow when copying in the data.
            // This is to skip the row count.
            for( i=4; i<splitRow.data.length; i++ ) {
                newData[currentRowOffset+i-4] = splitRow.data[i];
            }

            // Copy in the rest of this remaining after currentRowOffset.
            for( i=nextRowOffset; i<data.length; i++ ) {
                // Bytes after the old row shift by the difference between newRowSize and the old
                // row's length.
                newData[currentRowOffset+newRowSize+i-nextRowOffset] = data[i];
            }

            data = newData;
            splitRow.close();
            next = this;

            // Reset all offsets following the current one.
            if( rowsInRawData!=null ) {
                // The rows after the current one may have shifted, so the stored start of each
                // later row is rewritten by walking forward from the replaced row.
                nextRowOffset = currentRowOffset;

                for( i=currentRow+1; i<rowCount; i++ ) {
                    nextRowOffset = moveToNextRowFromOffset(nextRowOffset);
                    rowsInRawData[i] = nextRowOffset;
                }
            }

            // Set next nextRowOffset to correct value.
            nextRowOffset = moveToNextRowFromOffset(rowsInRawData!=null ? rowsInRawData[currentRow] : currentRowOffset);
        }

        return next;
    }

    /**
     * Calls <code>unpackBits</code>. This is just an extension to
     * accomodate the semantics of the interface class <code>Blob</code>.
     *
     * @see #unpackBits
     */
    protected byte[] getBytes(int column) throws SQLException {
        return unpackBits(column);
    }

    /**
     * Gives size of field as a character stream. This function handles
     * character input or binary input molded to character types.
     *
     * @param receiveType of input.
     */
     protected Reader getCharacterStream(int column, int receiveType)
        throws SQLException {

        switch( receiveType ) {
            case FB_Character:
            case FB_VCharacter: {
                String string = unpackString(column);
                if( string==null ) return null;
                return new StringReader(string);
            }
            case FB_Bit:
            case FB_VBit: {
                ByteArrayInputStream in =
                   (ByteArrayInputStream)getBinaryStream(column);
                if( in==null ) return null;
                try {
                    return new InputStreamReader(in, UTF8);
                } catch( UnsupportedEncodingException e ) {
                    throw new SQLException( e.getMessage() );
                }
            }
            case FB_CLOB: {
                Clob clob = unpackClob(column);
                if( clob==null ) return null;
                return clob.getCharacterStream();
            }
        }

        // Any other receiveType is reported as SQL NULL and returns null.
        checkDataSize(0);
        return null;
    }

    /**
     * Returns a <code>StringReader</code> for a <code>String</code>
     * result set value.
     */
    protected Reader getCharacterStream(String string) throws SQLException {
        // Clears wasNull, since a String value is present.
        checkDataSize(1);
        return new StringReader(string);
    }

    /**
     * Moves to the next row based on an offset parameter. This function
     * is also used to get finite upper bounds on metaData offset in data
     * in the case of deletions.
     *
     * @param offset to be treated as a base row offset in data.
     */
    protected int moveToNextRowFromOffset(int offset) throws SQLException {
        // Besides returning where the next row starts, this makes offset the current row and
        // refills columnOffsets for its fields. Every unpack method reads whichever row was
        // scanned last, so any move must end by scanning the row it lands on.
        this.currentRowOffset = offset;

        for( int i=0; i<metaData.getColumnCount(); i++ ) {
            int dataLen = getDataSize(offset);
            int type = metaData.getColumn(i).getDataType();
            // Each entry holds the offset of the field's length byte, not its first data byte. The
            // unpack methods skip the length bytes themselves.
            columnOffsets[i] = offset;

            offset++;

            // A length byte of 0 is SQL NULL with no payload. 254 means a 2-byte big-endian length
            // follows, and 255 means a 4-byte one. For example, FE 01 2C is a 3-byte header
            // followed by 300 data bytes.
            if( dataLen==254 ) {
                dataLen = ((data[offset]&0xff)<<8)+(data[offset+1]&0xff);
                offset += 2;
            } else if( dataLen==255 ) {
                dataLen = ((data[offset]&0xff)<<24)+((data[offset+1]&0xff)<<16) +
                   ((data[offset+2]&0xff)<<8)+(data[offset+3]&0xff);
                offset += 4;
            }

            // Inlined large objects carry a size prefix of dataLen bytes.
            if( ((type==FB_CLOB) || (type==FB_BLOB)) &&
               dataLen>0 && dataLen!=FBJBlob.FBBlobHandleByteSize ) {
                // Here dataLen is the width, 1 to 4 bytes, of a size prefix, and the object's
                // bytes follow it. For example, 02 01 00 followed by 256 bytes advances the offset
                // by 1+2+256.
                int extSize;
                if( dataLen==1 ) {
                    extSize = (data[offset])&0xff;
                } else if( dataLen==2 ) {
                    extSize = ((data[offset]&0xff)<<8)+(data[offset+1]&0xff);
                } else if( dataLen==3 ) {
                    extSize = ((data[offset]&0xff)<<16)+((data[offset+1]&0xff)<<8) +
                       (data[offset+2]&0xff);
                } else {
                    extSize = ((data[offset]&0xff)<<24)+((data[offset+1]&0xff)<<16) +
                       ((data[offset+2]&0xff)<<8)+(data[offset+3]&0xff);
                }

                offset += dataLen;
                dataLen = extSize;
            }

            offset += dataLen;
        }
        return offset;
    }

    /**
     * Moves to an arbitrary row number using the <code>RowHandler</code>
     * structure created.
     */
    protected FBJRowHandler moveToAbsoluteRow(int row) throws SQLException {
        // Rows are numbered across the chain through rowCountOffset. A row outside this handler is
        // passed to a neighbour; with no neighbour, this handler is returned unmoved.
        if( (row-rowCountOffset)<0 ) {
            if( prevRowHandler!=null ) {
                return prevRowHandler.moveToAbsoluteRow(row);
            }
        } else if( (rowCountOffset+rowCount)<=row ) {
            if( nextRowHandler!=null ) {
                return nextRowHandler.moveToAbsoluteRow(row);
            }
        } else {
            // Converts to a local row number and rescans that row so that columnOffsets match it.
            currentRow = row-rowCountOffset;
            nextRowOffset = moveToNextRowFromOffset(rowsInRawData[currentRow]);
        }

        return this;
    }

    /**
     * Moves to first row using the <code>RowHandler</code> structure.
     */
    protected FBJRowHandler moveToFirstRow() throws SQLException {
        FBJRowHandler handler = this;

        while( handler.prevRowHandler!=null ) {
            handler = handler.prevRowHandler;
        }

        return handler.moveToFirstLocalRow();
    }

    /**
     * Moves to first row local to this <code>RowHandler</code> only.
     */
    private FBJRowHandler moveToFirstLocalRow() throws SQLException {
        currentRow = 0;
        nextRowOffset = moveToNextRowFromOffset(4);
        return this;
    }

    /**
     * Moves to last row using the <code>RowHandler</code> structure.
     */
    protected FBJRowHandler moveToLastRow() throws SQLException {
        FBJRowHandler handler = this;

        while( handler.nextRowHandler!=null ) {
            handler = handler.nextRowHandler;
        }

        return handler.moveToLastLocalRow();
    }

    /**
     * Moves to last row local to this <code>RowHandler</code> only.
     */
    private FBJRowHandler moveToLastLocalRow() throws SQLException {
        currentRow = rowCount-1;
        nextRowOffset = moveToNextRowFromOffset(rowsInRawData[currentRow]);
        return this;
    }

    /**
     * Move to next row using the <code>RowHandler</code> structure.
     */
    protected FBJRowHandler moveToNextRow() throws SQLException {
        currentRow++;
        if( currentRow>=rowCount ) {
            // Past the local end, the move continues at the first row of the next handler. With no
            // next handler, currentRow stays beyond the last row.
            return nextRowHandler==null ? this : nextRowHandler.moveToFirstLocalRow();
        }

        nextRowOffset = moveToNextRowFromOffset(nextRowOffset);
        return this;
    }

    /**
     * Moves to previous row using the <code>RowHandler</code> structure.
     */
    protected FBJRowHandler moveToPreviousRow() throws SQLException {
        currentRow--;
        if( currentRow<0 ) {
            if( prevRowHandler!=null ) {
                return prevRowHandler.moveToLastLocalRow();
            }
        } else {
            nextRowOffset = moveToNextRowFromOffset(rowsInRawData[currentRow]);
        }

        return this;
    }

    /**
     * Indicates if a decimal value can be retrieved as the Java primitive
     * "int" type.
     *
     * @param column is the column index in the current row.
     */
    protected boolean decimalIsInt(int column) {
        // A length byte of 1 is the single-byte form, which unpackDouble and unpackBigDecimal
        // return as an unsigned value from 0 to 255.
        return getDataSize(columnOffsets[column])==1 ? true : false;
    }

    /**
     * <p>
     * Adds another RowHandler to this. The parameter chunk is assumed to
     * come after the structure within this <code>RowHandler</code>.
     * The <code>RowHandler</code> that was last in the structure before
     * appending is returned.
     * <p>
     *
     * @param chunk to be appended.
     */
    protected FBJRowHandler append(FBJRowHandler chunk) {
        FBJRowHandler tmpRowHandler = this;
        while( tmpRowHandler.nextRowHandler!=null ) {
            tmpRowHandler = tmpRowHandler.nextRowHandler;
        }

        // chunk keeps its own nextRowHandler, so a whole chain can be appended at once.
        tmpRowHandler.nextRowHandler = chunk;
        chunk.prevRowHandler = tmpRowHandler;

        return tmpRowHandler;
    }

    /**
     * Unpacks and formats a bit string as a String. Strict semantics are
     * followed and the formatted string should output as the standard bit
     * set format in SQL.
     *
     * @param column is the column index in the current row.
     */
    protected String unpackAndFormatBitsAsString(int column)
       throws SQLException {

        int i;
        int index = this.columnOffsets[column];
        int size = getDataSize(index);

        if( checkDataSize(size) ) return null;

        index++;
        switch( (size) ) {
            case 254:
                size = ((data[index]&0xff)<<8)+(data[index+1]&0xff);
                index += 2;
                break;
            case 255:
                size = ((data[index]&0xff)<<24)+((data[index+1]&0xff)<<16) +
                   ((data[index+2]&0xff)<<8)+(data[index+3]&0xff);
                index += 4;
                break;
        }

        int len=0, type;
        int bits, mask, value;
        StringBuffer string;

        // Length is the bit length of this bit type.
        len = metaData.getColumn(column).getLength();
        type = metaData.getColumn(column).getDataType();

        if( len%4 != 0 ) {
            // Length is not a multiple of 4 bits, so treat this as a bitstream.
            mask = 0x80;
            // Bits are emitted most significant first and stop after len bits. For example, len 5
            // with byte 0xA8 gives "10101".
            bits = data[index]&0xff;
            string = new StringBuffer(len);
    
            for( i=0; i<size*8; i++ ) {
                if( i%8==0 && i>0 ) bits = data[++index]&0xff;
    
                if( (bits&mask) > 0) {
                    string.append('1');
                } else {
                    string.append('0');
                }
    
                if( --len==0 ) break; // stop once all bits are written
    
                mask >>= 1;
                if( mask==0 ) mask = 0x80;
            }

            // Add on zeros for VARYING fields.
            if( type==FB_Bit && (size*8)<len ) {
                for( i=(size*8); i<len; i++ ) string.append('0');
            }
        } else {
            mask = 0x00;
            string = new StringBuffer(len/4);

            // Length is a multiple of 4 bits, so treat this as hexal string.
            for( i=0; i<size; i++ ) {
                // Each byte gives two hex digits. For example, len 12 with bytes 0xAB 0xC0 gives
                // the digits for A, B and C; the trailing 0 nibble is dropped because 12 is not a
                // multiple of 8.
                bits = data[index+i]&0xff;
                value = bits>>4;
                string.append(heximal[value]);

                if( i<size-1 ) {
                    value = bits&0x0f;
                    string.append(heximal[value]);
                } else {
                    value = bits&0x0f;
                    char c = heximal[value];
                    // Last hex digit is kept only for whole bytes; a zero one of a varying
                    // field may be padding and is dropped
                    if( (len%8)==0 && (type==FB_Bit || c!='0') ) string.append(c);
                }
            }

            // Add on zeros for VARYING fields.
            if( type==FB_Bit && (size*8)<len ) {
                for( i=(size*8); i<len; i+=4 ) string.append('0');
            }
        }

        return string.toString();
    }

    /**
     * Unpacks bit data as a byte array containing as much information
     * as possible about the source raw data.
     *
     * @param column is the column index in the current row.
     */
    protected byte[] unpackBits(int column) throws SQLException {

        int i;
        int index = this.columnOffsets[column];
        int size = data[index]&0xff;

        if( checkDataSize(size) ) return null;

        index++;
        switch( metaData.getColumn(column).getDataType() ) {
            case FB_CLOB:
            case FB_BLOB:
                switch( size ) {
                    case 1:
                        // For CLOB and BLOB, the length byte is the width of a size prefix. A
                        // length of 24 is different: those 24 bytes are a handle read through the
                        // connection.
                        size = (data[index])&0xff;
                        index++;
                        break;
                    case 2:
                        size = ((data[index]&0xff)<<8)+(data[index+1]&0xff);
                        index += 2;
                        break;
                    case 3:
                        size = ((data[index]&0xff)<<16)+((data[index+1]&0xff)<<8) +
                           (data[index+2]&0xff);
                        index += 3;
                        break;
                    case 24:
                        return fbjdc.readLOB(new String(data, index, size));

                    default:
                        size = ((data[index]&0xff)<<24)+((data[index+1]&0xff)<<16) +
                           ((data[index+2]&0xff)<<8)+(data[index+3]&0xff);
                        index += 4;
                        break;
                }
                break;
        }

        // The 254 and 255 escapes belong to the length byte, so a large object's size prefix
        // is taken as it is.
        switch( getDataSize(this.columnOffsets[column]) ) {
            case 254:
                size = ((data[index]&0xff)<<8)+(data[index+1]&0xff);
                index += 2;
                break;
            case 255:
                size = ((data[index]&0xff)<<24)+((data[index+1]&0xff)<<16) +
                   ((data[index+2]&0xff)<<8)+(data[index+3]&0xff);
                index += 4;
                break;
        }

        byte[] buf = new byte[size];
        for( i=0; i<size; i++ ) buf[i] = data[index+i];
        return buf;
    }

    /**
     * Returns the column data as an input stream; large object handles
     * are read through the connection.
     */
    protected InputStream getBinaryStream(int column) throws SQLException {

        int i;
        int index = this.columnOffsets[column];
        int size = getDataSize(index);

        if( checkDataSize(size) ) return null;

        index++;
        switch( metaData.getColumn(column).getDataType() ) {
            case FB_CLOB:
            case FB_BLOB:
                // Same prefix rules as in unpackBits. A 24-byte handle yields a stream that reads
                // through the connection.
                switch( size ) {
                    case 1:
                        size = data[index]&0xff;
                        index++;
                        break;
                    case 2:
                        size = ((data[index]&0xff)<<8) +
                           (data[index+1]&0xff);
                        index += 2;
                        break;
                    case 3:
                        size = ((data[index]&0xff)<<16) +
                           ((data[index+1]&0xff)<<8) + (data[index+2]&0xff);
                        index += 3;
                        break;
                    case 24:
                        return new FBJInputStream(fbjdc,
                           new String(data, index, size));

                    default:
                        size = ((data[index]&0xff)<<24) +
                           ((data[index+1]&0xff)<<16) +
                           ((data[index+2]&0xff)<<8) +
                           (data[index+3]&0xff);
                        index += 4;
                        break;
                }
                break;
        }

        // As in unpackBits, only the length byte can be a 254 or 255 escape.
        switch( getDataSize(this.columnOffsets[column]) ) {
            case 254:
                size = ((data[index]&0xff)<<8)+(data[index+1]&0xff);
                index += 2;
                break;
            case 255:
                size = ((data[index]&0xff)<<24)+((data[index+1]&0xff)<<16) +
                   ((data[index+2]&0xff)<<8)+(data[index+3]&0xff);
                index += 4;
                break;
        }

        // ByteArrayInputStream reads the given array in place without copying, so the stream keeps
        // the array that was current at this call.
        return new ByteArrayInputStream(data, index, size);
    }

    /**
     * Returns an <code>ByteArrayInputStream</code> for a <code>String</code>
     * result set value.
     */
    protected ByteArrayInputStream getBinaryStream(String str)  {
        // getBytes without a charset encodes with the platform default, unlike the UTF8 decoding
        // used for readers.
        byte[] buffer = str.getBytes();
        checkDataSize(1);
        return new ByteArrayInputStream(buffer, 0, buffer.length);
    }

    /**
     * Uninlines large <code>BLOB</code> object data from database tables.
     *
     * @param column is the column index in the current row.
     */
    protected Blob unpackBlob(int column) throws SQLException {

        int i;
        int index = this.columnOffsets[column];
        int size = data[index]&0xff;
        int extSize;

        if( checkDataSize(size) ) return null;

        index++;
        // A length equal to the handle size means the field holds a handle instead of inline
        // bytes. Any other length is the width of a size prefix.
        if( size == FBJBlob.FBBlobHandleByteSize ) {
            String handle = new String(data, index, size);
            return new FBJBlob(fbjdc, handle);
        }

        if( size==1 ) {
            extSize = (data[index])&0xff;
        } else if( size==2 ) {
            extSize = ((data[index]&0xff)<<8)+(data[index+1]&0xff);
        } else if( size==3 ) {
            extSize = ((data[index]&0xff)<<16)+((data[index+1]&0xff)<<8) +
               (data[index+2]&0xff);
        } else {
            extSize = ((data[index]&0xff)<<24)+((data[index+1]&0xff)<<16) +
               ((data[index+2]&0xff)<<8)+(data[index+3]&0xff);
        }

        byte[] buf = new byte[extSize];
        // The object's bytes start just after the size prefix, at index+size.
        for( i=0; i<extSize; i++ ) buf[i] = data[index+size+i];

        return new FBJBlob(fbjdc, buf);
    }

    /**
     * Uninlines large <code>CLOB</code> object data from database tables.
     *
     * @param column is the column index in the current row.
     */
    protected Clob unpackClob(int column) throws SQLException {

        int i;
        int index = this.columnOffsets[column];
        int size = data[index]&0xff;
        int extSize;

        if( checkDataSize(size) ) return null;

        index++;
        if( size == FBJClob.FBClobHandleByteSize ) {
            String handle = new String(data, index, size);
            return new FBJClob(fbjdc, handle);
        }

        getSize(size, index);
        if( size==1 ) {
            extSize = (data[index])&0xff;
        } else if( size==2 ) {
            extSize = ((data[index]&0xff)<<8)+(data[index+1]&0xff);
        } else if( size==3 ) {
            extSize = ((data[index]&0xff)<<16)+((data[index+1]&0xff)<<8) +
               (data[index+2]&0xff);
        } else {
            extSize = ((data[index]&0xff)<<24)+((data[index+1]&0xff)<<16) +
               ((data[index+2]&0xff)<<8)+(data[index+3]&0xff);
        }

        byte[] buf = new byte[extSize]; 
        for( i=0; i<extSize; i++ ) buf[i] = data[index+size+i];

        return new FBJClob(fbjdc, buf);
    }

    /**
     * Unpacks date information and sets for time elements in the calendar.
     *
     * @param column is the column index in the current row.
     * @param calendar specifies the timezone and daylight savings time info.
     */
    protected Date unpackDate(int column, Calendar calendar) {

        int index = this.columnOffsets[column];

        if( checkDataSize(data[index]&0xff) ) {
            return null;
        }

        // The stored value is seconds from FrontBase day 0, converted here to milliseconds.
        long millis = (long)(unpackDouble(column)*1000.0);

        long offset;

        // offsets represent the difference between the local time and GMT+0000
        if( calendar==null ) {
            // Without a calendar, the default zone's raw offset is subtracted, plus one more hour
            // if daylight time is in effect at the stored instant. With a calendar, that zone's
            // raw offset is added.
            TimeZone tz = TimeZone.getDefault();
            offset = -tz.getRawOffset();
            if( tz.useDaylightTime() &&
               tz.inDaylightTime(new Date(millis + offsetFor19700101)) ) {
                offset -= 3600000;
            }
        } else {
            offset = calendar.getTimeZone().getRawOffset();
        }

        // Example, in a zone with no offset and no calendar: 86400.0 seconds gives 86,400,000 +
        // 978,307,200,000 = 978,393,600,000 ms, one day past FrontBase day 0.
        return new Date(millis + offsetFor19700101 + offset);
    }

    /**
     * Returns a <code>double</code> form of the <code>numeric</code> value,
     * representative of the scaled form of the exact value.
     *
     * @param column is the column index in the current row.
     */
    protected double unpackDouble(int column) {

        int i;
        int index = this.columnOffsets[column];
        int len;
        double value;
   
        len = getDataSize(index);
        if( checkDataSize(len) ) return 0.0;

        index++;
        if( len==1 ) { // a single byte holds the value directly
            value = (data[index])&0xff;

        } else {
            value = 0.0;
            // Byte 0 is a signed power-of-ten exponent, byte 1 is the sign flag, and the remaining
            // bytes are a big-endian magnitude. For example, length 4 with bytes FE 00 30 39 is
            // 12345 × 10^-2 = 123.45.
            int exponent = data[index];
            if( exponent>127 ) exponent -= 256;

            for( i=2; i<len; i++ ) value = value*256.0 + (data[index+i]&0xff);
            if( data[index]!=0 ) value *= Math.pow(10.0, exponent);
    
            // Second byte flags a negative value.
            if( data[index+1]==1 ) value = -value;
        }

        return value;
    }

    /**
     * Returns a <code>long</code> form of the row data, representative of the
     * internal time representation which is GMT+0000 based milliseconds.
     */
    private long unpackDateTime(int column) {

        int i;
        int index = this.columnOffsets[column];
        int len;
        long value;
   
        len = getDataSize(index);
        if( checkDataSize(len) ) return 0;

        index++;
        if( len==1 ) { // a single byte holds the value directly
            // This form is neither scaled by the exponent nor converted to milliseconds.
            value = (data[index])&0xff;

        } else {
            value = 0;
            int exponent = data[index];
            if( exponent>127 ) exponent -= 256;

            // The last 4 bytes hold time zone information.
            for( i=2; i<len-4; i++) value = (value<<8) + (data[index+i]&0xff);
            if( data[index]!=0 ) {
                // The scaled seconds become milliseconds, and the compound assignment truncates
                // the product back to a long. For example, exponent 0 with magnitude 90 gives
                // 90000 ms.
                value *= Math.pow(10.0, exponent) * 1000;
            } else {
                value *= 1000;
            }
    
            // Second byte flags a negative value.
            if( data[index+1]==1 ) value = -value;
        }

        return value;
    }

    /**
     * Returns <code>BigDecimal</code> value interpreted by the internal data
     * scale information.
     *
     * @param column is the column index in the current row.
     */
    protected BigDecimal unpackBigDecimal(int column) {

        int i;
        int index = this.columnOffsets[column];
        int len;
        BigDecimal value;
   
        len = getDataSize(index);
        if( checkDataSize(len) ) return null;

        index++;
        if( len==1 ) { // a single byte holds the value directly
            return new BigDecimal(data[index]&0xff);

        } else {
            int exponent = data[index];
            BigDecimal eightX = BigDecimal.valueOf(256);
            value = BigDecimal.valueOf(0);

            for( i=2; i<len; i++ ) {
                value = (value.multiply(eightX)).add(
                   BigDecimal.valueOf(data[index+i]&0xff));
            }

            if( exponent!=0 ) {
                if( exponent>127 ) exponent -= 256;
                if( exponent>0 ) {
                    // The same bytes FE 00 30 39 give 12345 moved two places left, exactly 123.45,
                    // without the double rounding of unpackDouble.
                    value = value.movePointRight(exponent);
                } else if( exponent<0 ) {
                    value = value.movePointLeft(-exponent);
                }
            }
    
            // Second byte flags a negative value.
            if( data[index+1]==1 ) value = value.negate();
        }

        return value;
    }

    /**
     * Returns an <code>int</code> form of the row data, representative of the
     * internal value as an integer.
     */
    protected int unpackInteger(int column) {
        int i, val;
        int index = this.columnOffsets[column];
        int len;
   
        len = getDataSize(index);
        val = 0;
        if( checkDataSize(len) ) return val;
        index++;

        // Bytes are accumulated as an unsigned big-endian value, so 01 00 gives 256. A NULL
        // returns 0 with wasNull set.
        for( i=0; i<len; i++ ) {
            val = (val << 8) + (data[index+i]&0xff);
        }
        return val;
    }

    /**
     * Returns a <code>long</code> form of the row data, representative of the
     * internal value as a long integer.
     */
    protected long unpackLong(int column) {
        int i;
        long val;
        int index = this.columnOffsets[column];
        int len;
   
        len = getDataSize(index);
        val = 0;
        if( checkDataSize(len) ) return val;
        index++;

        for( i=0; i<len; i++ ) {
            val = (val << 8) + (data[index+i]&0xff);
        }
        return val;
    }

    /**
     * Creates a string based on the data, ignoring the null termination byte.
     *
     * @param column is the column index in the current row.
     */
    protected String unpackString(int column) throws SQLException {

        int index = this.columnOffsets[column];
        int size = getDataSize(index);

        String ret_string;

        if( checkDataSize(size) ) return null;

        index++;
        switch( (size) ) {
            case 254:
                size = ((data[index]&0xff)<<8)+(data[index+1]&0xff);
                index += 2;
                break;
            case 255:
                size = ((data[index]&0xff)<<24)+((data[index+1]&0xff)<<16) +
                   ((data[index+2]&0xff)<<8)+(data[index+3]&0xff);
                index += 4;
                break;
        }

        try {
            // The stored length counts a terminating byte, so size-1 bytes are decoded. For
            // example, a length byte of 6 yields 5 bytes of UTF-8 text.
            ret_string = new String(data, index, size-1, UTF8);
        } catch( Exception e ) {
            throw new SQLException(e.getMessage());
        }

        return ret_string;
    }

    /**
     * Unpacks time information and sets for date elements in the calendar.
     *
     * @param column is the column index in the current row.
     * @param calendar specifies the timezone and daylight savings time info.
     */
    protected Time unpackTime(int column, Calendar calendar) {

        int index = this.columnOffsets[column];
        if( checkDataSize(getDataSize(index)) ) return null;
        // Unlike unpackDate and the timestamp methods, no day-0 shift is added here.
        long time = unpackDateTime(column);

        long offset;

        // offsets represent the difference between the local time and GMT+0000
        if( calendar==null ) {
            // Without a calendar, only one hour is added, and only when daylight time is in effect
            // now by the system clock, not at the stored time.
            TimeZone tz = TimeZone.getDefault();
            offset = 0;
            if( tz.useDaylightTime() &&
               tz.inDaylightTime(new Date(System.currentTimeMillis())) ) {
                offset += 3600000;
            }
        } else {
            offset = calendar.getTimeZone().getRawOffset();
        }

        return new Time(time + offset);
    }

    /**
     * Unpacks time information and uses the time zone information to
     * set for date elements in the calendar.
     *
     * @param column is the column index in the current row.
     * @param calendar specifies the timezone and daylight savings time info.
     */
    protected Time unpackTimeTZ(int column, Calendar calendar) {

        int index = this.columnOffsets[column];
        int len = data[index]&0xff;
        int sign, offset;
        long localOffset;

        if( checkDataSize(len) ) return null;

        long time = unpackDateTime(column);

        index++;
        // The last three bytes of the field are a sign byte and a 2-byte zone offset in seconds.
        // For example, 01 0E 10 gives 3600 s, applied as -3,600,000 ms.
        sign = data[index+len-3]&0xff;
        offset = (((data[index+len-2]&0xff)<<8) +
           (data[index+len-1]&0xff))*1000;

        // localOffset is the amount to subtract off to get GMT+0000 correct.
        if( calendar==null ) {
            localOffset = -TimeZone.getDefault().getRawOffset();
        } else {
            localOffset = calendar.getTimeZone().getRawOffset();
        }

        // Apply the stored time zone offset.
        offset = (sign==1 ? -offset : offset);

        return new Time(time + localOffset + offset);
    }

    /**
     * Unpacks time information and sets for date elements in the calendar.
     *
     * @param column is the column index in the current row.
     * @param calendar specifies the timezone and daylight savings time info.
     */
    protected Timestamp unpackTimestamp(int column, Calendar calendar) {

        int index = this.columnOffsets[column];
        int len = data[index]&0xff;

        if( checkDataSize(len) ) return null;

        long time = unpackDateTime(column);

        index++;
        int sign = data[index+len-3]&0xff;
        int secOffsetTZ = (((data[index+len-2]&0xff)<<8) +
           (data[index+len-1]&0xff))*1000;

        // localOffset is the amount to subtract off to get GMT+0000 correct.
        long localOffset;
        // Without a calendar, no zone adjustment is made.
        if( calendar==null ) {
            localOffset = 0;
        } else {
            localOffset = calendar.getTimeZone().getRawOffset();
        }

        int offset = (sign==1 ? -secOffsetTZ : secOffsetTZ);

        return new Timestamp(time + offsetFor19700101 + localOffset);
    }

    /**
     * Unpacks time information and uses the time zone information to
     * set for date elements in the calendar.
     *
     * @param column is the column index in the current row.
     * @param calendar specifies the timezone and daylight savings time info.
     */
    protected Timestamp unpackTimestampTZ(int column, Calendar calendar) {

        int index = this.columnOffsets[column];
        int len = data[index]&0xff;
        int sign, offset;
        long localOffset;

        if( checkDataSize(len) ) return null;

        long time = unpackDateTime(column);

        index++;
        // Same trailing layout as in unpackTimeTZ. Here daylight time is judged at the stored
        // instant shifted to Java day 0.
        sign = data[index+len-3]&0xff;
        offset = (((data[index+len-2]&0xff)<<8) +
           (data[index+len-1]&0xff))*1000;

        // localOffset is the amount to subtract off to get GMT+0000 correct.
        if( calendar==null ) {
            TimeZone tz = TimeZone.getDefault();
            localOffset = -tz.getRawOffset();
            if( tz.useDaylightTime() &&
               tz.inDaylightTime(new Date(time + offsetFor19700101)) ) {
                localOffset -= 3600000;
            }
        } else {
            localOffset = calendar.getTimeZone().getRawOffset();
        }

        // Apply the stored time zone offset.
        offset = (sign==1 ? -offset : offset);

        return new Timestamp(time + offsetFor19700101 + localOffset + offset);
    }

    /**
     * <code>INTERVAL DAY TO SECOND</code> unpacking and returning standard
     * string output.
     *
     * @param column is the column index in the current row.
     */
    protected String unpackDayTimeInterval(int column) throws SQLException {

        FBJColumnMetaData metaData = this.metaData.getColumn(column);
        StringBuffer output = new StringBuffer(64);
        // The value is in seconds. Each field takes whole units and passes on the remainder made
        // positive, so only the leading field carries a minus sign and no field is zero-padded.
        // For example, from DAY to SECOND with scale 1, 93784.5 gives "INTERVAL '1 2:3:4.5' DAY(1)
        // TO SECOND(1)".
        double numericValue = unpackDouble(column);
        int precision=-1;
        int scale = metaData.getScale();
        String from = metaData.getFrom();
        String to   = metaData.getTo();
        output.append("INTERVAL '");

        if( from.charAt(0)=='D' ) {
            int days = (int)(numericValue/(60.0*60.0*24));
            String daysStr = String.valueOf(days);
            // The digit count excludes the minus sign. precision ends up as the count of the last
            // field whose width is not 2.
            int len = daysStr.length(); if( days<0 ) len--;
            if( len!=2 ) precision = len;

            numericValue -= (days * (60 * 60 * 24));
            numericValue = numericValue<0 ? -numericValue : numericValue ;

            output.append(daysStr);

            if( to.charAt(0)!=from.charAt(0) ) {
                output.append(' ');
                from = "HOUR";
            }
        }
        
        if( from.charAt(0)=='H' ) {
            int hours = (int)(numericValue/(60.0*60.0));
            String hoursStr = String.valueOf(hours);
            int len = hoursStr.length(); if( hours<0 ) len--;
            if( len!=2 ) precision = len;

            numericValue -= (hours * (60 * 60));
            numericValue = numericValue<0 ? -numericValue : numericValue ;

            output.append(hoursStr);

            if( to.charAt(0)!=from.charAt(0) ) {
                output.append(':');
                from = "MINUTE";
            }
        }
        
        if( from.charAt(0)=='M' ) {
            int minutes = (int)(numericValue/60.0);
            String minutesStr = String.valueOf(minutes);
            int len = minutesStr.length(); if( minutes<0 ) len--;
            if( len!=2 ) precision = len;

            numericValue -= (minutes * 60);
            numericValue = numericValue<0 ? -numericValue : numericValue ;

            output.append(minutesStr);

            if( to.charAt(0)!=from.charAt(0) ) {
                output.append(':');
                from = "SECOND";
            }
        }

        if( from.charAt(0)=='S' ) {
            int seconds = (int)numericValue;
            double fraction = numericValue - seconds;
            String secondsStr = String.valueOf(seconds);
            int len = secondsStr.length(); if( seconds<0 ) len--;
            if( len!=2 ) precision = len;

            output.append(secondsStr);

            if( scale>0 ) {
                if( fraction<0 ) fraction = -fraction;
                fraction *= Math.pow(10.0, scale);
                output.append('.');
                // The fraction is scaled by 10^scale, rounded to a whole number and
                // zero-padded to scale digits.
                String digits = String.valueOf(Math.round(fraction));
                for( int i=digits.length(); i<scale; i++ ) output.append('0');
                output.append(digits);
            }
        }

        // from was advanced while the fields were formatted, so the leading field name is restored
        // here.
        from = metaData.getFrom();

        output.append("' ");
        output.append(from);

        if( precision!=-1 ) {
            output.append('(');
            output.append(precision);
            output.append(')');
        }

        if( from.charAt(0)!=metaData.getTo().charAt(0) ) {
            output.append(" TO ");
            output.append(metaData.getTo());

            if( scale>0 ) {
                output.append('(');
                output.append(scale);
                output.append(')');
            }
        }

        return output.toString();
    }

    /**
     * <code>INTERVAL YEAR TO MONTH</code> unpacking and returning standard
     * string output.
     *
     * @param column is the column index in the current row.
     */
    protected String unpackYearMonthInterval(int column) throws SQLException {

        int months = unpackInteger(column);
        StringBuffer output = new StringBuffer(64);
        FBJColumnMetaData metaData = this.metaData.getColumn(column);

        output.append("INTERVAL '");

        // Storage format is integer months.  Value rendering depends on
        // whether the base situation is YEAR->YEAR, YEAR->MONTH or
        // MONTH->MONTH.
        if( metaData.getFrom().charAt(0)=='Y' ) {
            // Storage is a signed month count. Division truncates toward zero, and the month part
            // is made positive. For example, -14 months as YEAR TO MONTH gives "INTERVAL '-1-02'
            // YEAR(1) TO MONTH".
            String yearsStr = String.valueOf(months / 12);
            int len = yearsStr.length(); if( months<0 ) len--;
            if( metaData.getTo().charAt(0)=='Y' ) {
                output.append(yearsStr);
                output.append("' YEAR");
                if( len!=2 ) output.append("(" + len + ")");
            } else {
                int monthPart = Math.abs(months % 12);
                output.append(yearsStr);
                output.append('-');
                if( monthPart < 10 ) output.append('0');
                output.append(monthPart);
                output.append("' YEAR");
                if( len!=2 ) output.append("(" + len + ")");
                output.append(" TO MONTH");
            }
        } else {
            String monthsStr = String.valueOf(months);
            int len = monthsStr.length(); if( months<0 ) len--;
            output.append(monthsStr + "' MONTH" );
            if( len!=2 ) output.append("(" + len + ")");
        }

        return output.toString();
    }
}
