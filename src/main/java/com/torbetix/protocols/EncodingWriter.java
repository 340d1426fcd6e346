/*
 * Character counterpart of EncodingOutputStream: its output hook has the CharCodec encode a char
 * array onto the given Writer.
 */
package com.torbetix.protocols;

import java.io.IOException;
import java.io.Writer;

public class EncodingWriter extends CodecWriter {
	public static String RCS_REVISION = "$Revision: 1.2 $";

	public EncodingWriter(Writer o, CharCodec c) {
		super(o, c);
	}

	protected void produceOutput(char[] input, Writer out) throws ProtocolCodecException, IOException {
		codec.encodeToWriter(input, out);
	}

}
