/*
 * Turns bytes into Base64 text and back, streaming from a UtilInputStream to an OutputStream.
 * encodeStream cuts input into 3-byte blocks, and encodeBlock maps each block through encData into
 * four output bytes, with optional CR LF line breaks. decodeStream maps each input byte through
 * decData, skipping or rejecting some, and rebuilds bytes from groups of four sextets. Both
 * methods are synchronized because the block buffers and the line counter are per-instance state.
 */
package com.torbetix.protocols;

import com.torbetix.io.UtilInputStream;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec extends Codec
{
    public static String RCS_REVISION = "$Revision: 1.9 $";

    public Base64Codec() { this(false); }

    public Base64Codec(boolean encodeWithNewline) {
	super();
	encWithNewline = encodeWithNewline;
    }

    /**
     * Counts encoded characters across every encodeStream call on this instance and is never
     * reset, so line breaks in a later stream depend on how much earlier streams wrote.
     */
    private int encCharCount;
    private boolean encWithNewline;

    synchronized public void encodeStream(UtilInputStream in, OutputStream out)
	throws ProtocolCodecException, IOException
    {
	int count;
	int pad = 0;

	// UtilInputStream.read fills the block unless the data ends, so only the last block can be
	// short; it is encoded as a final padded block.
	while ((count = in.read(threebyte,0,3)) != -1) {
	    // A short final block is shifted so its bytes end at index 2, and encodeBlock starts at
	    // offset pad. For example, one leftover byte gives pad 2, moves to threebyte[2], and is
	    // read there as three[offset].
	    if (count < 3) {
		pad = 3 - count;
		System.arraycopy(threebyte,0,threebyte,pad,count);
	    }
	    encodeBlock(threebyte, pad, fourbyte);
	    out.write(fourbyte);

	    // Force chunks into 76 character lines
	    encCharCount += 4;
	    // A break follows every 19 full blocks (76 characters), and the count == 3 test keeps a
	    // break from following a short final block.
	    if ( encWithNewline && encCharCount > 0 
		 && count == 3 && encCharCount % 76 == 0 ) {
		out.write(13); // CR
		out.write(10); // LF
	    }// if

	} // while
    } // encodeStream()

    synchronized public void decodeStream (UtilInputStream in, OutputStream out) 
	throws ProtocolCodecException, IOException
    {
	byte db[] = new byte[4];
	boolean pad = false;
	int dbcnt = 0;
	int ic;
	byte code;

	while((ic = in.read()) > -1) {
	    code = decData[ic & 0xFF];

	    switch(code) {
	    // MM bytes are skipped without counting toward a group. An XX byte ends decoding with an
	    // exception, after earlier groups have already been written.
	    case MM:
	    continue;
	    case XX:
		throw new ProtocolCodecException("Illegal character in encoding");
	    default:
		// After padding, significant bytes are counted but not stored, and dbcnt is never reset
		// again, so any such byte ends in the "Incomplete" error.
		if(!pad) db[dbcnt] = code;
		dbcnt ++;
		break;
	    }

	    if(dbcnt == 4) {
		if(!pad) {
		    // write keeps the low 8 bits of each int. A PP in third or fourth place suppresses the
		    // matching byte, so a group ending in one PP writes two bytes.
		    out.write(db[0]<<2 | db[1]>>4);
		    if(db[2] != PP) out.write(db[1]<<4 | db[2]>>2);
		    else pad = true;
		    if(db[3] != PP) out.write(db[2]<<6 | db[3]);
		    else pad = true;

		    db[0] = 0;
		    db[1] = 0;
		    db[2] = 0;
		    db[3] = 0;
		    dbcnt = 0;
		}
	    }
	}
	// Significant input must come in whole groups of four; for example, six such bytes leave dbcnt
	// at 2 and throw.
	if(dbcnt != 0)
	    throw new ProtocolCodecException("Incomplete encoded stream");
    }

    private void encodeBlock(byte[] three, int offset, byte[] four) 
	throws ProtocolCodecException
    {
	int cur = 0;
	int ind = 0;

	if (four.length != 4)
	    throw new ProtocolCodecException("internal buffer too small!");

	// Positions that a short block never reaches stay '=' as padding.
	four[0] = (byte)'=';
	four[1] = (byte)'=';
	four[2] = (byte)'=';
	four[3] = (byte)'=';

	try {
	    // The 24 bits are split into four 6-bit indexes into encData, high bits first.
	    int first = (three[offset] & 0xFC) >> 2;
	    four[ind++] = encData[first];
	    cur = (three[offset] & 0x03) << 4;
	    cur |= (three[offset+1] & 0xF0) >> 4;
	    four[ind++] = encData[cur];

	    cur = (three[offset+1] & 0x0F) << 2;
	    cur |= (three[offset+2] & 0xC0) >> 6;
	    four[ind++] = encData[cur];

	    int last = three[offset+2] & 0x3F;
	    four[ind++] = encData[last];
	} catch (ArrayIndexOutOfBoundsException ex) {
	    // a short block runs past the end of the buffer: emit the
	    // partial sextet, the remaining positions stay '='
	    four[ind++] = encData[cur];
	}
    }

    private byte[] fourbyte = new byte[4];
    private byte[] threebyte = new byte[3];

    /**
     * Marker codes outside the sextet range 0..63, so the switch separates them from data: XX
     * rejects, PP pads, MM skips.
     */
    private static final byte XX = (byte)99;
    private static final byte PP = (byte)64;
    private static final byte MM = (byte)77;

    private static byte[] encData = { 
	(byte)65,(byte)66,(byte)67,(byte)68,
	(byte)69,(byte)70,(byte)71,(byte)72,
	(byte)73,(byte)74,(byte)75,(byte)76,
	(byte)77,(byte)78,(byte)79,(byte)80,
	(byte)81,(byte)82,(byte)83,(byte)84,
	(byte)85,(byte)86,(byte)87,(byte)88,
	(byte)89,(byte)90,(byte)97,(byte)98,
	(byte)99,(byte)100,(byte)101,(byte)102,
	(byte)103,(byte)104,(byte)105,(byte)106,
	(byte)107,(byte)108,(byte)109,(byte)110,
	(byte)111,(byte)112,(byte)113,(byte)114,
	(byte)115,(byte)116,(byte)117,(byte)118,
	(byte)119,(byte)120,(byte)121,(byte)122,
	(byte)48,(byte)49,(byte)50,(byte)51,
	(byte)52,(byte)53,(byte)54,(byte)55,
	(byte)56,(byte)57,(byte)43,(byte)47 };
    
    /**
     * 256 entries indexed by input byte, each holding a sextet or a marker.
     */
    private static byte[] decData = { 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)MM,(byte)MM,(byte)XX, (byte)XX,(byte)MM,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX,
	(byte)MM,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)62, (byte)XX,(byte)XX,(byte)XX,(byte)63,
	(byte)52,(byte)53,(byte)54,(byte)55, (byte)56,(byte)57,(byte)58,(byte)59,
	(byte)60,(byte)61,(byte)XX,(byte)XX, (byte)XX,(byte)PP,(byte)XX,(byte)XX, 
	(byte)XX,(byte)0,(byte)1,(byte)2, (byte)3,(byte)4,(byte)5,(byte)6,
	(byte)7,(byte)8,(byte)9,(byte)10, (byte)11,(byte)12,(byte)13,(byte)14, 
	(byte)15,(byte)16,(byte)17,(byte)18, (byte)19,(byte)20,(byte)21,(byte)22,
	(byte)23,(byte)24,(byte)25,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)26,(byte)27,(byte)28, (byte)29,(byte)30,(byte)31,(byte)32, 
	(byte)33,(byte)34,(byte)35,(byte)36, (byte)37,(byte)38,(byte)39,(byte)40,
	(byte)41,(byte)42,(byte)43,(byte)44, (byte)45,(byte)46,(byte)47,(byte)48,
	(byte)49,(byte)50,(byte)51,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX,
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX,
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX,
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX, 
	(byte)XX,(byte)XX,(byte)XX,(byte)XX, (byte)XX,(byte)XX,(byte)XX,(byte)XX };
}
