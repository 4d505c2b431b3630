/*
 * Holds an IPv4 address as four bytes, tagged with the application-class IpAddress syntax.
 */
package com.calvilin.snmpagent;

import java.security.InvalidParameterException;

public class AXLSnmpIPAddress implements AXLSnmpSyntax {

	byte[] address;

	public AXLSnmpIPAddress(byte[] byteArray) throws InvalidParameterException
	{
		// Only the first four bytes are copied, so a 16-byte array is accepted and truncated,
		// while fewer than four bytes throws.
		if (byteArray.length < 4)
			throw new InvalidParameterException("Error converting IPV4 address");

        address = new byte[4];
        address[0] = byteArray[0];
        address[1] = byteArray[1];
        address[2] = byteArray[2];
        address[3] = byteArray[3];
	}

	public final Object getValue()
	{
		return address;
	}

	public final int getSyntaxType()
	{
		// SMI IpAddress type (APPLICATION 0)
		return AXLSnmpSMI.SMI_APPSTRING;
	}

}
