package com.brivolor.data;

import com.brivolor.exception.DataResourceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A transaction held by one thread on one of its engine's pooled connections.
 * It carries the thread's batch statement until the batch is committed or
 * rolled back.
 *
 * @see com.brivolor.data.DatabaseEngine#getLocalTransaction()
 */
public class LocalTransaction extends DispatchTransaction
{
	private static final long serialVersionUID = 6923411706402811583L;

	/**
	 * All four are transient, so a deserialized copy holds nulls and cannot commit or roll back.
	 */
	private transient ConnectionPool connectionPool = null;
	private transient Connection connection = null;
	private transient Thread threadUsed = null;
	private transient Statement statement = null;

	/**
	 * Builds the transaction of a thread.
	 *
	 * @param pool the pool the connection came from.
	 * @param conn the connection held by the transaction.
	 * @param td the thread that owns the transaction.
	 * @param stat the batch statement, or null.
	 */
	public LocalTransaction(ConnectionPool pool, Connection conn, Thread td, Statement stat)
	{
		connectionPool = pool;
		connection = conn;
		threadUsed = td;
		statement = stat;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public Thread getThreadUsed()
	{
		return threadUsed;
	}

	public Statement getStatement()
	{
		return statement;
	}

	public void setStatement(Statement value)
	{
		statement = value;
	}

	/**
	 * Commits the work done on the connection (nothing to do in auto-commit).
	 *
	 * @exception DataResourceException
	 */
	public void commit() throws DataResourceException
	{
		try
		{
			// In auto-commit mode each statement is already committed, and JDBC refuses commit
			// then, so it is skipped.
			if (!connection.getAutoCommit())
			{
				connection.commit();
			}
		}
		catch (SQLException e)
		{
			// The SQLException is wrapped, with its message and cause kept, so callers deal only
			// with DataResourceException.
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	/**
	 * Rolls back the work done on the connection (nothing to do in auto-commit).
	 *
	 * @exception DataResourceException
	 */
	public void rollback() throws DataResourceException
	{
		try
		{
			// As in commit, rollback is skipped in auto-commit mode, where JDBC refuses it.
			if (!connection.getAutoCommit())
			{
				connection.rollback();
			}
		}
		catch (SQLException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}
}
