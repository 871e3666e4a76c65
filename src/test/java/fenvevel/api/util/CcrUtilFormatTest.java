/*
 * Checks ccrUtilFormat's BER-TLV reading, writing and tag removal, its processing code and MTI
 * rules, and its KSN, lote and PAN formats.
 */
package fenvevel.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The BER-TLV, processing code and KSN rules that Formatter rests on.
 */
public class CcrUtilFormatTest {

	@Test
	public void tlvTagsLengthsAndAbsence() {
		// A value of 0x90 = 144 bytes is over 127, so its length is written as 81 90; at 256 bytes
		// it becomes 82 01 00. A present tag with length 00 reads as "", a lookup of the partial
		// tag 9F gives null, and tag case is ignored.
		String value = "AB".repeat(0x90);
		String tlv = ccrUtilFormat.updateTLVField(0xdf8101, "9F1E0830303238313231309F2700", value);
		assertEquals("9F1E0830303238313231309F2700DF81018190" + value, tlv);
		assertEquals(value, ccrUtilFormat.getTagValue(tlv, "df8101"));
		assertEquals("3030323831323130", ccrUtilFormat.getTagValue(tlv, "9F1E"));
		assertEquals("", ccrUtilFormat.getTagValue(tlv, "9F27"));
		assertNull(ccrUtilFormat.getTagValue(tlv, "9F"));
		String big = "CD".repeat(0x100);
		assertEquals("5F2A020862" + "82820100" + big, ccrUtilFormat.updateTLVField(0x82, "5F2A020862", big));
		assertEquals(big, ccrUtilFormat.getTagValue("82820100" + big + "9500", "82"));
	}

	@Test
	public void sortedTlvListInsertsReplacesOrKeeps() {
		String tlv = "82023900950500000080009F2701809F3303E0F0C8";
		// 9A is inserted between 95 and 9F27 by tag order; the boolean decides whether an existing
		// 9F27 is replaced or kept.
		assertEquals("82023900950500000080009A032612159F2701809F3303E0F0C8",
				ccrUtilFormat.updateSortedTLVList(0x9a, tlv, "261215", true));
		assertEquals("82023900950500000080009F2701409F3303E0F0C8", ccrUtilFormat.updateSortedTLVList(0x9f27, tlv, "40", true));
		assertEquals(tlv, ccrUtilFormat.updateSortedTLVList(0x9f27, tlv, "40", false));
		assertEquals("82023900", ccrUtilFormat.removeTagsFromTLV(tlv, new String[] { "95", "9f27", "9F33" }));
	}

	@Test
	public void processingCodes() {
		// Account digit 2 marks a debit annulment and 3 does not. An advice code's first two
		// digits become 00 for the purchase, and the MTI follows them, with 22 giving 0220 and 02
		// giving 0200.
		assertTrue(ccrUtilFormat.isAnulDebit("022000"));
		assertFalse(ccrUtilFormat.isAnulDebit("023000"));
		assertFalse(ccrUtilFormat.isDebit("003000"));
		assertEquals("003000", ccrUtilFormat.pcodeCompraFromAdvicePcode("223000"));
		assertEquals("003000", ccrUtilFormat.pcodeCompraFromAdvicePcode("003000"));
		assertEquals("0220", ccrUtilFormat.MTIfromPcode("220000"));
		assertEquals("0200", ccrUtilFormat.MTIfromPcode("020000"));
		assertEquals("", ccrUtilFormat.annulmentPcodeFromAccountType("4"));
		assertEquals("", ccrUtilFormat.annulmentPcodeFromAccountType(null));
	}

	@Test
	public void ksnAndLoteOfField63() {
		// The KSN is upper-cased and left-padded with zeros to 20 characters, and the lote to 6
		// digits. Unformatting keeps only the trailing lote bytes, which encode as AAAC (00 00
		// 02).
		assertEquals("0000FFFF9876543210E0", ccrUtilFormat.formatKSNfromPOS("ffff9876543210e0"));
		assertEquals("000002", ccrUtilFormat.formatLOTEfromPOS("2"));
		assertEquals("AAAC", ccrUtilFormat.unformatKSNfromPOS("//+YdlQyEOAAAQAAAg=="));
		assertEquals("AAAC", ccrUtilFormat.unformatKSNfromPOS("AAAC"));
		assertEquals("1234567890", ccrUtilFormat.formatPANtoPOS("1234567890"));
	}
}
