/*
 * Models the HTML FONT element, keeping its colour, size and face as tag parameters in the
 * inherited params store. Setters write those parameters, the default methods remove them so they
 * are left out of the opening tag, and getters read them back. Static helpers return new lists of
 * the offered faces and sizes.
 */
package com.torbetix.text.html;

import com.torbetix.util.StringList;

public class Font extends HTMLItem
{ public static String RCS_REVISION="$Revision: 1.6 $";

  private static String[] faces={
    "Arial, Geneva, Helvetica",
    "Times New Roman",
    "Courier"};

  /**
   * Sizes run from 7 down to 1 and are held as strings, so they can be stored directly as
   * parameter values.
   */
  private static String[] sizes={"7","6","5","4","3","2","1"};

  public static StringList getFaces()
  { int pos;
    StringList faceList=new StringList();

    for (pos=0;pos<faces.length;++pos)
    { faceList.append (faces[pos]);
    }
    return faceList;
  }

  public static StringList getSizes()
  { int pos;
    StringList sizeList=new StringList();

    for (pos=0;pos<sizes.length;++pos)
    { sizeList.append (sizes[pos]);
    }
    return sizeList;
  }


  public Font()
  { super("FONT");
  }

  /**
   * Returning true makes getClosing give "</FONT>" and lets parsing read the body up to the
   * closing tag.
   */
  protected boolean checkIfContainer()
  { return true;
  }

  static private final String PARAM_Colour="color";
  public void defaultColour()
  { params.remove(PARAM_Colour);
  }

  static private final String PARAM_Size="size";
  public void defaultSize()
  { params.remove(PARAM_Size);
  }

  static private final String PARAM_Face="face";
  public void defaultFace()
  { params.remove(PARAM_Face);
  }

  public void setColour (String colour)
  { params.setValue(PARAM_Colour,colour);
  }

  public void setSize (String size)
  { params.setValue(PARAM_Size,size);
  }

  public void setFace (String face)
  { params.setValue(PARAM_Face,face);
  }

  public String getColour()
  { return getParameterValue(PARAM_Colour);
  }

  public String getSize()
  { return getParameterValue(PARAM_Size);
  }

  public String getFace()
  { return getParameterValue(PARAM_Face);
  }
}
