package com.jalralio.crypto.provider.key;

import java.security.Key;

/**
 * A small replacement written over the JDK's javax.crypto: a key given as its raw bytes.
 */
public class RawKey implements Key {
	private final String algorithm;
	private final byte[] key;

	public RawKey(String algorithm, byte[] key) {
		this.algorithm = algorithm;
		this.key = key.clone();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return "RAW";
	}

	// A copy, as the JDK's ciphers clear the array they are given.
	public byte[] getEncoded() {
		return key.clone();
	}
}
