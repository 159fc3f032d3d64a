/*
 * Holds media type string constants; the private constructor blocks instantiation.
 */
package com.quadatro.quickee.rest.output;

public class MimeType {
	private MimeType() {}
	
	public static final String TEXT_CSV = "text/csv";
}
