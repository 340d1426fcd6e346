package com.torbetix.protocols.mime;

import com.torbetix.protocols.ProtocolParseException;

/**
 * Specified for exceptions thrown as a result of parsing problems in
 * the MIME package.
 */
public class MIMEParseException
	extends ProtocolParseException
{
	/**
	 * Identifies the RCS file revision when outputted to an <code>OutputStream</code>.
	 */
	public static String RCS_REVISION = "$Revision: 1.4 $";

	public MIMEParseException()
		{
		super();
		}
		
	/**
	 * Wraps a lower-level exception as the cause.
	 */
	public MIMEParseException( Exception e )
		{
		super( e );
		}

	public MIMEParseException( String str )
		{
		super( str );
		}

	/**
	 * Wraps a cause and adds a message.
	 */
	public MIMEParseException( Exception e, String str )
		{
		super( e, str );
		}
	}
