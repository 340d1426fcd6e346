/*
 * Character counterpart of EncodingInputStream: its input hook has the CharCodec encode from the
 * given Reader.
 */
package com.torbetix.protocols;

import java.io.IOException;
import java.io.Reader;

public class EncodingReader extends CodecReader {
	public static String RCS_REVISION = "$Revision: 1.2 $";

	public EncodingReader(Reader s, CharCodec c) {
		super(s, c);
	}

	protected char[] processInput(Reader input) throws ProtocolCodecException, IOException {
		return codec.encodeReader(input);
	}
}
