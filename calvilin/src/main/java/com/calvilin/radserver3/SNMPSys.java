/*
 * Keeps the SNMP system group values, each paired with its object identifier, together with the
 * start time from which the up-time value is derived. calcUpTime must be called to refresh
 * sysUpTime before it is read, and resetStartTime restarts that count. Contact, name and location
 * are stored as bytes in the platform default charset.
 */
package com.calvilin.radserver3;

import com.calvilin.snmpagent.AXLSnmpObjectId;
import com.calvilin.snmpagent.AXLSnmpSMI;
import com.calvilin.snmpagent.SnmpAgentConnector;

import java.util.Date;

/**
 * This class implements an internal System object
 */
public final class SNMPSys {

	/**
	* Contains system group SNMP variables.
	*/
	final int[] sysDescrOid = {1, 3, 6, 1, 2, 1, 1, 1, 0};
	public final byte[] sysDescr =
		"Sample Vendor Radius Server - Version 3.45g".getBytes();

	final int[] sysObjectIdOid = {1, 3, 6, 1, 2, 1, 1, 2, 0};

	final int[] sysUpTimeOid = {1, 3, 6, 1, 2, 1, 1, 3, 0};
	public long sysUpTime = 0;

	final int[] sysContactOid = {1, 3, 6, 1, 2, 1, 1, 4, 0};
	public byte[] sysContact = new byte[0];

	final int[] sysNameOid = {1, 3, 6, 1, 2, 1, 1, 5, 0};
	public byte[] sysName = new byte[0];

	final int[] sysLocationOid = {1, 3, 6, 1, 2, 1, 1, 6, 0};
	public byte[] sysLocation = new byte[0];

	final int[] sysServicesOid = {1, 3, 6, 1, 2, 1, 1, 7, 0};
	public final long sysServices = 72;

	private Date startTime;
	private String enterpriseOid;
	private SnmpAgentConnector agent;

	/**
	 * obj is the agent connection the group is registered with, or null; enterpriseOid is the
	 * enterprise OID reported as sysObjectID.
	 */
	public SNMPSys(Object obj, String enterpriseOid) {
		resetStartTime();
		agent = (SnmpAgentConnector) obj;
		this.enterpriseOid = enterpriseOid;
	}

	/**
	 * Registers the system group with the agent; does nothing without one.
	 */
	public final void addSNMP() {
		if (agent == null) return;
		agent.add(this, sysDescrOid, "sysDescr", null, null, AXLSnmpSMI.SMI_STRING);
		agent.add(this, sysObjectIdOid, new AXLSnmpObjectId(enterpriseOid));
		agent.add(this, sysUpTimeOid, "sysUpTime", "calcUpTime", null, AXLSnmpSMI.SMI_TIMETICKS);
		agent.add(this, sysContactOid, "sysContact", null, null, AXLSnmpSMI.SMI_STRING);
		agent.add(this, sysNameOid, "sysName", null, null, AXLSnmpSMI.SMI_STRING);
		agent.add(this, sysLocationOid, "sysLocation", null, null, AXLSnmpSMI.SMI_STRING);
		agent.add(this, sysServicesOid, "sysServices", null, null, AXLSnmpSMI.SMI_INTEGER);
	}

	/**
	 * Computes the up time in hundredths of a second.
	 */
	public final void calcUpTime() {
		Date now = new Date();
		// Milliseconds divided by 10 give hundredths of a second; e.g. 12,345 ms since start
		// yields 1234, with the remainder dropped by integer division.
		sysUpTime = (now.getTime() - startTime.getTime()) / 10;
	}

	final void resetStartTime() {
		startTime = new Date();
	}

	public final void setSysParameters(String sysContact, String sysName, 
		String sysLocation) {

		// A null argument leaves the earlier value, which starts empty, unchanged.
		if (sysContact != null) this.sysContact = sysContact.getBytes();
		if (sysName != null) this.sysName = sysName.getBytes();
		if (sysLocation != null) this.sysLocation = sysLocation.getBytes();
	}
}
