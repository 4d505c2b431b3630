/*
 * Error status codes for SNMP PDU responses, numbered as in the SNMP protocol.
 */
package com.calvilin.snmpagent;

public class AXLSnmpPduPacket {
    public static final int ErrNoError = 0;
    public static final int ErrNoAccess = 6;
    public static final int ErrWrongType = 7;
    public static final int ErrWrongValue = 10;
}
