/*
 * The TLV methods share one path: parseTLV turns the hex into ordered {tag, value} pairs, the
 * method edits that list, and buildTLV rebuilds it with the shortest length header. Each edit
 * therefore returns new text whose headers are recomputed from the values. The JSONTX methods
 * instead change the template field array in place. The pcode helpers read fixed character
 * positions, and the format helpers pad or cut strings to terminal and wire widths. Instance
 * methods hold no state beyond the one shared class logger.
 */
package fenvevel.api.util;

import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Formatting rules shared by Formatter and ErrorStd: BER-TLV lists as hex, template field lists,
 * processing codes and the values exchanged with the POS.
 */
public class ccrUtilFormat {
	private static final Logger LOGGER = Logger.getLogger(ccrUtilFormat.class.getName());

	/**
	 * Messages go out at FINE, so they appear only once this class's logger is lowered to FINE, as
	 * ReplyTest does.
	 */
	public void toDebug(String msg) {
		LOGGER.fine(msg);
	}

	public void toLog(String msg) {
		LOGGER.info(msg);
	}

	/**
	 * Splits a hex TLV list into {tag, value} pairs. A tag takes more bytes while its first byte's
	 * low five bits are 1F and the next bytes have their top bit set. A length of 0x81 or 0x82 is
	 * followed by one or two length bytes.
	 */
	private static List<String[]> parseTLV(String tlv) {
		List<String[]> list = new ArrayList<String[]>();
		int i = 0;
		while (i < tlv.length()) {
			int start = i;
			int b = hexByte(tlv, i);
			i += 2;
			// For 9F27 the first byte 9F has low bits 1F and the next byte 27 has its top bit
			// clear, so the tag is "9F27"; 57 stays a one-byte tag.
			if ((b & 0x1F) == 0x1F) {
				do {
					b = hexByte(tlv, i);
					i += 2;
				} while ((b & 0x80) != 0);
			}
			String tag = tlv.substring(start, i);
			int len = hexByte(tlv, i);
			i += 2;
			// For 82 01 00, the two bytes after 82 give 256 value bytes.
			if (len > 0x80) {
				int n = (len - 0x80) * 2;
				len = Integer.parseInt(tlv.substring(i, i + n), 16);
				i += n;
			}
			// Lengths count bytes, so a value takes twice as many hex characters; text shorter
			// than the declared length throws StringIndexOutOfBoundsException.
			list.add(new String[] { tag, tlv.substring(i, i + len * 2) });
			i += len * 2;
		}
		return list;
	}

	private static int hexByte(String s, int i) {
		return Integer.parseInt(s.substring(i, i + 2), 16);
	}

	private static String buildTLV(List<String[]> list) {
		StringBuilder d = new StringBuilder();
		for (String[] t : list) {
			int len = t[1].length() / 2;
			d.append(t[0]);
			// The header is rebuilt from the value's size: 127 bytes gives "7F", 200 gives "81C8"
			// and 300 gives "82012C".
			if (len < 0x80) {
				d.append(String.format("%02X", len));
			} else if (len <= 0xFF) {
				d.append(String.format("81%02X", len));
			} else {
				d.append(String.format("82%04X", len));
			}
			d.append(t[1]);
		}
		return d.toString();
	}

	/**
	 * Returns the value of the tag as hex, "" for a zero length, or null when the tag is absent.
	 */
	public static String getTagValue(String tlv, String tag) {
		// The whole list is parsed before matching, and the first tag that matches, ignoring case,
		// wins.
		for (String[] t : parseTLV(tlv)) {
			if (t[0].equalsIgnoreCase(tag)) {
				return t[1];
			}
		}
		return null;
	}

	/**
	 * Replaces the tag's value where it stands, or appends the tag.
	 */
	public static String updateTLVField(int tag, String tlv, String value) {
		List<String[]> list = parseTLV(tlv);
		// The int is written as uppercase hex, so 0x9F27 names "9F27" and 0x95 names "95".
		String name = String.format("%02X", tag);
		for (String[] t : list) {
			if (t[0].equalsIgnoreCase(name)) {
				t[1] = value;
				return buildTLV(list);
			}
		}
		list.add(new String[] { name, value });
		return buildTLV(list);
	}

	/**
	 * Writes the tag before the first tag whose hex text sorts after it. A present tag keeps its
	 * place, and its value is replaced only when replace is true.
	 */
	public static String updateSortedTLVList(int tag, String tlv, String value, boolean replace) {
		List<String[]> list = parseTLV(tlv);
		String name = String.format("%02X", tag);
		int at = -1;
		for (int i = 0; i < list.size(); i++) {
			// Tags compare as text, so "9F27" sorts after "95" because 'F' follows '5'; inserting
			// 0x95 into a list that starts with 9F27 puts 95 first.
			int cmp = list.get(i)[0].compareToIgnoreCase(name);
			if (cmp == 0) {
				if (replace) {
					list.get(i)[1] = value;
				}
				return buildTLV(list);
			}
			if (cmp > 0 && at < 0) {
				at = i;
			}
		}
		list.add(at < 0 ? list.size() : at, new String[] { name, value });
		return buildTLV(list);
	}

	public static String removeTagsFromTLV(String tlv, String[] tags) {
		List<String[]> list = parseTLV(tlv);
		Iterator<String[]> it = list.iterator();
		while (it.hasNext()) {
			String tag = it.next()[0];
			// Every occurrence of a listed tag is removed, not only the first.
			for (String r : tags) {
				if (tag.equalsIgnoreCase(r)) {
					it.remove();
					break;
				}
			}
		}
		return buildTLV(list);
	}

	public static int hex_to_decimal(String hex) {
		// "1F" gives 31; non-hex text throws NumberFormatException.
		return Integer.parseInt(hex, 16);
	}

	/**
	 * Sets the value of the entry with that id, or appends {"id","value"} when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray replaceValueJSONTX(JSONArray fields, String id, String value) {
		for (Object o : fields) {
			JSONObject field = (JSONObject) o;
			// Ids compare as exact strings, so "4" and "04" are separate entries; only the first
			// match is changed.
			if (id.equals(field.get("id"))) {
				field.put("value", value);
				return fields;
			}
		}
		JSONObject field = new JSONObject();
		field.put("id", id);
		field.put("value", value);
		fields.add(field);
		return fields;
	}

	public static JSONArray removeValueJSONTX(JSONArray fields, String id) {
		Iterator<?> it = fields.iterator();
		while (it.hasNext()) {
			// Unlike the replace method, this removes every entry with the id.
			if (id.equals(((JSONObject) it.next()).get("id"))) {
				it.remove();
			}
		}
		return fields;
	}

	// Processing codes: the first two digits are the transaction, the third the account (0 to 2
	// debit, 3 credit).
	public static boolean isCompra(String pcode) {
		return pcode.startsWith("00");
	}

	public static boolean isAnnulment(String pcode) {
		return pcode.startsWith("02");
	}

	public static boolean isAdvice(String pcode) {
		return pcode.startsWith("22");
	}

	public static boolean isDebit(String pcode) {
		// The pcode needs at least three characters: "000000" is debit and "003000" is credit.
		char account = pcode.charAt(2);
		return account >= '0' && account <= '2';
	}

	public static boolean isAnulDebit(String pcode) {
		return isAnnulment(pcode) && isDebit(pcode);
	}

	public static String pcodeCompraFromAdvicePcode(String pcode) {
		// "223000" becomes "003000"; any other code is returned as it is.
		return isAdvice(pcode) ? "00" + pcode.substring(2) : pcode;
	}

	public static String annulmentPcodeFromBuyPcode(String pcode) {
		return "02" + pcode.substring(2);
	}

	public static String annulmentPcodeFromAccountType(String accountType) {
		// Account type "3" gives "023000"; anything outside 0 to 3 gives an empty string.
		return Arrays.asList("0", "1", "2", "3").contains(accountType) ? "02" + accountType + "000" : "";
	}

	public static String MTIfromPcode(String pcode) {
		return isAdvice(pcode) ? "0220" : "0200";
	}

	private static String zeroPad(String s, int len) {
		StringBuilder d = new StringBuilder();
		// A value already as long as len, or longer, is returned whole and never cut.
		for (int i = s.length(); i < len; i++) {
			d.append('0');
		}
		return d.append(s).toString();
	}

	/**
	 * The amount in cents, a number or a digit string, zero-padded to 12.
	 */
	public static String amountFormat(Object monto) {
		// 150000, as a number or as text, becomes "000000150000".
		return monto == null ? null : zeroPad(monto.toString(), 12);
	}

	/**
	 * Shows the first six and last four digits of the PAN.
	 */
	public static String formatPANtoPOS(String pan) {
		if (pan == null) {
			return "";
		}
		if (pan.length() <= 10) {
			return pan;
		}
		StringBuilder d = new StringBuilder(pan.substring(0, 6));
		// A 16-digit PAN keeps 6 + 4 digits with 6 stars between, giving 476173******0119; ten or
		// fewer digits stay fully visible.
		for (int i = 10; i < pan.length(); i++) {
			d.append('*');
		}
		return d.append(pan.substring(pan.length() - 4)).toString();
	}

	public String formatNumAfiliado(String numAfiliado) {
		// "10000009" becomes "0010000009" followed by five spaces.
		return ISOUtil.strpad(zeroPad(numAfiliado, 10), 15);
	}

	public String formatSerialTerminal57(String serial) {
		// "P2020123456" becomes "03000000000P2020123456", 22 characters; a longer serial keeps
		// only its last 20.
		return "03" + zeroPad(getLastnCharacters(serial, 20), 20);
	}

	public static String getLastnCharacters(String s, int n) {
		if (s == null || s.length() <= n) {
			return s;
		}
		return s.substring(s.length() - n);
	}

	/**
	 * "hhmmss" to "hh:mm:ss".
	 */
	public String timeToPOS(String time) {
		// "193349" becomes "19:33:49"; shorter text throws.
		return time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
	}

	/**
	 * "MMdd" to "dd/MM".
	 */
	public String dateToPOS(String date) {
		// "0714" becomes "14/07".
		return date.substring(2, 4) + "/" + date.substring(0, 2);
	}

	public static String formatKSNfromPOS(String ksn) {
		return zeroPad(ksn.toUpperCase(), 20);
	}

	public static String formatLOTEfromPOS(String lote) {
		return zeroPad(lote, 6);
	}

	/**
	 * A debit 0200 carries field 63 as Base64 of the KSN (10 bytes) and the lote (3 bytes); this
	 * returns the Base64 of the bytes after the KSN.
	 */
	public static String unformatKSNfromPOS(String fld63) {
		// Text that is not valid Base64 throws IllegalArgumentException.
		byte[] b = Base64.getDecoder().decode(fld63);
		if (b.length <= 10) {
			return fld63;
		}
		// For the 13 bytes ending in 000002 this returns "AAAC".
		return SecurityUtil.encodeBase64(Arrays.copyOfRange(b, 10, b.length));
	}

	/**
	 * The field as a String, or "" when it is absent or can not be read.
	 */
	public static String getValueNotNull(ISOMsg msg, String fld) {
		try {
			// A byte[] or inner ISOMsg fails the cast and a bad path throws; both land in the
			// catch and give "".
			String value = (String) msg.getValue(fld);
			return value == null ? "" : value;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getValueNotNull(String value) {
		return value == null ? "" : value;
	}
}
