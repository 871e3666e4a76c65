/*
 * Turns an ISOMsg into the acquirer's wire bytes through a j8583 IsoMessage. Static tables, filled
 * once at class load, give each supported field its IsoType and fixed length. get_hex walks fields
 * 2 to 128 in order, flattens subfields and hex chip data, and lets IsoMessage write the bitmap
 * and values.
 */
package fenvevel.api;

import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import java.util.HashMap;
import java.util.Map;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;

/**
 * Packs an ISOMsg for the acquirer: two-byte MTI, binary bitmap, BCD numerics and lengths.
 */
public class BankOps {
	private static final Map<Integer, IsoType> TYPES = new HashMap<Integer, IsoType>();
	private static final Map<Integer, Integer> LENGTHS = new HashMap<Integer, Integer>();

	static {
		fixed(IsoType.NUMERIC, 3, 6, 4, 12, 11, 6, 12, 6, 13, 4, 14, 4, 22, 3, 23, 3, 24, 3, 25, 2);
		fixed(IsoType.ALPHA, 37, 12, 38, 6, 39, 2, 41, 8, 42, 15);
		// Variable fields register length 0, and their prefix is taken from the value: the packed
		// test output shows 0003 for a 3-character field 57.
		variable(IsoType.LLVAR, 2, 32, 35, 45, 52);
		variable(IsoType.LLLVAR, 47, 48, 56, 57, 60, 61, 62, 63);
		variable(IsoType.LLLBIN, 55);
	}

	private static void fixed(IsoType type, int... fieldsAndLengths) {
		for (int i = 0; i < fieldsAndLengths.length; i += 2) {
			TYPES.put(fieldsAndLengths[i], type);
			LENGTHS.put(fieldsAndLengths[i], fieldsAndLengths[i + 1]);
		}
	}

	private static void variable(IsoType type, int... fields) {
		for (int f : fields) {
			TYPES.put(f, type);
			LENGTHS.put(f, 0);
		}
	}

	/**
	 * Field 57 is sent as its subfields 57.1 to 57.4 joined in order. Field 55 may be held as
	 * bytes or as hex.
	 */
	public byte[] get_hex(ISOMsg iso) {
		IsoMessage m = new IsoMessage();
		m.setBinary(true);
		m.setBinaryBitmap(true);
		// The MTI text is read as hex, so "0200" becomes 0x200, which writes back as the same four
		// digits.
		m.setType(Integer.parseInt((String) iso.getValue(0), 16));
		for (int i = 2; i <= 128; i++) {
			Object value = iso.getValue(i);
			if (value == null) {
				continue;
			}
			IsoType type = TYPES.get(i);
			// A set field outside the tables, such as 49, stops packing with an exception rather
			// than being dropped.
			if (type == null) {
				throw new IllegalArgumentException("No format for field " + i);
			}
			if (value instanceof ISOMsg) {
				StringBuilder sub = new StringBuilder();
				for (int j = 1; j <= 4; j++) {
					Object part = ((ISOMsg) value).getValue(j);
					// Missing subfields add nothing, so 57.1 "021" and 57.4 "060" with no 57.2
					// give "021060".
					sub.append(part == null ? "" : part);
				}
				value = sub.toString();
			} else if (type == IsoType.LLLBIN && value instanceof String) {
				value = ISOUtil.hex2byte((String) value);
			}
			m.setValue(i, value, type, LENGTHS.get(i));
		}
		return m.writeData();
	}
}
