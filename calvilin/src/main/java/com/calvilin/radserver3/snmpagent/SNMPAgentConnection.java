/*
 * Wraps an SNMPAgent behind the SnmpAgentConnector interface so objects, tables and managers can
 * be registered and traps sent without knowing whether the SNMP library is on the classpath. The
 * constructor builds the agent only when a library class can be loaded. Otherwise the agent field
 * stays null and every method returns without doing anything. Call close when finished with the
 * connection.
 */
package com.calvilin.radserver3.snmpagent;

import com.calvilin.snmpagent.AXLSnmpObjectId;
import com.calvilin.snmpagent.AXLSnmpSyntax;
import com.calvilin.snmpagent.SNMPAgent;
import com.calvilin.snmpagent.SnmpAgentConnector;

import java.io.IOException;
import java.net.InetAddress;

public class SNMPAgentConnection implements SnmpAgentConnector {

	/**
	 * Neither flag is read anywhere in this class.
	 */
	public final static boolean VALUE_TEST = false;
	public final static boolean VALUE_SET = true;

	/**
	 * Stays null when the library check fails, which turns every public method below into a no-op.
	 */
	private SNMPAgent agent = null;

	public SNMPAgentConnection(String readCommunity, String writeCommunity, String communityTrap, String baseOid, String trapEnterprise, int snmpPort, InetAddress address, int trapPort) throws IOException {
		//Making sure we have library
	    try {
	    	// Loading this class only checks that the library is present. Any exception here, not
	    	// just ClassNotFoundException, leaves the agent unbuilt and the constructor returns
	    	// without error.
	    	Class.forName( "org.opennms.protocols.snmp.SnmpObjectId");
	    }
	    catch (Exception ex ) {
	   		return;
	    }

		agent = new SNMPAgent(readCommunity, writeCommunity, baseOid, trapEnterprise, snmpPort, address, trapPort);
	}


	public final void setSNMPManagers(InetAddress[] all)
	{
		if (agent == null) return;
		agent.setSNMPManagers(all);
	}

	public final void close()
	{
		if (agent == null) return;
		agent.close();
	}

	public final void sendV2ColdStart(String enterprise, String msg)
	{
		if (agent == null) return;
		agent.sendV2ColdStart(enterprise, msg);
	}

	public final void sendV2WarmStart(String enterprise, String msg)
	{
		if (agent == null) return;
		agent.sendV2WarmStart(enterprise, msg);
	}

	public final void sendV2Trap(String trapOid, String msg)
	{
		if (agent == null) return;
		agent.sendV2Trap(trapOid, msg);
	}

	public final void add(Object obj, int[] oid, String fieldName, String initMethodName, String setMethodName, byte type)
	{
		if (agent == null) return;
		agent.add(obj, oid, fieldName, initMethodName, setMethodName, type);
	}

	public final void add(Object obj, AXLSnmpObjectId oid, AXLSnmpSyntax smiSyntax)
	{
		// Unwraps the identifier array and hands it to the int[] overload, so the null check on
		// the agent happens there.
		add(obj, oid.getIdentifiers(), smiSyntax);
	}

	public final void add(Object obj, int[] oid, AXLSnmpSyntax smiSyntax)
	{
		if (agent == null) return;
		agent.add(obj, oid, smiSyntax);
	}

	public final void addTable(Object obj, int[] oid, String initMethod, String setter)
	{
		if (agent == null) return;
		agent.addTable(obj, oid, initMethod, setter);
	}

	public final void removeTable(AXLSnmpObjectId oid)
	{
		if (agent == null) return;
		agent.removeTable(oid);
	}
}
