/*
 * Messages are built from path and value pairs, so subfields such as 57.1 can be set directly.
 * REQUEST and RESPONSE hold different values for fields 12, 37 and 38, so each assertion shows
 * which message a batch field came from. Field maps are read through TemplateTest.fields and keyed
 * by field id.
 */
package fenvevel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOMsg;

import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * Acquirer replies turned into terminal JSON, batch upload JSON and the standard error.
 */
public class ReplyTest {
	private final Formatter formatter = new Formatter();

	private static JSONObject parse(String json) throws Exception {
		return (JSONObject) new JSONParser().parse(json);
	}

	private static ISOMsg msg(String mti, String... fields) throws Exception {
		ISOMsg m = new ISOMsg();
		m.setMTI(mti);
		for (int i = 0; i < fields.length; i += 2) {
			// Fields go through the path setter, so "57.1" lands in an inner message and "4" in
			// field 4.
			m.set(fields[i], fields[i + 1]);
		}
		return m;
	}

	private static final String[] REQUEST = { "4", "000000150000", "11", "000232", "12", "101010",
			"13", "0101", "14", "2512", "37", "000000000111", "38", "111111", "41", "00002022", "57.1", "021",
			"57.2", "0334567890123456789012", "57.3", "050", "57.4", "060", "62", "000233" };
	private static final String[] RESPONSE = { "12", "193349", "13", "0714", "37", "019623000232", "38", "687581" };

	@Test
	public void purchaseReplyUsesAliasesAndPosFormats() throws Exception {
		JSONObject pos = parse(formatter.fromISOMsgToPOS(msg("0210", "3", "003000", "4", "000000150000", "11", "000232",
				"12", "193349", "13", "0714", "24", "003", "37", "019623000232", "38", "687581", "39", "00", "41", "00001022")));
		assertEquals("0210", pos.get("MTI"));
		assertEquals("003000", pos.get("pcode"));
		assertEquals("000000150000", pos.get("monto"));
		// hhmmss becomes hh:mm:ss, and MMdd below becomes dd/MM.
		assertEquals("19:33:49", pos.get("hora"));
		assertEquals("14/07", pos.get("fecha"));
		assertEquals("019623000232", pos.get("rrn"));
		assertEquals("687581", pos.get("codigo_autorizacion"));
		assertEquals("00", pos.get("codigo_respuesta"));
		assertEquals("APROBADA", pos.get("desc_respuesta"));
		// With no field 56, a purchase reply still carries moneda, as an empty string.
		assertEquals("", pos.get("moneda"));
	}

	@Test
	public void technicalReplyLeavesOutCurrency() throws Exception {
		String[] fields = { "11", "000010", "12", "101010", "13", "1215", "24", "003", "39", "05", "41", "00002022", "56", "Bs. " };
		JSONObject gt = parse(formatter.fromISOMsgToPOS(msg("0810", append("910100", fields))));
		// Pcode 910100 leaves moneda out entirely, while 990000 keeps the field 56 text with its
		// trailing space.
		assertFalse(gt.containsKey("moneda"));
		assertEquals("15/12", gt.get("fecha"));
		assertEquals("Bs. ", parse(formatter.fromISOMsgToPOS(msg("0810", append("990000", fields)))).get("moneda"));
	}

	private static String[] append(String pcode, String[] fields) {
		String[] r = new String[fields.length + 2];
		// Field 3 goes first, so the pcode sits ahead of the shared pairs.
		r[0] = "3";
		r[1] = pcode;
		System.arraycopy(fields, 0, r, 2, fields.length);
		return r;
	}

	@Test
	public void adviceOutputAndConnectionFailure() throws Exception {
		JSONObject advice = parse("{\"nuTarjeta\":\"4761739001010119\",\"monto\":150000,\"tipo_tarjeta\":\"VISA\","
				+ "\"numTerminal\":\"00002022\",\"reference\":\"000233\",\"lote\":\"000002\",\"fecha\":\"0714\",\"hora\":\"193349\"}");
		JSONObject out = parse(formatter.prepareAdviceOutput(advice, msg("0230", "11", "000232", "39", "00")));
		assertEquals("0230", out.get("mti"));
		assertEquals("476173******0119", out.get("tarjeta"));
		// The amount arrives as the number 150000 and leaves zero-padded to 12.
		assertEquals("000000150000", out.get("monto"));
		assertEquals("000232", out.get("trace"));
		assertEquals("APROBADA", out.get("desc_respuesta"));

		// A null reply gives code NC with the connection failure text and an empty amount, instead
		// of throwing.
		JSONObject nc = parse(formatter.prepareAdviceOutput(advice, null));
		assertEquals("NC", nc.get("codigo_respuesta"));
		assertEquals("FALLA DE CONEXION", nc.get("desc_respuesta"));
		assertEquals("", nc.get("monto"));
	}

	@Test
	public void batchUploadJsonForDebitAndCredit() throws Exception {
		JSONObject debit = parse(formatter.getBatchUploadJSON(msg("0200", append("000000", REQUEST)), msg("0210", RESPONSE),
				"000002", "4761739001010119", "9F2701809F5B0101", "FFFF9876543210E00001"));
		Map<String, String> f = TemplateTest.fields(debit.toJSONString());
		// For debit pcode 000000, 9F27 goes from 80 to 40 and 9F5B from 01 to 00, while 12 and 38
		// come from the reply.
		assertEquals("9F2701409F5B0100", f.get("55"));
		assertEquals("193349", f.get("12"));
		assertEquals("687581", f.get("38"));
		// Field 60 is the request MTI 0200 followed by trace 000232.
		assertEquals("0200000232", f.get("60"));
		// For debit, field 63 is empty and the KSN travels at the top level of the JSON instead.
		assertEquals("", f.get("63"));
		assertFalse(f.containsKey("57.4"));
		assertEquals("000002", debit.get("lote"));
		assertEquals("FFFF9876543210E00001", debit.get("ksn"));

		JSONObject credit = parse(formatter.getBatchUploadJSON(msg("0200", append("003000", REQUEST)), msg("0210", RESPONSE),
				"000002", "4761739001010119", "9F2701809F5B0101", "FFFF9876543210E00001"));
		f = TemplateTest.fields(credit.toJSONString());
		// Credit pcode 003000 puts the lote in 63, keeps 57.4 and sends no ksn.
		assertEquals("000002", f.get("63"));
		assertEquals("060", f.get("57.4"));
		assertNull(credit.get("ksn"));

		f = TemplateTest.fields(formatter.getBatchUploadJSON(msg("0200", append("020000", REQUEST)), msg("0210", RESPONSE),
				"000002", "4761739001010119", "9F2701809F5B0101", "x"));
		// Annulment pcode 020000 takes 12, 37 and 38 from the request rather than the reply, and
		// leaves the chip data unchanged.
		assertEquals("101010", f.get("12"));
		assertEquals("000000000111", f.get("37"));
		assertEquals("111111", f.get("38"));
		assertEquals("9F2701809F5B0101", f.get("55"));
	}

	@Test
	public void batchUploadJsonFromAdvice() throws Exception {
		// Tag 57 with length 0x11 covers exactly the 34 hex characters after it.
		String track = "5711" + "4761739001010119D2512201000000001F";
		JSONObject advice = parse("{\"nuTarjeta\":\"4761739001010119\",\"hora\":\"080910\",\"fecha\":\"1130\","
				+ "\"tlv\":\"" + track + "9F2701809F5B0101\",\"mti_original\":\"0220\",\"lote\":\"000002\",\"ksn\":\"FFFF9876543210E00001\"}");
		StringBuilder debug = new StringBuilder();
		Logger logger = Logger.getLogger(ccrUtilFormat.class.getName());
		Handler handler = new StreamHandler() {
			@Override
			public void publish(LogRecord record) {
				debug.append(record.getMessage());
			}
		};
		// FINE output of ccrUtilFormat is captured so the test can check that the track text never
		// reaches the debug log.
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		JSONObject batch = parse(formatter.getBatchUploadJSONfromAdvice_legacy(msg("0220", append("223000", REQUEST)),
				msg("0230", RESPONSE), advice));
		// The handler is removed right after the call, so later logging does not append into this
		// builder.
		logger.removeHandler(handler);
		assertFalse(debug.indexOf("D2512") >= 0);
		Map<String, String> f = TemplateTest.fields(batch.toJSONString());
		// Advice pcode 223000 is sent as the purchase pcode 003000.
		assertEquals("003000", f.get("3"));
		// Time and date come from the advice JSON, not from either message.
		assertEquals("080910", f.get("12"));
		assertEquals("1130", f.get("13"));
		assertEquals("111111", f.get("38"));
		// Tag 57 stays in front, while 9F27 and 9F5B are rewritten as for debit.
		assertEquals(track + "9F2701409F5B0100", f.get("55"));
		// Field 60 starts with mti_original 0220 instead of the request MTI.
		assertEquals("0220000232", f.get("60"));
		assertEquals("000002", f.get("63"));
	}

	@Test
	public void standardErrorFromIsoMsgAndFromJson() throws Exception {
		JSONObject fromIso = parse(new ErrorStd("91", "EMISOR NO DISPONIBLE", msg("0200", "2", "4761739001010119",
				"4", "000000150000", "11", "000232", "41", "00002022"), "rev", "000002").getErrorStd());
		assertEquals("476173******0119", fromIso.get("tarjeta"));
		assertEquals("000000150000", fromIso.get("monto"));
		// Without field 12 in the message, hora is an empty string.
		assertEquals("", fromIso.get("hora"));
		assertEquals("rev", fromIso.get("reverso_json"));

		JSONObject fromJson = parse(new ErrorStd("05", "NO HONRAR", parse("{\"monto\":\"150000\",\"numTerminal\":\"1\","
				+ "\"terminal\":\"2\",\"nuTarjeta\":\"4761739001010119\",\"codigo_autorizacion\":\"687581\"}")).getErrorStd());
		// The terminal value comes from the terminal key, not from numTerminal.
		assertEquals("2", fromJson.get("terminal"));
		assertEquals("000000150000", fromJson.get("monto"));
		assertEquals("687581", fromJson.get("codigo_autorizacion"));
		assertEquals("NO HONRAR", fromJson.get("desc_respuesta"));

		// With the eleven-argument form, the second argument is expected back as desc_respuesta.
		assertEquals("M", parse(new ErrorStd("M", "C", "1", "T", "R", "F", "H", "", null, "L", "N").getErrorStd()).get("desc_respuesta"));
	}
}
