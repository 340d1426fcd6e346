package com.torbetix.protocols.mime;

import com.torbetix.core.ArgumentException;
import com.torbetix.util.List;
import com.torbetix.util.StringList;

import java.util.Hashtable;

/**
 * Maps content types to Part subclasses. Handlers added to this instance are tried first, then the
 * static defaults.
 */
public class Handlers
{
  // symbolic version info
  public static String RCS_REVISION = "$Revision: 1.9 $";

  public Handlers()
  {
    handler_hash = new Hashtable();
  }

//---------------------------------------------------------------------------

  public void setInitialiser(HandlerInitialiser initialiser)
  {
    this.initialiser = initialiser;
  }

  /**
   * add a content-type handler class
   */
  public boolean addHandler(Class handler_class)
    throws ArgumentException
  {
    return addHandler(handler_hash, handler_class);
  }

  /**
   * Reflectively calls the class's static getHandledContentTypes(); a later class that names the
   * same type replaces the earlier one.
   */
  private static boolean addHandler(Hashtable handler_hash, Class handler_class)
    throws ArgumentException
  {
    boolean success = true;
    Class part_class = Part.class;
    String content_type = null;
    Object result = null;
    List.Iterator iterator = new List.Iterator();

    // sanity check handler_class
    if (handler_class == null)
      throw new ArgumentException( "null handler class" );
    // Only Part subclasses can be returned by getHandlerInstance, so anything else is refused
    // here.
    if (!part_class.isAssignableFrom(handler_class))
      throw new ArgumentException( "not a MIME Part class" );

    // get list of content-type handled by this Part
    try
    {
      java.lang.reflect.Method method =
        handler_class.getMethod( "getHandledContentTypes", null );
      Object[] in_args = null;
      result = (StringList)method.invoke(null/*static*/, in_args );
    }
    catch (Exception e)
    {
      // Also reached when the class has no public static getHandledContentTypes().
      throw new ArgumentException(e,
        "Shouldn't happen");
    }

    // put in hashtable
    if (result != null && ((StringList)result).size() != 0)
    {
      StringList content_types = (StringList)result;

      while ((content_type=content_types.next(iterator)) != null)
        handler_hash.put(content_type, handler_class);
    }
    else
    {
      // A class that names no content types is not registered, and this returns false instead of
      // throwing.
      success = false;
    }

    return success;
  }

//---------------------------------------------------------------------------

  // a new Part instance is created on every call

  public Part getHandlerInstance(MIMEHeaders headers)
    throws ArgumentException, MIMEException
  {
    Part handler = getHandlerInstance(headers, handler_hash);

    if (initialiser != null)
      initialiser.doInitialisation(handler);

    return handler;
  }

  private static Part getHandlerInstance(MIMEHeaders headers, Hashtable handler_hash)
    throws ArgumentException, MIMEException
  {
    Part part = null;
    Class handler_class = null;
    String content_type = null;

    if (headers == null)
      throw new ArgumentException( "no headers" );

    content_type = headers.getContentType().getType();
    if (content_type == null)
      throw new ArgumentException( "no content-type defined in headers" );

    if (handler_hash != null)
    {
      handler_class = getHandlerClass(content_type, handler_hash);
    }

    if (handler_class == null)
    {
      handler_class = getHandlerClass(content_type, default_handlers);
    }

    if (handler_class == null)
      throw new MIMEException(
        "serious error: no handler found" );

    // now create a new instance of this class
    try
    {
      // Needs a public no-argument constructor; MultipartFormData has one.
      part = (Part)handler_class.newInstance();
    }
    catch (Exception e)
    {
      throw new MIMEException(e,
        "Serious error: creating Part instances" );
    }

    return part;
  } // getHandlerInstance()

  // return the handler individual content type
  private static Class getHandlerClass(String content_type, Hashtable handler_hash)
  {
    Object handler = null;
    Class handler_class = null;
    int slash_idx = content_type.indexOf('/');

    if (handler_hash != null)
    {

      handler = handler_hash.get( content_type );

      // if there is no handler for "text/plain" then try for
      // a handler for any "text" type; then try for any type.
      if (handler == null)
      {
        if (slash_idx > 0)
          handler = handler_hash.get(
            content_type.substring(0, slash_idx+1 /*slash*/ ) + "*" );
        if (handler == null)
          handler = handler_hash.get("*");
      }

      // see if an ordinary handler is found
      if (handler != null)
      {
        try
        {
          handler_class = (Class)handler;
        }
        catch (Exception ignore) { handler_class = null; }
      }
    }

    return handler_class;
  }
 
//---------------------------------------------------------------------------
// private stuff

  // set up a list of default handlers for any instance
  private static Hashtable setupDefaultHandlers()
  {
    // Built once when the class loads; the registration order means Multipart's own types can
    // replace Part's wildcard entries.
    Hashtable handler_hash = new Hashtable();
    String default_pkg = "com.torbetix.protocols.mime.";

    if (handler_hash != null)
    {
      try {
          // add default handlers to global hashtable
          addHandler( handler_hash, classPart != null ? classPart : ( classPart = classForName( default_pkg + "Part" ) ) );
          addHandler( handler_hash, classTextPart != null ? classTextPart : ( classTextPart = classForName( default_pkg + "TextPart" ) ) );
          addHandler( handler_hash, classMultipart != null ? classMultipart : ( classMultipart = classForName( default_pkg + "Multipart" ) ) );
      }
      catch (ArgumentException ignore) { }
    }

    return handler_hash;
  }

  static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          // Turns a checked lookup failure into an Error, so a missing default class stops class
          // loading.
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

//---------------------------------------------------------------------------
// attributes

  // remember _any_ handlers that have been added to this instance.
  private Hashtable handler_hash;

  // a static list of default handlers to use
  private static Hashtable default_handlers =
      setupDefaultHandlers();

  // initialiser called on retrieved handler instance
  private HandlerInitialiser initialiser;

  static Class classPart, classTextPart, classMultipart;

} // class Handlers
