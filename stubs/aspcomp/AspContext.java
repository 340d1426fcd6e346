/*
 * Stand-in for the IIS/ASP intrinsic objects (package aspcomp), which only IIS
 * provides. IIS is not rebuilt here: the code that plays the host (an example or
 * a test) sets the current request and response, then calls the COM component.
 */
package aspcomp;

/**
 * The ASP page context: the request and response of the page being run.
 */
public class AspContext
{
    private static Request request;
    private static Response response;

    /** Host side: sets the request and response of the page about to run. */
    public static void set(Request req, Response resp)
    {
        request = req;
        response = resp;
    }

    public static Request getRequest()
    {
        return request;
    }

    public static Response getResponse()
    {
        return response;
    }
}
