package com.torbetix.protocols.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.util.Enumeration;
import java.util.Hashtable;

/** A simple implementation of java.security.Provider. There's not much here
 * at present.
 *
 */
public class TorbeTixProvider 
extends Provider 
{
	/** Standard RCS ID. */
	public static String RCS_REVISION = "$Revision: 1.6 $";

	/**
	 * Static and shared by every instance; the getProperty and propertyNames overrides read this
	 * table, and the constructor copies it into the Provider's own entries, where the JCE looks.
	 */
	private static Hashtable props = new Hashtable();
	private static String name = "TorbeTix";
	private static double version = 0.01;
	private static String comment = "TorbeTix's Simple JCE Provider";


	static
	{
		// Maps the MD5 digest name to the class in this package.
		props.put("MessageDigest.MD5", "com.torbetix.protocols.crypto.MD5");
	}


	public TorbeTixProvider()
	{
		// The version is a double, as the Provider constructor requires.
		super(name, version, comment);
		putAll(props);
	}



	/**Called to load the settings of this Provider from an
	 * <code>InputStream</code>.  In this implementation we don't support
	 * loading at all, because we don't really have anything to load.  This
	 * method always throws an IOException.
	 */
	public void load(InputStream inStream)
	throws IOException
	{
		// Always throws, so no settings can be loaded into this provider.
		throw new IOException("This Security provider doesn't support property loading");
	}



	/**Called to save the settings of this Provider to an
	 * <code>OutputStream</code>.
	 * In this implementation we don't support
	 * saving at all, because we don't really have anything to save.  This
	 * method does nothing.
	 */
	public void save(OutputStream outStream, String comment)
	{
	}



	/**Called when the calling code is looking for a property entry for
	 * Providers implementing a specific Service/Algorithm.
	 */
	public String getProperty(String key)
	{
		// Returns null for a key that is not in the table.
		return (String) props.get(key);
	}



	/**Called to compute this class's implementation of a particular property.
	 * @param key The property value that is to be found.
	 * @param defaultValue The value to return if the property isn't found.
	 * @return The value of the property, or defaultValue if the property
	 * isn't in this Provider's property list.
	 */
	public String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);

		// Null is the only value treated as missing.
		if (value == null) value = defaultValue;
		return value;
	}



	/**Called by the calling code to obtain an <code>Enumeration</code> of all
	 * the names that this Provider's properties dictionary references.
	 */
	public Enumeration propertyNames()
	{
		// Lists only the keys in the static table.
		return props.keys();
	}
}
