/*
 * Common shape of every SNMP value type here: a raw value plus its SMI tag number.
 */
package com.calvilin.snmpagent;

public interface AXLSnmpSyntax {
	public abstract Object getValue();
	public abstract int getSyntaxType();
}
