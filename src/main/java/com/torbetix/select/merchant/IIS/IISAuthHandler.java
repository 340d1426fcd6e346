package com.torbetix.select.merchant.IIS;

import com.torbetix.select.SelectDefs;
import com.torbetix.select.merchant.SelectCallbackContext;
import com.torbetix.select.merchant.SelectProcessor;

/** Authorisation callback handler for IIS; processing does nothing.
 * 
 */
public class IISAuthHandler implements SelectProcessor, SelectDefs {

	
	//Description copied from interface
	public void process(SelectCallbackContext scc) {

	}

	//Description copied from interface
	public boolean initialise(String initString) {
		// Always reports success, so this handler is always usable.
		return true;
	}
}
