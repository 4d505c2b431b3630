/*
 * The SNMP agent surface that the RADIUS server uses, shared by the agent itself and by the
 * connection that wraps it when the SNMP library may be absent.
 */
package com.calvilin.snmpagent;

import java.net.InetAddress;

public interface SnmpAgentConnector {

	void setSNMPManagers(InetAddress[] snmpManagers);

	void close();

	void sendV2ColdStart(String enterprise, String msg);

	void sendV2WarmStart(String enterprise, String msg);

	void sendV2Trap(String trapOid, String msg);

	void add(Object obj, int[] oid, String fieldName, String initMethodName, String setMethodName, byte type);

	void add(Object obj, AXLSnmpObjectId oid, AXLSnmpSyntax pojo);

	void add(Object obj, int[] oid, AXLSnmpSyntax pojo);

	void addTable(Object obj, int[] oidSet, String initMethod, String setter);

	void removeTable(AXLSnmpObjectId tableRoot);
}
