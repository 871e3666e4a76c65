/*
 * Runs one purchase round trip through Formatter. Terminal JSON becomes a template, the template
 * becomes an ISOMsg that is packed and printed as hex JSON, and a hand-built 0210 reply is printed
 * as terminal JSON. The steps must run in this order, because the MTI and processing code for the
 * second step come from the PreTempObj of the first.
 */
import fenvevel.api.Formatter;
import fenvevel.api.PreTempObj;
import fenvevel.jpos.iso.ISOMsg;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A chip credit purchase as the terminal sends it, turned into a packed 0200, and a 0210 reply
 * turned back into terminal JSON.
 */
public class PurchaseExample {
	public static void main(String[] args) throws Exception {
		String purchase = "{\"nuTarjeta\":\"4761739001010119\",\"fechven\":\"1225\",\"monto\":\"150000\",\"trace\":\"000232\","
				+ "\"entry_mode\":\"051\",\"tlv\":\"57114761739001010119D2512201000000001F5F3401019F0306000000000000\","
				+ "\"tipo_tarjeta\":\"VISA Credito\",\"serialPos\":\"P2020123456\",\"pb\":\"00\",\"numTerminal\":\"00001022\","
				+ "\"numAfiliado\":\"10000009\",\"codAdquiriente\":\"441132\",\"version\":\"PGS0040102\",\"cedulaCliente\":\"12345678\","
				+ "\"reference\":\"000233\",\"lote\":\"000002\",\"accountType\":\"3\"}";

		Formatter formatter = new Formatter();
		PreTempObj pto = formatter.initPaymentFromPOStoFenvevelTemplate(purchase);
		System.out.println("Template: " + pto.getIsoJson());

		// The template comes back as text, so it is parsed into a JSONObject before it can become
		// an ISOMsg.
		JSONObject template = (JSONObject) new JSONParser().parse(pto.getIsoJson());
		ISOMsg m200 = formatter.fromTemplateJSONtoISOMsg(template, pto.getTransactionCode(), pto.getProcessCode());
		System.out.println("Packed: " + formatter.setOutputHexMsj(m200).toJSONString());

		// The reply repeats the request's trace, amount and terminal, and its field 39 "00" is the
		// code ResponseCode describes as APROBADA.
		ISOMsg m210 = new ISOMsg();
		m210.setMTI("0210");
		m210.set(3, "003000");
		m210.set(4, "000000150000");
		m210.set(11, "000232");
		m210.set(12, "193349");
		m210.set(13, "0714");
		m210.set(24, "003");
		m210.set(37, "019623000232");
		m210.set(38, "687581");
		m210.set(39, "00");
		m210.set(41, "00001022");
		System.out.println("Reply: " + formatter.fromISOMsgToPOS(m210));
	}
}
