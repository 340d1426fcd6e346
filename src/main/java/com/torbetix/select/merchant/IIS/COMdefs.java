/*
 * Separator that splits a callback cartId into cart and shopper parts.
 */
package com.torbetix.select.merchant.IIS;

public interface COMdefs
{
  public final static String CART_STR_SEP="-";

}
