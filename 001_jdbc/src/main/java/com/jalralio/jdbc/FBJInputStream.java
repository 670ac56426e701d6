/*
 * Presents a server-held BLOB as an InputStream, fetching it in chunks through the connection's
 * readChunk into a 65536-byte buffer allocated on first use. The number of bytes to deliver comes
 * either from the caller or from hex digits inside the handle, and once it reaches zero reads
 * return -1. The counters read, position and nextOffset record how much of the buffer is left and
 * where the next chunk starts, so a new chunk is fetched only when read reaches zero. Mark and
 * reset are not supported.
 */
package com.jalralio.jdbc;

import java.io.IOException;
import java.io.InputStream;

public class FBJInputStream extends InputStream
{
    private FBJConnection fbjdc;
    private String handle;
    private long blobSize;
    /**
     * position is the buffer index of the next unread byte. read starts as the byte count of the
     * last load and counts down as bytes are consumed; 0 means the buffer must be refilled.
     */
    private int position = 0, read;
    private long available; // Number of bytes remaining to be read
    private int offset;
    private int nextOffset = 0; // BLOB offset of the next sequential read
    private int bufferSize = 65536; // Specifies the size of the buffer.
    private byte[] buffer;


    protected FBJInputStream(FBJConnection connection, String handle, long bytesInBlob)
    {
        this.available = bytesInBlob;
        this.blobSize = bytesInBlob;
        this.handle = handle;
        this.fbjdc = connection;
    }

    protected FBJInputStream(FBJConnection fbjdc, String handle)
    {
        this.available = getSizeFromHandle(handle);
        this.blobSize = available;
        this.handle = handle;
        this.fbjdc = fbjdc;
    }

    // The BLOB size is stored as hex digits at positions 16..23 of the handle
    private long getSizeFromHandle(String handle)
    {
        long value = 0;
        byte[] bytes = handle.getBytes();
        // Digits are read most significant first, in upper or lower case: 000001A0 gives 0x1A0 =
        // 416. The handle needs at least 24 bytes.
        for (int i = 16; i < 24; i++)
        {
            if (bytes[i] <= 0x39)
            {
                value = (value << 4) + (bytes[i] - 0x30);
            }
            else if (bytes[i] <= 0x46)
            {
                value = (value << 4) + (bytes[i] - 55);
            }
            else
            {
                value = (value << 4) + (bytes[i] - 87);
            }
        }
        return value;
    }
    
    private void initBuffer()
    {              
        buffer = new byte[bufferSize];
    }
    
    private void loadBuffer(int offset) throws IOException
    {
        try
        {
            read = fbjdc.readChunk(buffer, handle, offset, bufferSize);
        }
        catch(Exception e)
        {
            throw (new IOException(e.getMessage()));
        } 
        
        // nextOffset advances by the bytes actually returned, so after a short chunk the next
        // sequential load starts right after it.
        nextOffset = nextOffset + read;
        this.offset = offset;
        position = 0;
    }
    
    private void loadBuffer(byte[] buf, int offset, int length) throws IOException
    {
        try
        {
            read = fbjdc.readChunk(buf, handle, offset, length);
        }
        catch(Exception e)
        {
            throw (new IOException(e.getMessage()));
        } 

        nextOffset = nextOffset + read;
        this.offset = offset;
        position = 0;
    }
    
    /**
     * Copies blobLength bytes starting at BLOB position offset. It reloads whenever offset falls
     * outside the loaded window, which runs from this.offset for read bytes. With a window at 0
     * holding 65536 bytes, a request for 1000 bytes at 65000 copies 536 and then reloads at 65536
     * for the rest. A load that returns 0 bytes stops the copy early.
     */
    private void readBLOBChunk(byte[] buffer, int offset, int blobLength) throws IOException
    {
        int copied = 0;
        if(this.buffer == null)
        {
            initBuffer();
            loadBuffer(offset);
        }

        do 
        {
            if(offset >= this.offset && offset < this.offset + read);
            else
            {
                loadBuffer(offset);
            }
            if(read == 0)
            {
                break;
            }
            int count = availableBytes(offset, blobLength - copied);
            System.arraycopy(this.buffer, offset - this.offset, buffer, copied, count);
            copied += count;
            offset += count;
        } while(copied < blobLength);
        
    }

    private int availableBytes(int offset, int requestedLength)
    {
        int n = read - (offset - this.offset) < read ? read - (offset - this.offset) : read;
        return min(n, requestedLength);
    }

    private int min(int i, int j)
    {
        return i < j ? i : j;
    }
    
    /**
     * The byte is masked to 0..255 so that it can never be confused with the end marker -1.
     */
    public int read() throws IOException
    {
        if(available <= 0)
        {
            return -1;
        }
        if(buffer == null)
        {
            initBuffer();
        }
        if(read == 0) 
        {
            try
            {
                loadBuffer(nextOffset);
            }
            catch(Exception e) 
            {
                throw (new IOException(e.getMessage()));
            }
        }
        read--;
        available--;
        return buffer[position++ ] & 0xff;
    }

    public int read(byte[] buffer) throws IOException 
    {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException 
    {
        int n;
        if(available <= 0)
        {
            return -1;
        }
        if(this.buffer == null) 
        {
            initBuffer();
        }
        if(read == 0)
        {
            try 
            {
                // the chunk is read into the internal buffer, as readChunk fills an array from index 0
                loadBuffer(this.buffer, nextOffset, min(length, bufferSize));
                n = read;
                System.arraycopy(this.buffer, 0, buffer, offset, n);
            }
            catch(Exception e) 
            {
                throw (new IOException(e.getMessage()));
            }
        } else 
        {
            // Only what is left in the buffer is copied, so a call may return fewer than length
            // bytes before the end is reached.
            n = min(length, read);
            System.arraycopy(this.buffer, position, buffer, offset, n);
        }
        // On the reload path n equals read, so read drops to 0 and the next call fetches a fresh
        // chunk.
        read -= n;
        available -= n;
        position += n;
        return n;
    }

    /**
     * With 100 bytes buffered and 1000 available, skip(300) moves nextOffset on by 200 and leaves
     * read at 0 and available at 700, so the next read loads past the skipped bytes. No data is
     * fetched while skipping.
     */
    public long skip(long n) throws IOException
    {
        long skipped = available < n ? available : n;
        // bytes past the buffered ones are skipped by starting the next load further on
        if(skipped > read)
        {
            nextOffset += (int) skipped - read;
            read = (int) skipped;
        }
        read -= skipped;
        available -= skipped;
        position += skipped;
        return skipped;
    }

    public int available() throws IOException
    {
        return (int) available;
    }

    /**
     * Skipping the rest sets available to 0, so later reads return -1 before reaching the dropped
     * connection.
     */
    public void close() throws IOException 
    {
        if(available > 0)
        {
            skip(available);
        }
        buffer = null;
        fbjdc = null;
    }

    public synchronized void mark(int readLimit) 
    {
    }

    public synchronized void reset() throws IOException
    {
    }

    public boolean markSupported() 
    {
        return false;
    }
}
