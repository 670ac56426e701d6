package com.jalralio.crypto.provider.padding;

/**
 * A small replacement written over the JDK's javax.crypto: names PKCS#1 v1.5 padding for
 * xjava.security.Cipher.getInstance, which does the work.
 */
public final class PKCS1 {
}
