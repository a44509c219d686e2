package com.brivolor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * The rules the database engine's results rest on: row lookup by column name, the text forms of
 * the values it builds, and the string helpers.
 */
class ValueRulesTest
{
	@Test
	void rowLookupIgnoresCase()
	{
		ValueSet row = new ValueSet();
		StringValue ref = new StringValue("REFERENCEID", "r-1");
		row.setValues(new Value[] { new IntValue("ID", 7), ref });
		assertEquals("7", row.getValue("id").toString());
		assertSame(ref, row.getValue("referenceId"));
		assertNull(row.getValue("missing"));
	}

	@Test
	void valuesConvertAndCompareByValue()
	{
		Timestamp ts = Timestamp.valueOf("2020-03-15 10:20:30");
		assertEquals("03/15/2020", new DateValue("D", ts, "mm/dd/yyyy").toString());
		assertEquals("null", new DateValue(null, "mm/dd/yyyy").toString());
		assertEquals("2020-03-15 10:20:30.0", new TimestampValue("T", ts, null).toString());
		assertEquals("2020/03/15", new TimestampValue("T", ts, "yyyy/MM/dd").toString());
		assertEquals(-5L, LongValue.getSafeLong(new IntValue(-5)).getValue());
		// equal by value whatever the name, with matching hash codes
		assertEquals(new IntValue("a", 3), new IntValue("b", 3));
		assertEquals(new IntValue("a", 3).hashCode(), new IntValue("b", 3).hashCode());
	}

	@Test
	void stringHelpers()
	{
		// literal and single-pass: "." is no pattern, and "%" -> "%25" is not re-scanned
		assertEquals("2020/03/15", StringValue.replaceAll("2020.03.15", ".", "/"));
		assertEquals("a%2525", StringValue.replaceAll("a%25", "%", "%25"));
		System.setProperty("values.test.dir", "/tmp/in");
		assertEquals("/tmp/in/" + System.getProperty("user.name") + "_%unknown%.txt",
			StringValue.expandString("%values.test.dir%/%user.name%_%unknown%.txt"));
		assertNull(StringValue.expandString(null));
		assertEquals(2, StringValue.splitIntoSubstrings("a\nb\n", "\n").length);
	}
}
