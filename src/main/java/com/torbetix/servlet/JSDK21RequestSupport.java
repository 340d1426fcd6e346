package com.torbetix.servlet;

import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Part of the support infrastructure for coping with different versions
 * of the Servlet API.
 * <p>
 * Provides access to version 2.1 specific methods of an
 * <code>HttpServletRequest</code>. Instances are obtained through the
 * <code>getSupport</code> static method.
 */
class JSDK21RequestSupport
        extends JSDKSupport {

    // Implementation
    
    private HttpServletRequest req;

    /** Cached classes for the method lookups below */
    static Class stringClass;
    /**
     * These fields are filled lazily by the static initialiser of setAttribute below and reused
     * afterwards.
     */
    static Class objectClass;
    
        // Methods to be found in HttpServletRequest under JSDK2.1
    
        // (note that some are in Servlet, but 2.0 and before-compatible)

    private static final Method
             getAttributeNames = getMethod("getAttributeNames", new Class[] {}),
             setAttribute = getMethod(
                                "setAttribute",
                                new Class[] {
                                    stringClass != null ? stringClass
                                            : (stringClass =
                                                    classForName("java.lang.String")),
                                    objectClass != null ? objectClass
                                            : (objectClass =
                                                    classForName("java.lang.Object"))
                                });

    /**
     * The argument arrays are reused between calls, so an instance must not be used by several
     * threads at once.
     */
    private Object[] setAttrArgs;
    private Object[] getAttrNameArgs;
        
    /** Hide constructor from public
     * @param req The request that this class will support.
     */
    JSDK21RequestSupport(HttpServletRequest req) {
        super();
        this.req = req;
    }

    // Methods (mostly cloned from the interface)

    /**
     * Returns an <code>Enumeration</code> containing the attribute names
     * available within this request.
     * @return An enumeration of strings containing the names of the request's
     *         attributes, or null if the call failed.
     */
    public Enumeration getAttributeNames() {
        // Any failure of the reflective call is swallowed, and null is returned.
        Object result = null;
        
        try {
            getAttrNameArgs = makeArguments(0, getAttrNameArgs);
            result = call(req, getAttributeNames, getAttrNameArgs);
        } catch (Exception e) {
        } // try-catch
        
        return (Enumeration) result;
    } // getAttributeNames

    /**
     * Stores an attribute in this request. Attributes allow you to pass data
     * between a Servlet and other Servlets or JSP pages.
     * <p>
     * A ServletRequest provides access to two kinds of objects - *initialization*
     * parameters and attributes. Initialization paramaters are read-only
     * set of strings that are defined in the deployment
     * descriptor and optionally set up in the Web server settings.
     * Attributes are read-write set of objects created by setAttribute()
     * that can communicate between a Servlet and request dispatcher to which
     * it forwards the request (and also between the request dispatcher and
     * its included Servlets and JSPs).
     * <p>
     * Attribute names should follow the same conventions as package names.
     * Names beginning with java.*, javax.*, and com.sun.* are reserved for
     * definition by Sun Microsystems.
     *
     * @param name A <code>String</code> specifying the name of the attribute
     * @param o    The <code>Object</code> to be stored
     */
    public void setAttribute(String name, Object o) {
        try {
            // The array is created or reused by makeArguments for two arguments, then overwritten
            // on each call.
            setAttrArgs = makeArguments(2, setAttrArgs);
            setAttrArgs[0] = name;
            setAttrArgs[1] = o;
            
            // A failure here is silently ignored, so the attribute may not be stored.
            call(req, setAttribute, setAttrArgs);
        } catch (Exception e) {
        } // try-catch
    }

    // Static factory method(s)

    /** Gets a request support instance for the specified request as supported
        by the current environment
        @return A <code>JSDK21RequestSupport</code> instance if JSDK 2.1 is
            available; otherwise <code>null</code>. */
    public static JSDK21RequestSupport getSupport(HttpServletRequest req) {
        JSDK21RequestSupport result = null;

        // Returns null when the 2.1 methods are unavailable; callers must check for it.
        if (getAttributeNames != null && setAttribute != null) {
            result = new JSDK21RequestSupport(req);
        } // if

        return result;
    } // getSupport

    // Support methods ----------------------------------------------------------
    
    /** Helper method to find a Class object from a String name. Throws
     * NoClassDefFoundError rather than ClassNotFoundException. */
    static Class classForName(String stringClassName) {
        try {
            return Class.forName(stringClassName);
        } catch( java.lang.ClassNotFoundException e ) {
            // The unchecked error lets this method be used inside static field initialisers.
            throw new java.lang.NoClassDefFoundError( e.getMessage() );
        }
    }
    
} // JSDK21RequestSupport
