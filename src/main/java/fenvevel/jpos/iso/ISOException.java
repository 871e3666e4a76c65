/*
 * Checked exception carrying only a message, thrown by ISOMsg and ISOUtil.
 */
package fenvevel.jpos.iso;

/**
 * Raised when a message or a field value can not be built as asked.
 */
public class ISOException extends Exception {
	public ISOException(String message) {
		super(message);
	}
}
