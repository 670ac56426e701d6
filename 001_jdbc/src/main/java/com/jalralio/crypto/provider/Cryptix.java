package com.jalralio.crypto.provider;

import java.security.Provider;

/**
 * A small replacement written over the JDK's javax.crypto: the provider the driver adds before
 * the key exchange. The ciphers it uses come from the JDK, so it registers nothing.
 */
public final class Cryptix extends Provider {
	public Cryptix() {
		super("Cryptix", 1.0, "nothing registered; the driver's ciphers run on javax.crypto");
	}
}
