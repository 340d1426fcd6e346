package com.torbetix.protocols.smtp;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Delimiter;
import com.torbetix.protocols.IODelimiter;
import com.torbetix.protocols.NameValueIOBased;
import com.torbetix.protocols.ProtocolParseException;

import java.io.IOException;
import java.io.OutputStream;

public class SMTPAddressField extends NameValueIOBased {
    public static String RCS_REVISION = "$Revision: 1.8 $";

    /** Delimiters for address lists **/
    private static int[] addrDelim = {	Delimiter.WHITESPACE_ZEROORMORE,
					    (int) ',',
					    Delimiter.WHITESPACE_ZEROORMORE
				};
        /**
         * Addresses are written separated by ", ", for example "a@b, c@d".
         */
        private static byte[] outputAddrDelim = {(byte) ',', (byte) ' '};
    /** Address of recipients **/
    private SMTPAddress.List addresses;

    /**
     * Constructor
     * @param name the name of this field
     */

    protected SMTPAddressField(String name) {
	super(name);
        this.addresses = new SMTPAddress.List();
    }

    /**
     * Get the address(es)
     * @return the addresses
     */

    public SMTPAddress.List get() {
        return this.addresses;
    }

    /**
     * Append an address
     * param address the address to add
     */

    public void add(SMTPAddress address) {
        this.addresses.append(address);
        this.value = null;
    }

    /**
     * Set the address (by removing all addresses and adding one)
     * param address the address to set
     */

    public void set(SMTPAddress address) {
        this.removeAll();
	this.add(address);
    }

    /**
     * Remove a single address from the list
     */

    public void remove(SMTPAddress address) {
        this.addresses.remove(address);
        this.value = null;
    }

    /**
     * Remove all addresses from the list
     */

    public void removeAll() {
	this.addresses.empty();
        this.value = null;
    }

    /**
     * Parse a comma separated address list from the stream
     * @param fromStream the stream to read from
     * @exception ProtocolParseException
     */

    public void parseValue(UtilInputStream fromStream) throws
							ProtocolParseException {
	try {
	    // Create an InputDelimiter
	    IODelimiter dec = new IODelimiter(addrDelim, fromStream);
	    byte[]		contents;

	    // Start with an empty list
	    this.addresses.empty();

	    // Loop until all tokens have been retrieved
	    while ((contents = dec.getByteToken(IODelimiter.FLAG_EndDataMatches)) != null) {
		SMTPAddress address =new SMTPAddress(new String(contents,
							   "ISO-8859-1"));
		this.addresses.append(address);
	    }
	} catch (IOException ex) {
	    throw new ProtocolParseException(ex, "IO error parsing data");
	}
    }

    /**
     * Output our value stored to destination stream
     * @param dest the destination stream to output to
     * @exception IOException
     */

    public void outputValue(OutputStream dest) throws IOException {
        boolean                 first = true;
        SMTPAddress.List.Iterator i = this.addresses.getIterator();
        SMTPAddress             ia;

        while ((ia = this.addresses.next(i)) != null) {
            // The separator goes before every address except the first, so there is none after the
            // last.
            if (! first) {
                dest.write(outputAddrDelim);
            }
            // Characters outside ISO-8859-1 are written as '?' by getBytes.
            dest.write(ia.produce().getBytes("ISO-8859-1"));
            first = false;
        }
    }
}
