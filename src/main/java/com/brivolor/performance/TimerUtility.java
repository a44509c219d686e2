package com.brivolor.performance;

/**
 * Timing utilities: the current time in milliseconds and a readable form of a duration.
 */
public final class TimerUtility
{
	private TimerUtility()
	{
	}

	/**
	 * @return The current time in milliseconds.
	 */
	public static final long getTime()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Gives a duration in milliseconds in its largest whole units, e.g. "1 hour 2 minutes 3.004 seconds".
	 * @param ms The duration in milliseconds.
	 * @return The duration as readable text.
	 */
	public static final String getTimeAsUnit(long ms)
	{
		StringBuffer sb = new StringBuffer();
		if (ms < 0)
		{
			sb.append('-');
			ms = -ms;
		}
		// 3723004 ms gives 0 days, 1 hour, 2 minutes, 3 seconds and 4 millis.
		long days = ms / 86400000L;
		long hours = (ms / 3600000L) % 24;
		long minutes = (ms / 60000L) % 60;
		long seconds = (ms / 1000L) % 60;
		long millis = ms % 1000;
		// Units that are zero are left out, but seconds are always written. For example, 3600000
		// gives "1 hour 0 seconds".
		if (days > 0)
			sb.append(days).append(days == 1 ? " day " : " days ");
		if (hours > 0)
			sb.append(hours).append(hours == 1 ? " hour " : " hours ");
		if (minutes > 0)
			sb.append(minutes).append(minutes == 1 ? " minute " : " minutes ");
		// With a fraction, seconds are always plural and padded to three digits, so 1004 gives
		// "1.004 seconds".
		if (millis > 0)
			sb.append(seconds).append('.').append(String.format("%03d", millis)).append(" seconds");
		else
			sb.append(seconds).append(seconds == 1 ? " second" : " seconds");
		return sb.toString();
	}
}
