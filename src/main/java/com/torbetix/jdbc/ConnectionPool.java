package com.torbetix.jdbc;

import com.torbetix.util.Debug;
import com.torbetix.util.StopWatch;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** Connection Pool class.
	Manages a pool of JDBC Connections.	Allows clients to obtain
	connections from the pool and, having terminated use
	of that connection, return it to the pool.
	Each connection can be used by multiple clients and
	can remain open indefinitely -- there is no limit to
	how long a connection remains in use.
  */
public class ConnectionPool
{
  public static String RCS_REVISION = "$Revision: 1.20 $";

  /** The collection of ConnectionPools, one for each connection database
	  */
  protected static Hashtable pools = new Hashtable();

  /** Collection of ConnData objects corresponding to connections that are
      checked out to clients, keyed by the Thread object that has the
      connection out
    */
  Hashtable checkedOut;
  /** A List of ConnData objects that are currently checked in */
  Vector checkedIn;
  /** The connection identifier */
  private String type;
  /** Database URL */
  private String connUrl;
  /** Connection properties - username, password, etc. */
  private Properties connProperties = new Properties();
  /** Maximum number of connections allowed */
  int maxConn;

  /** Return a PooledConnection corresponding to the identifier 'poolName'
	  @param poolName The identification string of the pool to use
	  @return A PooledConnection object the caller can use
	  */
  public static PooledConnection getPoolConnection(String poolName)
	throws SQLException
  {
	ConnectionPool connPool;

	// The map is shared by every caller and nothing here synchronizes the lookup and insert, so
	// two threads asking for a new pool name at once can each build a pool and one replaces the
	// other.
	connPool = (ConnectionPool)pools.get(poolName);
	if (connPool == null) 
	{
	  // A new pool reads its properties file and starts its own watcher thread, so each distinct
	  // poolName costs one daemon thread for the life of the JVM.
	  connPool = new ConnectionPool(poolName);
	  pools.put(poolName, connPool);
	}
	return new PooledConnection(connPool);
  }

  /** Create a PooledConnection from the identified pool, already enabled
	So this is the equivalent of: pconn = 
	ConnectionPool.getPoolConnection(poolname); pconn.enable("my String");
  Used with enablement methods.
	@see com.torbetix.jdbc.PooledConnection#enable
	@param poolName The identifier of the database pool to use
	@param enableString The string to be used with enablement methods.
  */
  public static PooledConnection getEnabledPoolConnection(String poolName, String enableString)
	throws SQLException
  {
	ConnectionPool connPool;
	PooledConnection pConn;

	connPool = (ConnectionPool)pools.get(poolName);
	if(connPool==null)
	{
	  connPool = new ConnectionPool(poolName);
	  pools.put(poolName, connPool);
	}
	pConn = new PooledConnection(connPool);
	pConn.enable( enableString );
	return pConn;
  }

  /** Private constructor for a new Pool
	@param connId The mapping for the pool -- maps to a location to find connection
	and connection properties
	@exception SQLException if anything goes wrong
  */
  private ConnectionPool(String connId) throws SQLException
  {
	type = connId;

	// connProperties is a fresh object per pool, so this lock is only held by the constructor of
	// this one instance.
	synchronized(connProperties)
	{
	  try
	  {
		StringBuffer load = new StringBuffer();
		load.append("ConnectionPool.");
		load.append(type);
		load.append(".properties");
		// The resource name is built from the pool name, so "orders" is read from
		// "ConnectionPool.orders.properties" on the system class path.
		InputStream inputStream = ClassLoader.getSystemResourceAsStream(load.toString());
		connProperties.load(inputStream);
		// "max" must be present and numeric; any failure in this block, including a missing file
		// or driver class, is rethrown as an SQLException carrying the original text.
		maxConn = Integer.parseInt(connProperties.getProperty("max"));
		connUrl = connProperties.getProperty("URL");
		Class.forName(connProperties.getProperty("driver"));

		checkedIn   = new Vector(maxConn);
		checkedOut  = new Hashtable();
	  }
	  catch(Exception e) 
	  {
		throw new SQLException("ConnectionPool.constructor: " + e.toString());
	  }
	}

	// Both arguments are this pool; the watcher uses the second one when scanning and releasing
	// connections.
	Thread pWatcher = new PoolWatcher(this, this);
	pWatcher.setDaemon(true);
	pWatcher.start();
  }

  /** This method is called to obtain a Connection for a Pool
    object. All rounds of communication of connections within
    the confines of the Pool is done by this method and its
    partner releaseConnection
	@param label is a debugging label included in the connData object's labels
	list
    @return A valid connection.
	@exception SQLException if no connection was available
	*/
  Connection getConnection(String label)
        throws SQLException
  {
    ConnData connData;
    Thread thisThread = Thread.currentThread();

    // A thread that already holds a connection gets the same one back, so nested calls on one
    // thread share one connection and only raise its reference count.
    connData = (ConnData)checkedOut.get(thisThread);

    if(connData == null)
      connData = waitForConnection();

    Connection conn;
    try
    {
      conn = connData.getConnection();
    }
    catch(SQLException sqle)
    {
      if(connData.getRefCount() == 0)
        checkIn(thisThread);
      throw sqle;
    }
    // Every label added here must later be removed by releaseConnection with an equal string, or
    // the count never reaches zero and the connection stays checked out.
    connData.addLabel(label);
    
    return conn;
  }

  /** Called if no connection was checked out by current thread
	This method will go into suspension only if the maximum number
	of connections exist
	@exception SQLException database trouble
	*/
  protected ConnData waitForConnection() throws SQLException
  {
    Thread thisThread = Thread.currentThread();
    ConnData connData = null;

    try
	{
	  StopWatch stopWatch = null;

	  synchronized(checkedIn)
	  {
		while(true)
		{
		  // Reuse needs both an idle connection and a free slot under maxConn; when every slot is
		  // taken the caller waits even if idle connections exist.
		  if(checkedIn.size() > 0 && checkedOut.size() < maxConn)
		  {
			// Move a connection from checkedIn to checkedOut
			connData = (ConnData)checkedIn.firstElement();
			checkedIn.removeElement(connData);
			checkedOut.put(thisThread, connData);
		  }
		  else
		  {
			if(checkedOut.size() >= maxConn)
			{
			  Enumeration enumeration;

			  enumeration = checkedOut.elements();
			  Debug.println("Waiting for database connection"
				+ " - Currently out: ");
			  while(enumeration.hasMoreElements())
			  {
			    Debug.println(enumeration.nextElement().toString());
			  }

			  stopWatch = new StopWatch();

			  // The loop runs again after waking, so a spurious wake-up or a notify lost to
			  // another thread just leads to another check rather than a null result.
			  checkedIn.wait();
			}
			else 
			{
			  // None Checked in and we can still create more
			  // ==> create one
			  connData = new ConnData();
			  checkedOut.put(thisThread, connData);
			}
		  }
		  if(connData != null)
		  {
			if(stopWatch != null)
			  stopWatch.print(0, "Got database connection");
			return connData;
		  }
		}
	  }
	}
	catch(IllegalMonitorStateException ime)
	{
	  throw new SQLException("ConnectionPool.waitForConnection:"
		+ " illegal monitor state");
	}
	catch(InterruptedException ite)
	{
	  throw new SQLException("ConnectionPool.waitForConnection:"
                + " wait interrupted");
	}
  }

  /** Called to release an unused connection.
	This is called to release an unused connection and
	(if there are any clients waiting) notify one (at
	random) that a connection is now available.
	This method must be called with the same label as was used for
	the pool.getConnection
	@param conn The connection previously lent out by this pool.
	@param label A debugging label included in the connection data object's labels
	list -- should be the same as that used for pool.getConnection
	@exception SQLException on database access errors.
  */
  Connection releaseConnection(Connection conn, String label) throws SQLException
  {
    Thread thisThread = Thread.currentThread();
    ConnData connData = (ConnData) checkedOut.get(thisThread);

    // Only the thread that checked the connection out can release it, because the lookup is keyed
    // by the current thread.
    if(connData == null)
      throw new SQLException("ConnectionPool.releaseConnection: No associated connection data");
      
    if(connData.conn != conn){
      throw new SQLException("ConnectionPool.releaseConnection:"
	+ " Connection passed between threads");
    }

    // removeLabel throws if the label is unknown, so a mismatched label stops the release before
    // the reference count changes.
    connData.removeLabel(label);
    // The connection goes back to the idle list only when the last label is removed; earlier
    // releases from nested callers leave it with this thread.
    if(connData.getRefCount() == 0)
    {
      try
      {
        checkIn(thisThread);
      }
      catch(IllegalMonitorStateException ime)
      {
        throw new SQLException("ConnectionPool.releaseConnection:"
          + " illegal monitor state");
      }
    }
    return null;
  }

  /** Moves the thread's connection from checkedOut to checkedIn */
  private void checkIn(Thread thread)
  {
    synchronized(checkedIn)
    {
      checkedIn.addElement((ConnData)checkedOut.remove(thread));
      // One waiter is woken per returned connection, matching the one slot that has just been
      // freed.
      checkedIn.notify();
    }
  }

  /** Object used to hold the associated connection info and its ref count
	*/
  public class ConnData
  {
    /** Refernce to the connection the this object represents */
    private Connection conn;
    /** The reference count */
    private int refCount;
	/** A colloction of strings representing debugging which users are out */
	Vector labels;

	public ConnData() throws SQLException 
	{
	  conn = DriverManager.getConnection(connUrl, connProperties);
	  labels = new Vector();
	}

    public Connection getConnection() throws SQLException
    {
      if(conn == null)
		throw new SQLException("ConnData.getConnection: Connection is null.");
      // A connection the server or driver has closed is replaced transparently here, so callers
      // always get an open connection or an SQLException.
      if(conn.isClosed())
      {
		Debug.println("CPool: connection was closed - reopening");
		conn = DriverManager.getConnection(connUrl, connProperties);
      }
      return conn;
    }

    public synchronized int getRefCount()
    {
      return refCount;
    }

    public synchronized void addLabel(String label)
    {
      labels.addElement(label);
      refCount++;
    }

    /** Decrements the ref count and removes "label" from list. Does some
	sanity checking
	@param label The label to remove from the object
	@exception SQLException -- nature of the problem in text
	*/
    public synchronized void removeLabel(String label)
      throws SQLException
    {
      boolean removed;

      // Only the first equal label is removed, so repeated labels need one release each.
      removed = labels.removeElement(label);
      if (removed)
		refCount--;
	  else
		throw new SQLException("ConnData.removeLabel:  removeElement failed!");
    }

    /** Build a human readable string of the connectData
	@return A String suitable for human viewing */
    public String toString()
    {
      String str = "";
      Enumeration e = labels.elements();
      if (conn != null) 
		str += conn.toString();
      str += " (Ref: " + getRefCount() + ")";
      if(e.hasMoreElements())
      {
		str += " Labels: ";
		while(e.hasMoreElements())
		{
		  str += e.nextElement();
		  if(e.hasMoreElements())
			str += ", ";
		}
      }
      return str;
    }
  }

  /** This class is the checking and reporting thread for the pool
    */
  public static class PoolWatcher
    extends Thread
  {
	/** Reference to the pool under surveillance */
	private ConnectionPool pool;
	/** Interval in milliseconds for the watcher */
	private final int INTERVAL;
	private ConnectionPool poolRef;
	private Thread thisThread;

    public PoolWatcher(final ConnectionPool pool, ConnectionPool poolRef)
    {
	  this.pool = pool;
	  this.INTERVAL = 10000;
	  this.poolRef = poolRef;
	  thisThread = this;
    }

    public void run()
    {
      try
      {
        while(true) 
        {
          checkPool();

          // Wait for INTERVAL milliseconds before checking again
          Thread.sleep(INTERVAL);
        }
      }
      catch( InterruptedException ie )
      {
	    // Thrown by sleep() if interrupted while sleeping; the watcher stops
	  }
    }

    /** Returns connections held by threads that are no longer alive to the pool */
    private void checkPool()
    {
	  // This walks checkedOut without holding the checkedIn lock, while other threads may add and
	  // remove entries.
	  Enumeration e = poolRef.checkedOut.keys();
	  while(e.hasMoreElements())
      {
		Thread thread = (Thread)e.nextElement();
		if(!thread.isAlive())
		{
		  ConnData connData = (ConnData)poolRef.checkedOut.remove(thread);
		  // Labels from the dead thread are dropped and one watcher label put in their place, so
		  // the count is 1 and the following release returns the connection to the idle list.
		  connData.labels.removeAllElements();
		  connData.refCount = 0;
		  connData.addLabel("PoolWatcher.checkPool");
		  // The connection is booked under the watcher thread, which releaseConnection below
		  // looks it up under.
		  poolRef.checkedOut.put(thisThread, connData);
		  try
		  {
	        poolRef.releaseConnection(connData.getConnection(), "PoolWatcher.checkPool");
		  }
		  catch(SQLException sqle)
		  {
		    // If the release fails the entry is dropped, so the connection leaves the pool and is
		    // never reused.
		    poolRef.checkedOut.remove(thisThread);
		  }
        }
	  }
    }
  }
}
