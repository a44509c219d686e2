/*
 * Tests ConnectionPool against in-memory HSQLDB databases: a password set after construction is
 * used by the next getConnection, and an exhausted pool either blocks until a connection comes
 * back or, built with other last arguments, waits and then closes the held connection to hand out
 * a new one.
 */
package com.brivolor.data;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * ConnectionPool: credentials set after building, and what happens when it is exhausted.
 */
class ConnectionPoolTest
{
	static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";

	@Test
	void buildsWithAWrongPasswordAndUsesTheOneSetLater() throws Exception
	{
		String url = "jdbc:hsqldb:mem:pool1";
		// A throwaway pool with the empty password changes SA's password to 'right', so the pool
		// built next starts out with a wrong one.
		new ConnectionPool(DRIVER, url, "SA", "", 2, 1, 0).getConnection().createStatement().execute("ALTER USER SA SET PASSWORD 'right'");
		ConnectionPool pool = new ConnectionPool(DRIVER, url, "SA", "wrong", 2, 1, 0);
		assertThrows(SQLException.class, pool::getConnection);
		pool.setPassword("right");
		Connection c = pool.getConnection();
		c.createStatement().execute("SHUTDOWN");
		pool.close(c);
	}

	@Test
	void anExhaustedPoolWaitsForAReturnOrTakesBackAConnectionHeldTooLong() throws Exception
	{
		ConnectionPool pool = new ConnectionPool(DRIVER, "jdbc:hsqldb:mem:pool2", "SA", "", 1, 1, 0);
		Connection first = pool.getConnection();
		CompletableFuture<Connection> waiting = CompletableFuture.supplyAsync(() -> {
			try
			{
				return pool.getConnection();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// The pause gives the second getConnection time to block; it must still be pending until
		// first is closed, and then it receives that same connection object.
		Thread.sleep(200);
		assertFalse(waiting.isDone());
		pool.close(first);
		assertSame(first, waiting.get(5, TimeUnit.SECONDS));

		ConnectionPool timed = new ConnectionPool(DRIVER, "jdbc:hsqldb:mem:pool2", "SA", "", 1, 0, 300);
		Connection held = timed.getConnection();
		long start = System.currentTimeMillis();
		Connection next = timed.getConnection();
		assertTrue(System.currentTimeMillis() - start >= 250);
		assertTrue(held.isClosed());
		assertNotSame(held, next);
		next.createStatement().execute("SHUTDOWN");
	}
}
