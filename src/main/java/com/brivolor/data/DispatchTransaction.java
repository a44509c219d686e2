package com.brivolor.data;

import com.brivolor.exception.DataResourceException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A transaction that a dispatch runs in.  The class keeps, per thread, the
 * local transaction of a database engine and the remote transaction that a
 * NetworkEngine opens around a save or a delete.
 */
public abstract class DispatchTransaction implements Serializable
{
	static final long serialVersionUID = -3051624380870993125L;

	/**
	 * Keyed by Thread, so each thread has at most one local and one remote transaction; an entry
	 * stays until it is removed.
	 */
	private static final HashMap localTransactions = new HashMap();
	private static final HashMap remoteTransactions = new HashMap();

	public abstract void commit() throws DataResourceException;

	public abstract void rollback() throws DataResourceException;

	/**
	 * @return the local transaction of the current thread or null if there is none.
	 */
	public static LocalTransaction getLocalTransaction()
	{
		// Synchronized because every thread registers and looks up in the same shared map.
		synchronized (localTransactions)
		{
			return (LocalTransaction) localTransactions.get(Thread.currentThread());
		}
	}

	/**
	 * Opens the local transaction of a thread on a connection of the pool.
	 */
	public static LocalTransaction addLocalTransaction(ConnectionPool pool, Connection conn, Thread td, Statement stat)
	{
		LocalTransaction lt = new LocalTransaction(pool, conn, td, stat);
		synchronized (localTransactions)
		{
			// Replaces any earlier local transaction of td without committing or rolling it back.
			localTransactions.put(td, lt);
		}
		return lt;
	}

	public static void removeLocalTransaction(Thread td)
	{
		synchronized (localTransactions)
		{
			localTransactions.remove(td);
		}
	}

	/**
	 * Marks the current thread as running in a distributed transaction.
	 */
	public static void registerDistributedTransaction()
	{
		synchronized (remoteTransactions)
		{
			// An existing transaction is kept, so repeated registrations in one thread share it.
			if (remoteTransactions.get(Thread.currentThread()) == null)
				remoteTransactions.put(Thread.currentThread(), new RemoteTransaction());
		}
	}

	/**
	 * Hands the connection over to the distributed transaction of the current
	 * thread, if there is one; it then returns the connection to the pool when it
	 * commits or rolls back.
	 * @return the distributed transaction or null if the thread has none.
	 */
	public static DispatchTransaction registerTransaction(ConnectionPool pool, Connection conn)
	{
		RemoteTransaction rt = getRemoteTransaction();
		if (rt != null)
			rt.addConnection(pool, conn);
		return rt;
	}

	/**
	 * @return the distributed transaction of the current thread or null if there is none.
	 */
	public static RemoteTransaction getRemoteTransaction()
	{
		synchronized (remoteTransactions)
		{
			return (RemoteTransaction) remoteTransactions.get(Thread.currentThread());
		}
	}

	public static void removeRemoteTransaction(Thread td)
	{
		synchronized (remoteTransactions)
		{
			remoteTransactions.remove(td);
		}
	}

	public static void removeRemoteTransaction(RemoteTransaction rt)
	{
		synchronized (remoteTransactions)
		{
			// The map is keyed by thread, so every entry is scanned and rt is removed under each
			// thread it was registered for.
			Iterator it = remoteTransactions.values().iterator();
			while (it.hasNext())
			{
				if (it.next() == rt)
					it.remove();
			}
		}
	}
}
