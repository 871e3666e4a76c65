/*
 * Lookup filled once at class load. Ids match as exact strings, so getAlias("03") returns "pcode"
 * while getAlias("3") returns "3" unchanged, and a null id returns null.
 */
package fenvevel.api.def;

import java.util.HashMap;
import java.util.Map;

/**
 * The POS JSON key for each ISO 8583 field id of a reply.
 */
public class FieldDesc {
	private static final Map<String, String> ALIASES = new HashMap<String, String>();

	static {
		ALIASES.put("03", "pcode");
		ALIASES.put("04", "monto");
		ALIASES.put("11", "trace");
		ALIASES.put("12", "hora");
		ALIASES.put("13", "fecha");
		ALIASES.put("24", "nii");
		ALIASES.put("37", "rrn");
		ALIASES.put("38", "codigo_autorizacion");
		ALIASES.put("39", "codigo_respuesta");
		ALIASES.put("41", "terminal");
		ALIASES.put("56", "moneda");
	}

	/**
	 * An id with no alias is returned as it is.
	 */
	public String getAlias(String id) {
		return ALIASES.getOrDefault(id, id);
	}
}
