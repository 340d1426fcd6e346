package com.torbetix.jdbc;

import com.torbetix.util.Debug;
import com.torbetix.util.List;
import com.torbetix.util.MissingResourceException;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/** Class to retrieve resources from a database in the same
	form as ListResourceBundle. This is not an implementation
	of base ResourceBundle but if it does not suit then one
	(super class) can be created from this code.
	Keys are translated into indexed columns in tables --
	translates independendly to resources which are found by a select.
	TECHNICAL DETAILS:
	Constructor:
	poolName -- Definition of a pool of database connections. Property
	file is ConnectionPool.< poolName >.properties
		In the form:
			driver=myDriverName
			URL=jdbc:odbcsappname (eg)
			max=maxNumberOfPooledConnections (eg 4)
			user=myDatabaseUsername -- or appropriate equivalent
			password=myDatabasePassword -- form for dbase
	selectColumn[] -- columns to be used in select clauses (more than 1
	frowned upon as only one is used)
	tableName -- selected tables
	keyColumns[] -- names of columns that represents the table keys
	keyColumn -- singular form of previous
	keyTypes[] -- SQL column types of keys -- in form of int values
	(Use java.sql.Types)
	keyColumn -- one less than result types and a singular form
	keyType -- underlying type for previous
	string separator -- string* or character that is used to separate key
	columns. Every character of the string acts as a separator
	when parsing key data in method splitIfCompound. May be null.
 */
public class JDBCResourceBundle
extends ResourceBundle
{
  public static String RCS_REVISION = "$Revision: 1.23 $";
  /** Type(s) of keys, as java.sql.Types values */
  private int keyTypes[];
  /** Name(s) of the key columns, each with its comparison operator */
  private String keyColumns[];
  /** comma separated list of all the columns to be selected */
  private String selectColumns;
  /** Table mappings from which the data is found */
  private String tableClause;
  /** Where clause with placeholders for the key values */
  private String whereClause;
  /** For main query -- for predictable results. */
  private String orderClause;
  /** used to separate compound key elements (Split method) */
  String separator;
  private StringBuffer sqlStr;
  /** Database connection to resources */
  private PooledConnection conn;
  /** The loaded keys */
  private Vector lookup;

/** Spawn a new resource bundle that does "select select_column[0] ...
    from tablename table where key_column[0] = ? and key_column[1] = ?
    with each successive combination of defined columns.
    @param poolName The name of the pool of connections to be used to
    get resources
    @param selectColumns The primary columns to be selected when
    resource is obtained
    @param tableName The deafult table that holds the lookup data
    @param keyColumns The columns used when searching for key -- they
    indicate the uniqueness of key data
    @param keyType The type of keyColumn data -- must be supported
    @param separator The separator string that is used when building
    the compound key (defined by underlying table(s))
    */
  public JDBCResourceBundle(String poolName, String selectColumns[],
	String tableName, String keyColumns[], int keyType[], String separator)
    throws SQLException
  {
    super();
    // Each bundle holds one pooled handle; every query below enables it before use and disables it
    // in finally.
    conn = ConnectionPool.getPoolConnection(poolName);
    this.separator = separator;
    keyTypes = keyType; // Allow compound key level checking
    this.keyColumns = keyColumns; // ""
    // Key types and key columns are matched one to one by position, so both arrays must have the
    // same length.
    if(keyTypes.length != this.keyColumns.length)
      throw new SQLException("JDBCResourceBundle():" 
		+ " Mismatch between key number and types");
    setSelectClause(selectColumns);
    setTableClause(tableName);
    setWhereClause(keyColumns);
  }

  /** Spawn a new resource bundle that does "select select_column ...
    from tablename table where key_column = ?
    @param keyType The type of keyColumn data -- must be supported
    @see com.torbetix.jdbc.JDBCResourceBundle#JDBCResourceBundle(String
    poolName, String selectColumns[], String tableName, String keyColumns[],
    int keyType[], String separator)
    @exception SQLException if database damage
    */
  public JDBCResourceBundle(String poolName, String selectColumn,
	String tableName, String keyColumn, int keyType)
    throws SQLException
  {
	this(poolName, new String[]{selectColumn},
	  tableName, new String[]{keyColumn}, new int[]{keyType}, null);
  }

  /** Spawn a new resource bundle that does "select select_column[0] ...
    from tablename table where key_column = ?
    @param keyType The type of keyColumn data -- must be supported
    @see com.torbetix.jdbc.JDBCResourceBundle#JDBCResourceBundle(String
    poolName, String selectColumns[], String tableName, String keyColumns[],
    int keyType[], String separator)
    @exception SQLException if database damage
    */
  public JDBCResourceBundle(String poolName, String selectColumns[],
	String tableName, String keyColumn, int keyType)
    throws SQLException
  {
	this(poolName, selectColumns,
	  tableName, new String[]{keyColumn}, new int[]{keyType}, null);
  }

  /** Spawn a new resource bundle that does "select select_column ...
    from tablename table where key_column = ?
    with each successive combination of defined columns.
    @param keyType The type of keyColumn data -- must be supported
    @see com.torbetix.jdbc.JDBCResourceBundle#JDBCResourceBundle(String
    poolName, String selectColumns[], String tableName, String keyColumns[],
    int keyType[], String separator)
    @exception SQLException if database damage
    */
  public JDBCResourceBundle(String poolName, String selectColumn,
	String tableName, String keyColumns[], int keyType[])
    throws SQLException
  {
	this(poolName, new String[]{selectColumn},
	  tableName, keyColumns, keyType, null);
  }

  /** Looks up the resource for a key. If the key holds one part more
    than there are key columns, that part is used as the column to select.
    @param key The key value used when looking up value
    */
  protected Object handleGetObject(String key) throws MissingResourceException
  {
    StringBuffer query = new StringBuffer();
    String keyVals[] = splitIfCompound(key);

    query.append("SELECT ");
    // A key with exactly one part more than there are key columns names the column to select; with
    // key columns {"id ="}, "42?title" selects title where id = 42.
    if(keyVals.length - keyColumns.length == 1)
	{
	  String column = keyVals[keyColumns.length];
	  // The column name is written straight into the SQL text, so it is limited to letters,
	  // digits, '_', '.' and '$'.
	  if(!isColumnName(column))
	    throw new MissingResourceException("SQLException: resource miss",
	      "JDBCResourceBundle",
	      "key", new SQLException("JDBCResourceBundle.handleGetObject:"
	        + " Invalid column name in key"));
	  query.append(column);
	}
    else
	  query.append(selectColumns);
    query.append(" FROM ");
    query.append(tableClause);
    if (whereClause != null) 
	{
	  query.append(" WHERE ");
	  query.append(whereClause);
    }
    if (orderClause != null) 
	{
	  query.append(" ORDER BY ");
	  query.append(orderClause);
    }

    PreparedStatement stmt = null;
    Object resource = null;
    try 
	{
	  // The handle is enabled with a label that the finally block must disable with the same
	  // string.
	  conn.enable("JDBCResourceBundle.handleGetObject()");

	  // Compound where clause so the keys will fill properly
      if(keyTypes.length != keyColumns.length)
        throw new SQLException("JDBCResourceBundle.handleGetObject:"
          + " Mismatch between key number and types");
	  stmt = conn.prepareStatement(query.toString());
	  // Parameters are bound in key-column order, and JDBC parameter indexes start at 1, hence i +
	  // 1.
	  for(int i = 0; i < keyTypes.length; i++)
	  {
	    switch(keyTypes[i])
	    {
	      case java.sql.Types.INTEGER:
	        stmt.setInt(i + 1, Integer.parseInt(keyVals[i]));
              break;
            case java.sql.Types.NUMERIC:
              stmt.setBigDecimal(i + 1, new BigDecimal(keyVals[i]));
              break;
            case java.sql.Types.SMALLINT:
              stmt.setShort(i + 1, Short.parseShort(keyVals[i]));
              break;
            case java.sql.Types.TIME:
              stmt.setTime(i + 1, Time.valueOf(keyVals[i]));
              break;
            case java.sql.Types.TIMESTAMP:
              stmt.setTimestamp(i + 1, Timestamp.convert(
                java.sql.Timestamp.valueOf(keyVals[i])));
              break;
            case java.sql.Types.BIT:
              stmt.setBoolean(i + 1, Boolean.valueOf(keyVals[i]).booleanValue());
              break;
            case java.sql.Types.BIGINT:
              stmt.setLong(i + 1, Long.parseLong(keyVals[i]));
              break;
            case java.sql.Types.VARBINARY: 
              stmt.setBytes(i + 1, keyVals[i].getBytes());
              break;
	      case java.sql.Types.DOUBLE:
		    stmt.setDouble(i + 1, Double.valueOf(keyVals[i]).doubleValue());
              break;
	      case java.sql.Types.LONGVARBINARY:
            stmt.setBytes(i + 1, keyVals[i].getBytes());
		    break;
	      case java.sql.Types.FLOAT:
            stmt.setFloat (i + 1, Float.valueOf(keyVals[i]).floatValue());
		    break;
	      case java.sql.Types.LONGVARCHAR:
	      case java.sql.Types.VARCHAR:
	      case java.sql.Types.CHAR:
                stmt.setString(i + 1, keyVals[i]);
              break;
	      case java.sql.Types.NULL:
            // the key value gives the SQL type of the null parameter
            stmt.setNull(i + 1, Integer.parseInt(keyVals[i]));
              break;
            case java.sql.Types.DATE:
              stmt.setDate(i + 1, java.sql.Date.valueOf(keyVals[i]));
              break;
	      default:
	        throw new SQLException("JDBCResourceBundle.handleGetObject:"
	          + " Unknown database type for key");
	    }
	  }
	  // Too few key parts fail here or above with an index error rather than an SQLException, and
	  // that error is not turned into a MissingResourceException.
	  ResultSet results = stmt.executeQuery();
	  resource = buildResource(results);
    } 
    catch(SQLException ee) 
    {
      throw new MissingResourceException("SQLException: resource miss",
	"JDBCResourceBundle",
	"key", ee);
    }
    finally
    {
	  try
	  {
		if(stmt != null) stmt.close();
		conn.disable("JDBCResourceBundle.handleGetObject()");
	  }
	  catch(SQLException sqle)
	  {
        // An error from closing or disabling replaces any exception already being thrown from the
        // try block.
        throw new MissingResourceException(sqle.toString(), "", "", sqle);
	  }
	}
    return(resource);
  }

  /** Checks that a name taken from a key is a plain, optionally
    qualified, column name */
  private static boolean isColumnName(String name)
  {
    if(name == null || name.length() == 0)
      return false;
    for(int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if(!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$')
        return false;
    }
    return true;
  }

  /** Return a reference to an Enumeration of the keys available
    @return Possible set of strings (keys) or null if there aren't any
    @see java.util.ResourceBundle
    */
  public Enumeration getKeys()
  {
    try
    {
      loadKeys(false);
    }
    catch(Exception e)
    {
      Debug.printStackTrace(e);
      // Callers get null on a failed load as well as on an empty key set.
      return null;  // Obviously a problem, so don't attempt to recover
    }
    if (lookup != null) 
      return new List(lookup);
    else 
      return null;
  }
	  
  /** Loads the set of keys. This method is protected as no
    other object could reasonably invoke it -- private data
   @param reselect true will force a reselect of all data -- useful if the 
   database is assumed to have changed
   @exception com.torbetix.util.MissingResourceException If there's a problem 
   with connection to database
   */       
  protected void loadKeys(boolean reselect) throws MissingResourceException
  {
    // Only load data the first time the call is made
    // unless asked to reselect.
    if (lookup != null && !reselect) 
      return;

    StringBuffer query = new StringBuffer("SELECT ");
    // Key columns carry their comparison operator, as in "id =", so everything from the first '=',
    // '<' or '>' on is cut to get the plain column name.
    char control[] = {'=', '<', '>' };
    int i = -1;
    // Strip any comparison operator from each key column
    for(i = 0; i < keyColumns.length; i++) 
    {
      String col = keyColumns[i];
      int j, x;
 
      for(j = 0; j < control.length; j++)
      {
        x = col.indexOf(control[j]);
        if(x != -1) 
          col = col.substring(0, x);
      }
      query.append(col);
      if(i < keyColumns.length - 1)
		query.append(", ");
    }
    query.append(" FROM ");
    query.append(tableClause);
    if(orderClause != null) 
	{
      query.append(" ORDER BY ");
      query.append(orderClause);
    }
    Debug.println(query.toString());

    // Straight up query to get all of the key elements
    Statement stmt = null;
    // lookup is set before the query runs, so after a failed load it stays an empty, non-null
    // vector and later calls without reselect do not retry.
    lookup = new Vector();
    try 
    {
      conn.enable("JDBCResourceBundle.loadKeys()");

      stmt = conn.createStatement();
      ResultSet results = stmt.executeQuery(query.toString());
      
      while(results.next()) 
      {
        lookup.addElement(buildKey(results));
      }
    }
    catch(SQLException ee) 
    {
      throw new MissingResourceException("SQLException:loadKeys failed",
	"JDBCResourceBundle",
	query.toString(), ee);
    }
    finally
    {
	  try
	  {
		if (stmt != null) stmt.close();
		conn.disable("JDBCResourceBundle.loadKeys()");
	  }
	  catch(SQLException sqle)
	  {
	    // Do nothing
	  }
	}
  }

  /** Distills resource from select results */
  protected Object buildResource(ResultSet results) throws SQLException
  {
    // Filters data and maps to resource value
    results.next();
    return results.getString(1);
  }

  /** Converts select data into key form */
  protected String buildKey(ResultSet results) throws SQLException
  {
    // With no separator only the first key column forms the key, even when there are several.
    if(separator == null)
      return results.getString(1);
    else 
    {
	  StringBuffer strBuf = new StringBuffer();
	
	  // JDBC columns are 1-indexed
	  for(int i = 1; i < keyColumns.length + 1; i++)
	  {
        strBuf.append(results.getString(i));
        if(i < keyColumns.length)
          strBuf.append(separator);
      }
      return strBuf.toString();
    }
  }

  /** Splits the key into its parts on the separator characters and '?' */
  protected String[] splitIfCompound(String key)
  {
	Vector strings = new Vector();
    StringTokenizer tokenizer;

	if (separator != null) 
      tokenizer = new StringTokenizer(key, new StringBuffer(separator).append("?").toString());
    else 
      tokenizer = new StringTokenizer(key, "?"); 
    String parts[] = new String[tokenizer.countTokens()];
    for (int i = 0; tokenizer.hasMoreTokens(); i++) 
      parts[i] = tokenizer.nextToken();
    return parts;
  }

  /** Returns the checked query */
  public String toString()
  {
	StringBuffer query = new StringBuffer("SQL: ");
	query.append(new StringBuffer("SELECT ").append(selectColumns).toString());
    query.append(new StringBuffer(" FROM ").append(tableClause).toString());
    if (whereClause != null) 
      query.append(new StringBuffer(" WHERE ").append(whereClause).toString());
    if (orderClause != null) 
      query.append(new StringBuffer(" ORDER BY ").append(orderClause).toString());
    query.append("\nKey Form: ");
    for(int i = 0; i < keyColumns.length; i++) 
	{
      query.append(keyColumns[i]);
	  if(i < keyColumns.length - 1)
		query.append(separator);
	}
	query.append("\nRef: ");
	query.append(super.toString());
    return query.toString();
  }

  /** Allow parent to change if need be */
  public void setOrderClause(String orderCol, String orderBy)
  {
    // A null orderCol becomes the text "null" here.
    orderClause = new StringBuffer(String.valueOf(orderCol)).append(" ").append(orderBy).toString();
  }

  /** Change the table if need be */
  public void setTableClause(String tableName)
  {
    tableClause = tableName;
  }

  /** Generic select clause builder -- hopefully won't differ per database */
  public void setSelectClause(String cols[])
  {
    StringBuffer selectCols = new StringBuffer();

    for(int i = 0; i < cols.length; i++)
	{
      selectCols.append(cols[i]);
	  if(i < cols.length - 1)
		selectCols.append(", ");
	}
    selectColumns = selectCols.toString();
  }

  /** Takes the "key" columns and makes the primary
    where clause by assuming a conjunction of the tests
    @param keys The key columns, each followed by its comparison operator
    */
  public void setWhereClause(String keys[])
  {
    StringBuffer fullClause = new StringBuffer();

    for(int i = 0; i < keys.length; i++)
    {
	  fullClause.append(keys[i]);
	  // Each column is followed by its own operator, so "id =" becomes "id = ? " and parts are
	  // joined with "AND ".
	  fullClause.append(" ? ");
	  if(i < keys.length - 1)
        fullClause.append("AND ");
    }
    setWhereClause(fullClause.toString(), false);
  }

  /** This is public so the programmer may augment the querystring,
    if so inclined.
    @param whereString folds (conjunatively) the string with the existing where
    clause, or replaces it if (preserve == false) || (whereClause == null)
    */
  public void setWhereClause(String whereString, boolean preserve)
  {
    if(preserve && (whereClause != null))
      whereClause = new StringBuffer(whereClause).append(" AND ").append(whereString).toString();
    else
      whereClause = whereString;
  }
}
