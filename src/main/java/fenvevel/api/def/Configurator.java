/*
 * Constant lists that classify a field 22 code by card reading; a code found in none of them
 * matches no reading method. The currency literal keeps its trailing space.
 */
package fenvevel.api.def;

import java.util.Arrays;
import java.util.List;

/**
 * Field 22 entry modes by card reading, and the currency literal of field 56.
 */
public class Configurator {
	public static final List<String> MANUAL_ENTRY_MODES = Arrays.asList("011", "012");
	public static final List<String> STRIPE_ENTRY_MODES = Arrays.asList("021", "022", "901", "902");
	public static final List<String> CHIP_ENTRY_MODES = Arrays.asList("051", "052");
	public static final List<String> CONTACTLESS_ENTRY_MODES = Arrays.asList("071", "072", "911", "912");

	public static final String LITERAL_CURRENCY = "Bs. ";
}
