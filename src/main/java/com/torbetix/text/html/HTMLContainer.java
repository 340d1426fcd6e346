/*
 * A general HTMLItem for any tag, which always reports itself as a container.
 */
package com.torbetix.text.html;

public class HTMLContainer extends HTMLItem
{
  public HTMLContainer(String tag)
  { super(tag);
  }

  public boolean checkIfContainer()
  { return true; 
  }
}
