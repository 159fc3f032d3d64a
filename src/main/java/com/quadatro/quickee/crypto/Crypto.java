/*
 * Hashes text as its UTF-8 bytes with SHA-256 and returns the 32-byte digest as 64 lowercase hex
 * characters, so equal texts always give equal strings.
 */
package com.quadatro.quickee.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public class Crypto {

	private Crypto() {}

	/**
	 * Hex SHA-256 of the text.
	 */
	public static String digestPassword(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return DatatypeConverter.printHexBinary(digest.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
