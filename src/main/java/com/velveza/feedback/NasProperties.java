/*
 * Static holders for the facts of the last NAS signed in to, all plain strings set from outside.
 * describe() turns them into the footer text of the feedback mail.
 */
package com.velveza.feedback;

/**
 * Facts of the NAS signed in to last, copied in from the login, for the feedback mail.
 */
public class NasProperties {
	public static String appVersion;
	public static String account;
	public static String isadministrators;
	public static String isAdminGroup;
	public static String osbit;
	public static String chassis;
	public static String haslcm;
	public static String hasotbakup;
	public static String model;
	public static String serial;
	public static String hostid;
	public static String version;
	public static String platform;
	public static String lanport;
	public static String sataport;
	public static String satabay;
	public static String isfromlocal;
	public static String islocal;

	/** One "name: value" line per fact that is known. */
	static String describe() {
		// Label and value pairs in the order the lines appear; a new fact needs both a field and a
		// row here.
		String[][] facts = { { "NAS app version", appVersion }, { "Model", model }, { "Platform", platform },
				{ "Firmware", version }, { "OS bit", osbit }, { "Chassis", chassis }, { "Serial", serial },
				{ "Host ID", hostid }, { "LAN ports", lanport }, { "SATA ports", sataport }, { "SATA bays", satabay },
				{ "Has LCM", haslcm }, { "Has OTB backup", hasotbakup }, { "Administrator", isadministrators },
				{ "Admin group", isAdminGroup }, { "From LAN", isfromlocal }, { "Local", islocal } };
		StringBuilder text = new StringBuilder();
		for (String[] fact : facts) {
			// Null and empty values are skipped, so with nothing set the result is an empty
			// string. Example: only model "X" set gives "Model: X\n".
			if (fact[1] != null && !fact[1].equals("")) {
				text.append(fact[0]).append(": ").append(fact[1]).append('\n');
			}
		}
		return text.toString();
	}
}
