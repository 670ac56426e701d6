package com.jalralio.crypto.provider.cipher;

import xjava.security.Cipher;

/**
 * A small replacement written over the JDK's javax.crypto: DES crypting single 8-byte blocks
 * (ECB, no padding).
 */
public final class DES extends Cipher {
	public DES() {
		super("DES/ECB/NoPadding");
	}
}
