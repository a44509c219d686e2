/*
 * Checks ArrayUtility's sorting and array-type conversion against fixed inputs and expected
 * outputs, with no state shared between tests.
 */
package com.brivolor.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArrayUtilityTest
{
	@Test
	void sortsPagesInNumberOrder()
	{
		// "Page 10" is expected after "Page 2", so runs of digits must compare by numeric value,
		// not character by character.
		Object[] res = ArrayUtility.sortArray(new Object[] { "Queue\\Page 1", "Queue\\Page 10", "Queue\\Page 2" });
		assertArrayEquals(new Object[] { "Queue\\Page 1", "Queue\\Page 2", "Queue\\Page 10" }, res);
	}

	@Test
	void sortsKeepEveryRepeatedItem()
	{
		Object[] res = ArrayUtility.sortArray(new Object[] { "Page 2", "Page 1", "Page 2", "Page 3" });
		assertArrayEquals(new Object[] { "Page 1", "Page 2", "Page 2", "Page 3" }, res);
		assertArrayEquals(new int[] { 2, 2, 10, 33 }, ArrayUtility.sortIntArray(new int[] { 10, 2, 33, 2 }));
	}

	@Test
	void sortsShorterTextNegativeNumbersAndNullsInPlace()
	{
		// The null is expected last, and "Page 1" sorts before "Page 1 copy" because it is a
		// prefix of it.
		Object[] res = ArrayUtility.sortArray(new Object[] { "Page 1 copy", null, "Page 1" });
		assertArrayEquals(new Object[] { "Page 1", "Page 1 copy", null }, res);
		assertArrayEquals(new int[] { -10, -5, 3 }, ArrayUtility.sortIntArray(new int[] { -5, 3, -10 }));
	}

	@Test
	void changesAnIntArrayToAnObjectArrayAndRefusesElementsThatDontFit()
	{
		assertArrayEquals(new Integer[] { 1, 2 }, (Integer[]) ArrayUtility.changeArrayType(new int[] { 1, 2 }, new Integer[0]));
		// An int cannot be stored in a String array, so the conversion is expected to throw
		// ArrayStoreException rather than return.
		assertThrows(ArrayStoreException.class, () -> ArrayUtility.changeArrayType(new int[] { 1 }, new String[0]));
	}
}
