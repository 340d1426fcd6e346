/*
 * Handles one incoming Select callback inside an ASP page. processCallback reads the installation,
 * callback type and content type from the request and passes them to SelectDispatcher in a
 * SelectCallbackContext. It then either writes the dispatcher's response and ends the page, or,
 * for a payment authorisation, keeps the request parameters for the getters. The getters return
 * data only after processCallback has seen an authResult; otherwise they return null, -1 or false.
 * Problems found here are recorded in the inherited COMerror list, so callers check hadError.
 */
package com.torbetix.select.merchant.IIS;

import aspcomp.AspContext;
import aspcomp.Request;
import aspcomp.RequestDictionary;
import aspcomp.Response;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.protocols.mime.MIMEException;
import com.torbetix.protocols.mime.Part;
import com.torbetix.select.Select;
import com.torbetix.select.SelectDefs;
import com.torbetix.select.merchant.SelectCallbackContext;
import com.torbetix.select.merchant.SelectDispatcher;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class COMcallback extends COMerror implements COMdefs, SelectDefs
{
	private static final int CB_SERVLET_SENT_ERR_TO_WCC = -2;
	private static final int CB_NOT_PROCESSED=-1;

	/**
	 * Holds -1 until a callback is dispatched, -2 once the dispatched callback reports failure,
	 * and otherwise the type the context returned; isAuth and doingAuth compare against it.
	 */
	private int msgType = CB_NOT_PROCESSED;
	private URLParameters cbParams = null;
	private String cartId = null;

	public String getFuturepayId()
	{
		if (!doingAuth())
			return null;

		// An authorisation without a futurePayId gives an empty string, so null only means this is
		// not an authorisation.
		if (cbParams.hasValue("futurePayId"))
			return cbParams.getValue("futurePayId");
		else
			return "";
	}
        
        public long getInstallationId()
        {
            if (!doingAuth())
                return -1L;
            return Long.parseLong(cbParams.getValue("instId"));
        }
	public String getAddress()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("address");
	}

	public String getDescription()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("desc");
	}


	public void processCallback()
	{

		long installID=-1; //invalid installationID
		SelectDispatcher disp = new SelectDispatcher();
		SelectCallbackContext context = null;

		Part resp = null;

		Request req = AspContext.getRequest();
		Response resp2send = AspContext.getResponse();
		RequestDictionary queryVariables= req.getQueryString();

		try
		{
			// A missing or non-numeric installation value lands in the catch; installID stays -1,
			// but the recorded error stops dispatch below.
			installID=Long.parseLong(queryVariables.getString("installation"));
		}
		catch(Exception e)
		{
			addError(HAD_ERROR, "Invalid installationID in request");
		}

		String rawCBType = queryVariables.getString("msgType");
		if (rawCBType==null)
			addError(HAD_ERROR,"Missing callback type in request");

		String contentType=req.getServerVariables().getString("CONTENT_TYPE");
		if (contentType==null)
			addError(HAD_ERROR,"Missing content-type in request");

		// If any of the three checks failed, dispatch is skipped and msgType stays -1, so
		// doingAuth-guarded getters later record that processCallback was not called.
		if (!hadError())
		{
			context=new SelectCallbackContext(installID,rawCBType,contentType, req);

			disp.dispatch(context);

			msgType=context.getCallbackType();

			resp = context.getResponse();

			if (context.hasCallbackFailed())
			{
				// Setting -2 sends a failed callback down the non-authorisation path even if it
				// was an authResult: its response part is written, the page is ended and cbParams
				// stays null.
				msgType = CB_SERVLET_SENT_ERR_TO_WCC;
			}

			// Only callbacks other than payment authorisations (authResult) send a response here
			if (msgType!=Select.SELREQ_AuthResult && resp!=null)
			{
				resp2send.setContentType(resp.getContentTypeString());
				try
				{
					resp.produceContent(resp2send);
				}
				catch (ArgumentException ae)
				{
					addError(HAD_ERROR,"Output stream invalid");
				}
				catch (MIMEException me)
				{
					addError(HAD_ERROR,"Something went wrong producing response data");
				}
				catch (IOException ioe)
				{
					addError(HAD_ERROR,"IO error occured whilst producingresponse data");
				}

			}

			// Every other outcome, including a failed callback or one whose output failed, ends
			// the response here; only an authResult goes on to keep its parameters.
			if(msgType!=Select.SELREQ_AuthResult)
			{
				resp2send.end();
				return;
			}

			// cbParams and cartId are set only on this path, so every getter depends on its isAuth
			// or doingAuth guard to avoid reading a null cbParams.
			cbParams=context.getRequestParameters();
			cartId=cbParams.getValue("cartId");
		}
	}


	public double getAmount()
	{
		if (!isAuth())
			return -1;

		return (Double.valueOf(cbParams.getValue("amount")));
	}

	public String getParameterString(String param)
	{
		if (!isAuth())
			return null;

		return cbParams.getValue(param);
	}

	public String getRawAuthCode()
	{
		if (! doingAuth())
			return null;

		return cbParams.getValue("rawAuthCode");
	}

	public int getTestMode()
	{
		if (!isAuth())
			return -1;

		return cbParams.getIntValue("testMode");
	}

	public String getCurrencyISOCode()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("currency");
	}

	public String getPostalCode()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("postcode");
	}

	public String getAmountString()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("amountString");
	}

	/**
	 * Takes the text after the first CART_STR_SEP, e.g. "123-abc" gives "abc" and "a-b-c" gives
	 * "b-c"; with no separator the whole cartId is returned.
	 */
	public String getShopperId()
	{
		if (!doingAuth())
			return null;

		if (cartId == null)
			return null;

		int pos = cartId.indexOf(CART_STR_SEP);

		if (pos == -1)
			return cartId;
		else
			return cartId.substring(pos+1, cartId.length());
	}

	public String getTransId()
	{
		if (! doingAuth())
			return null;

		return cbParams.getValue("transId");
	}

	public String getTransTime()
	{
		if (! doingAuth())
			return null;

		// transTime is read as milliseconds since the epoch and formatted in the default locale's
		// date-time style; a non-numeric value makes parseLong throw NumberFormatException.
		Date date = new Date(Long.parseLong(cbParams.getValue("transTime")));
		return (DateFormat.getDateTimeInstance().format(date));
	}

	public boolean didTransSuc()
	{
		if (!doingAuth())
			return false;

		// Only an exact, case-sensitive "Y" counts as success.
		if (cbParams.getValue("transStatus").equals("Y"))
			return true;
		else
			return false;
	}

	public String getRawAuthMessage()
	{
		if (!doingAuth())
			return null;

		return (cbParams.getValue("rawAuthMessage"));
	}

	public String getTelephone()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("tel");
	}

	public String getFax()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("fax");
	}

	private int getType()
	{
		return msgType;
	}

	/**
	 * Takes the text before the first CART_STR_SEP, so "123-abc" gives "123".
	 */
	public String getCartId()
	{
		if (!doingAuth())
			return null;

		if (cartId == null)
			return null;

		int pos = cartId.indexOf(CART_STR_SEP);

		if (pos == -1)
			return cartId;
		else
			return cartId.substring(0, pos);
	}

	public String getCompanyName()
	{
		if (! doingAuth())
			return null;

		return cbParams.getValue("compName");
	}

	public String getName()
	{
		if (!isAuth())
			return null;

		return (cbParams.getValue("name"));
	}

	/**
	 * Unlike doingAuth, this check records no error, so the getters it guards fail silently.
	 */
	public boolean isAuth()
	{
		if (msgType == Select.SELREQ_AuthResult)
			return true;

		return false;
	}

	/**
	 * Each call that finds no authorisation adds another error, so repeated getter calls pile up
	 * entries.
	 */
	private boolean doingAuth()
	{
		if (msgType == CB_NOT_PROCESSED)
			addError(HAD_ERROR, "You must call 'processCallback' first!");
		else if (msgType != Select.SELREQ_AuthResult)
			addError(HAD_ERROR, "This callback is not a payment authorisation!");

		if (msgType == Select.SELREQ_AuthResult)
			return true;

		return false;
	}

	public String getAuthMode()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("authMode");
	}

	public String getCountryISOCode()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("country");
	}

	public String getEmail()
	{
		if (!isAuth())
			return null;

		return cbParams.getValue("email");
	}
}
