package com.torbetix.protocols.http;

import com.torbetix.core.ObjectException;

/**
 * The single exception type for failures while building, sending or reading an HTTP request.
 */
public class HTTPRequestException extends ObjectException
  {
    public static String RCS_REVISION = "$Revision: 1.4 $";

    public HTTPRequestException()
    { super();
    }



  public HTTPRequestException(Exception argn)
    { super(argn);
    }



  public	HTTPRequestException(String arg1)
    { super(arg1);
    }



  /** Constructor
   *
   *  @param arg1 an exception for the error being logged
   *  @param arg2 a description of the error
   */
  public HTTPRequestException(Exception arg1, String arg2)
    { super(arg1, arg2);
    }

}
