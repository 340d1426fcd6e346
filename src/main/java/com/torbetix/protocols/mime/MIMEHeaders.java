package com.torbetix.protocols.mime;

import com.torbetix.protocols.InternetHeaders;
import com.torbetix.protocols.NameValue;
import com.torbetix.protocols.ProtocolParseException;

/**
 * Implements a specialised extension of {@link com.torbetix.protocols.InternetHeaders}
 * for use in MIME impliments a number of convenience methods for dealing with MIME
 * Headers and {@link NameValue} objects.
 */
public class MIMEHeaders
	extends InternetHeaders
{
	/**
	 * Identifies the RCS file revision when outputted to an <code>OutputStream</code>.
	 */
	static public String RCS_REVISION = "$Revision: 1.5 $";

	/**
	 * Specifies the name of the &quot;Content-Type&quot; MIME <code>Header</code>.
	 */
	static public final String	CONTENT_Type = "Content-Type";

	/**
	 * Specifies the name of the &quot;Content-Length&quot; MIME <code>Header</code>.
	 */
	static public final String	CONTENT_Length = "Content-Length";

	/**
	 * Specifies the name of the &quot;Content-Encoding&quot; MIME <code>Header</code>.
	 */
	static public final String	CONTENT_Enc = "Content-Encoding";

	/**
	 * Specifies the name of the &quot;Content-Transfer-Encoding&quot; MIME <code>Header</code>.
	 */
	static public final String	CONTENT_XferEnc = "Content-Transfer-Encoding";

	/**
	 * Specifies the name of the &quot;Content-Disposition&quot; MIME <code>Header</code>.
	 */
	static public final String	CONTENT_Disposition	= "Content-Disposition";

	/**
	 * Specifies the name of the &quot;Content-Description&quot; MIME <code>Header</code>.
	 */
	static public final String CONTENT_Description = "Content-Description";

	/**
	 * Specifies the name of the &quot;Content-ID&quot; MIME <code>Header</code>.
	 */
	static public final String CONTENT_ID = "Content-ID";

	/**
	 * Specifies the name of the &quot;MIME-Version&quot; MIME <code>Header</code>.
	 */
	static public final String MIME_Version = "MIME-Version";

	/**
	 * Used internally to check for potential reserved-name parameters.
	 */
	private static final String CONTENT_Prefix = "Content-";

	/**
	 * Constructs a MIME conforming <code>MIMEHeaders</code> object. The object
	 * is preset with the &quot;Content-Type&quot; of &quot;text/plain&quot;.
	 */
	public MIMEHeaders()
		{
		// The exception is swallowed, so a failure here leaves the headers without a Content-Type
		// rather than failing construction.
		try {
			setValue( CONTENT_Type, "text/plain" );
			}
		catch( ProtocolParseException e ) {
			;
			}
		}

	/**
	 * Returns the &quot;Content-Type&quot; MIME <code>Header</code> value
	 * as a <code>ContentType</code> object.
	 * <p />
	 * @return The <code>ContentType</code> object representing the
	 *         value of the &quot;Content-Type&quot; MIME <code>Header</code>.
	 */
	public ContentType getContentType()
		{
		ContentType ct=null;

		// Returns null when the header is absent or its first value is not a ContentType, since
		// the cast failure is caught below.
		NameValue.List nvs=get( CONTENT_Type );
		if( nvs!=null ) {
			try {
				// Only the first entry is used; add() keeps Content-* headers to a single entry,
				// so there should be no second one.
				ct=(ContentType)nvs.first();
				}
			catch( Exception e ) {
				;
				}
			}
		return ( ct );
		}

	/**
	 * Returns the value of the &quot;Content-Length&quot; MIME <code>Header</code>
	 * as an <code>int</code>.
	 * <p />
	 * @return The value of the &quot;Content-Length&quot; MIME <code>Header</code>
	 *         as an <code>int</code>.
	 */
	public int getContentLength()
		{
		// The result for a missing or non-numeric header depends on getIntValue in the superclass.
		return ( getIntValue( CONTENT_Length ) );
		}

	/**
	 * Sets the value of the &quot;Content-Length&quot; MIME <code>Header</code>.
	 * Negative lengths are ignored.
	 * <p />
	 * @param len The integer length of the content.
	 */
	public void setContentLength( int len )
		{
		// A negative length leaves any existing Content-Length header unchanged rather than
		// removing it.
		if( len>=0 ) {
			try {
				// A parse failure is swallowed, so the caller cannot tell whether the header was
				// set.
				setIntValue( CONTENT_Length, len );
				}
			catch( ProtocolParseException e ) {
				;
				}
			}
		}

	/**
	 * Returns the &quot;Content-Disposition&quot; MIME <code>Header</code> value
	 * as a <code>ContentDisposition</code> object.
	 * <p />
	 * @return The <code>ContentDisposition</code> object representing the
	 *         value of the &quot;Content-Disposition&quot; MIME <code>Header</code>.
	 */
	public ContentDisposition getContentDisposition()
		{
		ContentDisposition cd=null;

		NameValue.List nvs=get( CONTENT_Disposition );
		if( nvs!=null ) {
			try {
				// As with getContentType, a missing header or an entry of another class yields
				// null.
				cd=(ContentDisposition)nvs.first();
				}
			catch( Exception e ) {
				;
				}
			}
		return ( cd );
		}

	/**
	 * Add an element to the list for a header. A special case exists for certain
	 * MIME <code>Header</code>s which must be represented by a single NameValue
	 * entry. This method overrides {@link com.torbetix.protocols.InternetHeaders#add(String)}.
	 * <p />
	 * @param	name	The NameValue name.
	 * @return			The NameValue that was added.
	 */
	public NameValue add( String name )
		{
		NameValue nv=null;

		if( name!=null ) {
			String nlc=name.toLowerCase();
			// Any header beginning with "Content-" or equal to "MIME-Version", compared
			// case-insensitively, reuses its existing entry instead of adding a second one. For
			// example, adding "content-type" twice returns the same NameValue both times.
			if( nlc.startsWith( CONTENT_Prefix.toLowerCase() ) ||
					nlc.equals( MIME_Version.toLowerCase() ) ) {
				NameValue.List nvs=get( name );
				if( nvs!=null )
					nv=nvs.first();
				}
			}
		// Also reached for a null name and for a reserved name with no entry yet, so the first add
		// of such a header creates it normally.
		if( nv==null )
			nv=super.add( name );

		return ( nv );
		}

	// Pseudo factory method.
	protected NameValue getNewNameValueInstance( String name )
		{
		NameValue nv=null;
		// getHashName is assumed to give the lower-case key, because it is compared with
		// lower-cased constants.
		String nlc=getHashName( name );

		// The typed subclasses created here are what let getContentType and getContentDisposition
		// cast the first entry successfully.
		if( nlc.equals( CONTENT_Type.toLowerCase() ) )
			nv=new ContentType();
		if( nlc.equals( CONTENT_Disposition.toLowerCase() ) )
			nv=new ContentDisposition();
		if( nv==null )
			nv=super.getNewNameValueInstance( name );

		return ( nv );
		}
	}
