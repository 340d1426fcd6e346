package com.torbetix.protocols.mime;

import com.torbetix.core.ArgumentException;
import com.torbetix.io.ByteDataCache;
import com.torbetix.io.StreamBridge;
import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.ProtocolIOException;
import com.torbetix.protocols.ProtocolParseException;
import com.torbetix.util.Debug;
import com.torbetix.util.StringList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Facilitates the handling of the &quot;generic&quot; MIME <code>Part</code>.
 * This implementation forms the basis of most MIME <code>Part</code>s. It contains a group
 * of static methods for automatically handling MIME <code>Part</code>s from streams, and creating
 * MIME <code>Part</code>s using its sub-classes.
 */
public class Part
{
	// Used to supply a way of transfering data to Part.
	private static class PartOutputStream
		extends OutputStream
	{
		Part 					part;
		private Part			outer;
		boolean					closed;
		ByteDataCache			cache;
		OutputStream			cacheOut;

		/**
		 * Constructs a Part ouput stream from a Part
		 *
		 * @param out	The owning Part
		 * @param part	The Part receiving the written data
		 */
		PartOutputStream( Part out, Part part )
			{
			// The outer part is stored but never read by this stream.
			this.outer=out;

			closed=false;
			this.part=part;
			// A new cache is taken per stream, so the part's existing content stays in place until
			// close() installs the new cache.
			cache=part.obtainDataCache();
			cacheOut=cache.getOutputStream();
			}

		/**
		 * Writes <code>buff</code> to the data cache.
		 *
		 * @param buff	A byte array to write.
		 *
		 * @exception	IOException	If the underlying cache write fails.
		 */

		public void write( byte[] buff )
			throws IOException {
			cacheOut.write( buff );
			}

		/**
		 * Writes part of <code>buff</code> to the data cache.
		 *
		 * @param buff	A byte array to write.
		 * @param off	Off set to buff to start write from.
		 * @param len	Number of bytes to write.
		 *
		 * @exception	IOException	If the underlying cache write fails.
		 */

		public void write( byte[] buff, int off, int len )
			throws IOException {
			cacheOut.write( buff, off, len );
			}

		/**
		 * Write a single byte
		 *
		 * @param b				Data for transmission
		 * @exception IOEXception On write failure
		 */
		public void write( int b )
			throws IOException
			{
			cacheOut.write( b );
			}

		/**
		 * Closes the Part channel. If closed, the output
		 * stream may not be used further. The Part will have
		 * been updated with the data cache build the output
		 * stream.
		 *
		 * @exception IOException	If closing fails or no underlying data source.
		 */
		public void close()
			throws IOException
			{
			// Repeated close calls are ignored, so the cache is installed at most once.
			if( closed )  // If closed, do nothing
				return;
			closed=true;
			try {
				cacheOut.close();
				// Installing the cache clears the cached length and notifies containers. A part
				// that parses its own input re-parses the written bytes at this point.
				part.setDataCache( cache );
				}
			catch( Exception e ) {
				// Any failure, including a MIME parse error from a self-parsing part, surfaces as
				// an IOException subtype.
				throw new ProtocolIOException( e, "Failed to parse data output to part" );
				}
			}
		}

	/**
	 * Identifies the RCS file revision when outputted to an <code>OutputStream</code>.
	 */
	static public String RCS_REVISION = "$Revision: 1.20 $";

	// An empty byte array.
	private static byte[] empty=new byte[0];

	// Used by the generic mechanisms for Part data caching.
	protected ByteDataCache dataCache;

	// The data cache directory used for new data caches.
	private static String			dataCacheDir=null;

	// The in memory threshold used for new data caches.
	private static long			dataCacheInMemory=-1;

	// The content type associated with this part
	protected ContentType		contentType;

	//	The content disposition of this part
	protected ContentDisposition	contentDisp;

	// May be used to store the current length of the content portion of this Part.
	protected int					contentLen;

	// Used to store calling parts in the sub-parts as a result of a parse.
	protected Vector				containers;

	// Used by to indicate subclasses to actually extract data themselves
	// from the stream rather than copy it to a cache for subsequent retrieval.
	// By default this is false, however Multiparts will be fed
	// the stream for themselves.
	protected boolean				parseInput=false;

	/**
	 * A MIME Part List, an API extension of the {@link com.torbetix.util.List}
	 * that uses Part <code>Object</code> elements.
	 */
	static public class List
		extends com.torbetix.util.List
	{
		/**
		 * Constructs a empty <code>List</code> of <code>Part</code> objects.
		 */
		public List()
			{
			super();
			}

		/**
		 * Prepends the <code>Part</code> to the front of the <code>List</code>.
		 * <p />
		 * @param part The <code>Part</code> to insert in the <code>List</code>.
		 */
		public void prepend( Part part )
			{
			super.prependItem( part );
			}

		/**
		 * Appends the <code>Part</code> to the end of the <code>List</code>.
		 * <p />
		 * @param part The <code>Part</code> to insert in the <code>List</code>.
		 */
		public void append( Part part )
			{
			super.appendItem( part );
			}

		/**
		 * Step to next item returning it.
		 * <p />
		 *
		 * @param it	The List.Iterator used for iterating through the list.
		 * @return		The next Part.
		 */
		public Part next( Iterator it )
			{
			return ( (Part)nextItem( it ) );
			}

		/**
		 * Gets the first <code>Part</code> in the <code>List</code>.
		 * <p />
		 * @return The first <code>Part</code> in the <code>List</code>.
		 */
		public Part first()
			{
			return ( (Part)firstItem() );
			}

		/**
		 * Gets the last <code>Part</code> in the <code>List</code>.
		 * <p />
		 * @return The last <code>Part</code> in the <code>List</code>.
		 */
		public Part last()
			{
			return ( (Part)lastItem() );
			}

		/**
		 * Gets the item at index <code>loc</code> as a Part
		 * in the <code>List</code>.
		 *
		 * @param loc	The location
		 *
		 * @return The Part at location.
		 */
		public Part at( int loc )
			{
			return ( (Part)itemAt( loc ) );
			}

		/**
		 * Removes the matching <code>Part</code>
		 * from the <code>List</code>.
		 * <p />
		 * @param part
		 *
		 * @return <code>true</code> if the Part was removed.
		 */
		public boolean remove( Part part )
			{
			return( super.removeItem( part ) );
			}

		/**
		 * Returns a new List.Iterator for this Part.List.
		 *
		 * @return A new List.Iterator to be used with <code>next</code>
		 * to iterate a List.
		 */
		public Iterator getIterator()
			{
			return ( new Iterator() );
			}
		}
	//
	// constructors
	//
	/**
	 * Constructs a MIME <code>Part</code> ensuring that the content of the
	 * <code>Part</code> is not automatically parsed, ie does not extract data
	 *	from the input stream(s).
	 */
	public Part()
		{
		this( false );
		}

	/**
	 * Constructs a MIME <code>Part</code>
	 *
	 * @param	parseInput	<code>true</code> if the part should itself
	 * manage the input stream, otherwise false.
	 */
	public Part( boolean parseInput )
		{
		contentType=new ContentType();
		// The length starts unknown; getContentLength produces the content to find it.
		contentLen=-1;
		this.parseInput=parseInput;
		}

	/**
	 * Sets both the relative directory location and in memory threshold for
	 * the data cache used internally by <code>ByteDataCache</code>.
	 * <p />
	 * @param dataCacheDir The pathname of the data cache directory.
	 * @param dataCacheInMemory The in memory threshold (in bytes) before cached
	 *        data is written out to the cache directory.
	 */
	public static void setDataCacheParams( String dataCacheDir, long dataCacheInMemory )
		{
		// The cache settings are static, so changing them affects every Part that obtains a cache
		// afterwards, including those already constructed.
		Debug.println( "Setting MIME Cache Dir: " + dataCacheDir );
		Debug.println( "Setting MIME In Memory Cache Size: " + dataCacheInMemory );

		Part.dataCacheDir=dataCacheDir;
		Part.dataCacheInMemory=dataCacheInMemory;
		}

	/**
	 * Parses the content of this MIME <code>Part</code> from
	 * <code>src</code> using already read headers.
	 * <p />
	 * @param src The <code>UtilInputStream</code> to read the part from.
	 * @param hdrs An externally read in <code>MIMEHeaders</code> object.
	 * @exception MIMEException If the headers hold no content type.
	 * @exception IOException If any stream read problems occur.
	 */
	public void parseContent( UtilInputStream src, MIMEHeaders hdrs )
		throws MIMEException, MIMEParseException, ArgumentException, IOException
		{
		int len=-1;

		if( hdrs==null )
			throw new ArgumentException( "no headers" );

		if( (contentType=hdrs.getContentType())==null )
			throw new MIMEException( "initialise: no content-type" );

		contentDisp=hdrs.getContentDisposition();

		// A positive Content-Length limits reading to that many bytes. Zero, or a missing or
		// negative value, reads until the stream ends.
		if( (len=hdrs.getContentLength())>0 )
			src=new UtilInputStream( src, len );

		parseContent( src );
		}

	/**
	 * Parses this MIME <code>Part</code> from <code>src</code> that contains a single MIME
	 * MIME <code>Part</code> only (excluding headers). Note that this method should be called
	 * with the assumption that all headers defining this which determine who'll handle
	 * the data have already been parsed on the stream and placed within this <code>Part</code>'s
	 * {@link #getContentType} and optionally the result of {@link #getContentDisposition} when
	 * non-null.
	 * <p />
	 * @param src	The InputStream to read the part from.
	 * @exception MIMEException If a MIME protocol error occurs.
	 * @exception IOException If any stream read problems occur.
	 */
	public void parseContent( UtilInputStream src )
		throws MIMEException, MIMEParseException, ArgumentException, IOException
		{
		if( src==null )
			throw new ArgumentException( "no stream" );

		// Earlier content and length are invalidated before reading, so containing parts are
		// notified even if the parse then fails.
		contentChanged();

		// Delegated parsing
		if( parseInput ) {
			parseInternal( src );
			}
		else
			buildDataCacheFromInput( src );
		}

	/**
	 * Parse this MIME <code>Part</code> from <code>src</code> that contains a single MIME
	 * proceeded with MIME headers.
	 * <p />
	 * @param src The <code>UtilInputStream</code> to read the part from.
	 * @exception MIMEException If MIME protocol error occurs.
	 * @exception MIMEParseException If MIME parsing error occurs.
	 * @exception ArgumentException If the <code>UtilInputStream</code> is invalid.
	 * @exception IOException If any stream read problems occur.
	 */
	public void parse( UtilInputStream src )
		throws MIMEException, MIMEParseException, ArgumentException, IOException
		{
		parse( src, new MIMEHeaders() );
		}

	/**
	 * Parse this MIME <code>Part</code> from <code>src</code> that contains a
	 * single MIME part preceded by its headers, which are read into
	 * <code>hdrs</code>. This routine is implemented in terms of
	 * {@link #parseContent(UtilInputStream, MIMEHeaders)}.
	 * <p />
	 * @param	src		The UtilInputStream to read the part from.
	 * @param	hdrs	The MIMEHeaders object the headers are read into.
	 * @exception	MIMEException	If MIME protocol error occurs.
	 * @exception	MIMEParseException	If MIME Parsing error occurs.
	 * @exception	ArgumentException	If the headers are <code>null</code>.
	 * @exception	IOException			If fatal input exception.
	 */
	public void parse( UtilInputStream src, MIMEHeaders hdrs )
		throws MIMEException, MIMEParseException, ArgumentException, IOException
		{
		if( hdrs==null )
			throw new ArgumentException( "No MIMEHeaders" );

		// The headers are cleared first so values from a previous use do not leak into this part's
		// type or length.
		hdrs.clear();
		try {
			hdrs.parse( src );
			}
		catch( ProtocolParseException e ) {
			throw new MIMEParseException( e, "failed to parse headers" );
			}
		parseContent( src, hdrs );
		}

	/**
	 * Produces the MIME part to the specified <code>OutputStream</code>.
	 *
	 * @param out A valid <code>OutputStream</code> object used to write the MIME part.
	 * @exception ArgumentException If no output is specified.
	 * @exception IOException If an I/O problem occurs during the write.
	 */
	public void produceContent( OutputStream out )
		throws MIMEException, ArgumentException, IOException
		{
		if( out==null )
			throw new ArgumentException( "null stream" );

		// produce to data cache then write to output.
		produceContentByteCache().writeTo( out );
		}

	/**
	 * Produces the MIME part and its MIME headers to the specified <code>OutputStream</code>.
	 *
	 * @param out A valid <code>OutputStream</code> object used to write the MIME part.
	 * @exception MIMEException If producing the content fails.
	 * @exception IOException If an I/O problem occurs during the write.
	 */
	public void produce( OutputStream out )
		throws MIMEException, ArgumentException, IOException
		{
		produce( out, new MIMEHeaders() );
		}

	/**
	 * Outputs the MIME part and its MIME headers to the specified {@link OutputStream}
	 * using the headers passed in the {@link MIMEHeaders} object.
	 * <p />
	 * @param out The <code>OutputStream</code> object used to write the MIME part to.
	 * @param headers The <code>MIMEHeaders</code> object used to output the MIME
	 * headers.
	 * @exception ArgumentException If no headers are specified.
	 * @exception IOException If an I/O problem occurs during the write.
	 */
	public void produce( OutputStream out, MIMEHeaders headers )
		throws MIMEException, ArgumentException, IOException
		{
		if( headers==null )
			throw new ArgumentException( "no headers" );
		// The part's own type, length and disposition overwrite any matching entries the caller
		// supplied.
		mergeHeaders( headers );
		headers.output( out );
		// produce to data cache then write to output.
		produceContentByteCache().writeTo( out );
		}

	/**
	 * Merges the MIME <code>Headers</code> used by this <code>Part</code> with those
	 * passed in the {@link MIMEHeaders} object.
	 *
	 * @param headers The <code>MIMEHeaders</code> object which all headers for this
	 * <code>Part</code>.
	 * @exception MIMEException Thrown if any header parsing errors occur.
	 */
	public void mergeHeaders( MIMEHeaders headers )
		throws MIMEException
		{
		if( headers==null )
			return;
		try {
			headers.set( contentType );
			// Getting the length may produce the whole content into the cache before any header is
			// written.
			headers.setContentLength( getContentLength() );
			// The early return only skips the disposition; the type and length are already set.
			if( contentDisp==null )
				return;
			headers.set( contentDisp );
			}
		catch( ProtocolParseException e ) {
			throw new MIMEException( e, "Internal header parsing error" );
			}
		}

	/**
	 * Gets the content type of this <code>Part</code>.
	 * <p />
	 * @return <code>String</code> value representing the content-type defined
	 *         by the value of the &quot;Content-Type&quot; MIME header.
	 */
	public String getContentTypeString()
		{
		return ( contentType.getType() );
		}

	/**
	 * Sets the content type of this <code>Part</code>.
	 * <p />
	 * @param type A <code>String</code> describing the content type of this <code>Part</code>.
	 */
	public void setContentTypeString( String type )
		throws MIMEParseException
		{
		contentType.setType( type );
		}

	/**
	 * Gets the content type of this <code>Part</code> as a ContentType object.
	 * <p />
	 * @return ContentType
	 */
	public ContentType getContentType()
		{
		return ( contentType );
		}

	public ContentDisposition getContentDisposition()
		{
		return ( contentDisp );
		}

	public void setContentDisposition(ContentDisposition d)
		{
		contentDisp=d;
		}

	/**
	 * Sets the content type value of this <code>Part</code>
	 * imposing an ISO-Latin-1 character encoding.
	 * <p />
	 * @param type A <code>String</code> describing the content type of this <code>Part</code>.
	 * @exception MIMEParseException When a parsing error occurs.
	 */
	public void setContentType( String type )
		throws MIMEParseException
		{
		try {
			contentType.setValueISOLatin1( type );
			}
		catch( ProtocolParseException e ) {
			throw new MIMEParseException( e, "Setting Content-Type value" );
			}
		}

	// Returns the content length of the content. When not yet known, the
	// content is produced into the data cache in order to determine it, which
	// may take some time.
	// <p />
	// @return The size-in-bytes of the data of this <code>Part</code>.
	// @exception MIMEException Thrown on a serious error occurring while
	//            producing the content to determine the length.
	//
	public int getContentLength()
		throws MIMEException
		{
		int len;

		// The length is cached after the first computation, until contentChanged resets it to -1.
		if( (len=contentLen)==-1 ) {
			// Return the output of the cache as held locally
			contentLen=(len=produceContentByteCache().size());
			}
		return ( len );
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
		sl.append( "application/*" );
		// The bare wildcard lets this generic class take any type that no more specific handler
		// claims.
		sl.append( "*" );	// A wildcard of last resort
		return ( sl );
		}

	/**
	 * Gets an InputStream from the MIME Part. The underlying data may need to be
	 * produced  that may take some time - This operation should be performed
	 * only when it absolutely necessary.
	 *
	 * @return				The Input stream
	 * @exception MIMEException	Announces any problems
	 */
	public synchronized InputStream getInputStream()
		throws MIMEException
		{
		return ( produceContentByteCache().getInputStream() );
		}

	/**
	 * Gets an DataInputStream from the MIME Part. The underlying data may need to be
	 * produced  that may take some time - This operation should be performed
	 * only when it absolutely necessary.
	 *
	 * @return          The Data Input stream
	 * @exception MIMEException   Announces any problems
	 */
	public DataInputStream getDataInputStream()
		throws MIMEException
		{
		return ( new DataInputStream( getInputStream() ) );
		}

	/**
	 * Gets an OutputStream to the MIME Part. The data written replaces the
	 * content of the <code>Part</code> when the stream is closed.
	 *
	 * @return          The Output stream
	 */
	public synchronized OutputStream getOutputStream()
		{
		return ( new PartOutputStream( this, this ) );
		}

	/**
	 * Gets an DataOutputStream to the MIME Part. The data written replaces the
	 * content of the <code>Part</code> when the stream is closed.
	 *
	 * @return          The Data Output stream
	 */
	public DataOutputStream getDataOutputStream()
		{
		return ( new DataOutputStream( getOutputStream() ) );
		}

	// <b>private (subclass implementation) method</b>
	// <br /> Parse the content of this MIME <code>Part</code> from <code>src</code>.
	// By default the content is copied to the data cache.
	// <p />
	// @param	src	The <code>UtilInputStream</code> to read the part from.
	// @exception MIMEParseException Thrown by subclasses when a serious parse error occurs.
	// @exception IOException If any stream read problems occur.
	//
	protected void parseInternal( UtilInputStream src )
		throws MIMEException, MIMEParseException, IOException
		{
		buildDataCacheFromInput( src );
		}

	/**
	 * Sets this Part's <code>ByteDataCache</code> object to <code>dataCache</code>,
	 * or parses it when the part parses its own input.
	 */
	protected void setDataCache( ByteDataCache dataCache )
		throws MIMEException, MIMEParseException, IOException
		{
		if( dataCache==null )
			return;

		contentChanged();
		if( parseInput ) {
			// A self-parsing part reads the cache immediately and does not keep it as its data
			// cache.
			parseInternal( new UtilInputStream( dataCache.getInputStream() ) );
			}
		else
			this.dataCache=dataCache;
		}

	/**
	 * <b>private (subclass implementation) method</b>
	 * <br />
	 * Obtain a ByteDataCache with default settings, this ensures that the
	 * overridden version of this data can be used.
	 */
	protected ByteDataCache obtainDataCache()
		{
		return ( new ByteDataCache( dataCacheInMemory, dataCacheDir ) );
		}

	// <b>private (subclass implementation) method</b><br /> For subclasses that
	// produce data rather than reading it in themselves. Writes the content
	// to the specified output stream.
	// <p />
	// @param	out		The stream to write the content to
	// @exception IOException Announces any problems
	//
	protected void produceInternal( OutputStream out )
		throws MIMEException, IOException
		{}

	// <b>private method</b> <br /> Returns the data cache holding the content,
	// producing it first if there is none.
	//
	protected ByteDataCache produceContentByteCache()
		throws MIMEException
		{
		// An existing cache, whether parsed or written through an output stream, takes priority;
		// produceInternal runs only when there is none.
		if( dataCache==null ) {
			OutputStream out=null;

			try {
				// The cache is assigned only after produceInternal completes, so a failed
				// production leaves no partly written cache for later calls.
				ByteDataCache dc=obtainDataCache();
				out=dc.getOutputStream();
				produceInternal( out );
				dataCache=dc;
				}
			catch( IOException e ) {
				throw new MIMEException( e, "IOException producing content" );
				}
			finally {
				if( out!=null )
					try {
						// An error on close is ignored, so a short write at close time goes
						// unreported.
						out.close();
						}
					catch( IOException e )
						{}
				}
			}

		return ( dataCache );
		}

	protected ByteDataCache buildDataCacheFromInput( UtilInputStream src )
		throws IOException
		{
		OutputStream out=null;
		ByteDataCache dc=null;

		try {
			dc=obtainDataCache();
			out=dc.getOutputStream();
			new StreamBridge( src, out ).pipe();
				// The data cache is replaced only after the whole input has been piped. On a read
				// failure the previous cache, if any, is kept.
				dataCache=dc;
			}
		finally {
			if( out!=null )
				out.close();
			}
		return ( dataCache );
		}

	// <b>private method</b><br /> Records a reference in the <code>Part</code> which
	// originally parsed this <code>Part</code>.
	// <p />
	// @param	part	The <code>Part</code> that originally created and a parsed this
	// <code>Part</code>.
	//
	protected synchronized void addContainer( Part part )
		{
		// The container list is created on first use, so parts never placed in a container carry
		// no Vector.
		if( containers==null )
			containers=new Vector();

		// Avoid duplicate entries
		if( !containers.contains( part ) )
			containers.addElement( part );
		}

	// Used to remove a "containing" Part from the container list, ie one that
	// had previously been used to parse "this"
	protected void removeContainer( Part part )
		{
		if( containers!=null )
			containers.removeElement( part );
		}

	protected void contentChanged()
		{
		// Dropping the cache forces the next read to produce the content again.
		dataCache=null;
		contentLen=-1;	// Force re-evaluation

		// If containers are present, they must be told that their
		// content is invalid.

		if( containers!=null && containers.size()>0 ) {
			// Containers are invalidated recursively because their produced content includes this
			// part. A cycle of containers would recurse without end.
			for( Enumeration e=containers.elements(); e.hasMoreElements() ; ) {
				Part part=(Part)e.nextElement();
				part.contentChanged();
				}
			}
		}

	// <b>private (subclass implementation) method</b><br /> Check the validity of the
	// data set on this MIME <code>Part</code>. This routine must be subclassed in order
	// to be implemented.
	// <p />
	// @exception MIMEException If the MIME <code>Part</code> is deemed to be invalid on
	//                   by the subclass.
	//
	protected void check()
		throws MIMEException
		{}

	public static Part getInstanceContentFromStream( UtilInputStream is, Handlers handlers, MIMEHeaders hdrs  )
		throws ArgumentException, MIMEParseException, MIMEException, IOException
		{
		Part part=null;

		// The handler is chosen from the parsed headers, normally by content type; a null result
		// means no handler matched.
		part=handlers.getHandlerInstance( hdrs );

		if( part==null ) {
			throw new MIMEException( "Couldn't find handler for type" );
			}
		part.parseContent( is, hdrs );
		return ( part );
		}

	public static Part getInstanceFromStream( UtilInputStream is, Handlers handlers, MIMEHeaders hdrs  )
		throws ArgumentException, MIMEParseException, MIMEException, IOException
		{
		if( hdrs==null )
			throw new ArgumentException( "null headers" );

		try {
			// Headers are read first so the stream is positioned at the body when the content is
			// parsed.
			hdrs.parse( is );
			}
		catch( ProtocolParseException e ) {
			throw new MIMEParseException( e, "Failed to parse headers from stream" );
			}

		return ( getInstanceContentFromStream( is, handlers, hdrs ) );
		}

	public static Part getInstanceFromStream( UtilInputStream is, Handlers handlers  )
		throws ArgumentException, MIMEParseException, MIMEException, IOException
		{
		// A fresh MIMEHeaders is used on each call so sub-parts never share header state.
		return ( getInstanceFromStream( is, handlers, new MIMEHeaders() ) );
		}
	}
