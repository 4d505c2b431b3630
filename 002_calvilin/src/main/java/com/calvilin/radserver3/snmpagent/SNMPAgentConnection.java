package com.calvilin.radserver3.snmpagent;

import com.calvilin.snmpagent.AXLSnmpObjectId;
import com.calvilin.snmpagent.AXLSnmpSyntax;
import com.calvilin.snmpagent.SNMPAgent;
import com.calvilin.snmpagent.SnmpAgentConnector;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Wraps an SNMPAgent so callers need not check whether the SNMP library is present; every method
 * does nothing when no agent was created.
 */
public class SNMPAgentConnection implements SnmpAgentConnector {

	public final static boolean VALUE_TEST = false;
	public final static boolean VALUE_SET = true;

	private SNMPAgent agent = null;

	/**
	 * writeCommunity is passed on but communityTrap is not used by this constructor.
	 */
	public SNMPAgentConnection(String readCommunity, String writeCommunity, String communityTrap, String contact, String location, int port, InetAddress address, int receiveTimeouts) throws IOException {
		//Making sure we have library
	    try {
	    	// Probes for a library class by name; if it cannot be loaded, the agent stays null
	    	// rather than failing construction.
	    	Class.forName( "org.opennms.protocols.snmp.SnmpObjectId");
	    }
	    catch (Exception ex ) {
	   		// Leaves agent null, turning all later calls into no-ops instead of throwing.
	   		return;
	    }

		agent = new SNMPAgent(readCommunity, writeCommunity, contact, location, port, address, receiveTimeouts);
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

	public final void sendV2ColdStart(String community, String system)
	{
		if (agent == null) return;
		agent.sendV2ColdStart(community, system);
	}

	public final void sendV2WarmStart(String community, String system)
	{
		if (agent == null) return;
		agent.sendV2WarmStart(community, system);
	}

	public final void sendV2Trap(String community, String system)
	{
		if (agent == null) return;
		agent.sendV2Trap(community, system);
	}

	public final void add(Object value, int[] objectId, String name, String help, String label, byte smiSyntax)
	{
		if (agent == null) return;
		agent.add(value, objectId, name, help, label, smiSyntax);
	}

	/**
	 * Delegates to the int[] overload, so the null-agent check happens there.
	 */
	public final void add(Object value, AXLSnmpObjectId oid, AXLSnmpSyntax smiSyntax)
	{
		add(value, oid.getIdentifiers(), smiSyntax);
	}

	public final void add(Object value, int[] oid, AXLSnmpSyntax smiSyntax)
	{
		if (agent == null) return;
		agent.add(value, oid, smiSyntax);
	}

	public final void addTable(Object table, int[] oid, String name, String help)
	{
		if (agent == null) return;
		agent.addTable(table, oid, name, help);
	}

	public final void removeTable(AXLSnmpObjectId oid)
	{
		if (agent == null) return;
		agent.removeTable(oid);
	}
}
