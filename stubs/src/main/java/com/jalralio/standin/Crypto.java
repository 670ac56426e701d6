// Stand-in for the real database server, used by the driver's tests and the example; not the real server.
package com.jalralio.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The secure session: RSA key exchange, then both directions run through a 3-DES byte stream. */
final class Crypto {
	private Crypto() {}

	static KeyPair newKeyPair() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** Sends the public key, reads the client's 64 key bytes; returns {in key, out key} of 32 bytes each. */
	static byte[][] handshake(KeyPair kp, DataInputStream in, DataOutputStream out) throws IOException {
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		byte[] n = pub.getModulus().toByteArray(), e = pub.getPublicExponent().toByteArray();
		out.writeInt(1);
		out.writeInt(n.length);
		out.write(n);
		out.writeInt(e.length);
		out.write(e);
		out.flush();
		byte[] sealed = new byte[in.readInt()];
		in.readFully(sealed);
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			byte[] keys = rsa.doFinal(sealed);
			// the client's output key (first half) is our input key and the other way round
			return new byte[][] { Arrays.copyOfRange(keys, 0, 32), Arrays.copyOfRange(keys, 32, 64) };
		} catch (GeneralSecurityException x) {
			throw new IOException("key exchange failed: " + x.getMessage());
		}
	}

	/** Key stream: the block is run through 3-DES (EDE) before each byte, then fed back with the bytes. */
	private static final class KeyStream {
		private final Cipher des;
		private byte[] block;

		KeyStream(byte[] key) throws IOException {
			try {
				des = Cipher.getInstance("DESede/ECB/NoPadding");
				des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 32), "DESede"));
			} catch (GeneralSecurityException x) {
				throw new IOException(x.getMessage());
			}
			block = Arrays.copyOf(key, 8);
		}

		void next(int plain, int cipher) {
			block[7] ^= (byte) cipher;
			block[4] ^= (byte) plain;
		}

		int mask() throws IOException {
			try {
				block = des.doFinal(block);
			} catch (GeneralSecurityException x) {
				throw new IOException(x.getMessage());
			}
			return block[0] & 0xff;
		}
	}

	static InputStream decrypting(InputStream in, byte[] key) throws IOException {
		KeyStream ks = new KeyStream(key);
		return new FilterInputStream(in) {
			public int read() throws IOException {
				int c = in.read();
				if (c < 0) return -1;
				int p = c ^ ks.mask();
				ks.next(p, c);
				return p;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) return 0;
				int c = read();
				if (c < 0) return -1;
				b[off] = (byte) c;
				return 1;
			}
		};
	}

	static OutputStream encrypting(OutputStream out, byte[] key) throws IOException {
		KeyStream ks = new KeyStream(key);
		return new FilterOutputStream(out) {
			public void write(int p) throws IOException {
				p &= 0xff;
				int c = p ^ ks.mask();
				ks.next(p, c);
				out.write(c);
			}
		};
	}
}
