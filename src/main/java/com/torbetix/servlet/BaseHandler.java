package com.torbetix.servlet;

/**
 * Base interface for handler objects
 */
public interface BaseHandler {
    /**
     * The values 50 to 52 below are what doOperation returns; BaseServlet stops trying handlers
     * once a value other than OPRC_NOTDONE comes back.
     */
    public static final String RCS_REVISION =
        "$Revision: 1.5 $";
        
    /** Constants for return values from operations */
    public static final int OPRC_NOTDONE = 50;
    public static final int OPRC_COMPLETED = 51;
    public static final int OPRC_FAILED = 52;       
        
}
