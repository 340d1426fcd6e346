package com.torbetix.protocols.mime;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.util.StringList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The <code>TextPart</code> class handles text content-types of the
 * forms text/*.
 */
public class TextPart
	extends Part
{
	/**
	 * Identifies the RCS file revision when outputted to an <code>OutputStream</code>.
	 */
	static public String RCS_REVISION = "$Revision: 1.12 $";

	static final String DEFAULT_ContentType = "text/plain";

	/**
	 * Used internally to locate the value of the <code>charset</code>
	 * parameter within the TextPart's &quot;Content-Type&quot; MIME
	 * <code>Header</code>.
	 */
	static public final String	PARAM_Charset = "charset";

	/**
	 * Constructs a default textpart.
	 */
	public TextPart()
		{
		this( false );
		}

	public TextPart( boolean parseInput )
		{
		super( parseInput );
		try {
			// A failure is ignored, leaving whatever content type the Part constructor set.
			contentType.setValueISOLatin1( DEFAULT_ContentType );
			}
		catch( ProtocolParseException e ) {
			;
			}
		}

	/**
	 * Returns a <code>StringList</code> of the MIME content types handled
	 * by this class.
	 * <p />
	 * @return A non-empty, never-<code>null</code> <code>StringList</code> of MIME
	 * content types represented as <code>String</code>s in lower case.
	 */
	public static StringList getHandledContentTypes()
		{
		StringList sl=new StringList();
		sl.append( "text/*" );
		return ( sl );
		}

	/**
	 * Sets the Text content of this <code>TextPart</code> to the
	 * <code>String</code> <code>text</code>. The charset parameter of the
	 * content type is used to encode the text, ISO-8859-1 when none is set.
	 * <p />
	 * @param text The <code>String</code> which will form the content of this
	 * <code>TextPart</code>.
	 * @exception MIMEParseException If the character encoding set on the part
	 * is unknown.
	 */
	public void setText( String text )
		throws MIMEException, MIMEParseException
		{
		String cs=contentType.getParameterValue( PARAM_Charset );
		ByteArrayInputStream bais;

		// Without a charset parameter, ISO-8859-1 is used for both setText and getText, so text
		// round-trips the same way.
		if( cs==null )
			cs="ISO-8859-1";
		try {
			// A null text throws NullPointerException here, before any content is replaced.
			bais=new ByteArrayInputStream( text.getBytes( cs ) );
			// The text is stored by parsing its bytes through parseContent, which invalidates the
			// cached length and any containers.
			parseContent( new UtilInputStream( bais ) );
			}
		catch( UnsupportedEncodingException e ) {
			throw new MIMEParseException( "Unknown character encoding set on part" );
			}
		catch( IOException e ) {
			throw new MIMEException( e, "Internal data error" );
			}
		catch( ArgumentException e ) {
			throw new MIMEException( e, "Serious Internal error" );
			}
		}

	/**
	 * Used to access the string contained within the <code>TextPart</code>. This method
	 * provides a convenience method for accessing the character based data in the
	 * <code>TextPart</code>.
	 * @return A <code>String</code> object produced from the current <code>ByteDataCache</code>;
	 *         never <code>null</code>.
	 * @exception MIMEException If the content could not be converted to text.
	 */
	public String getText()
		throws MIMEException
		{
		String ret=null;
		String cs=null;

		try {
			cs=contentType.getParameterValue( PARAM_Charset );
			if( cs==null )
				cs="ISO-8859-1";
			// Decodes the whole content in memory, producing it first if no cache exists yet.
			ret=new String( produceContentByteCache().getData(), cs );
			}
		catch( IOException e ) {
			throw new MIMEException( e, "Failed to convert text" );
			}
		return ( ret );
		}
	}
