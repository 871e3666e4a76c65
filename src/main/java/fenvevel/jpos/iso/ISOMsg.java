/*
 * Fields sit in a TreeMap keyed by number, so iteration follows field order and the MTI lives
 * under key 0. Path calls split at the first dot and recurse into an inner ISOMsg, creating it
 * when setting and yielding null when it is missing on reading. Values are stored by reference, so
 * a caller reads back the very String or byte[] it set.
 */
package fenvevel.jpos.iso;

import java.util.Map;
import java.util.TreeMap;

/**
 * An ISO 8583 message as field values by number, with the MTI as field 0. A field path such as
 * "57.1" addresses subfield 1 of field 57, which is held as an inner ISOMsg.
 */
public class ISOMsg {
	private final Map<Integer, Object> fields = new TreeMap<Integer, Object>();

	public void setMTI(String mti) throws ISOException {
		set(0, mti);
	}

	public String getMTI() throws ISOException {
		if (!fields.containsKey(0)) {
			throw new ISOException("MTI not set");
		}
		return (String) fields.get(0);
	}

	/**
	 * A null value unsets the field.
	 */
	public void set(int fldno, String value) {
		put(fldno, value);
	}

	public void set(int fldno, byte[] value) {
		put(fldno, value);
	}

	/**
	 * Sets a field by path: "04" is field 4, "57.1" is subfield 1 of field 57.
	 */
	public void set(String fpath, String value) throws ISOException {
		int dot = fpath.indexOf('.');
		if (dot < 0) {
			set(fieldNumber(fpath), value);
			return;
		}
		int fldno = fieldNumber(fpath.substring(0, dot));
		Object inner = fields.get(fldno);
		// A plain value already under the parent number is replaced by a new inner message;
		// clearing a subfield of a missing parent does nothing.
		if (!(inner instanceof ISOMsg)) {
			if (value == null) {
				return;
			}
			inner = new ISOMsg();
			fields.put(fldno, inner);
		}
		((ISOMsg) inner).set(fpath.substring(dot + 1), value);
	}

	public void unset(int fldno) {
		fields.remove(fldno);
	}

	public void unset(String fpath) throws ISOException {
		set(fpath, null);
	}

	/**
	 * Returns a String, a byte[] or, for a field with subfields, the inner ISOMsg; null when absent.
	 */
	public Object getValue(int fldno) {
		return fields.get(fldno);
	}

	public Object getValue(String fpath) throws ISOException {
		int dot = fpath.indexOf('.');
		if (dot < 0) {
			return getValue(fieldNumber(fpath));
		}
		Object inner = fields.get(fieldNumber(fpath.substring(0, dot)));
		return inner instanceof ISOMsg ? ((ISOMsg) inner).getValue(fpath.substring(dot + 1)) : null;
	}

	private void put(int fldno, Object value) {
		if (value == null) {
			fields.remove(fldno);
		} else {
			fields.put(fldno, value);
		}
	}

	/**
	 * Leading zeros parse away, so "04" and "4" reach field 4; text such as the "a" in "57.a"
	 * throws ISOException.
	 */
	private static int fieldNumber(String id) throws ISOException {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			throw new ISOException("Invalid field: " + id);
		}
	}
}
