package com.torbetix.protocols.smtp;

/**
 * Represents a single RFC822 address
 *
 * name addr_spec
 *
 * We are only interested in the addr_spec for now
 */

public class SMTPAddress {
    public static String RCS_REVISION = "$Revision: 1.5 $";

    /** Name part **/
    private String name;
    /** Address part **/
    private String address;

    /**
     * Constructor
     */

    private SMTPAddress() {
    }

    /**
     * Construct with name and address
     * @param name
     * @param address
     */

    public SMTPAddress(String name, String address) {
	this.name = name;
	this.address = address;
    }

    /**
     * Construct with address
     * @param address
     */

    public SMTPAddress(String address) {
	// A single-string address has no display name, so produce writes it bare with no angle
	// brackets.
	this.parse(address);

    }

    /**
     * Get the name
     * @return the name
     */

    public String getName() {
	return name;
    }

    /**
     * Get the address
     * @return the address
     */

    public  String getAddress() {
	return address;
    }

    /**
     * Parse a single address; the source is taken as the
     * addr_spec unchanged
     * @param source the input string to use as the addr_spec
     */

    public  void parse(String source) {
	// No syntax check is made: the whole string, including any display name or brackets, becomes
	// the address.
	address = source;
    }

    /**
     * Produce an address as defined by RFC822
     * @return the produced address part
     * @see #parse
     */

    public  String produce() {
	StringBuffer ans = new StringBuffer();

	// With a name, "Ann" and "a@b" produce "Ann<a@b>"; with no name only "a@b" is written.
	if (name != null) {
	    ans.append(singleLine(name));
	    ans.append("<");
	}
	ans.append(singleLine(address));
	if (name != null) {
	    ans.append(">");
	}
	return ans.toString();
    }

    /**
     * Replace line breaks so that the value stays on one header line
     * @param s the value, may be null
     * @return the value without CR or LF characters
     */

    private static String singleLine(String s) {
	// Mapping CR and LF to spaces keeps a name or address from starting a new header line.
	return (s == null) ? null : s.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * A list of SMTPAddress objects
     * @see com.torbetix.util.List.Iterator
     */

    public static class List extends com.torbetix.util.List {
        /**
         * Add a SMTPAddress at the beggining of the list
         * @param addr the address to add
         */

        public void prepend(SMTPAddress addr) {
            super.prependItem(addr);
        }

        /**
         * Add a SMTPAddress at the end of the list
         * @param addr the address to add
         */

        public void append(SMTPAddress addr) {
            super.appendItem(addr);
        }

        /**
         * Get the next item from the iterator
         * @param i the iterator whose next item is wanted
         */

        public SMTPAddress next(Iterator i) {
            return (SMTPAddress) super.nextItem(i);
        }

        /**
         * Get the first item in the list
         */

        public SMTPAddress first() {
            return (SMTPAddress) super.firstItem();
        }

        /**
         * Get the last item in the list
         */

        public SMTPAddress last() {
            return (SMTPAddress) super.lastItem();
        }

        /**
         * Get the item at the given index
         */

        public SMTPAddress  at(int index) {
            return (SMTPAddress) super.itemAt(index);
        }

        /**
         * Remove a particular item
         */

        public boolean remove(SMTPAddress item) {
	    return super.removeItem(item);
        }

        /**
         * Return an iterator for this list
         */

        public Iterator getIterator() {
	    return new Iterator();
        }

        /**
         * Restart an iterator
         */

        public void restart(Iterator i) {
	    i.restart();
        }
    }
}
