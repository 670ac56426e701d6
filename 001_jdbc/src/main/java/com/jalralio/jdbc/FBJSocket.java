/*
 * Provides a client TCP socket that exchanges length-prefixed byte blocks, 32-bit big-endian
 * integers, single bytes and UTF-8 strings over a pair of data streams. The constructor opens the
 * connection with Nagle's algorithm turned off and wraps the raw socket streams. If the first
 * integer the server sends is non-zero, checkForSecureCommunication performs an RSA key exchange
 * and replaces inbound and outbound with wrappers from FBJSecureInputStream and
 * FBJSecureOutputStream. Every later read or write goes through whichever streams are current, and
 * each IOException is rethrown with this socket's description added to its message.
 */
package com.jalralio.jdbc;

import com.jalralio.crypto.provider.Cryptix;
import com.jalralio.crypto.provider.padding.PKCS1;
import com.jalralio.crypto.provider.rsa.RawRSACipher;
import com.jalralio.crypto.provider.rsa.RawRSAPublicKey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Security;

import xjava.security.Cipher;

class FBJSocket extends Socket
{
    /**
     * Replaced by setupSecure after a successful handshake, so the same helper methods then write
     * through the secure output wrapper.
     */
    protected DataOutputStream outbound;
    /**
     * Also replaced by setupSecure; readInt and all receive methods read from whichever stream is
     * current.
     */
    protected DataInputStream inbound;
    private String UTF8 = "UTF8";

    protected FBJSocket (String host, int port)
        throws UnknownHostException, IOException
    {
        // A null host falls back to the local machine.
        super (host == null ? "localhost" : host, port);
        setTcpNoDelay(true);
        outbound = new DataOutputStream (getOutputStream());
        inbound = new DataInputStream (getInputStream());
    }

    /**
     * Reads the server's 32-bit flag: zero means plain traffic and returns true at once, any other
     * value runs the key exchange.
     */
    protected boolean checkForSecureCommunication() throws Exception
    {
        if (readInt()!= 0)
            return setupSecure();
        else return true;
    }

    private boolean setupSecure() throws Exception
    {
        try
	{
	    // Registers the provider so the Cipher lookup below can resolve the RSA and PKCS1
	    // implementations.
	    Security.addProvider(new Cryptix());
	    // The server sends the RSA modulus and then the exponent, each as a length followed by
	    // that many raw bytes.
	    byte[] n=new byte[readInt()];
	    receiveBytes(n);
	    byte[] e=new byte[readInt()];
	    receiveBytes(e);
	    // The signum of 1 makes both values non-negative even when the top bit of the first byte
	    // is set.
	    RawRSAPublicKey rsa=new RawRSAPublicKey (new BigInteger(1,n),new BigInteger(1,e));
	    Cipher rsa_alg=Cipher.getInstance(new RawRSACipher(),new PKCS1());
	    rsa_alg.initEncrypt(rsa);
	    FBJSecureInputStream in=new FBJSecureInputStream(getInputStream());
	    FBJSecureOutputStream out=new FBJSecureOutputStream(getOutputStream());
	    // One 64-byte buffer is shared by both wrappers: the input wrapper's getKeyBytes gets
	    // offset 32 and the output wrapper's gets offset 0, and all 64 bytes are then encrypted
	    // together.
	    byte[] bytes=new byte[64];
	    in.getKeyBytes(bytes,32);
	    out.getKeyBytes(bytes,0);
	    bytes=rsa_alg.crypt(bytes,0,64);
	    // The encrypted block goes out length-prefixed on the plain stream, before the stream
	    // fields are swapped.
	    outbound.writeInt(bytes.length);
	    outbound.write(bytes,0,bytes.length);
	    // From here on every read and write in this class goes through the secure wrappers.
	    inbound=new DataInputStream(in);
	    outbound=new DataOutputStream(out);
	    return true;
	}
        catch (Exception e)
        {
	    // Only the message is carried over into the new exception.
	    throw new Exception(e.getMessage());
	}
    }

    /**
     * Returns the stream current at the time of the call, so a caller that fetched it before the
     * handshake keeps the plain stream.
     */
    protected DataInputStream getStream ()
    {
        return inbound;
    }

    public void close () throws java.io.IOException
    {
        try
        {
            if (isClosed()) return;   // closing the streams closes this socket again
            super.close();

            if (outbound != null)
            {
                outbound.close();
                outbound = null;
            }
            if (inbound != null)
            {
                inbound.close();
                inbound = null;
            }

            UTF8 = null;
        }
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not close socket: " + this + ", reason: " +
                    ioe.getMessage());
        }
    }

    /**
     * Reads a length prefix, then exactly that many bytes; an expectedLength of zero or less
     * accepts any length, while a positive one must match the prefix exactly.
     */
    protected byte[] receiveBytes (int expectedLength)
        throws java.io.IOException
    {
        byte[] buf = null;
        try
        {
            int length = readInt ();
            if (expectedLength > 0 && length != expectedLength)
                throw new java.io.IOException ("receiveBytesWithProtocol, expected " +
                        expectedLength + ", got " + length);
            buf = new byte[length];
            inbound.readFully(buf, 0, length);
            return buf;
        }
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not read from socket: " + this + ", reason: " +
                ioe.getMessage());
        }
    }

    /**
     * Fills the whole buffer with no length prefix, so the caller must already know the size.
     */
    protected void receiveBytes (byte[] buffer)
        throws IOException
    {
        try
        {
            inbound.readFully(buffer, 0, buffer.length);
        }
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not read from socket: " + this + ", reason: " +
                ioe.getMessage());
        }
    }

    /**
     * Blocks until exactly len bytes are read, so the return value is always len.
     */
    protected int receiveBytes (byte [] b, int off, int len)
        throws java.io.IOException
    {
        try
	{
            inbound.readFully(b, off, len);
            return len;
	}
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not read from socket: " + this + ", reason: " +
		ioe.getMessage());
	}
    }

    /**
     * Reverse of writeStringWithProtocol: a 4-byte length, then that many bytes decoded as UTF-8.
     */
    protected  String receiveStringWithProtocol () throws IOException, UnsupportedEncodingException
    {
        byte[] buf = null;
        try
        {
            int length = readInt ();
            buf = new byte[length];
            inbound.readFully(buf, 0, length);
        }
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not read from socket: " + this + ", reason: " +
		    ioe.getMessage());
        }
        return new String(buf, UTF8);
    }

    /**
     * Sends the UTF-8 byte count, not the character count, so multi-byte characters are sized
     * correctly at the receiver.
     */
    protected void writeStringWithProtocol (String msg)
        throws java.io.IOException
    {
        try
        {
            byte[] buf = msg.getBytes(UTF8);
            int length = buf.length;
            outbound.writeInt(length);
            outbound.write(buf, 0, length);
            buf = null;
        }
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not write to socket: " + this + ", reason: " +
                ioe.getMessage());
        }
    }

    protected void writeByte(int value)
	throws java.io.IOException
    {
        try
        {
	    // Only the low 8 bits of value are written.
	    outbound.write(value);
        }
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not write to socket: " + this + ", reason: " +
                ioe.getMessage());
        }
    }

    // Asks the server to interrupt the running statement with one byte of TCP urgent data.
    protected void interrupt()
        throws java.io.IOException
    {
        try
        {
            sendUrgentData(1);
        }
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not write to socket: " + this + ", reason: " +
                ioe.getMessage());
        }
    }

    protected void writeBytes(byte[] bytes, int length)
        throws java.io.IOException
    {
        try
        {
	    outbound.write(bytes, 0, length);
        }
        catch (java.io.IOException ioe)
        {
            throw new java.io.IOException ("Could not write to socket: " + this + ", reason: " +
                ioe.getMessage());
        }
    }

    protected void writeBytes(byte[] bytes)
        throws java.io.IOException
    {
        writeBytes (bytes, bytes.length);
    }

    // Reads a big-endian 32-bit int from the input stream byte by byte.
    protected int readInt ()
        throws java.io.IOException
    {
        int ch1 = inbound.read();
        int ch2 = inbound.read();
        int ch3 = inbound.read();
        int ch4 = inbound.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new java.io.IOException ("Could not read from socket: " + this + ", reason: end of stream");
        // Example: bytes 0x00 0x00 0x01 0x02 give 256 + 2 = 258. The OR test above is negative
        // whenever any read returned -1 at end of stream.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    /**
     * True when the current input stream reports bytes that can be read without blocking.
     */
    protected boolean hasBytesWaiting() throws java.io.IOException
    {
        return inbound.available() != 0;
    }
}
