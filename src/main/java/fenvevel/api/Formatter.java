/*
 * Converts payment data between a point-of-sale JSON format, a JSON "fields" template of ISO 8583
 * data elements, and ISOMsg objects, and builds follow-up messages (0320 batch uploads, a 0220
 * copy) from earlier request and response pairs. The init methods parse the POS JSON, pick an MTI
 * and processing code, and for purchases fill a built-in template through
 * fromPOSJsonToCompraTemplateJson; fromTemplateJSONtoISOMsg then turns such a template into an
 * ISOMsg. Responses go back the other way through fromISOMsgToPOS, which copies a per-MTI list of
 * fields under their aliases. Packed messages leave as hex in a small JSON object from
 * setOutputHexMsj, and templates are passed through maskCardData before they are logged. The only
 * instance state is the ccrUtilFormat helper and the per-MTI field lists, and no method here
 * changes them.
 */
package fenvevel.api;

import fenvevel.api.def.Configurator;
import fenvevel.api.def.FieldDesc;
import fenvevel.api.def.ResponseCode;
import fenvevel.api.util.SecurityUtil;
import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Formatter {
	/**
	 * Field numbers copied into the POS reply by fromISOMsgToPOS, one list per response MTI. The
	 * two 0210 lists are chosen by the first two digits of the processing code and differ only in
	 * field 37; the two 0810 lists differ only in field 56.
	 */
	String[] a210_00 = { "04", "11", "12", "13", "24", "37", "38", "41", "56" };
	String[] a210_02 = { "04", "11", "12", "13", "24", "38", "41", "56" };
	String[] a510 = { "11", "12", "13", "24", "37", "41" };
	String[] a810 = { "11", "12", "13", "24", "41", "56" };
	String[] a810_GT = { "11", "12", "13", "24", "41" };
	String[] a330 = { "11", "12", "13", "37", "41" };
	String[] a410 = { "11", "12", "13", "37", "39", "41" };
	
	/**
	 * Helper for logging and POS-specific formatting, shared by every method of this instance.
	 */
	private ccrUtilFormat util = new ccrUtilFormat();

	public Formatter() {
	}

	/**
	 * Builds the POS reply for an advice. The MTI, trace and response code come from the 0230
	 * response, while card type, amount, terminal, reference, batch, date, time and authorization
	 * code are echoed from the advice JSON. The three *_json keys are always sent empty. Any
	 * exception thrown while reading or formatting replaces the reply with the "NC" / "FALLA DE
	 * CONEXION" error built from the same response.
	 */
	public String prepareAdviceOutput(JSONObject json_advice, ISOMsg m230) {
		util.toDebug("Formatter.prepareAdviceOutput... ");
		JSONObject output = new JSONObject();
		ResponseCode rc = new ResponseCode();
		String reverso_json = "";
		String desc_resp = "";		
		String code_resp = "";

		try {

			// Field 39 gives both the code and, through ResponseCode, its description; the lookup
			// sits inside the try, so a failing lookup also yields the error reply.
			code_resp = (String) m230.getValue(39);
			String desc = rc.getDescription(code_resp);
			String mti_resp = m230.getMTI();

			String pan = (String) json_advice.get("nuTarjeta");
			// The amount goes through amountFormat, the same conversion the purchase template uses
			// for field 4.
			String monto = ccrUtilFormat.amountFormat(json_advice.get("monto"));

			output.put("mti", mti_resp);
			output.put("tipo_tarjeta", (String) json_advice.get("tipo_tarjeta"));
			// The card number is reformatted for the terminal by formatPANtoPOS rather than echoed
			// as received.
			output.put("tarjeta", util.formatPANtoPOS(pan));
			output.put("monto", monto);
			output.put("terminal", (String) json_advice.get("numTerminal"));
			output.put("trace", (String) m230.getValue(11));
			output.put("ref", (String) json_advice.get("reference"));
			output.put("lote", (String) json_advice.get("lote"));
			output.put("fecha", (String) json_advice.get("fecha"));
			output.put("hora", (String) json_advice.get("hora"));
			output.put("desc_respuesta", desc);
			output.put("codigo_respuesta", code_resp);
			output.put("codigo_autorizacion", (String) json_advice.get("codigo_autorizacion"));
			output.put("batch_json", "");
			output.put("reverso_json", "");
			output.put("anulacion_json", "");

		} catch (Exception ex) {
			util.toDebug("Formatter.prepareAdviceOutput.Exception FALLA DE CONEXION ");
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);

			ErrorStd error = new ErrorStd("NC", "FALLA DE CONEXION", m230, reverso_json, "");
			return error.getErrorStd();
		}
		util.toLog("Formatter.prepareAdviceOutput code: " + code_resp + "= " + desc_resp);
		return output.toJSONString();
	}

	/**
	 * Copies a 0220 request into a new 0220 with the same fields, except that tag 9F1E inside
	 * field 55 is rewritten. An ISOException from set is logged, and the message built up to that
	 * point is still packed and returned.
	 */
	private String prepare_reverse(ISOMsg iso220) {
		ISOMsg isoRev = new ISOMsg();
		try {
			String fld55;
			try{
				// Field 55 is normally held as bytes; it is turned to hex so the TLV helpers can
				// work on it, and 9F1E becomes the hex of the ASCII bytes of the last 8 characters
				// of subfield 57.2. A 57.2 ending in "12345678" gives the value
				// "3132333435363738".
				byte[] fld55bytes = (byte[]) iso220.getValue(55);
				fld55 = ISOUtil.hexString(fld55bytes);
				fld55 = ccrUtilFormat.updateTLVField(0x9f1e, fld55, ISOUtil.hexString(ccrUtilFormat.getLastnCharacters((String) iso220.getValue("57.2"), 8).getBytes()));
			}catch(ClassCastException e){
				// When field 55 is already stored as a string the byte cast fails and that string
				// is used unchanged, without the 9F1E update.
				fld55 = (String) iso220.getValue(55);
			}

			isoRev.setMTI("0220");

			isoRev.set(2, (String) iso220.getValue(2));
			isoRev.set(3, (String) iso220.getValue(3));
			isoRev.set(4, (String) iso220.getValue(4));
			isoRev.set(11, (String) iso220.getValue(11));
			isoRev.set(14, (String) iso220.getValue(14));
			isoRev.set(22, (String) iso220.getValue(22));
			isoRev.set(23, (String) iso220.getValue(23));
			isoRev.set(24, (String) iso220.getValue(24));
			isoRev.set(25, (String) iso220.getValue(25));
			isoRev.set(32, (String) iso220.getValue(32));
			isoRev.set(41, (String) iso220.getValue(41));
			isoRev.set(42, (String) iso220.getValue(42));
			isoRev.set(47, (String) iso220.getValue(47));
			// The hex is decoded back to bytes, so field 55 is set in binary form whichever form
			// the source had.
			isoRev.set(55, ISOUtil.hex2byte(fld55));
			isoRev.set(56, (String) iso220.getValue(56));
			isoRev.set(57, (String) iso220.getValue(57));
			isoRev.set(62, (String) iso220.getValue(62));
			isoRev.set(63, (String) iso220.getValue(63));
		} catch (ISOException ex) {
			Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Packing sits outside the try, so a partly built message is still packed and returned.
		return setOutputHexMsj(isoRev).toJSONString();
	}

	/**
	 * Builds a 0320 batch-upload message for an approved purchase from its 0200 request and 0210
	 * response and returns it packed as hex JSON. Amount, trace, expiry, entry data and merchant
	 * fields come from the request; time, date, retrieval reference and authorization code (12,
	 * 13, 37, 38) come from the response. An ISOException is logged and whatever was set so far is
	 * still packed.
	 */
	public String prepare_batch_upload(ISOMsg iso200, ISOMsg iso210, String entry_mode) {
		ISOMsg isoBatch = new ISOMsg();
		try {
			// The response's processing code drives field 3, the debit test for 57.4, field 60 and
			// the choice for field 63.
			String pcode = (String) iso210.getValue(3);
			String fld2 ;

			// Manual entry carries the PAN in field 2; every other mode takes it from track 2 in
			// field 35 as the part before the '=' separator, so "123456=2512101" gives "123456".
			if ( Configurator.MANUAL_ENTRY_MODES.contains(entry_mode) ) {
				fld2 = (String) iso200.getValue(2);
			} else {
				String msgTrack = (String) iso200.getValue(35);
				fld2 = msgTrack.split("=")[0];
			}
			isoBatch.setMTI("0320");

			isoBatch.set(2, fld2);
			isoBatch.set(3, ccrUtilFormat.pcodeCompraFromAdvicePcode(pcode));
			isoBatch.set(4, (String) iso200.getValue(4));
			isoBatch.set(11, (String) iso200.getValue(11));
			isoBatch.set(12, (String) iso210.getValue(12));
			isoBatch.set(13, (String) iso210.getValue(13));
			isoBatch.set(14, (String) iso200.getValue(14));
			isoBatch.set(22, (String) iso200.getValue(22));
			isoBatch.set(23, (String) iso200.getValue(23));
			isoBatch.set(24, (String) iso200.getValue(24));
			isoBatch.set(25, (String) iso200.getValue(25));
			isoBatch.set(32, (String) iso200.getValue(32));
			isoBatch.set(37, (String) iso210.getValue(37));
			isoBatch.set(38, (String) iso210.getValue(38));
			isoBatch.set(41, (String) iso200.getValue(41));
			isoBatch.set(42, (String) iso200.getValue(42));
			isoBatch.set(47, (String) iso200.getValue(47));

			String fld55;
			// Stripe and manual messages carry no chip data, so field 55 is left out; only the
			// remaining entry modes copy it from the request.
			if ( Configurator.STRIPE_ENTRY_MODES.contains(entry_mode) ) {
				isoBatch.unset(55);
			} else if ( Configurator.MANUAL_ENTRY_MODES.contains(entry_mode) ) {
				isoBatch.unset(35);
				isoBatch.unset(55);
			} else {
				// The request's field 55 must be a byte array on this path; a string value throws
				// ClassCastException, which the ISOException handler does not catch.
				fld55 = ISOUtil.byte2hex((byte[]) iso200.getValue(55));
				util.toDebug("Formatter.prepare_batch_upload compra + fld55="+fld55);
				//Only for emv compras
				fld55 = ccrUtilFormat.updateTLVField(0x9f27, fld55, "40");
				fld55 = ccrUtilFormat.updateTLVField(0x9f5b, fld55, "00");
				isoBatch.set(55, ISOUtil.hex2byte(fld55));
			}

			isoBatch.set("57.1", (String) iso200.getValue("57.1"));
			isoBatch.set("57.2", (String) iso200.getValue("57.2"));
			isoBatch.set("57.3", (String) iso200.getValue("57.3"));
			// Debit processing codes drop subfield 57.4; other codes copy it from the request.
			if ( util.isDebit(pcode) ) {
				isoBatch.unset("57.4");                
			} else {
				isoBatch.set("57.4", (String) iso200.getValue("57.4"));
			}

			// Field 60 is the MTI derived from the processing code followed by the request trace,
			// right-padded to 22 characters; "0200" with trace "000232" gives "0200000232"
			// followed by 12 spaces.
			isoBatch.set(60, ISOUtil.strpad(ccrUtilFormat.MTIfromPcode(pcode) + iso200.getValue(11), 22));
			isoBatch.set(62, (String) iso200.getValue(62));

			// Only the response code "003000" keeps field 63 as the request held it; any other
			// code runs it through unformatKSNfromPOS first.
			if ( ((String)iso210.getValue(3)).equals("003000") )
				isoBatch.set(63, (String) iso200.getValue(63));
			else
				isoBatch.set(63, ccrUtilFormat.unformatKSNfromPOS((String) iso200.getValue(63)));

		} catch (ISOException ex) {
			Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
		}

		return setOutputHexMsj(isoBatch).toJSONString();
	}

	/**
	 * Builds a 0320 batch-upload message for an annulment from its 0200 request and 0210 response,
	 * in the same layout as prepare_batch_upload. It differs in three places: field 3 is mapped by
	 * annulmentPcodeFromBuyPcode, field 55 is rebuilt from a few chosen tags, and field 63 is
	 * copied unchanged only for response code "023000".
	 */
	public String prepare_batch_anulacion(ISOMsg iso200, ISOMsg iso210, String entry_mode) {
		ISOMsg isoBatch = new ISOMsg();
		try {
			String pcode = (String) iso210.getValue(3);
			String fld2;

			if ( Configurator.MANUAL_ENTRY_MODES.contains(entry_mode) ) {
				fld2 = (String) iso200.getValue(2);
			} else {
				String msgTrack = (String) iso200.getValue(35);
				fld2 = msgTrack.split("=")[0];
			}
			isoBatch.setMTI("0320");

			isoBatch.set(2, fld2);
			isoBatch.set(3, ccrUtilFormat.annulmentPcodeFromBuyPcode(pcode));
			isoBatch.set(4, (String) iso200.getValue(4));
			isoBatch.set(11, (String) iso200.getValue(11));
			isoBatch.set(12, (String) iso210.getValue(12));
			isoBatch.set(13, (String) iso210.getValue(13));
			isoBatch.set(14, (String) iso200.getValue(14));
			isoBatch.set(22, (String) iso200.getValue(22));
			isoBatch.set(23, (String) iso200.getValue(23));
			isoBatch.set(24, (String) iso200.getValue(24));
			isoBatch.set(25, (String) iso200.getValue(25));
			isoBatch.set(32, (String) iso200.getValue(32));
			isoBatch.set(37, (String) iso210.getValue(37));
			isoBatch.set(38, (String) iso210.getValue(38));
			isoBatch.set(41, (String) iso200.getValue(41));
			isoBatch.set(42, (String) iso200.getValue(42));
			isoBatch.set(47, (String) iso200.getValue(47));

			String fld55;
			// Same entry-mode rule as the purchase upload: stripe and manual send no field 55.
			if ( Configurator.STRIPE_ENTRY_MODES.contains(entry_mode) ) {
				isoBatch.unset(55);
			} else if ( Configurator.MANUAL_ENTRY_MODES.contains(entry_mode) ) {
				isoBatch.unset(35);
				isoBatch.unset(55);
			} else {
				// Chip data is not copied whole: a new TLV list starts from an empty string with
				// tag 95 taken from the request, tag 9F10 is added from the same source, and 9F5B
				// is set to "00". The request's field 55 is read as bytes once per tag.
				fld55 = ccrUtilFormat.updateTLVField(0x95, "", ccrUtilFormat.getTagValue(ISOUtil.byte2hex((byte[]) iso200.getValue(55)), "95"));
				util.toDebug("Formatter.prepare_batch_upload compra + fld55="+fld55);
				fld55 = ccrUtilFormat.updateTLVField(0x9f10, fld55, ccrUtilFormat.getTagValue(ISOUtil.byte2hex((byte[]) iso200.getValue(55)), "9F10"));
				fld55 = ccrUtilFormat.updateTLVField(0x9f5b, fld55, "00");
				isoBatch.set(55, ISOUtil.hex2byte(fld55));
			}

			isoBatch.set("57.1", (String) iso200.getValue("57.1"));
			isoBatch.set("57.2", (String) iso200.getValue("57.2"));
			isoBatch.set("57.3", (String) iso200.getValue("57.3"));
			if ( util.isDebit(pcode) ) {
				isoBatch.unset("57.4");                
			} else {
				isoBatch.set("57.4", (String) iso200.getValue("57.4"));
			}

			// Field 60 follows the same 22-character MTI plus trace rule as the purchase upload,
			// using the annulment's processing code.
			isoBatch.set(60, ISOUtil.strpad(ccrUtilFormat.MTIfromPcode(pcode) + iso200.getValue(11), 22));
			isoBatch.set(62, (String) iso200.getValue(62));

			if ( ((String)iso210.getValue(3)).equals("023000") )
				isoBatch.set(63, (String) iso200.getValue(63));
			else
				isoBatch.set(63, ccrUtilFormat.unformatKSNfromPOS((String) iso200.getValue(63)));

		} catch (ISOException ex) {
			Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
		}

		return setOutputHexMsj(isoBatch).toJSONString();
	}

	/**
	 * Picks the purchase processing code from the POS "accountType" and fills the matching
	 * template, always with MTI "0200". Values "0", "1" and "2" choose the debit template with
	 * codes 000000, 001000 and 002000; "3", or no accountType key at all, chooses the credit
	 * template with 003000. Any other value leaves both the code and the template JSON as empty
	 * strings. A parse error is logged and the object is returned without its setters being
	 * called.
	 */
	public PreTempObj initPaymentFromPOStoFenvevelTemplate(String jsonString) {
		PreTempObj pto = new PreTempObj();
		try {

			JSONParser parser = new JSONParser();
			// This parse is used only to read accountType; the raw string, not this object, is
			// passed on to the template builder.
			JSONObject objCall = (JSONObject) parser.parse(jsonString);

			String pcode = "";
			String jresp = "";
			String MTI = "0200";
			if (objCall.containsKey("accountType")) {
				String act = (String) objCall.get("accountType");
				if (act.equals("0")) {
					pcode = "000000";
					jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
				} else if (act.equals("1")) {
					pcode = "001000";
					jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
				} else if (act.equals("2")) {
					pcode = "002000";
					jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
				} else if (act.equals("3")) {
					pcode = "003000";
					jresp = fromPOSJsonToCompraTemplateJson(jsonString, false, MTI, pcode);
				}
			} else {
				pcode = "003000";
				jresp = fromPOSJsonToCompraTemplateJson(jsonString, false, MTI, pcode);
			}

			pto.setIsoJson(jresp);
			pto.setTransactionCode(MTI);
			pto.setProcessCode(pcode);

		} catch (ParseException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return pto;
	}

	/**
	 * Uses the same mapping as initPaymentFromPOStoFenvevelTemplate, and the MTI stays "0200".
	 */
	public PreTempObj initAdviceFromPOStoFenvevelTemplate(String jsonString) {
		PreTempObj pto = new PreTempObj();
		try {

			JSONParser parser = new JSONParser();
			JSONObject objCall = (JSONObject) parser.parse(jsonString);

			String pcode = "";
			String jresp = "";
			String MTI = "0200";
			// An accountType outside "0" to "3" leaves pcode and jresp empty here as well.
			if (objCall.containsKey("accountType")) {
				String act = (String) objCall.get("accountType");
				if (act.equals("0")) {
					pcode = "000000";
					jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
				} else if (act.equals("1")) {
					pcode = "001000";
					jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
				} else if (act.equals("2")) {
					pcode = "002000";
					jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
				} else if (act.equals("3")) {
					pcode = "003000";
					jresp = fromPOSJsonToCompraTemplateJson(jsonString, false, MTI, pcode);
				}
			} else {
				pcode = "003000";
				jresp = fromPOSJsonToCompraTemplateJson(jsonString, false, MTI, pcode);
			}

			pto.setIsoJson(jresp);
			pto.setTransactionCode(MTI);
			pto.setProcessCode(pcode);

		} catch (ParseException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return pto;
	}

	/**
	 * Wraps an annulment request: the POS JSON is kept unchanged as the template, the MTI is
	 * "0200", and the processing code comes from annulmentPcodeFromAccountType, or is "023000"
	 * when accountType is absent. A parse error is logged and the object comes back without its
	 * setters called.
	 */
	public PreTempObj initAnnulmentFromFenvevelToTemplate(String jsonString) {
		PreTempObj pto = new PreTempObj();
		try {

			JSONParser parser = new JSONParser();
			JSONObject objCall = (JSONObject) parser.parse(jsonString);

			String pcode;
			if ( objCall.containsKey("accountType") ) {
				String type = (String) objCall.get("accountType");
				pcode = ccrUtilFormat.annulmentPcodeFromAccountType(type);
			} else {
				pcode = "023000";
			}

			pto.setIsoJson(jsonString);
			pto.setTransactionCode("0200");
			pto.setProcessCode(pcode);

		} catch (ParseException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return pto;
	}

	/**
	 * Wraps a batch-upload JSON as it is, with MTI "0320" and an empty processing code. The string
	 * is parsed only so that malformed JSON is logged and the returned object left unset.
	 */
	public PreTempObj initBatchUploadFromFenvevelToTemplate(String jsonString) {
		PreTempObj pto = new PreTempObj();
		try {

			JSONParser parser = new JSONParser();
			JSONObject object = (JSONObject) parser.parse(jsonString);

			String pcode = "";

			pto.setIsoJson(jsonString);
			pto.setTransactionCode("0320");
			pto.setProcessCode(pcode);

		} catch (ParseException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return pto;
	}

	/**
	 * Fills a built-in 0200 field template with the values of a POS purchase JSON and returns it
	 * as a JSON string. isDebitCard selects the template, whose debit form has a field 52 slot and
	 * no 57.4, and decides whether fields 52 and 63 carry the PIN block and KSN. The card-entry
	 * fields depend on entry_mode: stripe, manual, or chip and contactless sharing one branch. On
	 * ParseException or ISOException the result is "{}"; other runtime exceptions, such as a
	 * missing "fechven", are not caught here.
	 */
	public String fromPOSJsonToCompraTemplateJson(String jsonString, boolean isDebitCard, String MTI, String pcode) {
		JSONObject m200;
		m200 = new JSONObject();
		try {
			String base_200;

			if (isDebitCard) {
				base_200 = "{\"fields\":[{\"id\":\"4\",\"value\":\"000003360000\"},{\"id\":\"11\",\"value\":\"000000\"},{\"id\":\"14\",\"value\":\"2212\"},{\"id\":\"22\",\"value\":\"051\"},{\"id\":\"23\",\"value\":\"000\"},{\"id\":\"24\",\"value\":\"003\"},{\"id\":\"25\",\"value\":\"00\"},"
						+ "{\"id\":\"32\",\"value\":\"441132\"},{\"id\":\"35\",\"value\":\"xxx\"},{\"id\":\"41\",\"value\":\"00002022\"},{\"id\":\"42\",\"value\":\"0010000009     \"},{\"id\":\"47\",\"value\":\"PGS0040102\"},{\"id\":\"48\",\"value\":\"    0010000001\"},"
						+ "{\"id\":\"52\",\"value\":\"1234567890123456\"},"
						+ "{\"id\":\"55\",\"value\":\"9F26088AA7523D55C136BF9F2701809F10120110A04001220000000000000000000000FF9F37041131E53C9F36020105950500000080009A032004149C01009F02060000033600005F2A020156820239009F1A0208629F34031E03009F3303E0F0C89F03060000000000009F1E0830303238313231309F21030730099F350122\"},"
						+ "{\"id\":\"56\",\"value\":\"Bs. \"},{\"id\":\"57.1\",\"value\":\"021\"},{\"id\":\"57.2\",\"value\":\"0334567890123456789012\"},{\"id\":\"57.3\",\"value\":\"050\"},{\"id\":\"62\",\"value\":\"000000\"},"
						+ "{\"id\":\"63\",\"value\":\"20070100010592000009\"}]}";
			} else {
				base_200 = "{\"fields\":[{\"id\":\"4\",\"value\":\"000003360000\"},{\"id\":\"11\",\"value\":\"000000\"},{\"id\":\"14\",\"value\":\"2212\"},{\"id\":\"22\",\"value\":\"051\"},{\"id\":\"23\",\"value\":\"000\"},"
						+ "{\"id\":\"24\",\"value\":\"003\"},{\"id\":\"25\",\"value\":\"00\"},{\"id\":\"32\",\"value\":\"441132\"},{\"id\":\"35\",\"value\":\"xxx\"},{\"id\":\"41\",\"value\":\"00001022\"},"
						+ "{\"id\":\"42\",\"value\":\"0010000009     \"},{\"id\":\"47\",\"value\":\"PGS0040102\"},{\"id\":\"48\",\"value\":\"    0010000001\"},"
						+ "{\"id\":\"55\",\"value\":\"9F26088AA7523D55C136BF9F2701809F10120110A04001220000000000000000000000FF9F37041131E53C9F36020105950500000080009A032004149C01009F02060000033600005F2A020156820239009F1A0208629F34031E03009F3303E0F0C89F03060000000000009F1E0830303238313231309F21030730099F350122\"},"
						+ "{\"id\":\"56\",\"value\":\"Bs. \"},{\"id\":\"57.1\",\"value\":\"021\"},{\"id\":\"57.2\",\"value\":\"0334567890123456789012\"},{\"id\":\"57.3\",\"value\":\"050\"},{\"id\":\"57.4\",\"value\":\"060\"},{\"id\":\"62\",\"value\":\"000000\"},"
						+ "{\"id\":\"63\",\"value\":\"37000002\"}]}";
			}
			JSONParser parser = new JSONParser();
			JSONObject jsunmi = (JSONObject) parser.parse(jsonString);
			// The template's "fields" array is replaced entry by entry below and put back into
			// m200 at the end.
			m200 = (JSONObject) parser.parse(base_200);

			//se asignan valores a los campos
			JSONArray fields = (JSONArray) m200.get("fields");
			String tlv = (String) jsunmi.get("tlv");
			String pan = (String) jsunmi.get("nuTarjeta");
			String entry_mode = (String) jsunmi.get("entry_mode");

			String fven = (String) jsunmi.get("fechven");
			String tipo_tarjeta = (String) jsunmi.get("tipo_tarjeta");
			String formattedSerialPOS = util.formatSerialTerminal57((String) jsunmi.get("serialPos"));

			String pin = (String) jsunmi.get("pb");

			//Contactless
			String postal_code = (String) jsunmi.get("postal_code");
			String country_code = (String) jsunmi.get("country_code");
			String pos_capacity = (String) jsunmi.get("pos_capacity");
			String tx_counter = (String) jsunmi.get("tx_counter");

			// Field 4 takes the POS amount through amountFormat and field 11 the POS trace.
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "4", ccrUtilFormat.amountFormat(jsunmi.get("monto")));
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "11", (String) jsunmi.get("trace"));
			//fech vencimiento
			if ( Integer.parseInt( fven.substring(0,2) )  <= 12 ) {
				fven = fven.substring(2,4)+fven.substring(0, 2);
			}

			// Field 14 is sent as YYMM: a value whose first two digits are at most 12 was taken as
			// MMYY and swapped, so "1225" becomes "2512", while "2512" stays as it is. A
			// non-numeric start, or fewer than four characters when swapping, throws out of this
			// method.
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "14", fven);

			// entry_mode is sent in field 22 as received and also selects the branch below.
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "22", entry_mode);
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "32", (String) jsunmi.get("codAdquiriente"));
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "41", (String) jsunmi.get("numTerminal"));
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "42", util.formatNumAfiliado((String) jsunmi.get("numAfiliado")));
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "47", (String) jsunmi.get("version"));

			String cedula = (String) jsunmi.get("cedulaCliente");
			// The cédula is zero-padded to 10, so "12345678" becomes "0012345678". A longer value
			// makes padleft throw ISOException. That is logged, and an empty JSON object is
			// returned.
			cedula = ISOUtil.padleft(cedula, 10, '0');

			String DE48;
			// If TrackII is present, we are reading a stripe's card
			if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
				// For stripe reads, field 23 and the chip data in 55 are dropped, field 35 takes
				// the POS "tlv" value as it stands, and field 45 takes "track1".
				fields = ccrUtilFormat.removeValueJSONTX(fields, "23");
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "35", tlv);
				util.toDebug("TRACK1: [" + (jsunmi.get("track1") != null ? "****" : "null") + "]");
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "45", (String) jsunmi.get("track1"));
				// The 10-digit cédula is left-padded with spaces to 14, giving four leading
				// spaces.
				DE48 = ISOUtil.padleft(cedula, 14, ' '); //cedula
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "48", DE48);
				fields = ccrUtilFormat.removeValueJSONTX(fields, "55");
			} else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                // Manual entry puts the PAN in field 2 and drops the sequence number, track and
                // chip fields.
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "2", pan);
                fields = ccrUtilFormat.removeValueJSONTX(fields, "23");
				fields = ccrUtilFormat.removeValueJSONTX(fields, "35");
                fields = ccrUtilFormat.removeValueJSONTX(fields, "55");

                String cvv = (String) jsunmi.get("cvv");
                // The CVV is zero-padded to 4, so "123" becomes "0123"; with the 10-digit cédula
                // DE48 is then 14 characters, the same width as the space-padded form.
                cvv = ISOUtil.padleft(cvv, 4, '0');

				DE48 = cvv + cedula;
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "48", DE48);

				// 57.4 is set to "061" here; a debit purchase removes 57.4 again further down.
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.4", "061");
			} else {
				// If CHIP or Contactless
				if ( (Configurator.CHIP_ENTRY_MODES.contains(entry_mode)) || (Configurator.CONTACTLESS_ENTRY_MODES.contains(entry_mode)) ) {
					//completar aqui los elementos criticos de emv
					//son el 23 y 55
					String sequence_number = ccrUtilFormat.getTagValue(tlv, "5F34");
					util.toLog("LibOps.msj_compra.sequence_number:[" + sequence_number + "]");
					// Tag 5F34 is the card sequence number; when it is null or empty field 23 is
					// removed, otherwise it is zero-padded to 3 digits, so "1" becomes "001".
					if ( sequence_number == null || sequence_number.equals("") ) {
						fields = ccrUtilFormat.removeValueJSONTX(fields, "23");        //remove sequence_number
						util.toLog("LibOps.msj_compra DE23 unset");
					} else {
						//Campo 23 el max es de 3 digitos
						sequence_number = ISOUtil.padleft(sequence_number, 3, '0');
						fields = ccrUtilFormat.replaceValueJSONTX(fields, "23", sequence_number);
					}

					// Field 35 is rebuilt from EMV tag 57: the 'D' separator becomes '=' and every
					// 'F' is removed, so "1234D2512F" becomes "1234=2512".
					String DE35 = ccrUtilFormat.getTagValue(tlv, "57");

					DE35 = DE35.replace("D", "=");
					DE35 = DE35.replace("F", ""); //si tiene una F, se quita
					fields = ccrUtilFormat.replaceValueJSONTX(fields, "35", DE35);

					// DE48 is the space-padded cédula here; the contactless branch below replaces
					// it before it is stored.
					DE48 = ISOUtil.padleft(cedula, 14, ' '); //cedula
					// Field 55 comes from tlvListBuyReverse, which drops card-specific tags and
					// sets 9A to today's date; 9F03 is then stored again zero-padded to 12 digits.
					String tlv_list_pos = tlvListBuyReverse(tlv, tipo_tarjeta);

					String tag9f03 = ISOUtil.padleft(ccrUtilFormat.getTagValue(tlv_list_pos, "9f03"), 12, '0');
					tlv_list_pos = ccrUtilFormat.updateSortedTLVList(ccrUtilFormat.hex_to_decimal("9f03"), tlv_list_pos, tag9f03, true);

					util.toLog("LibOps.msj_compra.tlv_list_pos(1):[" + tlv_list_pos + "]");
					fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", tlv_list_pos);

					// PIN '00' means no PIN was provided
					if ( pin.equalsIgnoreCase("00") ) {            
						// Reached only when "pb" equals "00" in any letter case.
						fields = ccrUtilFormat.removeValueJSONTX(fields, "52"); //remove pin
						fields = ccrUtilFormat.removeValueJSONTX(fields, "63"); //remove ksn, lote
					}

					if ( Configurator.CONTACTLESS_ENTRY_MODES.contains(entry_mode)) {
						//tag 9f41
						String tag9f41 = ISOUtil.padleft(tx_counter, 6, '0');
						// Contactless adds 9F41 as tx_counter zero-padded to 6 digits, so "12"
						// becomes "000012"; field 55 is stored after this tag and again after the
						// ones that follow.
						tlv_list_pos = ccrUtilFormat.updateSortedTLVList(ccrUtilFormat.hex_to_decimal("9F41"), tlv_list_pos, tag9f41, true);
						util.toDebug("DEBUG tag9f41: " + tag9f41);

						util.toLog("LibOps.msj_compra.tlv_list_pos(2):[" + tlv_list_pos + "]");
						fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", tlv_list_pos);

						//tag 9f6d
						String tag9f6d = "01" + ISOUtil.padleft(pos_capacity, 2, '0');
						// 9F6D is "01" followed by pos_capacity zero-padded to 2, so "5" gives
						// "0105".
						tlv_list_pos = ccrUtilFormat.updateSortedTLVList(ccrUtilFormat.hex_to_decimal("9F6D"), tlv_list_pos, tag9f6d, true);

						//tag 9f5b
						String tag9F5B;
						// 9F5B is looked up in the POS TLV; when it is empty, or the lookup throws
						// or returns null so that equals throws, it is set to "0100" in the
						// outgoing list. When the POS sent it, the value tlvListBuyReverse kept is
						// left as it is.
						try {
							tag9F5B = ccrUtilFormat.getTagValue(tlv, "9F5B");
							util.toDebug("DEBUG tag9F5B: " + tag9F5B );
							if ( tag9F5B.equals(""))  {
								util.toDebug("DEBUG tag9F5B is '' " );
								tag9F5B = "0100";
								tlv_list_pos = ccrUtilFormat.updateSortedTLVList(ccrUtilFormat.hex_to_decimal("9F5B"), tlv_list_pos, tag9F5B, true);
								util.toLog("LibOps.msj_compra.tlv_list_pos(3):[" + tlv_list_pos + "]");
							}
						} catch (Exception e) {
							util.toDebug("DEBUG tag9F5B is null " );
							tag9F5B = "0100";
							tlv_list_pos = ccrUtilFormat.updateSortedTLVList(ccrUtilFormat.hex_to_decimal("9F5B"), tlv_list_pos, tag9F5B, true);
							util.toLog("LibOps.msj_compra.tlv_list_pos(4):[" + tlv_list_pos + "]");
						}
						fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", tlv_list_pos);
						//DE48
						DE48 = "23" + "2" + "20" + ISOUtil.padleft(cedula, 14, ' '); //cedula
						//DE61
						String contactless_offlinepin = "00";
						// For contactless DE48 gets the fixed prefix "23", "2", "20" before the
						// 14-character cédula, 19 characters in all. DE61 joins pos_capacity, the
						// offline-PIN flag "00", country_code and postal_code and zero-pads on the
						// left to 20: "5", "00", "123", "4567" give "00000000005001234567".
						String DE61 = ISOUtil.padleft(pos_capacity + contactless_offlinepin + country_code + postal_code, 20, '0');
						util.toDebug("DEBUG DE61 is " + DE61 );
						fields = ccrUtilFormat.replaceValueJSONTX(fields, "61", DE61);
					}

					// Stored only on the chip and contactless path; the stripe and manual branches
					// store DE48 themselves.
					fields = ccrUtilFormat.replaceValueJSONTX(fields, "48", DE48);
				}
			}

			// These three fields are set for every entry mode.
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "56", Configurator.LITERAL_CURRENCY);
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.2", formattedSerialPOS);
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "62", (String) jsunmi.get("reference"));

			String fld63Base64Encoded;

			// Debit: field 52 carries the hex PIN block from "pb" as Base64 of its bytes, so hex
			// "0001" becomes "AAE=". 57.4 is removed, and field 63 is the formatted KSN followed
			// by the formatted batch number, hex-decoded and Base64-encoded. The raw ksn and lote
			// are also put at the top level of the result beside "fields".
			if (isDebitCard) {

				//Encode the PIN
				byte[] PINbytes = ISOUtil.hex2byte(pin);
				String fld52Base64Encoded = SecurityUtil.encodeBase64(PINbytes);

				//DE52
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "52", fld52Base64Encoded);

				//remove de57.4
				fields = ccrUtilFormat.removeValueJSONTX(fields, "57.4");//compra debito

				// Construction of Field 63
				// KSNIB
				String ksn = (String) jsunmi.get("ksn");
				String ksn_formatted = ccrUtilFormat.formatKSNfromPOS(ksn);
				// LOTE
				String lote = (String) jsunmi.get("lote");
				String lote_formatted = ccrUtilFormat.formatLOTEfromPOS(lote);

				String fld63 = ksn_formatted + lote_formatted;
				fld63Base64Encoded = SecurityUtil.encodeBase64(ISOUtil.hex2byte(fld63));
				m200.put("ksn", ksn);
				m200.put("lote", lote);

			} else {
				// Credit: field 63 carries only the formatted batch number, hex-decoded and
				// Base64-encoded; no PIN block or KSN is sent.
				String lote = (String) jsunmi.get("lote");
				String lote_formatted = ccrUtilFormat.formatLOTEfromPOS(lote);
				fld63Base64Encoded = SecurityUtil.encodeBase64(ISOUtil.hex2byte(lote_formatted));
			}

			util.toDebug("DEBUG fld63Base64Encoded: " + fld63Base64Encoded );
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", fld63Base64Encoded);
			if ( MTI == "0500" && pcode == "960000" ) {
				String trace_trailer = (String) jsunmi.get("trace_trailer");
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "11", trace_trailer);

			}
			// The updated array is put back under "fields" in place of the parsed one.
			m200.remove("fields");
			m200.put("fields", fields);

			// Logged through maskCardData, so fields 2, 35, 45, 48, 52 and 55 appear as "****".
			util.toDebug("Formatter.fromPOSJsonToCompraTemplateJson m200: " + maskCardData(m200));
		} catch (ParseException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ISOException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
			m200 = new JSONObject();
		}
		return m200.toJSONString();
	}

	/**
	 * Turns a template JSON into an ISOMsg: the MTI and field 3 come from the arguments, then each
	 * {"id","value"} entry is set by its id, which may be a subfield path such as "57.1". Field 3
	 * is set first, so a template entry with id "3" overwrites it. An ISOException stops the loop;
	 * it is logged and the fields set up to then are kept. A template without "fields" throws
	 * NullPointerException, which is not caught.
	 */
	public ISOMsg fromTemplateJSONtoISOMsg(JSONObject json, String MTI, String pcode) {
		ISOMsg isomsg = new ISOMsg();
		try {
			isomsg.setMTI(MTI);
			isomsg.set(3, pcode);

			JSONArray fields = (JSONArray) json.get("fields");
			Iterator<?> it = fields.iterator();
			while (it.hasNext()) {
				JSONObject innerObj = (JSONObject) it.next();
				isomsg.set((String) innerObj.get("id"), (String) innerObj.get("value"));
			}
		} catch (ISOException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return isomsg;
	}

	/**
	 * Builds the POS reply from a response message: MTI, processing code and response code under
	 * their FieldDesc aliases plus the code's description, then a list of further fields chosen by
	 * MTI. A 0210 whose code starts with neither "02" nor "00", and any MTI not handled below, get
	 * only those four entries. An ISOException is logged and the entries added so far are
	 * returned.
	 */
	public String fromISOMsgToPOS(ISOMsg iso) {
		JSONObject jsonObj = new JSONObject();
		FieldDesc fd = new FieldDesc();
		ResponseCode rc = new ResponseCode();

		try {
			String mti = iso.getMTI();
			String pcode = (String) iso.getValue(3);
			jsonObj.put("MTI", mti);
			jsonObj.put(fd.getAlias("03"), pcode);
			jsonObj.put(fd.getAlias("39"), (String) iso.getValue(39));
			jsonObj.put("desc_respuesta", rc.getDescription((String) iso.getValue(39)));

			// Codes starting "02" are annulments and use the list without field 37; codes starting
			// "00" use the full list.
			if (mti.equals("0210")) {
				if ( pcode.startsWith("02")) { //Annulations
					jsonObj = fieldToResponse(jsonObj, a210_02, iso);
				} else if (pcode.startsWith("00")) {
					jsonObj = fieldToResponse(jsonObj, a210_00, iso);
				}
			} else if (mti.equals("0330")) {
				jsonObj = fieldToResponse(jsonObj, a330, iso);
			} else if (mti.equals("0410")) {
				jsonObj = fieldToResponse(jsonObj, a410, iso);
			} else if (mti.equals("0510")) {
				jsonObj = fieldToResponse(jsonObj, a510, iso);
			} else if (mti.equals("0810")) {

				util.toDebug("Formatter. fromISOMsgToPOS: " + mti );
				// For 0810 the code 910100 uses the list without field 56; all other codes include
				// it.
				if(pcode.equals("910100")){

					util.toDebug("Formatter.fromISOMsgToPOS GESTION_TECNICO: 910100");
					jsonObj = fieldToResponse(jsonObj, a810_GT, iso);
				} else{
					jsonObj = fieldToResponse(jsonObj, a810, iso);
				}
			}

		} catch (ISOException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return jsonObj.toJSONString();
	}

	/**
	 * Adds each listed field to jsonObj under its alias and returns the same object.
	 */
	private JSONObject fieldToResponse(JSONObject jsonObj, String[] fields, ISOMsg iso) {
		FieldDesc fd = new FieldDesc();

		try {
			for (String i : fields) {
				String vali = (String) iso.getValue(i);
				// A field absent from the message is sent as ""; field 12 goes through timeToPOS,
				// field 13 through dateToPOS, and the rest are copied as strings. A binary field
				// fails the String cast, which is not caught here.
				if (vali == null) {
					jsonObj.put(fd.getAlias(i), "");
				} else if( i == "12" ){
					jsonObj.put(fd.getAlias(i), util.timeToPOS(vali) );
				} else if( i == "13" ){
					jsonObj.put(fd.getAlias(i), util.dateToPOS(vali) );
				} else{
					jsonObj.put(fd.getAlias(i), vali );
				}
			}
		} catch (ISOException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return jsonObj;
	}

	/**
	 * Builds a batch-upload template JSON, not a packed message, from a request, its response, and
	 * the PAN, field 55 hex, batch number and KSN passed in. The request's processing code decides
	 * where fields 12, 13, 37 and 38 come from, how field 55 is treated, whether 57.4 is kept and
	 * what field 63 holds. Field 60 is the request MTI plus trace with no padding, so "0200" and
	 * "000232" give "0200000232". Parse and ISO errors are logged and m_batch is returned as it
	 * stands.
	 */
	public String getBatchUploadJSON(ISOMsg request, ISOMsg response, String lote, String pan, String fld55, String ksn) {
		JSONObject m_batch;
		m_batch = new JSONObject();

		try {
			String base_batch = "{\"fields\":[{\"id\":\"2\",\"value\":\"xyz\"},{\"id\":\"3\",\"value\":\"002000\"},{\"id\":\"4\",\"value\":\"000001555777\"},{\"id\":\"11\",\"value\":\"000232\"},{\"id\":\"12\",\"value\":\"193349\"},{\"id\":\"13\",\"value\":\"0714\"},{\"id\":\"14\",\"value\":\"2401\"},{\"id\":\"22\",\"value\":\"051\"},{\"id\":\"23\",\"value\":\"000\"},{\"id\":\"24\",\"value\":\"003\"},{\"id\":\"25\",\"value\":\"00\"},{\"id\":\"32\",\"value\":\"441132\"},{\"id\":\"37\",\"value\":\"019623000232\"},{\"id\":\"38\",\"value\":\"687581\"},{\"id\":\"41\",\"value\":\"00002022\"},{\"id\":\"42\",\"value\":\"0010000009     \"},{\"id\":\"47\",\"value\":\"PGS0040102\"},{\"id\":\"55\",\"value\":\"\"},{\"id\":\"57.1\",\"value\":\"021\"},{\"id\":\"57.2\",\"value\":\"0334567890123456789012\"},{\"id\":\"57.3\",\"value\":\"050\"},{\"id\":\"57.4\",\"value\":\"060\"},{\"id\":\"60\",\"value\":\"0200000232            \"},{\"id\":\"62\",\"value\":\"000233\"},{\"id\":\"63\",\"value\":\"000002\"}]}";

			JSONParser parser = new JSONParser();

			m_batch = (JSONObject) parser.parse(base_batch);

			JSONArray fields = (JSONArray) m_batch.get("fields");
			//DE2
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "2", pan);
			//DE3
			String pcode = (String)request.getValue(3);
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "3", pcode);
			//DE4
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "4", (String)request.getValue(4));
			//DE11
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "11", (String)request.getValue(11));
			//DE12, DE13
			//if anulacion debito
			if ( ccrUtilFormat.isAnulDebit(pcode) ) {
				// Only debit annulments take fields 12 and 13 from the request; every other code
				// takes them from the response.
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "12", (String)request.getValue(12));
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "13", (String) request.getValue(13));
			} else {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "12", (String) response.getValue(12));
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "13", (String) response.getValue(13));
			}
			//DE14
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "14", (String) request.getValue(14));
			//DE37
			if ( ccrUtilFormat.isAnnulment(pcode) ) {
				// Annulments reuse the retrieval reference of their request; other codes take the
				// response's.
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "37", (String) request.getValue(37));//(200).field 37
			} else {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "37", (String) response.getValue(37));//(210).field 37
			}
			//DE38
			if ( ccrUtilFormat.isCompra(pcode) ) {
				// Field 38 comes from the response for purchases, from the request for annulments
				// and advices, and from the response for anything else.
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) response.getValue(38));
			} else{
				if ( ccrUtilFormat.isAnnulment(pcode) || ccrUtilFormat.isAdvice(pcode) ) {
					fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) request.getValue(38));
				} else {
					fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) response.getValue(38));
				}
			}
			//DE41
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "41", (String) request.getValue(41));
			//DE55
			if ( ccrUtilFormat.isCompra(pcode) ) {
				// For a purchase 9F27 is set to "40" and 9F5B to "00" in the given TLV hex;
				// annulments send it as given, and for any other code field 55 keeps the
				// template's empty value.
				fld55 = ccrUtilFormat.updateTLVField(0x9f27, fld55, "40");
				fld55 = ccrUtilFormat.updateTLVField(0x9f5b, fld55, "00");
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", fld55);
			} else if ( ccrUtilFormat.isAnnulment(pcode) ) {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", fld55);
			}
			//DE57
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.1", (String) request.getValue("57.1"));
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.2", (String) request.getValue("57.2"));
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.3", (String) request.getValue("57.3"));
			if ( ccrUtilFormat.isDebit(pcode) ) {
				fields = ccrUtilFormat.removeValueJSONTX(fields, "57.4");
			} else {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.4", (String) request.getValue("57.4"));
			}
			//DE60
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "60", request.getMTI() + request.getValue(11));

			//DE62
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "62", (String) request.getValue(62));
			//DE63
			if ( ccrUtilFormat.isDebit(pcode) ) {
				// Debit codes empty field 63 and move the batch number and KSN to top-level "lote"
				// and "ksn" keys; other codes put the batch number in field 63.
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", "");
				m_batch.put("lote", lote);
				m_batch.put("ksn", ksn);
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", "");
			} else {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", lote);
			}

			m_batch.remove("fields");
			m_batch.put("fields", fields);

			util.toDebug("Formatter.getBatchUploadJSON m_batch: " + maskCardData(m_batch));
		} catch (ParseException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ISOException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return m_batch.toString();
	}

	/**
	 * Builds the same batch-upload template as getBatchUploadJSON, but from an advice: PAN, time,
	 * date, TLV, batch, KSN and the original MTI come from json_iso, and field 3 is the purchase
	 * code mapped from the advice code by pcodeCompraFromAdvicePcode. The tests for 37, 38, 55,
	 * 57.4 and 63 use the advice code before that mapping.
	 */
	public String getBatchUploadJSONfromAdvice_legacy(ISOMsg request, ISOMsg response, JSONObject json_iso) {
		JSONObject m_batch;
		m_batch = new JSONObject();

		util.toDebug("Formatter.getBatchUploadJSONfromAdvice json_iso: " + maskCardData(json_iso));
		try
		{
			String base_batch = "{\"fields\":[{\"id\":\"2\",\"value\":\"xyz\"},{\"id\":\"3\",\"value\":\"002000\"},{\"id\":\"4\",\"value\":\"000001555777\"},{\"id\":\"11\",\"value\":\"000232\"},{\"id\":\"12\",\"value\":\"193349\"},{\"id\":\"13\",\"value\":\"0714\"},{\"id\":\"14\",\"value\":\"2401\"},{\"id\":\"22\",\"value\":\"051\"},{\"id\":\"23\",\"value\":\"000\"},{\"id\":\"24\",\"value\":\"003\"},{\"id\":\"25\",\"value\":\"00\"},{\"id\":\"32\",\"value\":\"441132\"},{\"id\":\"37\",\"value\":\"019623000232\"},{\"id\":\"38\",\"value\":\"687581\"},{\"id\":\"41\",\"value\":\"00002022\"},{\"id\":\"42\",\"value\":\"0010000009     \"},{\"id\":\"47\",\"value\":\"PGS0040102\"},{\"id\":\"55\",\"value\":\"\"},{\"id\":\"57.1\",\"value\":\"021\"},{\"id\":\"57.2\",\"value\":\"0334567890123456789012\"},{\"id\":\"57.3\",\"value\":\"050\"},{\"id\":\"57.4\",\"value\":\"060\"},{\"id\":\"60\",\"value\":\"0200000232            \"},{\"id\":\"62\",\"value\":\"000233\"},{\"id\":\"63\",\"value\":\"000002\"}]}";

			JSONParser parser = new JSONParser();
			m_batch = (JSONObject) parser.parse(base_batch);
			JSONArray fields = (JSONArray) m_batch.get("fields");
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "2", (String) json_iso.get("nuTarjeta"));

			String pcode = (String)request.getValue(3);
			// pcode keeps the advice's own code; only field 3 gets the mapped purchase code.
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "3", ccrUtilFormat.pcodeCompraFromAdvicePcode(pcode));
			//DE4
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "4", (String) request.getValue(4));
			//DE11
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "11", (String) request.getValue(11));
			//DE12, DE13
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "12", (String) json_iso.get("hora"));
			// Time and date come from the advice JSON keys "hora" and "fecha" rather than from
			// either message.
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "13", (String) json_iso.get("fecha"));
			//DE14
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "14", (String) request.getValue(14));
			//DE37
			if ( ccrUtilFormat.isAnnulment(pcode) ) {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "37", (String) request.getValue(37));
			} else {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "37", (String) response.getValue(37));
			}
			//DE38
			if ( ccrUtilFormat.isCompra(pcode) ) {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) response.getValue(38));
			} else{
				if ( ccrUtilFormat.isAnnulment(pcode) || ccrUtilFormat.isAdvice(pcode) ) {
					fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) request.getValue(38));
				} else {
					fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) response.getValue(38));
				}
			}
			//DE41
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "41", (String) request.getValue(41));
			//DE55
			String fld55 = (String) json_iso.get("tlv");
			// Purchases and advices both get 9F27 set to "40" and 9F5B to "00" in the "tlv" value;
			// annulments send it unchanged.
			if ( ccrUtilFormat.isCompra(pcode) || ccrUtilFormat.isAdvice(pcode) ) {
				util.toDebug("Formatter.getBatchUploadJSONfromAdvice compra + fld55=" + (fld55 != null ? "****" : "null"));
				fld55 = ccrUtilFormat.updateTLVField(0x9f27, fld55, "40");
				fld55 = ccrUtilFormat.updateTLVField(0x9f5b, fld55, "00");
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", fld55);
			} else if ( ccrUtilFormat.isAnnulment(pcode) ) {
				util.toDebug("Formatter.getBatchUploadJSONfromAdvice anul");
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", fld55);
			}
			//DE57
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.1", (String) request.getValue("57.1"));
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.2", (String) request.getValue("57.2"));
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.3", (String) request.getValue("57.3"));
			if ( ccrUtilFormat.isDebit(pcode) ) {
				fields = ccrUtilFormat.removeValueJSONTX(fields, "57.4");
			} else {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.4", (String) request.getValue("57.4"));
			}
			//DE60
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "60", (String) json_iso.get("mti_original") + request.getValue(11));
			//DE62
			fields = ccrUtilFormat.replaceValueJSONTX(fields, "62", (String) request.getValue(62));
			//DE63
			String lote = (String) json_iso.get("lote");
			String ksn = (String) json_iso.get("ksn");

			if ( ccrUtilFormat.isDebit(pcode) ) {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", "");
				m_batch.put("lote", lote);
				m_batch.put("ksn", ksn);
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", "");
			} else {
				fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", lote);
			}

			m_batch.remove("fields");
			m_batch.put("fields",fields);

			util.toDebug("Formatter.getBatchUploadJSONFromAdvice m_batch: " + maskCardData(m_batch));
		} catch (ParseException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ISOException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return m_batch.toString();
	}

	/**
	 * Builds a technical-management message: MTI and processing code from the arguments; trace,
	 * NII, terminal, merchant, application version and subfields 57.1 to 57.3 from the JSON; and
	 * field 63 as a fixed sequence of configuration values. Field 63 is built by plain
	 * concatenation, so the order of the appends below is its layout, and a missing key among the
	 * unpadded values appends the text "null". An ISOException is logged and the message built so
	 * far is returned.
	 */
	public ISOMsg fromPOSToISOGestionTecnico(JSONObject json, String MTI, String pcode) {

		ISOMsg isomsg = new ISOMsg();

		try {

			isomsg.setMTI(MTI);

			isomsg.set(3, pcode);
			String trace = (String) json.get("trace");
			isomsg.set(11, trace);
			String nii = (String) json.get("nii");
			isomsg.set(24, nii);

			String num_terminal = (String) json.get("num_terminal");

			isomsg.set(41, num_terminal);
			// The merchant number goes through formatNumAfiliado, as in the purchase template's
			// field 42.
			String num_afiliado = util.formatNumAfiliado((String) json.get("num_afiliado"));
			isomsg.set(42, num_afiliado);

			String version_app = (String) json.get("version_app");

			isomsg.set(47, version_app);

			String fld57_1 = (String) json.get("57.1");
			util.toDebug("Formatter.fromPOSToISOGestionTecnico fld57_1: " + fld57_1 );

			isomsg.set("57.1", fld57_1);

			String fld57_2 = (String) json.get("serial_terminal");

			util.toDebug("Formatter.fromPOSToISOGestionTecnico fld57_2: " + fld57_2 );

			// The terminal serial is formatted by formatSerialTerminal57 for 57.2; its last 8
			// characters are also appended to field 63 further down.
			isomsg.set("57.2", util.formatSerialTerminal57(fld57_2));
			String fld57_3 = (String) json.get("57.3");
			util.toDebug("Formatter.fromPOSToISOGestionTecnico fld57_3: " + fld57_3 );
			isomsg.set("57.3", fld57_3);

			String id_tecnico = (String) json.get("id_tecnico");
			// The technician id is zero-padded to 10, so "42" becomes "0000000042"; papel follows
			// padded to 3, so "7" becomes "007".
			id_tecnico = ISOUtil.padleft(id_tecnico, 10, '0' );
			util.toDebug("Formatter. id_tecnico: " + id_tecnico );

			String fld63 = id_tecnico;

			String papel = (String) json.get("papel");
			papel = ISOUtil.padleft(papel, 3, '0' );
			util.toDebug("Formatter. papel: " + papel );
			fld63 += papel;

			util.toDebug("Formatter. version_app: " + version_app );
			fld63 += version_app;

			String permite_credito = (String) json.get("permite_credito");
			util.toDebug("Formatter. permite_credito: " + permite_credito);
			fld63 += permite_credito;

			String afiliado_credito = (String) json.get("afiliado_credito");
			util.toDebug("Formatter. afiliado_credito: " + afiliado_credito);
			fld63 += afiliado_credito;

			String terminal_credito = (String) json.get("terminal_credito");
			// Only the last 4 characters of each terminal number are sent; debit and amex follow
			// the same rule.
			terminal_credito = util.getLastnCharacters(terminal_credito, 4);
			util.toDebug("Formatter. terminal_credito: " + terminal_credito);
			fld63 += terminal_credito;

			String permite_debito = (String) json.get("permite_debito");
			util.toDebug("Formatter. permite_debito: " + permite_debito);
			fld63 += permite_debito;

			String afiliado_debito = (String) json.get("afiliado_debito");
			util.toDebug("Formatter. afiliado_debito: " + afiliado_debito);
			fld63 += afiliado_debito;

			String terminal_debito = (String) json.get("terminal_debito");
			terminal_debito = util.getLastnCharacters(terminal_debito, 4);
			util.toDebug("Formatter. terminal_debito: " + terminal_debito);
			fld63 += terminal_debito;

			String permite_amex = (String) json.get("permite_amex");
			util.toDebug("Formatter. permite_amex: " + permite_amex);
			fld63 += permite_amex;

			String afiliado_amex = (String) json.get("afiliado_amex");
			util.toDebug("Formatter. afiliado_amex: " + afiliado_amex);
			fld63 += afiliado_amex;

			String terminal_amex = (String) json.get("terminal_amex");
			terminal_amex = util.getLastnCharacters(terminal_amex, 4);
			util.toDebug("Formatter. terminal_amex: " + terminal_amex);
			fld63 += terminal_amex;

			String banco = (String) json.get("banco");
			// A name longer than the width is cut to it, so that field 63 keeps its layout.
			banco = ISOUtil.padright(banco.length() > 20 ? banco.substring(0, 20) : banco, 20, ' ');
			util.toDebug("Formatter. banco: " + banco);
			fld63 += banco;

			String comercio = (String) json.get("comercio");
			// comercio and localidad follow the banco rule: cut to 20 and space-padded to 20, so a
			// 5-letter name gets 15 trailing spaces. A missing key throws on length().
			comercio = ISOUtil.padright(comercio.length() > 20 ? comercio.substring(0, 20) : comercio, 20, ' ');
			util.toDebug("Formatter. comercio: " + comercio);
			fld63 += comercio;

			String localidad = (String) json.get("localidad");
			localidad = ISOUtil.padright(localidad.length() > 20 ? localidad.substring(0, 20) : localidad, 20, ' ');
			util.toDebug("Formatter. localidad: " + localidad);
			fld63 += localidad;

			String rif = (String) json.get("rif");
			// rif is only right-padded with spaces to 12, with no cut.
			rif = ISOUtil.padright(rif, 12, ' ');
			util.toDebug("Formatter. rif: " + rif);
			fld63 += rif;

			String tipo_afiliado = (String) json.get("tipo_afiliado");
			// ucFirst reduces tipo_afiliado to one upper-case letter, so "comercio" adds "C".
			tipo_afiliado = ucFirst(tipo_afiliado);
			util.toDebug("Formatter. tipo_afiliado: " + tipo_afiliado);
			fld63 += tipo_afiliado;

			// only the last 8 characters of the terminal serial are sent
			String serial_terminal = (String) json.get("serial_terminal");
			util.toDebug("Formatter. serial_terminal: " + util.getLastnCharacters(serial_terminal, 8));
			fld63 += util.getLastnCharacters(serial_terminal, 8);

			String tipo_comunicacion = (String) json.get("tipo_comunicacion");
			util.toDebug("Formatter. tipo_comunicacion: " + tipo_comunicacion);
			fld63 += tipo_comunicacion;

			String serial_pinpad = (String) json.get("serial_pinpad");
			util.toDebug("Formatter. serial_pinpad: " + serial_pinpad);
			fld63 += serial_pinpad;

			String tipo_pinpad = (String) json.get("tipo_pinpad");
			util.toDebug("Formatter. tipo_pinpad: " + tipo_pinpad);
			fld63 += tipo_pinpad;

			String recarga = (String) json.get("recarga");
			String cheque = (String) json.get("cheque");
			String fidelizacion = (String) json.get("fidelizacion");
			String gestion = (String) json.get("gestion");
			// The four service flags are joined and followed by four zeros, so "1", "0", "1", "0"
			// add "10100000".
			String servicio_config = recarga + cheque + fidelizacion + gestion;
			util.toDebug("Formatter. servicio_config: " + servicio_config  + "0000");
			fld63 += servicio_config + "0000";

			util.toDebug("Formatter.fromPOSToISOGestionTecnico fld63: " + fld63 );

			isomsg.set(63, fld63);

		} catch (ISOException ex) {
			Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
		}
		return isomsg;
	}

	/**
	 * Packs the message with BankOps.get_hex and returns "msg", "msg_l" and "pb": msg is the hex
	 * of the packed bytes after rightPadMessage, and msg_l counts packed bytes, not hex
	 * characters. A 40-byte message gives msg_l "40" and 80 hex characters before padding. pb is
	 * passed through as given.
	 */
	public JSONObject setOutputHexMsj(ISOMsg iso, String pb) {

		BankOps bank = new BankOps();
		byte[] packed = bank.get_hex(iso);
		JSONObject objectResp = new JSONObject();
		SecurityUtil su = new SecurityUtil();
		String msg = su.rightPadMessage(ISOUtil.hexString(packed));
		int length = packed.length;
		objectResp.put("msg", msg);
		objectResp.put("msg_l", Integer.toString(length));
		objectResp.put("pb", pb);
		util.toDebug("LibOps.setOutputHexMsj length: " + length);
		// the PIN block itself is not written to the log
		util.toDebug("LibOps.setOutputHexMsj pb: " + (pb != null ? "****" : "null"));
		return objectResp;
	}

	/**
	 * Same packing as the two-argument form without the "pb" key; the copy and batch-upload
	 * builders above use this one.
	 */
	public JSONObject setOutputHexMsj(ISOMsg iso) {

		BankOps bank = new BankOps();
		byte[] packed = bank.get_hex(iso);
		JSONObject objectResp = new JSONObject();
		SecurityUtil su = new SecurityUtil();
		String msg = su.rightPadMessage(ISOUtil.hexString(packed));
		int length = packed.length;
		objectResp.put("msg", msg);
		objectResp.put("msg_l", Integer.toString(length));
		util.toDebug("LibOps.setOutputHexMsj length: " + length);
		return objectResp;
	}

	/**
	 * Returns only the first character of str, upper-cased, so "comercio" gives "C"; null and ""
	 * come back unchanged.
	 */
	public static String ucFirst(String str) {
		if ((str == null) || str.isEmpty()) {
			return str;
		}
		return str.substring(0, 1).toUpperCase();
	}

	/**
	 * Returns msg as a JSON string for logging with card data hidden. msg itself is not changed,
	 * because the top level and each field entry are copied before "****" is written. At the top
	 * level only "nuTarjeta", "tlv", "track1", "cvv" and "pb" are masked, and only when present;
	 * entries of "fields" that are not JSON objects are kept as they are.
	 */
	private String maskCardData(JSONObject msg) {
		JSONObject copy = new JSONObject(msg);
		for (String key : new String[] { "nuTarjeta", "tlv", "track1", "cvv", "pb" }) {
			if (copy.containsKey(key)) {
				copy.put(key, "****");
			}
		}
		// A "fields" value that is not a JSONArray is left in the copy as it was.
		Object fields = msg.get("fields");
		if (fields instanceof JSONArray) {
			JSONArray masked = new JSONArray();
			for (Object o : (JSONArray) fields) {
				if (o instanceof JSONObject) {
					JSONObject f = new JSONObject((JSONObject) o);
					Object id = f.get("id");
					// Fields 2, 35, 45, 48, 52 and 55 are masked. Every other field is logged with its
					// value.
					if ("2".equals(id) || "35".equals(id) || "45".equals(id) || "48".equals(id) || "52".equals(id) || "55".equals(id)) {
						f.put("value", "****");
					}
					masked.add(f);
				} else {
					masked.add(o);
				}
			}
			copy.put("fields", masked);
		}
		return copy.toJSONString();
	}

	/**
	 * Builds field 55 from the POS TLV list for the given card type
	 * @param tlvList Original TLVList from which the field is built
	 * @param tipoTarjeta Card brand
	 * @return tlvListPos ISOMessage's field 55
	 */
	public String tlvListBuyReverse(String tlvList, String tipoTarjeta) {

		String tlvListPos;
		// Tag 9A is later set from the server's current date in six digits, two each for year,
		// month and day.
		SimpleDateFormat curFormater = new SimpleDateFormat("yyMMdd");
		String date = curFormater.format(new Date());

		String[] tagsToRemove;
		// The card type is matched by substring and the first match wins: the Mastercard family
		// keeps tag 84 and removes 9F6E, "Credito Ncnal" removes 84 and keeps 9F6E, MIR types take
		// their own path, and every other type removes both. A null card type throws.
		if (tipoTarjeta.contains("Maestro") || tipoTarjeta.contains("MasterCard") 
			|| tipoTarjeta.contains("Debito Ncnal") || tipoTarjeta.contains("MASTERCARD")) {
			tagsToRemove = new String[] {
				"4F", "5A", "50", "57", "8E", "99", "9B", "5F20", "5F24",
				"5F25", "5F30", "5F34", "9F01", "9F06", "9F07", "9F08", 
				"9F09", "9F0D", "9F0E", "9F0F", "9F16", "9F21", "9F1C", 
				"9F39", "9F40", "9F41", "9F45", "9F4E", "9F6E"};
		} else if (tipoTarjeta.contains("Credito Ncnal")) {
			tagsToRemove = new String[] {
				"4F", "5A", "50", "57", "84", "8E", "99", "9B", "5F20",
				"5F24", "5F25", "5F30", "5F34", "9F01", "9F06", "9F07", 
				"9F08", "9F09", "9F0D", "9F0E", "9F0F", "9F16", "9F21", 
				"9F1C", "9F39", "9F40", "9F41", "9F45", "9F4E"};
		} else if (tipoTarjeta.contains("MIR") || tipoTarjeta.contains("MIR Débito")) {
			// 9F08 is read before the removal below deletes it, and its value then becomes 9F09.
			String tag9f08 = ccrUtilFormat.getTagValue(tlvList, "9F08");
			String tag9f09 = tag9f08;

			tagsToRemove = new String[] {
				"71", "72", "91", "4F", "5A", "50", "57", "8E", "99", "9B",
				"5F20", "5F24", "5F25", "5F30", "5F34", "9F01", "9F06", "9F07",
				"9F08", "9F0D", "9F0E", "9F0F", "9F16", "9F21", "9F1C", "9F39",
				"9F40", "9F41", "9F45", "9F4E", "9F6E"};

			tlvListPos = ccrUtilFormat.removeTagsFromTLV(tlvList, tagsToRemove);
			// The MIR list also drops 71, 72 and 91 and keeps 84; after the date, 9F33 and 9F09
			// are added and the method returns without reaching the shared tail.
			tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9a, tlvListPos, date, true);
			//Adding required tags for MIR
			String tag_9F33 =   "E0F848"; // 9F33
			// 9F33 is given this fixed value for every MIR card, replacing whatever the POS sent.
			tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9f33, tlvListPos, tag_9F33, true);
			// 9F09 takes the value of 9F08
			tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9f09, tlvListPos, tag9f09, true);

			return tlvListPos;

		} else {
			tagsToRemove = new String[] {
				"4F", "5A", "50", "57", "84", "8E", "99", "9B", "5F20", 
				"5F24", "5F25", "5F30", "5F34", "9F01", "9F06", "9F07", 
				"9F08", "9F09", "9F0D", "9F0E", "9F0F", "9F16", "9F21", 
				"9F1C", "9F39", "9F40", "9F41", "9F45", "9F4E", "9F6E" };
		}
		// Shared tail for all non-MIR types: the listed tags are removed and 9A is set to today's
		// date.
		tlvListPos = ccrUtilFormat.removeTagsFromTLV(tlvList, tagsToRemove);
		tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9a, tlvListPos, date, true);

		return tlvListPos;
	}
}
