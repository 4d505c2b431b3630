/*
 * Holds a long tagged as an SMI Counter32, returned boxed as a Long.
 */
package com.calvilin.snmpagent;

public class AXLSnmpCounter32 implements AXLSnmpSyntax {

	long value = 0;

	public AXLSnmpCounter32(long value)
	{
		this.value = value;
	}

	public final Object getValue()
	{
		return new Long(value);
	}

	public final int getSyntaxType()
	{
		return AXLSnmpSMI.SMI_COUNTER32;
	}
}
