package xjava.security;

import com.jalralio.crypto.provider.padding.PKCS1;
import com.jalralio.crypto.provider.rsa.RawRSACipher;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyException;

/**
 * A small replacement written over the JDK's javax.crypto: a cipher set up once to encrypt or
 * decrypt with a key, each crypt call then handling whole input.
 */
public class Cipher {
	private final String transformation;
	private javax.crypto.Cipher cipher;

	protected Cipher(String transformation) {
		this.transformation = transformation;
	}

	// RSA with PKCS#1 v1.5 padding, the only pairing the driver asks for.
	public static Cipher getInstance(RawRSACipher cipher, PKCS1 padding) {
		return new Cipher("RSA/ECB/PKCS1Padding");
	}

	public final void initEncrypt(Key key) throws KeyException {
		init(javax.crypto.Cipher.ENCRYPT_MODE, key);
	}

	public final void initDecrypt(Key key) throws KeyException {
		init(javax.crypto.Cipher.DECRYPT_MODE, key);
	}

	private void init(int mode, Key key) throws KeyException {
		try {
			cipher = javax.crypto.Cipher.getInstance(transformation);
			cipher.init(mode, key);
		} catch (GeneralSecurityException e) {
			throw new KeyException(e.getMessage());
		}
	}

	public final byte[] crypt(byte[] in) {
		return crypt(in, 0, in.length);
	}

	public final byte[] crypt(byte[] in, int offset, int length) {
		try {
			return cipher.doFinal(in, offset, length);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
