/*
 * Shared builders give a chip 0200 and its 0210 with a pcode each test chooses, so tests vary only
 * the transaction, the account type and the entry mode. Packed output is checked by searching its
 * hex for a length prefix plus value, or by reading the primary bitmap right after the two-byte
 * MTI.
 */
package fenvevel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fenvevel.api.util.SecurityUtil;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import java.math.BigInteger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * Template JSON to ISOMsg, packing, batch uploads and technical management.
 */
public class IsoMessageTest {
	private final Formatter formatter = new Formatter();

	private static String hex(String ascii) {
		return ISOUtil.hexString(ascii.getBytes());
	}

	/** Whether the packed message's binary bitmap, after the two-byte MTI, holds the field. */
	private static boolean hasField(String msg, int field) {
		// Characters 4 to 20 are the 8-byte bitmap; field 1 is bit 63, so field 2 tests bit 62 and
		// field 35 tests bit 29.
		return new BigInteger(msg.substring(4, 20), 16).testBit(64 - field);
	}

	private ISOMsg request(String pcode) throws Exception {
		ISOMsg m = new ISOMsg();
		m.setMTI("0200");
		m.set(2, "4761739001010119");
		m.set(3, pcode);
		m.set(4, "000000150000");
		m.set(11, "000232");
		m.set(14, "2512");
		m.set(22, "051");
		m.set(35, "4761739001010119=2512201");
		m.set(41, "00002022");
		// Chip data is set as bytes holding tags 95, 9F10, 9F27 and 9F5B.
		m.set(55, ISOUtil.hex2byte("950500000080009F100701020304050607" + "9F2701809F5B0101"));
		m.set("57.1", "021");
		m.set("57.2", "0334567890123456789012");
		m.set("57.4", "060");
		// Field 63 carries 13 bytes: a 10-byte KSN followed by the 3-byte lote 000002.
		m.set(63, SecurityUtil.encodeBase64(ISOUtil.hex2byte("FFFF9876543210E00001000002")));
		return m;
	}

	private ISOMsg reply(String pcode) throws Exception {
		ISOMsg m = new ISOMsg();
		m.setMTI("0210");
		m.set(3, pcode);
		m.set(12, "193349");
		m.set(13, "0714");
		m.set(37, "019623000232");
		m.set(38, "687581");
		return m;
	}

	@Test
	public void templateJsonBecomesIsoMsgWithSubfields() throws Exception {
		JSONObject json = (JSONObject) new JSONParser().parse(
				"{\"fields\":[{\"id\":\"4\",\"value\":\"000000150000\"},{\"id\":\"57.1\",\"value\":\"021\"},{\"id\":\"57.3\",\"value\":\"050\"}]}");
		ISOMsg m = formatter.fromTemplateJSONtoISOMsg(json, "0200", "003000");
		assertEquals("0200", m.getMTI());
		assertEquals("003000", m.getValue(3));
		assertEquals("000000150000", m.getValue("04"));
		assertEquals("021", m.getValue("57.1"));
		assertEquals("050", m.getValue("57.3"));
		assertNull(m.getValue("57.2"));
	}

	@Test
	public void outputHexIsPaddedWithThePackedLength() throws Exception {
		ISOMsg m = new ISOMsg();
		m.setMTI("0800");
		m.set(3, "990000");
		m.set(11, "1");
		m.set(41, "00000001");
		m.set("57.1", "021");
		// Bitmap 2020000000800080 marks fields 3, 11, 41 and 57. Field 11 "1" is padded to six BCD
		// digits, and 57 gets a BCD "0003" prefix.
		String packed = "0800" + "2020000000800080" + "990000" + "000001" + hex("00000001") + "0003" + hex("021");
		JSONObject out = formatter.setOutputHexMsj(m, "PINBLOCK");
		// The packed message is 2 + 8 + 3 + 3 + 8 + 2 + 3 = 29 bytes, given as decimal text.
		assertEquals("29", out.get("msg_l"));
		// Six zero characters take the 58 hex characters to 64, a whole number of 8-byte blocks,
		// while the length above stays unpadded.
		assertEquals(packed + "000000", out.get("msg"));
		assertEquals("PINBLOCK", out.get("pb"));
		// The one-argument form is expected to give the same msg.
		assertEquals(out.get("msg"), formatter.setOutputHexMsj(m).get("msg"));
	}

	@Test
	public void chipBatchUploadForcesCryptogramTypeAndPadsField60() throws Exception {
		String msg = (String) ((JSONObject) new JSONParser().parse(
				formatter.prepare_batch_upload(request("000000"), reply("000000"), "051"))).get("msg");
		// The batch upload goes out as MTI 0320.
		assertTrue(msg.startsWith("0320"));
		// The length 0025 counts 7 + 10 + 4 + 4 bytes; 9F27 changes from 80 to 40 and 9F5B from 01
		// to 00.
		assertTrue(msg.contains("0025" + "950500000080009F100701020304050607" + "9F2701409F5B0100"));
		// 57 without 57.4 for debit, 60 padded to 22, and 63 keeping only the lote
		assertTrue(msg.contains("0025" + hex("0210334567890123456789012") + "0022" + hex("0200000232            ")
				+ "0004" + hex("AAAC")));
	}

	@Test
	public void manualBatchUploadHasNoTrackNorChipData() throws Exception {
		String msg = (String) ((JSONObject) new JSONParser().parse(
				formatter.prepare_batch_upload(request("003000"), reply("003000"), "012"))).get("msg");
		// Entry mode 012 is manual, so the PAN travels in field 2 with neither track field 35 nor
		// chip field 55.
		assertTrue(hasField(msg, 2));
		assertFalse(hasField(msg, 35));
		assertFalse(hasField(msg, 55));
		// This credit pcode keeps 57.4, so all three subfields appear joined.
		assertTrue(msg.contains(hex("021" + "0334567890123456789012" + "060")));
	}

	@Test
	public void annulmentBatchKeepsOnlyThreeChipTags() throws Exception {
		String msg = (String) ((JSONObject) new JSONParser().parse(
				formatter.prepare_batch_anulacion(request("000000"), reply("000000"), "051"))).get("msg");
		// With no secondary bitmap, the data starts at character 20. It begins with field 2's BCD
		// length 16, then pcode 020000, made from the purchase's 000000.
		assertTrue(msg.substring(20).startsWith("16" + hex("4761739001010119") + "020000"));
		// Only 95, 9F10 and 9F5B remain, 7 + 10 + 4 = 21 bytes, with 9F5B again set to 00.
		assertTrue(msg.contains("0021" + "950500000080009F100701020304050607" + "9F5B0100"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void technicalManagementLaysOutField63() throws Exception {
		JSONObject json = new JSONObject();
		String[] pairs = { "trace", "000010", "nii", "003", "num_terminal", "00002022", "num_afiliado", "10000009",
				"version_app", "PGS0040102", "57.1", "021", "serial_terminal", "P2020123456", "57.3", "050",
				"id_tecnico", "42", "papel", "1", "permite_credito", "1", "afiliado_credito", "0010000009",
				"terminal_credito", "00001022", "permite_debito", "1", "afiliado_debito", "0010000008",
				"terminal_debito", "00002022", "permite_amex", "0", "afiliado_amex", "0000000000",
				"terminal_amex", "00000000", "banco", "BANCO", "comercio", "TIENDA", "localidad", "CARACAS",
				"rif", "J123456789", "tipo_afiliado", "comercial", "tipo_comunicacion", "3",
				"serial_pinpad", "SP01", "tipo_pinpad", "2", "recarga", "1", "cheque", "0",
				"fidelizacion", "0", "gestion", "1" };
		for (int i = 0; i < pairs.length; i += 2) {
			json.put(pairs[i], pairs[i + 1]);
		}
		ISOMsg m = formatter.fromPOSToISOGestionTecnico(json, "0800", "910100");
		// Values are placed by width. id_tecnico pads to 10, terminal numbers keep their last 4,
		// and banco, comercio and localidad pad to 20. rif pads to 12, tipo_afiliado keeps its
		// first letter in capitals and serial_terminal its last 8. The four flags recarga, cheque,
		// fidelizacion and gestion form 1001.
		assertEquals("0000000042" + "001" + "PGS0040102" + "1" + "0010000009" + "1022" + "1" + "0010000008" + "2022"
				+ "0" + "0000000000" + "0000" + "BANCO               " + "TIENDA              "
				+ "CARACAS             " + "J123456789  " + "C" + "20123456" + "3" + "SP01" + "2" + "1001" + "0000",
				m.getValue(63));
		// Field 42 is num_afiliado zero-padded to 10, then space-padded to 15.
		assertEquals("0010000009     ", m.getValue(42));
		assertEquals("03000000000P2020123456", m.getValue("57.2"));

		json.put("banco", "BANCO NACIONAL DE CREDITO");
		// A 25-character banco is cut to its first 20 characters, so comercio still starts at its
		// place.
		assertTrue(((String) formatter.fromPOSToISOGestionTecnico(json, "0800", "910100").getValue(63))
				.contains("0000BANCO NACIONAL DE CRTIENDA "));
	}
}
