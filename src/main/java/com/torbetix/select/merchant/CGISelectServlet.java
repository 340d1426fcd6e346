package com.torbetix.select.merchant;

import com.torbetix.core.ArgumentException;
import com.torbetix.select.Select;
import com.torbetix.select.SelectException;
import com.torbetix.servlet.TorbeTixServletException;
import com.torbetix.servlet.cgi.ServletCGIException;
import com.torbetix.servlet.cgi.ServletCGINotFoundException;
import com.torbetix.servlet.cgi.ServletCGIRunner;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Select servlet that hands each decoded request to a configured CGI handler.
 * <p>
 * The CGI handler is chosen by the request type name of the Select message.
 */
public class CGISelectServlet extends SelectServlet
{
  public static String RCS_REVISION = "$Revision: 1.5 $";

  /**
   * Processes the actual request returning the result to the servlet response
   * object.<p>
   * This method runs the CGI handler configured for the merchant installation
   * and the request's message type.
   */
  protected void doRequest(SelectServletRequest req, SelectServletResponse res) throws ServletException, IOException
  {
    MerchantInfo info = null;
    String mesg = null;
    
    try
    {
      info = new MerchantInfo(req.getInstallationID());
      mesg = Select.getRequestTypeStr(req.getMessageType());

      ServletCGIRunner runner = new ServletCGIRunner(info);

      // Picks the handler by request type name and writes its output into the response.
      runner.run(mesg, req, res);
    }
    catch (SelectException ex)
    {
      throw new TorbeTixServletException (ex, "Unable to get Select configuration");
    }
    catch (ServletCGINotFoundException ex)
    {         
      // mesg is null here if the failure came before the type name was resolved.
      throw new TorbeTixServletException (ex, "CGI handler not configured for: " + mesg);
    }
    catch (ServletCGIException ex)
    {         
      throw new TorbeTixServletException (ex, "Failed to execute CGI");
    }
    catch (ArgumentException ex)
    {
      throw new TorbeTixServletException (ex, "Internal state error");
    }
  }
}
