package com.quadatro.quickee.core;

import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Joins values into one string with a separator; nulls are written as the text given to
 * {@link #useForNull(String)}, or "null" when none was given.
 */
public class Joiner {

	private final String separator;
	private final String nullText;

	private Joiner(String separator, String nullText) {
		this.separator = separator;
		this.nullText = nullText;
	}

	public static Joiner on(String separator) {
		return new Joiner(separator, "null");
	}

	public Joiner useForNull(String text) {
		return new Joiner(separator, text);
	}

	public String join(Iterable<?> parts) {
		StringJoiner joiner = new StringJoiner(separator);
		for (Object part : parts) {
			joiner.add(part == null ? nullText : part.toString());
		}
		return joiner.toString();
	}

	public String join(Object... parts) {
		return join(Arrays.asList(parts));
	}
}
