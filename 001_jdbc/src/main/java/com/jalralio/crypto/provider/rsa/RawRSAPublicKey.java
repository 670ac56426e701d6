package com.jalralio.crypto.provider.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * A small replacement written over the JDK's javax.crypto: an RSA public key built from its
 * modulus and public exponent.
 */
public final class RawRSAPublicKey implements RSAPublicKey {
	private final RSAPublicKey key;

	public RawRSAPublicKey(BigInteger modulus, BigInteger exponent) throws GeneralSecurityException {
		key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
