/*
 * Holds raw bytes tagged as an SMI OCTET STRING, built from a string or a byte array.
 */
package com.calvilin.snmpagent;

public class AXLSnmpOctetString implements AXLSnmpSyntax {

	byte[] bytes = new byte[0];

	public AXLSnmpOctetString(String source)
	{
		// Uses the platform default charset, as does getString.
		bytes = source.getBytes();
	}

	public AXLSnmpOctetString(byte[] source)
	{
		bytes = source;
	}

	public final String getString()
	{
		return new String(bytes);
	}

	public final Object getValue()
	{
		return bytes;
	}

	public final int getSyntaxType()
	{
		return AXLSnmpSMI.SMI_STRING;
	}
}
