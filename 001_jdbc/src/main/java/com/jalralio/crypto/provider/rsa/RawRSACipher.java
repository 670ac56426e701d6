package com.jalralio.crypto.provider.rsa;

/**
 * A small replacement written over the JDK's javax.crypto: names RSA as the cipher for
 * xjava.security.Cipher.getInstance, which does the work.
 */
public final class RawRSACipher {
}
