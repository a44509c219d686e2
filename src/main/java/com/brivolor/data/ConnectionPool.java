package com.brivolor.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A pool of JDBC connections to one database. At most the maximum size of
 * connections are open at once; a caller asking for one when all are in use
 * waits until one is closed back into the pool. A connection in use longer than
 * the maximum in-use time is taken back from its user (closed) so that a
 * waiting caller can have a new one.
 * <p>
 * Building the pool does not fail on wrong credentials: the initial
 * connections are only tried, and the password can be changed afterwards
 * with setPassword.
 */
public class ConnectionPool
{
	private String url = null;
	private String user = null;
	private String password = null;
	private int maxSize = 1;
	/**
	 * 0 or less means connections are never taken back.
	 */
	private long maxInUseTime = 0;

	/**
	 * Connections returned to the pool and ready for use.
	 */
	private LinkedList free = new LinkedList();

	/**
	 * Connections given out, with the time each was given out.
	 */
	private HashMap inUse = new HashMap();

	/**
	 * Builds the pool and opens up to the initial number of connections.
	 *
	 * @param driver JDBC driver class name.
	 * @param url JDBC URL of the database.
	 * @param user database user.
	 * @param password database password.
	 * @param maxConnectionPoolSize most connections open at once.
	 * @param initialConnectionPoolSize connections opened now.
	 * @param maxWaitTimeForConnectionsInUse milliseconds a connection may be in
	 *          use before it is taken back (0 or less is never).
	 * @exception ClassNotFoundException if the driver cannot be loaded.
	 */
	public ConnectionPool(String driver, String url, String user, String password,
		int maxConnectionPoolSize, int initialConnectionPoolSize,
		long maxWaitTimeForConnectionsInUse) throws ClassNotFoundException
	{
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = maxConnectionPoolSize;
		this.maxInUseTime = maxWaitTimeForConnectionsInUse;
		if (driver != null)
		{
			Class.forName(driver);
		}
		// A pool never opens more than its maximum at start; a negative initial size opens none.
		int initial = Math.min(initialConnectionPoolSize, this.maxSize);
		for (int i = 0; i < initial; i++)
		{
			try
			{
				// The first failure ends the loop, so the pool may start with fewer connections,
				// or none.
				free.add(open());
			}
			catch (SQLException e)
			{
				// the credentials may be set later
				break;
			}
		}
	}

	/**
	 * Sets the password used for new connections.
	 *
	 * @param value the database password.
	 */
	public synchronized void setPassword(String value)
	{
		// Only connections opened after this call use the new password; open ones are kept.
		password = value;
	}

	private Connection open() throws SQLException
	{
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * Gets a connection, waiting while all of them are in use.
	 *
	 * @return an open connection that must be given back with close.
	 * @exception SQLException if a connection cannot be opened.
	 * @exception InterruptedException if interrupted while waiting.
	 */
	public synchronized Connection getConnection() throws SQLException, InterruptedException
	{
		while (true)
		{
			// Reclaiming first frees slots held past the in-use limit before deciding whether to
			// wait.
			reclaim();
			while (!free.isEmpty())
			{
				Connection c = (Connection)free.removeFirst();
				// Connections found closed in the free list are dropped and the next one is tried.
				if (!c.isClosed())
				{
					inUse.put(c, Long.valueOf(System.currentTimeMillis()));
					return c;
				}
			}
			// The free list is empty here, so inUse holds every open connection.
			if (inUse.size() < maxSize)
			{
				Connection c = open();
				inUse.put(c, Long.valueOf(System.currentTimeMillis()));
				return c;
			}
			if (maxInUseTime > 0)
			{
				// Wakes when the oldest in-use connection reaches its limit, and waits at least 1
				// ms because wait(0) waits forever.
				wait(Math.max(1, nextReclaimTime() - System.currentTimeMillis()));
			}
			else
			{
				// With no in-use limit, only the notifyAll in close ends this wait.
				wait();
			}
		}
	}

	/**
	 * Takes back, by closing them, the connections in use longer than the
	 * maximum in-use time.
	 */
	private void reclaim()
	{
		if (maxInUseTime <= 0)
		{
			return;
		}
		long now = System.currentTimeMillis();
		Iterator it = inUse.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry)it.next();
			// Removal goes through the iterator so the map is not changed under it.
			if (now - ((Long)e.getValue()).longValue() >= maxInUseTime)
			{
				it.remove();
				closeQuietly((Connection)e.getKey());
			}
		}
	}

	private long nextReclaimTime()
	{
		long first = Long.MAX_VALUE;
		Iterator it = inUse.values().iterator();
		while (it.hasNext())
		{
			first = Math.min(first, ((Long)it.next()).longValue());
		}
		// For example, a connection given out at 1000 with a limit of 600000 is due at 601000.
		return first + maxInUseTime;
	}

	/**
	 * Returns a connection to the pool. A connection that was already taken
	 * back, or was closed by its user, is only closed.
	 *
	 * @param conn the connection from getConnection.
	 */
	public synchronized void close(Connection conn)
	{
		if (conn == null)
		{
			return;
		}
		// A connection not found in inUse was already reclaimed or was never given out, so it is
		// only closed.
		if (inUse.remove(conn) != null)
		{
			try
			{
				if (!conn.isClosed())
				{
					// Added at the front, so the most recently returned connection is given out
					// next.
					free.addFirst(conn);
				}
			}
			catch (SQLException e)
			{
				closeQuietly(conn);
			}
		}
		else
		{
			closeQuietly(conn);
		}
		// Waiters in getConnection recheck, since a free connection or a slot may now be there.
		notifyAll();
	}

	private static void closeQuietly(Connection conn)
	{
		try
		{
			conn.close();
		}
		catch (SQLException e)
		{
			// already unusable
		}
	}
}
