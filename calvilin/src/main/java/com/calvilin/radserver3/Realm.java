/*
 * Looks up a proxy target by realm name when constructed, then exposes that target's name,
 * address, ports, secret and text form through read-only getters.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * This class describes a realm by its proxy target.
 */
public final class Realm {
	private ProxyTarget target;

	/**
	 * Creates a Realm object.
	 * @param targetItems A Hashtable of proxy targets keyed by realm name.
	 * @param realmName The name of the realm
	 * @throws RADIUSServerException Thrown when the realm can't be found
	 */
	Realm (Hashtable targetItems, String realmName)
		throws RADIUSServerException {
		// A missing name fails construction, so every Realm holds a non-null target.
		target = (ProxyTarget)targetItems.get(realmName);
		if (target == null) {
			throw new RADIUSServerException("Realm [" + realmName + 
				"] can't be found");
		}
	}

	/**
	 * Get the name of the target.
	 * @return String The name of the target
	 */
	public final String getName() {
		// The getters read the target's public fields on each call, so later changes to the
		// ProxyTarget show through here.
		return target.targetName;
	}

	/**
	 * Obtain the internet address of the target.
	 * @return InetAddress The target's address
	 */
	public final InetAddress getAddress() {
		return target.targetAddr;
	}

	/**
	 * Get the target's authentication port.
	 * @return int The target's authentication port
	 */
	public final int getAuthPort() {
		return target.authPort;
	}

	/**
	 * Get the target's accounting port.
	 * @return int The target's accounting port
	 */
	public final int getAcctPort() {
		return target.acctPort;
	}

	/**
	 * Get the target's secret.
	 * @return String The target's secret
	 */
	public final String getSecret() {
		return target.secret;
	}

	/**
	 * Creates a String representation of the Realm.
	 * @return String The realm
	 */
	public final String toString() {
		return target.toString();
	}
}
