package com.torbetix.protocols;

import com.torbetix.io.UtilReader;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Array and Reader helpers are built on the two abstract stream methods. Subclasses implement only
 * encodeCharStream and decodeCharStream.
 */
public abstract class CharCodec 
{
    /*
     *  CharCodec describes an abstraction of both encoders and decoders for sequence
     *  of characters. We are using a Reader/Writer model for the implementation of
     *  encoding/decoding on streams of data. We also give some low-level support 
     *  for arrays of characters as these occur naturally in native String
     *  representation in JAVA.
     **/

    public static String RCS_REVISION = "$Revision: 1.2 $";
    
    /**
     * Defaults to false. Subclasses may override it.
     */
    public boolean isFlushable() {
	return false;
    }

    //
    // ENCODERS
    //

    /*
     * Encodes the characters read from reader and writes the result to writer.
     */
    public abstract void encodeCharStream(UtilReader reader, Writer writer) throws ProtocolCodecException, IOException;

    public char[] encodeReader (Reader reader) 
	throws ProtocolCodecException, java.io.IOException 
    {
	char retvals[] = null;
	// The whole result is buffered in memory before it is returned.
	CharArrayWriter result =  new CharArrayWriter(); 
	encodeCharStream (new UtilReader(reader) , result);
	retvals = result.toCharArray();
	return retvals;
    }

    public void encodeToWriter(char[] in, int offset, int length, Writer out) 
	throws ProtocolCodecException, IOException
    {
	CharArrayReader source = new CharArrayReader(in,offset,length);
	encodeCharStream (new UtilReader(source), out);
    }	

    public void encodeToWriter(char[] in, Writer out) 
	throws ProtocolCodecException, IOException
    {
	// A null array throws NullPointerException here, unlike encode, which returns null.
	encodeToWriter(in,0,in.length,out);
    }

    public char[] encode (char[] in, int offset, int length) 
	throws ProtocolCodecException 
    {
	char retvals[] = null;
	// Null input yields null instead of an exception. Note that encode(char[]) reads in.length
	// first, so it does not get this treatment.
	if (in != null) {
	    CharArrayReader source = new CharArrayReader(in,offset,length);
	    try { retvals = encodeReader(source); } 
	    catch (java.io.IOException storage) {
		// The IOException is replaced, and its cause is not kept.
		throw new ProtocolCodecException("encoding storage failure");
	    }
	}
	return retvals;
    }

    public char[] encode (char[] in) 
	throws ProtocolCodecException
    {
	return encode(in,0,in.length);
    }

    //
    // DECODERS
    //

    /*
     * Decodes the characters read from reader and writes the result to writer.
     */
    public abstract void decodeCharStream(UtilReader reader, Writer writer) throws ProtocolCodecException, IOException;

    public char[] decodeReader (Reader reader) 
	throws ProtocolCodecException, java.io.IOException 
    {
	char retvals[] = null;
	CharArrayWriter result =  new CharArrayWriter(); 
	decodeCharStream (new UtilReader(reader) , result);
	retvals = result.toCharArray();
	return retvals;
    }

    public void decodeToWriter(char[] in, int offset, int length, Writer out) 
	throws ProtocolCodecException, IOException
    {
	CharArrayReader source = new CharArrayReader(in,offset,length);
	decodeCharStream (new UtilReader(source), out);
    }	

    public void decodeToWriter(char[] in, Writer out) 
	throws ProtocolCodecException, IOException
    {
	// A null array throws NullPointerException here.
	decodeToWriter(in,0,in.length,out);
    }

    public char[] decode (char[] in, int offset, int length) 
	throws ProtocolCodecException 
    {
	char retvals[] = null;
	// Null input yields null instead of an exception.
	if (in != null) {
	    CharArrayReader source = new CharArrayReader(in,offset,length);
	    try { retvals = decodeReader(source); } 
	    catch (java.io.IOException storage) {
		throw new ProtocolCodecException("encoding read failure");
	    }
	}
	return retvals;
    }

    public char[] decode (char[] in) 
	throws ProtocolCodecException
    {
	return decode(in,0,in.length);
    }

} /* end of CharCodec class */
