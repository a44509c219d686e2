package com.brivolor.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArrayUtilityTest
{
	@Test
	void sortsPagesInNumberOrder()
	{
		Object[] res = ArrayUtility.sortArray(new Object[] { "Queue\\Page 1", "Queue\\Page 10", "Queue\\Page 2" });
		assertArrayEquals(new Object[] { "Queue\\Page 1", "Queue\\Page 2", "Queue\\Page 10" }, res);
	}
}
