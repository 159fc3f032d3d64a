package com.quadatro.quickee.core;

import java.util.Collection;

/**
 * Checks and conversions on plain data.
 */
public class DataHelper {

	private DataHelper() {}

	/**
	 * Tells whether any of the values is null, a blank string or an empty collection.
	 */
	public static boolean hasBlank(Object... values) {
		if (values == null) {
			return true;
		}
		for (Object value : values) {
			if (value == null
					|| (value instanceof CharSequence && value.toString().trim().isEmpty())
					|| (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns hex text such as "0AFF" into its bytes.
	 */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
