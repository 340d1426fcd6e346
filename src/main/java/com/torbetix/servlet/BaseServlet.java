package com.torbetix.servlet;

import com.torbetix.util.Debug;
import com.torbetix.util.StopWatch;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Base class for servlets that perform standard operations
 */
public abstract class BaseServlet
                        extends TorbeTixServlet
                        implements BaseHandler {

    public static String RCS_REVISION = "$Revision: 1.29 $";
    
    /** Name of this servlet, for debugging/error messages */
    private String myName;
    
    /** Maximum time allowed for doRequest (ms) */
    protected long maxTime;
    
    // Methods ------------------------------------------------------------------

    /** Create a ServletContext */
    protected ServletContext createServletContext() {
        return new ServletContext();
    } // createServletContext

    /** Get the name of this servlet */
    private String getMyName() {
        if (myName == null) {
            myName = this.getClass().getName();
            // Keeps only the simple class name; for example "com.x.FooServlet" becomes
            // "FooServlet".
            myName = myName.substring(myName.lastIndexOf('.') + 1);
        }
        return myName;
    } // getMyName
    
    /** Set the amount of time that this servlet should take to produce a
        response (does not include rendering) */
    public void setMaxTime(long ms) {maxTime = ms;}
    
    /** 
     * Do the request. This is where the operation handler is run <br/>
     * Uses predefined return values from the <code>doOperation()</code>
     * method to determine what to do next
     */
    protected void doRequest(TorbeTixServletRequest req,
                                TorbeTixServletResponse resp)
            throws ServletException, IOException {
        // Times the whole request; the finally block prints the time and alerts if it passes
        // maxTime.
        StopWatch sw = new StopWatch();

        Debug.println("Servlet " + getMyName()
                      + " started (from " + req.getRemoteHostAndAddr() + ")");
        try {
            ServletContext context = createServletContext();
            if (context == null) {
                throw new TorbeTixServletException("Failed to create ServletContext");
            } // if

            // Initialise with request
            context.init(req, resp);

            //
            // Lock the context's synchronisation mutex, to hold off subsequent
            // related requests until we're done.
            //
            synchronized (context.getSync()) {
                try {
                    // Are we a repeat of a previous request?
                    if (context.isRepeated()) {
                        context.repeatLastOutput();
                        return; // Done
                    } // if
                    
                    // My hook to carry out pre-operation processing
                    doPreOperation(context);
                    
                    int operationCode = OPRC_NOTDONE;
                    Opcode opcode = null;

                    // Try to use each applicable handler
                    Opcode[] candidates = Opcode.createPotential(context);

                    if (candidates != null) {
                        // Candidates are tried in order, and the first one to return anything
                        // other than OPRC_NOTDONE ends the loop.
                        for (int i = 0; (operationCode == OPRC_NOTDONE)
                                        && (i < candidates.length); i++) {

                            opcode = candidates[i];

                            Debug.println("Trying " + getMyName()
                                          + ":" + opcode.toString());
                            
                            // Set before doOperation so the handler can read the opcode currently
                            // being tried.
                            context.setOpcode(opcode);
                            operationCode = doOperation(opcode, context);

                            if (operationCode == OPRC_NOTDONE) {
                            
                                Debug.println(2, "Operation " + getMyName()
                                              + ":" + opcode.toString()
                                              + " did nothing");
                            } // if
                        } // for
                        
                    } else {
                        Debug.println("Servlet " + getMyName()
                                      + " no candidate opcodes found in "
                                      + " request");
                    } // if
                    
                    // Decide what to do next
                    switch (operationCode) {
                        case OPRC_NOTDONE:
                            Debug.println("No handler serviced " + getMyName()
                                          + " request");
                            
                                // Let default error handler deal with it. This
                                // is a servlet set-up problem.
                            throw new ServletException("No handler able to process request");
                            
                        case OPRC_COMPLETED:
                            Debug.println("Operation " + getMyName()
                                          + ":" + opcode.toString()
                                          + " completed successfully");
                           // Everything's cool
                            break;
                            
                        // A failure still falls through to doPostOperation and the output check
                        // below.
                        case OPRC_FAILED:
                            Debug.println("Operation " + getMyName()
                                          + ":" + opcode.toString() +
                                          " failed");
                            
                            // Let default error handler deal with it (it may
                            // want to act as though an exception were
                            // raised)
                            
                            break;
                                
                        default:
                            Debug.println("Operation " + getMyName()
                                          + ":" + "returned an undefined code: "
                                          + operationCode);
                            break;
                    } // switch

                    
                    // My hook
                    doPostOperation(context);
                    
                    // See if we produced any output (belt and braces) or
                    // have set a redirect header:
                    //
                    if (   !context.hasOutput()
                        && !resp.containsHeader("Location")
                       ) {
                        Debug.println("PANIC: " + getMyName()
                                      + ": no output produced");
                            
                        // Let default error handler deal with it (it may
                        // render the exception like a ServletException)
                        throw new ServletException("No output produced");
                    } // if
                    

                } catch (Throwable t) {
                    // Uncaught exception
                    Debug.println("PANIC: " + getMyName()
                                    + ": Uncaught Throwable");
                    Debug.printStackTrace(t);

                    // Get the error handler to try to deal with it (it may
                    // rethrow it)
                    reportError(context, t);
                    
                } finally {
                    // Release all resources
                    context.close();
                    
                    // A failure in doPostClose is logged only, so it cannot hide the original
                    // exception.
                    try {
                        doPostClose(context);
                    } catch (Throwable t) {
                        Debug.println("PANIC: " + getMyName()
                                      + ".doPostClose: uncaught Throwable");
                        Debug.printStackTrace(t);
                    } // try-catch
                } // try-finally
            } // synchronized
        } catch (Exception e) {
            throw new TorbeTixServletException(e, "Exception caught at top-level");
        } catch (Throwable t) {
            // Report catastrophic error
            throw new ServletException(t.toString()
                                        + " thrown during error handling");
        } finally {
            sw.print("Servlet " + getMyName() + " finished");
            // A maxTime of 0 or less turns off the time alert.
            if (maxTime > 0) {
                sw.printIfLonger(
                            maxTime,
                            0,
                            "TIME ALERT: Servlet " + getMyName()
                                + " took too long");
            } // if
        } // try-catch-finally
    } // doRequest
    
    /**
     * Do stuff before doOperation is called. Override this method if
     * you need to do anything before calling doOperation. Throw
     * ServletException if appropriate.
     */
    protected void doPreOperation(ServletContext context)
            throws ServletException {
    } // doPreOperation

    /**
     * Do the relevant operation. Override this for specialised handling.
     * Throw ServletException if appropriate.
     *
     * @return int An <code>OPRC_xxx</code> constant, indicating what the outcome
     *     of the operation was.
     */
    protected abstract int doOperation(Opcode opcode, ServletContext context)
                throws ServletException;

    /**
     * Do stuff after doOperation is called. Override this method if
     * you need to do anything after calling doOperation. Throw
     * ServletException if appropriate.
     */
    protected void doPostOperation(ServletContext context)
            throws ServletException {
    } // doPostOperation

    /**
     * Do stuff after the context has been closed. Only override this method
     * if you know what you're doing!
     */
    protected void doPostClose(ServletContext context)
            throws ServletException {
    } // doPostClose
    
    /**
     * Overrides may handle the error and return; anything thrown reaches the top-level catch in
     * doRequest.
     */
    protected void reportError(ServletContext context, Throwable t)
            throws Throwable {

        // Just throw it straight back. Override this method to
        // atempt to do something sensible.
        throw t;
    } // reportError

} // BaseServlet
