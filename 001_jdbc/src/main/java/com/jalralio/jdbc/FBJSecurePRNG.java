package com.jalralio.jdbc;

import java.security.SecureRandom;

/**
 * Random bytes for session keys and unique ids.
 */
class FBJSecurePRNG {

	protected byte[] genrand32() {
		byte[] r = new byte[32];
		new SecureRandom().nextBytes(r);
		return r;
	}
}
