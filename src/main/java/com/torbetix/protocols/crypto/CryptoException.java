package com.torbetix.protocols.crypto;

import com.torbetix.protocols.ProtocolException;

/** This class represents the generic CryptoException that is thrown
if an exception occurs during crypto processing.

@see ProtocolException**/

public class CryptoException extends ProtocolException {

	/**
	 * Unused by the code shown; carries the revision keyword text kept for this file.
	 */
	public static String RCS_REVISION = "$Revision: 1.4 $";

	/** Constructs a CryptoException. **/

	public CryptoException() {
	
	}

	/** Constructs a CryptoException with a cause.  <BR>
	
	@see ProtocolException
	
	@param c The cause of the exception.  **/

	public CryptoException(Exception c) {
		// Wraps the cause unchanged so callers can unwrap the underlying failure.
		super(c);
	}
	/** Constructs a CryptoException with an error message.  <BR>

	@see ProtocolException

	@param reason The reason for the exception.  **/
	public CryptoException(String reason) {
		super(reason);
	}

	/** Constructs a CryptoException with a cause and an error message.  <BR>

	@param c The cause of the exception.
	@param reason The reason for the exception.

	@see ProtocolException**/

	public CryptoException(Exception c, String reason) {
		// Argument order is cause first, then message, matching the ProtocolException constructor
		// it calls.
		super(c, reason);
	}

}
