/*
 * Specialises CodecInputStream for encoding: its input hook passes the given stream to the codec's
 * encodeStream.
 */
package com.torbetix.protocols;

import java.io.IOException;
import java.io.InputStream;

public class EncodingInputStream extends CodecInputStream {
	public static String RCS_REVISION = "$Revision: 1.4 $";

	public EncodingInputStream(InputStream s, Codec c) {
		super(s, c);
	}

	/**
	 * Codec and I/O exceptions propagate uncaught to the caller.
	 */
	protected byte[] processInput(InputStream input) throws ProtocolCodecException, IOException {
		return codec.encodeStream(input);
	}
}
