package com.dortaria.mobile.internal;

import java.util.Hashtable;

/**
 * Small helpers shared by the client classes.
 */
public class Utility
{
	/**
	 * @param keysAndValues key, value, key, value...; pairs whose value is null are left out
	 * @return the pairs as a Hashtable
	 */
	public static Hashtable toHashtable(Object[] keysAndValues) {
		Hashtable result = new Hashtable();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null)
				result.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	/**
	 * Splits at the first separator: "a!b!c" gives {"a", "b!c"}.
	 * @return the parts before and after the separator, or null where the separator is absent
	 */
	public static String[] split(String text, String separator) {
		int index = text.indexOf(separator);
		if (index == -1)
			return null;
		return new String[] {text.substring(0, index), text.substring(index + separator.length())};
	}

	/**
	 * @return the elements of array from index from on; an empty array when there are none
	 */
	public static String[] slice(String[] array, int from) {
		String[] result = new String[Math.max(0, array.length - from)];
		System.arraycopy(array, array.length - result.length, result, 0, result.length);
		return result;
	}
}
