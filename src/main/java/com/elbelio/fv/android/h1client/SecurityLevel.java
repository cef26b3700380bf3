package com.elbelio.fv.android.h1client;

/**
 * Defines security levels of verification.
 * Use in verify(). The higher the value, the stricter the match.
 */
public enum SecurityLevel{
	/**
	 * Low
	 */
	Low(1),
	/**
	 * Middle
	 */
	Middle(2),
	/**
	 * High
	 */
	High(3);
	/**
	 * The values run from 1 to 3, and a higher value asks for a stricter match.
	 */
	private final int value;
	SecurityLevel(int value) {
		this.value = value;
	}
	public int getValue() {
		return this.value;
	}
}
