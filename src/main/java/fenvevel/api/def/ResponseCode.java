/*
 * Fixed table from two-character field 39 codes to the texts the terminal shows, filled once when
 * the class loads. Lookups are exact string matches, so a one-digit "5" or a padded " 05" gets the
 * default text rather than NO HONRAR.
 */
package fenvevel.api.def;

import java.util.HashMap;
import java.util.Map;

/**
 * Descriptions of ISO 8583 response codes (field 39) for the POS.
 */
public class ResponseCode {
	private static final Map<String, String> DESCRIPTIONS = new HashMap<String, String>();

	static {
		// ReplyTest expects "00" to produce APROBADA for both a purchase reply and an advice
		// reply.
		DESCRIPTIONS.put("00", "APROBADA");
		DESCRIPTIONS.put("01", "REFERIRSE AL EMISOR");
		DESCRIPTIONS.put("03", "COMERCIO INVALIDO");
		DESCRIPTIONS.put("04", "RETENER TARJETA");
		DESCRIPTIONS.put("05", "NO HONRAR");
		DESCRIPTIONS.put("12", "TRANSACCION INVALIDA");
		DESCRIPTIONS.put("13", "MONTO INVALIDO");
		DESCRIPTIONS.put("14", "TARJETA INVALIDA");
		DESCRIPTIONS.put("30", "ERROR DE FORMATO");
		DESCRIPTIONS.put("41", "TARJETA EXTRAVIADA");
		DESCRIPTIONS.put("43", "TARJETA ROBADA");
		DESCRIPTIONS.put("51", "FONDOS INSUFICIENTES");
		DESCRIPTIONS.put("54", "TARJETA VENCIDA");
		DESCRIPTIONS.put("55", "PIN INVALIDO");
		DESCRIPTIONS.put("57", "TRANSACCION NO PERMITIDA AL TARJETAHABIENTE");
		DESCRIPTIONS.put("61", "EXCEDE LIMITE DE MONTO");
		DESCRIPTIONS.put("75", "EXCEDE INTENTOS DE PIN");
		DESCRIPTIONS.put("91", "EMISOR NO DISPONIBLE");
		DESCRIPTIONS.put("96", "ERROR DEL SISTEMA");
	}

	/**
	 * Any code not in the table, null included, gets one fixed text.
	 */
	public String getDescription(String code) {
		return DESCRIPTIONS.getOrDefault(code, "TRANSACCION RECHAZADA");
	}
}
