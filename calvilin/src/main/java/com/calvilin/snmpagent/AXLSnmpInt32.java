/*
 * Wraps an int as an SMI INTEGER, returned as a boxed Integer.
 */
package com.calvilin.snmpagent;

public class AXLSnmpInt32 implements AXLSnmpSyntax {

	int value = 0;

	public AXLSnmpInt32(int value)
	{
		this.value = value;
	}

	public final Object getValue()
	{
		return new Integer(value);
	}

	public final int getSyntaxType()
	{
		return AXLSnmpSMI.SMI_INTEGER;
	}
}
