/*
 * Returns 32 fresh bytes, 256 bits, from one shared SecureRandom for use as cipher key material.
 */
package com.quariren.lib;

import java.security.SecureRandom;

public class Crypto {

	static final SecureRandom secureRandom = new SecureRandom();

	public static byte[] generateRandomCipherKey() {
		byte k[] = new byte[32];
		secureRandom.nextBytes(k);
		return k;
	}
}
