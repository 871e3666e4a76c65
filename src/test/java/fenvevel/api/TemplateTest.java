/*
 * Feeds terminal purchase JSON to Formatter and checks the returned PreTempObj: its MTI, its
 * processing code, and an ISO JSON whose "fields" array holds id/value pairs. purchase() applies
 * per-test overrides to a fixed base, and fields() turns the output into an id-to-value map for
 * the asserts.
 */
package fenvevel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The terminal's JSON turned into template JSON.
 */
public class TemplateTest {
	// 5A PAN, 5F34 sequence number, 9F03 other amount, 57 track 2, 9F26 cryptogram, 84 AID
	static final String TLV = "5A0847617390010101195F3401019F0306000000000000"
			+ "57114761739001010119D2512201000000001F9F2608AABBCCDDEEFF00118407A0000000031010";

	private final Formatter formatter = new Formatter();

	@SuppressWarnings("unchecked")
	static String purchase(String... overrides) {
		JSONObject json = new JSONObject();
		String[] base = { "nuTarjeta", "4761739001010119", "fechven", "1225", "monto", "150000", "trace", "000232",
				"entry_mode", "051", "tlv", TLV, "tipo_tarjeta", "VISA Credito", "serialPos", "P2020123456", "pb", "00",
				"numTerminal", "00001022", "numAfiliado", "10000009", "codAdquiriente", "441132", "version", "PGS0040102",
				"cedulaCliente", "12345678", "reference", "000233", "lote", "2", "accountType", "3" };
		for (String[] pairs : new String[][] { base, overrides }) {
			for (int i = 0; i < pairs.length; i += 2) {
				json.put(pairs[i], pairs[i + 1]);
			}
		}
		return json.toJSONString();
	}

	/**
	 * A repeated id keeps its last value; an ISO JSON without "fields" gives a null array, and the
	 * loop throws NullPointerException.
	 */
	static Map<String, String> fields(String isoJson) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject json = (JSONObject) new JSONParser().parse(isoJson);
		for (Object o : (JSONArray) json.get("fields")) {
			map.put((String) ((JSONObject) o).get("id"), (String) ((JSONObject) o).get("value"));
		}
		return map;
	}

	@Test
	public void chipDebitPurchaseCarriesPinKsnAndLote() throws Exception {
		// The pb value 1234567890ABCDEF, taken as 8 bytes, is base64 EjRWeJCrze8=. Field 63 is the
		// base64 of the 10 KSN bytes followed by lote 2 as the bytes 00 00 02.
		PreTempObj pto = formatter.initPaymentFromPOStoFenvevelTemplate(purchase("accountType", "0",
				"pb", "1234567890ABCDEF", "ksn", "FFFF9876543210E00001", "tipo_tarjeta", "VISA Debito"));
		assertEquals("0200", pto.getTransactionCode());
		assertEquals("000000", pto.getProcessCode());
		Map<String, String> f = fields(pto.getIsoJson());
		assertEquals("EjRWeJCrze8=", f.get("52"));
		assertEquals("//+YdlQyEOAAAQAAAg==", f.get("63"));
		assertFalse(f.containsKey("57.4"));
		// Amount 150000 pads to 12 digits, fechven 1225 becomes 2512, and the 5F34 value 01
		// becomes 001. Field 35 is the tag 57 value with D turned into = and the trailing F
		// dropped.
		assertEquals("000000150000", f.get("4"));
		assertEquals("2512", f.get("14"));
		assertEquals("001", f.get("23"));
		assertEquals("4761739001010119=2512201000000001", f.get("35"));
		// Field 42 is numAfiliado zero-padded to 10, then space-padded to 15. Field 48 is four
		// spaces before the cedula, which is zero-padded to 10.
		assertEquals("0010000009     ", f.get("42"));
		assertEquals("    0012345678", f.get("48"));
		assertEquals("03000000000P2020123456", f.get("57.2"));
		// For VISA only 9F03 and 9F26 stay, with a six-digit 9A date added ahead of them in tag
		// order.
		assertTrue(f.get("55").matches("9A03\\d{6}9F03060000000000009F2608AABBCCDDEEFF0011"));
		JSONObject json = (JSONObject) new JSONParser().parse(pto.getIsoJson());
		assertEquals("FFFF9876543210E00001", json.get("ksn"));
		assertEquals("2", json.get("lote"));
	}

	@Test
	public void pcodeFollowsAccountType() throws Exception {
		// The code is 00, then the accountType digit, then 000; only accountType 3 adds field
		// 57.4.
		String[][] cases = { { "0", "000000" }, { "1", "001000" }, { "2", "002000" }, { "3", "003000" } };
		for (String[] c : cases) {
			PreTempObj pto = formatter.initPaymentFromPOStoFenvevelTemplate(purchase("accountType", c[0], "ksn", "1"));
			assertEquals(c[1], pto.getProcessCode());
			assertEquals(c[0].equals("3"), fields(pto.getIsoJson()).containsKey("57.4"));
		}
		// This replace works only because toJSONString writes no spaces. With accountType gone,
		// the code defaults to 003000.
		String noAccount = purchase().replace("\"accountType\":\"3\"", "\"other\":\"3\"");
		assertEquals("003000", formatter.initPaymentFromPOStoFenvevelTemplate(noAccount).getProcessCode());
		// An accountType outside 0 to 3 gives empty strings instead of an exception.
		PreTempObj unknown = formatter.initPaymentFromPOStoFenvevelTemplate(purchase("accountType", "9"));
		assertEquals("", unknown.getProcessCode());
		assertEquals("", unknown.getIsoJson());
	}

	@Test
	public void contactlessAddsSortedTagsAndDe61() throws Exception {
		Map<String, String> f = fields(formatter.initPaymentFromPOStoFenvevelTemplate(purchase("entry_mode", "071",
				"tx_counter", "12", "pos_capacity", "5", "country_code", "862", "postal_code", "1060")).getIsoJson());
		// tx_counter 12 becomes the 9F41 value 000012, and the added tags follow 9F26 in tag
		// order.
		assertTrue(f.get("55").endsWith("9F2608AABBCCDDEEFF00119F41030000129F5B0201009F6D020105"));
		// Field 61 ends with pos_capacity 5, then 00, country 862 and postal 1060. With no ksn,
		// field 63 is AAAC, the base64 of the lote bytes 00 00 02.
		assertEquals("00000000005008621060", f.get("61"));
		assertEquals("23220    0012345678", f.get("48"));
		assertEquals("AAAC", f.get("63"));
	}

	@Test
	public void stripeAndManualBuildTheirOwnDe48() throws Exception {
		Map<String, String> stripe = fields(formatter.initPaymentFromPOStoFenvevelTemplate(purchase("entry_mode", "021",
				"tlv", "4761739001010119=2512201", "track1", "B4761739001010119^CLIENTE/A^2512201")).getIsoJson());
		assertEquals("    0012345678", stripe.get("48"));
		// Entry mode 021 copies the tlv key, which here holds raw track 2, into field 35 and
		// track1 into field 45. It builds no field 23 or 55.
		assertEquals("4761739001010119=2512201", stripe.get("35"));
		assertEquals("B4761739001010119^CLIENTE/A^2512201", stripe.get("45"));
		assertFalse(stripe.containsKey("23") || stripe.containsKey("55"));

		Map<String, String> manual = fields(formatter.initPaymentFromPOStoFenvevelTemplate(purchase("entry_mode", "012",
				"cvv", "123")).getIsoJson());
		// Manual entry puts cvv 123 as 0123 before the cedula and sends the PAN alone in field 2.
		assertEquals("01230012345678", manual.get("48"));
		assertEquals("4761739001010119", manual.get("2"));
		assertEquals("061", manual.get("57.4"));
		assertFalse(manual.containsKey("23") || manual.containsKey("35") || manual.containsKey("55"));
	}

	@Test
	public void adviceUsesThePurchaseMapping() throws Exception {
		PreTempObj pto = formatter.initAdviceFromPOStoFenvevelTemplate(purchase("accountType", "1", "ksn", "1"));
		// The advice keeps MTI 0200 and takes the same processing code a purchase with accountType
		// 1 would get.
		assertEquals("0200", pto.getTransactionCode());
		assertEquals("001000", pto.getProcessCode());
		assertEquals("000232", fields(pto.getIsoJson()).get("11"));
	}

	@Test
	public void annulmentAndBatchUploadPassTheJsonThrough() {
		String json = "{\"accountType\":\"1\",\"trace\":\"000232\"}";
		PreTempObj annul = formatter.initAnnulmentFromFenvevelToTemplate(json);
		// Annulment returns the JSON unchanged, with code 02, then the accountType digit, then
		// 000; the digit defaults to 3. Batch upload sets MTI 0320 and an empty code.
		assertEquals("021000", annul.getProcessCode());
		assertEquals(json, annul.getIsoJson());
		assertEquals("023000", formatter.initAnnulmentFromFenvevelToTemplate("{}").getProcessCode());
		PreTempObj batch = formatter.initBatchUploadFromFenvevelToTemplate(json);
		assertEquals("0320", batch.getTransactionCode());
		assertEquals("", batch.getProcessCode());
		assertEquals(json, batch.getIsoJson());
	}

	@Test
	public void field55RemovalListFollowsCardBrand() {
		String tlv = "8407A00000000410109F0802000271020102";
		// MasterCard drops only 9F08, and VISA drops 84 and 9F08. MIR drops 71 and 9F08 but adds
		// 9F09, carrying 9F08's value 0002, and 9F33.
		assertTrue(formatter.tlvListBuyReverse(tlv, "MasterCard Debito").matches("8407A0000000041010710201029A03\\d{6}"));
		assertTrue(formatter.tlvListBuyReverse(tlv, "VISA Credito").matches("710201029A03\\d{6}"));
		assertTrue(formatter.tlvListBuyReverse(tlv, "MIR Debito").matches("8407A00000000410109A03\\d{6}9F090200029F3303E0F848"));
	}
}
