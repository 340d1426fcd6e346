/*
 * Represents the bold element by handing the tag "B" to its parent class.
 */
package com.torbetix.text.html;

public class B extends NoParamHTMLContainer
{
  public B()
  { super("B");
  }
}
