package com.torbetix.protocols.crypto;

import com.torbetix.protocols.ProtocolIOException;

/** This class represents the generic CryptoIOException that is thrown
if an I/O exception occurs during crypto processing.

@see ProtocolIOException**/
public class CryptoIOException extends ProtocolIOException {

	/**
	 * Unused by the code shown; carries the revision keyword text kept for this file.
	 */
	public static String RCS_REVISION = "$Revision: 1.4 $";

	/** Constructs a CryptoIOException with no parameters**/
	public CryptoIOException () {

	}

	/** Constructs a CryptoIOException with a cause.
	
	@see ProtocolIOException
	
	@param c The exception cause. **/
	public CryptoIOException (Exception c) {
		// The cause is passed through so callers can still reach the original I/O failure.
		super (c);
	}

        /** Constructs a CryptoIOException with an error message

        @see ProtocolIOException
        
        @param reason The reason for the exception **/

        public CryptoIOException(String reason) {
                super(reason);
        }

	/** Constructs a CryptoIOException with a cause and an error message.

	@see ProtocolIOException

	@param c The cause of the exception
	@param reason The reason for the exception**/

	public CryptoIOException(Exception c, String reason) {
		// Cause first, then message, in the same order as the ProtocolIOException constructor it
		// calls.
		super(c, reason);
	}
}
