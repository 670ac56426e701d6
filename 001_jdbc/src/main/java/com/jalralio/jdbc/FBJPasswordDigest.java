/*
 * Turns a user name and password into a 16-character hex string. It chains DES encryptions of an
 * 8-byte block, folding each password character into one byte and each user-name character into
 * another between encryptions. A null or empty password yields "".
 */
package com.jalralio.jdbc;

import com.jalralio.crypto.provider.cipher.DES;
import com.jalralio.crypto.provider.key.RawKey;

public class FBJPasswordDigest {

	public static String digest (String userName, String password) throws Exception{
		if (password == null || password.length() == 0)
			return "";
		char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		byte crypted[] = new byte[16];
		
		DES des = new DES();
		byte[] keyBytes = {0x66, 0x20, 0x11, 0x6B, (byte)0xAC, (byte)0x86, (byte)0xA0, (byte)0xBC};
		byte[] block = {0, 0, 0, 0, 0, 0, 0, 0};
		RawKey key = new RawKey("DES", keyBytes);
		des.initEncrypt (key);
		
		for(int i = 0; i < password.length (); i++){
			block = des.crypt (block);
			// The compound XOR keeps only the low 8 bits of the character.
			block[4] ^= password.charAt (i);
		}
		
		for(int i = 0; i < userName.length (); i++){
			block = des.crypt (block);
			block[6] ^= userName.charAt (i);
		}
		
		int b, i;
		
		// Encode the 8 digest bytes as 16 characters, low nibble first
		for( i=0; i<8; i++ ) {
			// Low nibble first: byte 0x3A (58) gives 'A' then '3'.
			b = block[i] & 0xff;
			crypted[i+i] = (byte) hex[b%16];
			crypted[i+i+1] = (byte) hex[b/16];
		}

		return new String (crypted);
	}
}
