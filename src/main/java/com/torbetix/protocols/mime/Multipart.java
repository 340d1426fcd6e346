package com.torbetix.protocols.mime;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.ByteDataCache;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.Delimiter;
import com.torbetix.protocols.IODelimiter;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.util.Debug;
import com.torbetix.util.StringList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Facilitates the handling of the &quot;multipart/*&quot; MIME <code>Part</code>.
 */
public class Multipart
	extends Part
{
	/**
	 * Identifies the RCS file revision when outputted to an <code>OutputStream</code>.
	 */
	static public String RCS_REVISION = "$Revision: 1.13 $";

	/**
	 * Used internally to locate the value of the <code>boundary</code>
	 * parameter within the Multipart's &quot;Content-Type&quot; MIME <code>Header</code>.
	 */
	static public final String	PARAM_Boundary = "boundary";

	// Pattern placed before the boundary string when matching boundaries.
	private static final int[] boundStarts = { Delimiter.NEWLINE };
	// Pattern placed after the boundary string when matching boundaries.
	private static final int[] boundEnds = { Delimiter.ZEROORMORE | '-', Delimiter.WHITESPACENONL_ZEROORMORE, Delimiter.NEWLINE | Delimiter.ZEROORMORE };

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
		sl.append( "multipart/*" );
		return ( sl );
		}

	/**
	 * List of <code>Handler</code>s available to Mulipart handle <code>Part</code>s
	 * within themselves.
	 */
	protected Handlers handlers=new Handlers();

	/**
	 * The list of <code>Part</code> objects contained within the multipart.
	 */
	protected Part.List	contents;

	// The "parsed" boundary string for the decoded Multipart.
	protected String boundaryStr;

	/**
	 * Constructs a default Multipart with no <code>Part</code>s.
	 */
	public Multipart()
		{
		// A multipart reads its own body from the stream, so parseContent routes to parseInternal
		// instead of copying into one cache.
		super( true );	// Set parsing flag to true.
		}

	// Parse the content off the stream. Returns when the closing boundary
	// is found.
	protected void parseInternal( UtilInputStream is )
		throws MIMEException, MIMEParseException, IOException
		{
		// The data between boundary strings is copied to a data cache and
		// then parsed as a sub-part.
		IODelimiter del=new IODelimiter();
		OutputStream part=null;
		ByteDataCache bdc=null;

		// The boundary parameter is required; without it there is nothing to split the body on.
		boundaryStr=contentType.getParameterValue( PARAM_Boundary );
		if( boundaryStr==null || boundaryStr.length()==0 )
			throw new MIMEParseException( "No boundary defined" );
		// Boundary lines in the body are the parameter value preceded by two hyphens.
		boundaryStr="--"+boundaryStr;

		// The first seek uses the bare boundary with no leading pattern, so the opening boundary
		// is matched even at the very start of the body.
		del.setPattern( boundaryStr );
		del.addToPattern( boundEnds );

		try {
			contents=new Part.List();
			del.setInput( is );
			// Everything before the first boundary (the preamble) is skipped, not stored.
			if( !del.seek( IODelimiter.FLAG_MatchesOnly ) )
				throw new MIMEParseException( "Empty or missing multipart body" );
			boolean closingFound=false;

			// Later boundaries must be preceded by the boundStarts pattern, so the text of a
			// boundary appearing mid-line inside a part is not treated as a delimiter.
			del.setPattern( boundStarts );
			del.addToPattern( boundaryStr );
			del.addToPattern( boundEnds );
		
			do {
				String bmatch=new String( (byte [])del.getMatchedDelimiter(), "ISO-8859-1" );

				// The bytes cached since the previous boundary are parsed only once the next
				// delimiter confirms the part is complete. The first pass has no cache yet.
				if( bdc!=null ) {
					part.close();  // Flush the cached sub-part
					part=null;
					// Read the cached sub-part back
					UtilInputStream partStream=
						new UtilInputStream( bdc.getInputStream() );
					try {
						// A sub-part rejected with ArgumentException is dropped silently; other
						// exceptions abort the whole multipart.
						contents.append( Part.getInstanceFromStream( partStream, handlers ) );
						}
					catch( ArgumentException e ) {
						;
						}
					finally {
						partStream.close();
						}
					bdc.done();
					}
		
				Debug.println( 3, "Matched: "+bmatch );
		
				// A delimiter ending in two extra hyphens closes the multipart. Any data after it
				// (the epilogue) is not read.
				if( bmatch.indexOf( boundaryStr+"--" )!=-1 ) {
					closingFound=true;
					break;
					}
				else {
					// Each delimiter other than the closing one starts a fresh cache for the next
					// sub-part's bytes.
					bdc=obtainDataCache();
					part=bdc.getOutputStream();
					}
				}
			while( del.writeToken( IODelimiter.FLAG_MatchesOnly, part ) );
			
			// The loop also ends when writeToken reports end of input. Without the closing
			// delimiter that case is an error, and the parts gathered so far are discarded.
			if( !closingFound )	// No closing boundary string found
				throw new MIMEParseException( "Closing boundary not found - stream terminated?" );
			}
		catch( ProtocolParseException e ) {
			// Delimiter errors are rewrapped so callers only see MIME exceptions.
			throw new MIMEParseException( e, "Failure to find boundary" );
			}
		finally {
			// Close any open cache stream
			if( part!=null )
				part.close();
			}
		}

	// Return the sub-parts.
	protected Part.List parseSubParts()
		throws MIMEException, MIMEParseException, IOException
		{
		// Holds only what the last parseInternal collected; it stays null until a parse has run.
		return ( contents );
		}

	// Production of multiparts is not supported.
	protected void produceInternal( OutputStream out )
		throws MIMEException, IOException
		{
		throw new MIMEException( "Multipart production not supported yet!" );
		}

	// Subclass implementation of data check
	protected void check()
		throws MIMEException
		{
		}
	}
