package com.elbelio.fv.android.h1client;

/**
 * Defines cipher algorithms for template protection using secret key seed.
 * Use in setTemplateKeySeed().
 */
public enum CryptoAlg{
	/**
	 * Triple-DES
	 */
	TripleDES(26115),
	/**
	 * AES256
	 */
	AES256(26128);
	private final int value;
	CryptoAlg(int value) {
		this.value = value;
	}
	/**
	 * The value is passed unchanged as the cryptoAlg argument of every native template and verify
	 * call.
	 */
	public int getValue() {
		return this.value;
	}
}
