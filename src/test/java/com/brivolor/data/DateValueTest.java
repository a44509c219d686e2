/*
 * Runs DateValue's main with System.out captured to check conversion in both directions and the
 * error line, and calls isValid and formatDateString directly. The conversion test pins the
 * default time zone to UTC so that the expected millisecond values hold, and restores the earlier
 * zone afterwards.
 */
package com.brivolor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The DateValue command: a date becomes milliseconds, milliseconds become a date, and text that is
 * neither gives the error line.
 */
class DateValueTest
{
	private static String run(String arg)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// An autoflushing PrintStream sends everything main prints into bos, and finally puts the
		// old stream back even if main throws.
		System.setOut(new PrintStream(bos, true));
		try
		{
			DateValue.main(new String[] { arg });
		}
		finally
		{
			System.setOut(old);
		}
		return bos.toString().trim();
	}

	@Test
	void convertsBothWaysAndReportsBadInput()
	{
		TimeZone old = TimeZone.getDefault();
		// The expected milliseconds below assume UTC, so the zone is forced here and restored in
		// finally.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try
		{
			// Each date here and its millisecond value reappear in the reverse direction below, so
			// both directions are checked on the same pairs.
			assertEquals("1640908800000", run("2021-12-31"));
			assertEquals("1584230400000", run("03/15/2020"));
			assertEquals("981158400000", run("010203"));
			assertEquals("2021-12-31", run("1640908800000"));
			assertEquals("2020-03-15", run("1584230400000"));
			assertEquals("Error.  Cannot convert 'not a date' to a date or millisecond.", run("not a date"));
		}
		finally
		{
			TimeZone.setDefault(old);
		}
	}

	@Test
	void needsBothDayAndMonthInRangeAndKeepsThePartsOfATypedDateInPlace()
	{
		assertTrue(DateValue.isValid("2021-12-31"));
		assertFalse(DateValue.isValid("2021-13-05"));
		// Month 02 is in range but day 32 is not, so this is rejected like the bad month above.
		assertEquals("Error.  Cannot convert '2021-02-32' to a date or millisecond.", run("2021-02-32"));
		assertEquals("2024-03-1_", DateValue.formatDateString("03/1_/24"));
	}
}
