/*
 * Presents one Connection object that many threads can share, while each thread works on its own
 * Connection borrowed from a ConnectionPool. A thread calls enable to take a connection for a
 * service name, which is stored under the current Thread. Each Connection method then looks up
 * that thread's connection through checkConnection and forwards the call. Finally, disable hands
 * the connection back to the pool and drops the entry. The only shared state is the pool reference
 * and the Thread-keyed table, and a call made before enable or after disable throws SQLException.
 */
package com.torbetix.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class PooledConnection implements Connection
{
    public static String RCS_REVISION = "$Revision: 1.9 $";

    /**
     * Set by the constructor and by setConnectionPool; enable and disable refuse to run while it
     * is null.
     */
    private ConnectionPool pool;

    /**
     * Package-private, so instances are built inside this package. A null pool is accepted here
     * and only fails later, in enable or disable.
     */
    PooledConnection(ConnectionPool pool)
    {
	setConnectionPool(pool);
    }

    // hashtable that stores the Connection object for each Thread
    private Hashtable threadConnections = new Hashtable();

    /**
     * Replacing the pool does not move connections already enabled; disable hands each thread's
     * connection to whichever pool is set at that moment.
     */
    void setConnectionPool(ConnectionPool pool)
    {
	this.pool = pool;
    }

    /**
     * This method enables this PooledConnection for the current thread.
     **/
    public void enable(String serviceName) throws SQLException
    {
	Connection connection = null;

	Thread current = Thread.currentThread();

	// The pool check comes first, so with no pool even an already-enabled thread gets the "No pool
	// set" error rather than the "already enabled" one.
	if (pool == null)
	    throw new SQLException("PooledConnection.enable: No pool set!");

	// A thread may hold at most one connection at a time; enabling twice without disable throws
	// instead of overwriting the stored connection.
	if (threadConnections.get(current) != null)
	    throw new SQLException("PooledConnection.enable: already enabled for this thread");

	// enable and disable each pass their own service name to the pool; nothing here checks that
	// the two names match.
	connection = pool.getConnection(serviceName);

	// A null from the pool is rejected before put, so the table never holds null values and
	// checkConnection's null test means only "not enabled".
	if (connection != null)
	    threadConnections.put(current, connection);
	else
	    throw new SQLException("PooledConnection.enable: Pool returned null connection!");
    }


    /**
     * This method disables the PooledConnection for the current thread.
     **/
    public void disable(String serviceName) throws SQLException
    {
	// Looking the connection up first means a thread that never enabled gets the "not enabled"
	// error, even when no pool is set.
	Connection connection = checkConnection();

	if (pool == null)
	    throw new SQLException("PooledConnection.disable: No pool set!");

	// If releaseConnection throws, the removal below does not run, and the thread still counts as
	// enabled with the same connection.
	pool.releaseConnection(connection, serviceName);

	// remove the table entry that stores the Connection object
	// for the current Thread
	threadConnections.remove(Thread.currentThread());
    }

    // return the connection object for the current Thread
    Connection checkConnection() throws SQLException
    {
	Connection connection = null;

	connection = (Connection) threadConnections.get(Thread.currentThread());

	if (connection != null)
	    return connection;
	else
	    throw new SQLException("PooledConnection.checkConnection: connection not enabled for this thread!");
    }

    // The rest of the methods below simply invokes the Connection method on the
    // this Thread's connection object. This requires that a Connection is
    // enabled for this thread, otherwise an exception is thrown.
    public Statement createStatement() throws SQLException
    {
	return checkConnection().createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
	return checkConnection().prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
	return checkConnection().prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException
    {
	return checkConnection().nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
	// Settings such as auto-commit, read-only, catalog and isolation are applied to the borrowed
	// connection itself. This class does not restore them before disable returns the connection to
	// the pool.
	checkConnection().setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException
    {
	return checkConnection().getAutoCommit();
    }

    public void commit() throws SQLException
    {
	checkConnection().commit();
    }

    public void rollback() throws SQLException
    {
	checkConnection().rollback();
    }

    public void close() throws SQLException
    {
	// Checking first keeps the error for an unenabled thread the same as everywhere else. An
	// enabled thread always gets the unsupported error, because giving the connection back has to
	// go through disable.
	checkConnection();
	throw new SQLException("PooledConnection.close: Close method unsupported, use disable");
    }

    public boolean isClosed() throws SQLException
    {
	// Throws whether or not the thread is enabled, so callers cannot use it to test whether this
	// thread holds a connection.
	checkConnection();
	throw new SQLException("PooledConnection.isClosed: isClosed method unsupported, use disable");
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
	return checkConnection().getMetaData();
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
	checkConnection().setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException
    {
	return checkConnection().isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException
    {
	checkConnection().setCatalog(catalog);
    }

    public String getCatalog() throws SQLException
    {
	return checkConnection().getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
	checkConnection().setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException
    {
	return checkConnection().getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException
    {
	return checkConnection().getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
	checkConnection().clearWarnings();
    }

    // The following methods are part of the JDBC2.0 interface
    // specification; they are unimplemented and throw SQLExceptions.
    private void JDBC20MethodUnimplemented(String methodName) 
	throws SQLException
    {
	// Always throws, so the return statements after each call to this helper are never reached.
	throw new SQLException(
			       new StringBuffer("The JDBC2.0 method ")
			       .append(methodName)
			       .append(" is not ")
			       .append("currently supported in PooledConnection")
			       .toString()
			       );

    }
    /**
     * The three-argument result-set variants are refused, while the four-argument overloads
     * further down are forwarded.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
    {
	JDBC20MethodUnimplemented("prepareCall(String, int, int)");
	return null;
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
    {
	JDBC20MethodUnimplemented("prepareStatement(String, int, int)");
	return null;
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
    {
	JDBC20MethodUnimplemented("createStatement(int, int)");
	return null;
    }


    /**
     * The type-map methods are refused rather than forwarded, so custom type mappings cannot be
     * read or set through this wrapper.
     */
    public Map getTypeMap() throws java.sql.SQLException
    {
	JDBC20MethodUnimplemented("getTypeMap()");
	return null;
    }

    public void setTypeMap(Map map) throws java.sql.SQLException
    {
	JDBC20MethodUnimplemented("getTypeMap(java.util.Map)");
    }


    // JDBC 3.0 and later methods: each delegates to this thread's connection.

    public void setHoldability(int holdability) throws SQLException
    {
	checkConnection().setHoldability(holdability);
    }

    public int getHoldability() throws SQLException
    {
	return checkConnection().getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException
    {
	return checkConnection().setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
	return checkConnection().setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
	checkConnection().rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
	checkConnection().releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
	return checkConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
	return checkConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
	return checkConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
	return checkConnection().prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
	return checkConnection().prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
	return checkConnection().prepareStatement(sql, columnNames);
    }

    public Clob createClob() throws SQLException
    {
	return checkConnection().createClob();
    }

    public Blob createBlob() throws SQLException
    {
	return checkConnection().createBlob();
    }

    public NClob createNClob() throws SQLException
    {
	return checkConnection().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
	return checkConnection().createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException
    {
	return checkConnection().isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
	// The interface lets setClientInfo throw only SQLClientInfoException. The SQLException from
	// checkConnection (or from the driver) is therefore wrapped, keeping its message and cause,
	// while the driver's own SQLClientInfoException is rethrown unchanged. The null argument
	// passes no per-property failure map.
	try {
	    checkConnection().setClientInfo(name, value);
	} catch (SQLClientInfoException e) {
	    throw e;
	} catch (SQLException e) {
	    throw new SQLClientInfoException(e.getMessage(), null, e);
	}
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
	// Same wrapping as the single-property version above.
	try {
	    checkConnection().setClientInfo(properties);
	} catch (SQLClientInfoException e) {
	    throw e;
	} catch (SQLException e) {
	    throw new SQLClientInfoException(e.getMessage(), null, e);
	}
    }

    public String getClientInfo(String name) throws SQLException
    {
	return checkConnection().getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException
    {
	return checkConnection().getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
	return checkConnection().createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
	return checkConnection().createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException
    {
	checkConnection().setSchema(schema);
    }

    public String getSchema() throws SQLException
    {
	return checkConnection().getSchema();
    }

    public void abort(Executor executor) throws SQLException
    {
	// abort is forwarded as is, and this thread's entry stays in the table, so disable is still
	// needed to release and remove it.
	checkConnection().abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
	checkConnection().setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException
    {
	return checkConnection().getNetworkTimeout();
    }

    /**
     * unwrap and isWrapperFor consult only the underlying connection, so they describe the
     * driver's connection rather than this wrapper.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
	return checkConnection().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
	return checkConnection().isWrapperFor(iface);
    }

} // end of PooledConnection
