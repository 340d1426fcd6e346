package com.torbetix.jdbc;

import com.torbetix.core.ArgumentException;
import com.torbetix.util.StringList;

import java.sql.ResultSet;
import java.sql.SQLException;

/** This class constructs a string for querying
  the database.
*/
public class MakeQueryString
{
  /** RCS Revision */
  public static String RCS_REVISION = "$Revision: 1.3 $";
  /** The escape character */
  private static final char ESCAPE_CHAR = '/';
  /** Maximum number of values put into one In Constraint string
  */
  public static final int QUERY_LIMIT = 100;
  /** Type code for long values */
  public static final short TYPE_long = 1;

  /** Returns the escape character used when forming queries
    */
  public static char getEscapeChar()
  {
    return ESCAPE_CHAR;
  }

  /** Constructs an In Constraint into a single string from a SQL
    query result set in csv format. Does not reset the result set.
    @param results 
      The result set to construct the query string from. 
    @param column
      The column number of the result set to construct in the query string.
    @param type
      The type of the data in the result set column--see 
      <code>MakeQueryString.TYPE_long</code>.
    @return
      The column values as a comma separated String.
  */
  public static String makeCSVQueryString(ResultSet results,
    int column, short type)
    throws ArgumentException, SQLException
  {
    String string = "";

    switch(type)
    {
      case TYPE_long:
        while(results.next())
        {
          long lValue;

          // The inner switch repeats the outer one, so only TYPE_long can reach it and the inner
          // default never fires.
          switch(type)
          {
            case TYPE_long:
              lValue = results.getLong(column);
              // Comparison is by reference against the empty literal; it works because string
              // starts as that same literal and is only replaced by non-empty values.
              if(string == "")
                string += lValue;
              else
                string += ", " + lValue;
              break;
            default:
              throw new ArgumentException("Unknown type");
          }
        }
        break;
      default:
        throw new ArgumentException("Unknown type");
    }
    return string;
  }

  /** Like makeCSVQueryString() except that it splits its
    output string into a StringList. Does not reset the result set.

    @param results 
      The result set to construct the query string from. 
    @param column
      The column number of the result set to construct in the query string.
    @param type
      The type of the data in the result set column--see 
      <code>MakeQueryString.TYPE_long</code>.
    @return
      Comma separated strings of at most QUERY_LIMIT values each, as a StringList.
  */
  public static StringList makeCSVQueryStringList(ResultSet results,
    int column, short type) throws ArgumentException, SQLException
  {
    String string = "";
    int limitCount = 0;
    StringList strings = new StringList();

    switch(type)
    {
      case TYPE_long:
        while(results.next())
        {
          long lValue;

          switch(type)
          {
            case TYPE_long:
              lValue = results.getLong(column);
              if(string == "")
                string += lValue;
              else
                string += ", " + lValue;
              // Every QUERY_LIMIT values make one list entry, so 250 rows give entries of 100, 100
              // and 50 values.
              if(++limitCount == QUERY_LIMIT)
              {
                strings.append(string);
                // Resetting to the literal "" keeps the reference test above true for the next
                // value.
                string = "";
                limitCount = 0;
              }          
              break;
            default:
              throw new ArgumentException("Unknown type");
          }          
        } 
        break;
      default:
        throw new ArgumentException("Unknown type");      
    }
    // The final partial group is added only if non-empty, so an empty result set gives an empty
    // list.
    if(string.length() > 0)
      strings.append(string);
    return strings;
  }

  /** Looks for '%', '_', '/', '[', ']' and '^' characters and escapes them.
    @param string a non-null String.
  */ 
  public static String escapeSpecialCharacters(String string)
  {  
    StringBuffer inString = new StringBuffer(string);
    int inStringLength = inString.length();

    String outString = new String();
    for (int i = 0; i < inStringLength; i++)
    {
      // The escape character is escaped too, so "50%/x" becomes "50/%//x"; a LIKE using this
      // output must declare '/' as its escape character.
      if(inString.charAt(i) == '%' || inString.charAt(i) == '_' || inString.charAt(i) == ESCAPE_CHAR || inString.charAt(i) == '[' || inString.charAt(i) == ']' || inString.charAt(i) == '^')
      {
        outString += ESCAPE_CHAR;
        outString += inString.charAt(i);
      }
      else
        outString += inString.charAt(i);
    }
    return outString;
  }
}
