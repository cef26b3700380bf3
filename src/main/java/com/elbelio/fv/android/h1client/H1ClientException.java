/*
 * Carries a numeric H1ErrorCodes value in h1Error alongside the message; the message-only
 * constructor records H1_ERROR_UNEXPECTED.
 */
package com.elbelio.fv.android.h1client;

/**
 * H1Client exception class.
 */
@SuppressWarnings("serial")
public class H1ClientException extends Exception {

	private int h1Error;
	
	public int getH1Error() {
		return h1Error;
	}
    /**
     * Constructor.
     * @param h1Error Exception error code.
     */
	public H1ClientException(int h1Error){
		
		super("Unexpected error. (Detailed: " + h1Error + ")");
		this.h1Error = h1Error;
	}
    
    /**
     * Constructor.
     * @param detailMessage Error message.
     */
	public H1ClientException(String detailMessage){
		super(detailMessage);
		h1Error = H1ErrorCodes.H1_ERROR_UNEXPECTED;
	}
	public H1ClientException(int h1Error,String detailMessage){
		// For example, code -1 with "H1Device.getDevice" gives the message "H1Device.getDevice
		// (Detailed: -1)".
		super(detailMessage + " (Detailed: " + h1Error + ")");
		this.h1Error = h1Error;
	}
}
