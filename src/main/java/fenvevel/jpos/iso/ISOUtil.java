/*
 * Stateless helpers for field layout. The pad methods treat len as a hard width and throw when the
 * value is already longer, while strpad never cuts. Hex output is uppercase, two characters per
 * byte.
 */
package fenvevel.jpos.iso;

/**
 * Padding and hex helpers for ISO 8583 field values.
 */
public class ISOUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Left-pads s with c to len. A value longer than len throws.
	 */
	public static String padleft(String s, int len, char c) throws ISOException {
		return pad(s, len, c, true);
	}

	/**
	 * Right-pads s with c to len. A value longer than len throws.
	 */
	public static String padright(String s, int len, char c) throws ISOException {
		return pad(s, len, c, false);
	}

	private static String pad(String s, int len, char c, boolean left) throws ISOException {
		if (s.length() > len) {
			throw new ISOException("invalid len " + s.length() + "/" + len);
		}
		StringBuilder d = new StringBuilder(len);
		for (int i = s.length(); i < len; i++) {
			d.append(c);
		}
		// padleft("42", 6, '0') gives "000042" and padright gives "420000".
		return left ? d.append(s).toString() : s + d;
	}

	/**
	 * Right-pads s with spaces to len.
	 */
	public static String strpad(String s, int len) {
		StringBuilder d = new StringBuilder(s);
		while (d.length() < len) {
			d.append(' ');
		}
		return d.toString();
	}

	public static String hexString(byte[] b) {
		StringBuilder d = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// Masking with 0x0F undoes sign extension, so the byte 0x9F prints as "9F".
			d.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
		}
		return d.toString();
	}

	public static String byte2hex(byte[] b) {
		return hexString(b);
	}

	public static byte[] hex2byte(String s) {
		// An odd trailing character is ignored, so "ABC" gives the single byte 0xAB.
		byte[] d = new byte[s.length() / 2];
		for (int i = 0; i < d.length; i++) {
			d[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return d;
	}
}
