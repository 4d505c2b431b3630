/*
 * Tag numbers for SMI syntaxes. The SMI_ values are what each AXLSnmpSyntax class returns from
 * getSyntaxType.
 */
package com.calvilin.snmpagent;

public class AXLSnmpSMI {

	public static final byte UNIVERSAL = (byte) 0;
	public static final byte APPLICATION = (byte) 0x40;

	public static final byte OBJECTID = (byte) 0x06;
	public static final byte OCTETSTRING = (byte) 0x04;
	public static final byte INTEGER = (byte) 0x02;

	public static final byte SMI_OBJECTID = (byte) 6;
	public static final byte SMI_INTEGER = (byte) 2;
	public static final byte SMI_STRING = (byte) 4;
	public static final byte SMI_TIMETICKS = (byte) 67;
	/**
	 * Application-class tags start at 0x40, the IpAddress tag, and Counter32 follows at 0x41.
	 */
	public static final byte SMI_APPSTRING = (byte) 0x40;
	public static final byte SMI_COUNTER32 = (byte) 0x41;
}
