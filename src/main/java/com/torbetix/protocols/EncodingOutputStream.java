/*
 * Specialises CodecOutputStream for encoding, routing its output hook through the codec's
 * encodeToStream.
 */
package com.torbetix.protocols;

import java.io.IOException;
import java.io.OutputStream;

public class EncodingOutputStream extends CodecOutputStream {
	public static String RCS_REVISION = "$Revision: 1.4 $";

	public EncodingOutputStream(OutputStream o, Codec c) {
		super(o, c);
	}

	/**
	 * Writes the encoded bytes straight to out rather than returning them.
	 */
	protected void produceOutput(byte[] input, OutputStream out) throws ProtocolCodecException, IOException {
		codec.encodeToStream(input, out);
	}

}
