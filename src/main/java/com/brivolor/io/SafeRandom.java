/*
 * Hands out random values from one static generator shared by all instances, so reseeding from any
 * instance changes the sequence every instance sees.
 */
package com.brivolor.io;

import java.util.Random;

public final class SafeRandom
	extends Random
{
	private static final Random internalRandom = new Random();
	private static long lastTime = 0;

	public SafeRandom()
	{
		long ct = System.currentTimeMillis();
		// Skips the reseed when the clock has not moved since the last one, so instances made in
		// the same millisecond share one sequence.
		if ( (ct - lastTime) > 0 )
		{
			setInternalSeed( ct );
			lastTime = ct;
		}
	}

	public SafeRandom( long seed )
	{
		super( seed );
		internalRandom.setSeed( seed );
	}

	public void setInternalSeed( long value )
	{
		long ct = System.currentTimeMillis();
		lastTime = ct;
		internalRandom.setSeed( value );
	}

	/**
	 * Empty, so seeding goes only through setInternalSeed.
	 */
	public void setSeed( long value )
	{
	}

	public boolean nextBoolean()
	{
		boolean v = internalRandom.nextBoolean();
		return v;
	}

	public double nextDouble()
	{
		double d = internalRandom.nextDouble();
		return d;
	}

	public float nextFloat()
	{
		float f = internalRandom.nextFloat();
		return f;
	}

	public double nextGaussian()
	{
		double d = internalRandom.nextGaussian();
		return d;
	}

	public int nextInt()
	{
		int i = internalRandom.nextInt();
		return i;
	}

	public int nextInt( int n )
	{
		int i = internalRandom.nextInt( n );
		return i;
	}

	public long nextLong()
	{
		long l = internalRandom.nextLong();
		return l;
	}

	public void nextBytes( byte[] bytes )
	{
		internalRandom.nextBytes( bytes );
	}

	public int getInt( int begin,
	                   int end )
	{
		// Bounds are inclusive: begin 3, end 5 gives nextInt(3), so 0..2 plus 3 is 3..5.
		int rand = ( end + 1 ) - begin;

		int val = nextInt( rand );

		int result = val + begin;

		return result;
	}
}
