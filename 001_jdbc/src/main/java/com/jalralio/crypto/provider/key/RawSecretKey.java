package com.jalralio.crypto.provider.key;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A small replacement written over the JDK's javax.crypto: a secret key taken from length raw
 * bytes of an array, starting at offset.
 */
public class RawSecretKey extends RawKey implements SecretKey {
	public RawSecretKey(String algorithm, byte[] key, int offset, int length) {
		super(algorithm, Arrays.copyOfRange(key, offset, offset + length));
	}
}
