package com.elbelio.fv.android.h1client;

/**
 * Error code definitions.
 */
public class H1ErrorCodes {
	/**
	 * Unexpected error.
	 */
	public static int H1_ERROR_UNEXPECTED = -10;
	/**
	 * Capture canceled.
	 */
	public static int H1_ERROR_CANCELLED = +1;
	/**
	 * USB device cannot be found.
	 * Checks H-1 is connected and only one H-1 is 
	 * connected to Android device.
	 */
	public static int H1_ERROR_DEVICE_NOT_FOUND = -1;
	/**
	 * Timeout.
	 */
	public static int H1_ERROR_H1_TIMEOUT = -3;
	/**
	 * Capture error.
	 */
	public static int H1_ERROR_CAPTURE_FAIL = -4;
	/**
	 * Not capturing.
	 */
	public static int H1_ERROR_NOT_CAPTURING = -6;
	/**
	 * Error on USB communication.
	 */
	public static int H1_ERROR_INTERFACE_ERROR = -11;
	/**
	 * Cryptographical error.
	 */
	public static int H1_ERROR_CRYPT_ERROR = -12;
	/**
	 * Memory allocation error.
	 */
	public static int H1_ERROR_MEMORY_ERROR = -13;
	/**
	 * Invalid parameter.
	 */
	public static int H1_ERROR_INVALID_PARAMETER = -14;
	
	/**
	 * No error.
	 */
	public static int H1_ERROR_OK = 0;
}
