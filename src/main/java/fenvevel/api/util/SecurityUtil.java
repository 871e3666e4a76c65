/*
 * Two stateless helpers: standard Base64 text with no line breaks, and '0' padding of hex to whole
 * cipher blocks.
 */
package fenvevel.api.util;

import java.util.Base64;

/**
 * Encoding helpers for the values that travel to the terminal's security step.
 */
public class SecurityUtil {

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Right-pads the hex with '0' to whole 8-byte blocks (a multiple of 16 hex characters).
	 */
	public String rightPadMessage(String hex) {
		StringBuilder d = new StringBuilder(hex);
		// A 20-character string gains 12 zeros to reach 32; an empty or already aligned string
		// comes back unchanged.
		while (d.length() % 16 != 0) {
			d.append('0');
		}
		return d.toString();
	}
}
