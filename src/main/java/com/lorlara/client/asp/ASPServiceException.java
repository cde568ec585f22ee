package com.lorlara.client.asp;

/**
 * <p>RuntimeException to represent an error from the ASP client
 * </p>
 */
public class ASPServiceException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Unchecked, so callers of the client need not declare it.
	 */
	public ASPServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ASPServiceException(String message) {
		super(message);
	}
	
	public ASPServiceException(Throwable cause) {
		super(cause);
	}

}
