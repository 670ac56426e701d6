/*
 * Decrypts, one byte at a time, what FBJSecureOutputStream wrote. An 8-byte register starts as the
 * IV and, for each byte, is passed through DES encrypt with k1, decrypt with k2 and encrypt with
 * k3; its first byte is XORed with the incoming byte. The 32-byte key holds the IV and the three
 * keys at offsets 0, 8, 16 and 24. One constructor takes that key; the other draws it from
 * FBJSecurePRNG, and getKeyBytes exports it in the same layout for the peer. Both sides must
 * process the same bytes in the same order.
 */
package com.jalralio.jdbc;

import com.jalralio.crypto.provider.cipher.DES;
import com.jalralio.crypto.provider.key.RawSecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyException;

public class FBJSecureInputStream extends InputStream
{
	private InputStream in;
  private DES des_alg_1;
  private DES des_alg_2;
  private DES des_alg_3;
  private RawSecretKey iv;
  private RawSecretKey k1;
  private RawSecretKey k2;
  private RawSecretKey k3;
	private byte[] cipherText;
  private String DES = "DES";

	protected FBJSecureInputStream(InputStream in, byte [] returned_key) throws KeyException
	{
		super();
		this.in = in;
		des_alg_1 = new DES();
		des_alg_2 = new DES();
		des_alg_3 = new DES();

		iv = new RawSecretKey(this.DES, returned_key, 0,8);
		k1 = new RawSecretKey(this.DES, returned_key, 8,8);
		k2 = new RawSecretKey(this.DES, returned_key, 16,8);
		k3 = new RawSecretKey(this.DES, returned_key, 24,8);
	
    //Encrypt for 1st block.
	  cipherText = iv.getEncoded();
		des_alg_1.initEncrypt(k1);
		des_alg_2.initDecrypt(k2);
		des_alg_3.initEncrypt(k3);
	}

	protected FBJSecureInputStream(InputStream in) throws KeyException, IOException
	{
		super();
		this.in = in;
		des_alg_1 = new DES();
		des_alg_2 = new DES();
		des_alg_3 = new DES();

		byte[] rand_key;
		try
		{
			rand_key = (new FBJSecurePRNG()).genrand32();
			iv = new RawSecretKey(this.DES, rand_key, 0,8);
			k1 = new RawSecretKey(this.DES, rand_key, 8,8);
			k2 = new RawSecretKey(this.DES, rand_key, 16,8);
			k3 = new RawSecretKey(this.DES, rand_key, 24,8);
		}
		catch (Exception e)
		{
			throw new IOException("Could nogenerate secure random number");
		}
	
    //Encrypt for 1st block.
	  cipherText = iv.getEncoded();
		des_alg_1.initEncrypt(k1);
		des_alg_2.initDecrypt(k2);
		des_alg_3.initEncrypt(k3);
  }

	/**
	 * Writes 32 bytes starting at offset, so the array needs offset + 32 bytes of room.
	 */
	protected void getKeyBytes(byte [] returned_bytes, int offset)
	{
		byte ivb[] = iv.getEncoded();		
		byte k1b[] = k1.getEncoded();		
		byte k2b[] = k2.getEncoded();		
		byte k3b[] = k3.getEncoded();		

		for(int i=0;i<8;i++)
		{
			returned_bytes[offset+i]    = ivb[i];
			returned_bytes[offset+i+8]  = k1b[i];
			returned_bytes[offset+i+16] = k2b[i];
			returned_bytes[offset+i+24] = k3b[i];
		}
	}

	protected int decrypt(int byt)
	{
		//Do the decryption.
    cipherText = des_alg_1.crypt(cipherText);
    cipherText = des_alg_2.crypt(cipherText);
    cipherText = des_alg_3.crypt(cipherText);
    // Folding the received byte into register byte 7 and the plaintext into byte 4 mirrors encrypt
    // in FBJSecureOutputStream, which keeps both registers equal.
    int ret_byte = ((byte)byt)^cipherText[0];
    cipherText[7] = (byte)(cipherText[7]^byt);
    cipherText[4] = (byte)(cipherText[4]^ret_byte); 
    // The cast sign-extends the input, so the mask turns a result such as -1 into 255 and keeps it
    // apart from the end-of-stream value.
    return ret_byte&0xff;
  }

	public int read() throws IOException
	{
		try
		{
			int byt = in.read();
			// pass end of stream through instead of decrypting it
			if (byt < 0)
				return -1;
			return decrypt(byt);
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
