package com.brivolor.data;

import com.brivolor.exception.DataResourceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The distributed transaction a NetworkEngine opens around a save or a delete.
 * It travels back to the caller in the dispatch packet; committing or rolling
 * back a copy reaches the transaction that holds the connections through its id.
 */
public class RemoteTransaction extends DispatchTransaction
{
	static final long serialVersionUID = 6652880920385183472L;

	/**
	 * Transactions holding connections, by id.
	 */
	private static final HashMap openTransactions = new HashMap();

	/**
	 * The id is final and serialized, so a copy sent back to the caller still finds this
	 * transaction in openTransactions.
	 */
	private final String id = UUID.randomUUID().toString();
	/**
	 * Transient, so a copy has no lists; end works on the instance found by id.
	 */
	private transient ArrayList pools = new ArrayList();
	private transient ArrayList connections = new ArrayList();

	public RemoteTransaction()
	{
	}

	void addConnection(ConnectionPool pool, Connection conn)
	{
		// pools and connections are parallel lists: index i of each belongs together.
		pools.add(pool);
		connections.add(conn);
		synchronized (openTransactions)
		{
			// Registered on the first connection; a transaction that never got one is not in the
			// map.
			openTransactions.put(id, this);
		}
	}

	public void commit() throws DataResourceException
	{
		end(true);
	}

	public void rollback() throws DataResourceException
	{
		end(false);
	}

	/**
	 * Commits or rolls back the connections and returns them to their pools.
	 */
	private void end(boolean commit) throws DataResourceException
	{
		RemoteTransaction rt;
		synchronized (openTransactions)
		{
			rt = (RemoteTransaction) openTransactions.remove(id);
		}
		// Already ended, or never given a connection, so a second commit or rollback does nothing.
		if (rt == null)
			return;
		DataResourceException error = null;
		for (int i = 0; i < rt.connections.size(); i++)
		{
			Connection conn = (Connection) rt.connections.get(i);
			try
			{
				if (!conn.getAutoCommit())
				{
					if (commit)
						conn.commit();
					else
						conn.rollback();
				}
			}
			catch (SQLException e)
			{
				// The loop goes on so every connection returns to its pool; only the last error is
				// thrown.
				error = new DataResourceException(e.getMessage(), e);
			}
			((ConnectionPool) rt.pools.get(i)).close(conn);
		}
		if (error != null)
			throw error;
	}
}
