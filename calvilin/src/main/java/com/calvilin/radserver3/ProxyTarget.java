/*
 * Holds the address, ports, secret and synonym names of one proxy destination, and owns the NAS
 * object through which traffic to it is sent. Every constructor except the no-argument one ends in
 * initialize(). That method replaces zero ports with defaults and builds the NAS with CoA and DM
 * disabled, and enableCoARequests and enableDMRequests then keep the local flags and the NAS in
 * step. verify() checks that the public fields are filled in and records why it failed, in a
 * message read back through getVerifyError(). Synonyms are kept deduplicated and sorted so that
 * containsSynonym can use a binary search.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * <code>ProxyTarget</code> keeps track of information pertaining to a target
 * server.
 */
public final class ProxyTarget {
	/**
	 * The address of the target server.
	 */
	public InetAddress targetAddr;

	/**
	 * The name of the target server. 
	 */
	public String targetName;

	/**
	 * The authentication port on the target to be used by the proxy. The 
	 * default is 1812.
	 */
	public int authPort;

	/**
	 * The accounting port on the target to be used by the proxy. The 
	 * default is 1813.
	 */
	public int acctPort;

	/**
	 * The dynamic authorization port on the target to be used by the proxy 
	 * to send CoA and DM requests. The default is 3799.
	 */
	public int dmcoaPort;

	/**
	 * The shared secret for communication with target.
	 */
	public String secret;

	/**
	 * The NAS object used to interact with the target server.
	 */
	protected NAS nas;

	/**
	 * A set of names that translate to this same target.
	 */
	private String[] synonyms = new String[0];

	/**
	 * Error string from last call to verify().
	 */
	private String verifyError = verifyNotCalledMessage;

	private static final String verifyNotCalledMessage = "verify() not called.";

	/**
	 * Vendor ids registered through addLongVendorSpecificTags; grows by one entry per call and may
	 * hold duplicates.
	 */
	private int[] longVendorSpecificTags = new int[0];
	
	/**
	 * Starts false; only enableDMRequests changes it, always together with the value passed to the
	 * NAS.
	 */
	private boolean dmAllowed;

	/**
	 * Starts false; only enableCoARequests changes it, always together with the value passed to
	 * the NAS.
	 */
	private boolean coaAllowed;

	/**
	 * Leaves every field at its default and creates no NAS, so the fields must be set directly and
	 * verify() called to build the NAS; enableCoARequests, enableDMRequests and
	 * addLongVendorSpecificTags dereference nas and must not run before that.
	 */
	public ProxyTarget() {
	}

	public ProxyTarget(String targetName, InetAddress targetAddr, int authPort, 
		int acctPort, String secret, boolean coaAllowed) {
		
		this.targetName = targetName;
		this.targetAddr = targetAddr;
		this.authPort = authPort;
		this.acctPort = acctPort;
		this.secret = secret;
		initialize();
		enableCoARequests(coaAllowed);
	}

	public ProxyTarget(String targetName, InetAddress targetAddr, int authPort, 
		int acctPort, String secret) {
		
		this.targetName = targetName;
		this.targetAddr = targetAddr;
		this.authPort = authPort;
		this.acctPort = acctPort;
		this.secret = secret;
		// initialize() must come last because it reads the ports, targetAddr, targetName and
		// secret to fill defaults and build the NAS.
		initialize();
	}

	public ProxyTarget(String targetName, InetAddress targetAddr, int authPort, 
		int acctPort, String secret, String userMapperClass) {
		
		this.targetName = targetName;
		this.targetAddr = targetAddr;
		this.authPort = authPort;
		this.acctPort = acctPort;
		this.secret = secret;
		initialize();
	}

	/**
	 * The only constructor that sets dmcoaPort; the others leave it 0, so initialize() gives them
	 * the default.
	 */
	public ProxyTarget(String targetName, InetAddress targetAddr, int authPort, 
		int acctPort, int dmcoaPort, String secret) {
		
		this.targetName = targetName;
		this.targetAddr = targetAddr;
		this.authPort = authPort;
		this.acctPort = acctPort;
		this.dmcoaPort = dmcoaPort;
		this.secret = secret;
		initialize();
	}

	/**
	 * The address text is resolved by name lookup; a failed lookup is rethrown as
	 * RADIUSServerException carrying the host text and the lookup's message, and no object is
	 * produced.
	 */
	public ProxyTarget(String targetName, String targetAddr, int authPort, 
		int acctPort, String secret, boolean coaAllowed) 
		throws RADIUSServerException {
		
		this.targetName = targetName;
		try {
			this.targetAddr = InetAddress.getByName(targetAddr);
		} catch (UnknownHostException th) {
			throw new RADIUSServerException("Error getting address for "
				+ targetAddr + ": " + th.getMessage());
		}
		this.authPort = authPort;
		this.acctPort = acctPort;
		this.secret = secret;
		initialize();
		enableCoARequests(coaAllowed);
	}

	/**
	 * Initializes the proxy target object, filling in default ports.
	 */
	private final void initialize () {
		// A port of 0 means unset; e.g. new ProxyTarget(name, addr, 0, 1645, secret) ends with
		// authPort 1812 and acctPort 1645.
		if (authPort == 0) {
			authPort = RADIUSServer.AUTH_PORT;
		}

		if (acctPort == 0) {
			acctPort = RADIUSServer.ACCT_PORT;
		}

		if (dmcoaPort == 0) {
			dmcoaPort = RADIUSServer.DMCOA_PORT;
		}

		// A fresh NAS is built on every call, and both request kinds start disabled to match the
		// false flags.
		nas = new NAS(targetAddr, targetName, secret);
		nas.enableCoARequests(false);
		nas.enableDMRequests(false);
	}

	/**
	 * Sets the flag reported by allowCoARequests and passes the same value to the NAS, so the two
	 * never diverge.
	 */
	public final void enableCoARequests (boolean enable) {
		coaAllowed = enable;
		nas.enableCoARequests(enable);
	}

	public final void enableDMRequests (boolean enable) {
		dmAllowed = enable;
		nas.enableDMRequests(enable);
	}
	
	public final boolean allowCoARequests() {
		return coaAllowed;
	}
	
	public final boolean allowDisconnectRequests() {
		return dmAllowed;
	}

	/**
	 * Returns the NAS object used by the ProxyTarget.
	 * @return NAS The NAS object used by the ProxyTarget
	 */
	public final NAS getNAS () {
		return nas;
	}

	/**
	 * Verifies the proxy target information.
	 * @return boolean True if the information is complete, false otherwise
	 */
	public final boolean verify () {
		// Checks run in a fixed order and stop at the first failure, so getVerifyError names only
		// the first missing item; dmcoaPort is not checked.
		if (targetName == null) {
			verifyError = "Missing target name";
			return false;
		}

		if (targetAddr == null) {
			verifyError = "Missing target address";
			return false;
		}

		if (authPort == 0) {
			verifyError = "Authentication port is zero";
			return false;
		}

		if (acctPort == 0) {
			verifyError = "Accounting port is zero";
			return false;
		}

		if (secret == null) {
			verifyError = "Secret is null";
			return false;
		}

		// nas is null only when initialize() never ran, as with the no-argument constructor; ports
		// of 0 were already rejected above.
		if (nas == null) {
			nas = new NAS(targetAddr, secret);
		}

		// Success also overwrites any earlier error text, so getVerifyError always describes the
		// latest call.
		verifyError = "Verify succeeded";
		return true;
	}

	/**
	 * This method retrieves the last verify error.
	 * @return String The last verify error
	 */
	public final String getVerifyError () {
		return verifyError;
	}

	/**
	 * This method sets the synonyms for the target.
	 * @param synonyms An array of names that may be used in place of the target name.
	 */
	public final void setSynonyms (String [] synonyms) {
		// A null argument clears the synonyms to an empty array rather than storing null.
		if (synonyms == null) {
			this.synonyms = new String [0];
			return;
		}

		synchronized (this) {
			// The HashSet drops duplicate names; e.g. {"b","a","b"} becomes {"a","b"} after the
			// sort below.
			HashSet uniquenames = new HashSet();
			for (int i = 0; i < synonyms.length; i++) {
				uniquenames.add(synonyms[i]);
			}

			this.synonyms = new String [uniquenames.size()];
			Iterator it = uniquenames.iterator();
			int pos = 0;
			while (it.hasNext()) {
				this.synonyms[pos++] = (String)it.next();
			}

			// Sorting is required because containsSynonym binary-searches this array and would
			// miss entries if it were unordered.
			Arrays.sort(this.synonyms);
		}
	}

	/**
	 * This method returns the synonyms array. 
	 * @return String [] The current synonyms
	 */
	public final String [] getSynonyms () {
		synchronized (this) {
			// Returns the stored array itself, not a copy; a caller that reorders or edits it
			// changes what containsSynonym finds.
			return this.synonyms;
		}
	}

	/**
	 * This method searches the target's synonyms array for the given name.
	 * @param realm The realm name to search for
	 * @return boolean True if the realm name is found, false otherwise
	 */
	public final boolean containsSynonym (String realm) {
		synchronized (this) {
			// binarySearch gives a non-negative index only on an exact match; an empty array
			// always yields false.
			return Arrays.binarySearch(synonyms, realm) >= 0;
		}
	}

	/**
	 * This method is used to obtain the name of the target.
	 * @return String The name of the target
	 */
	public final String getName () {
		return targetName;
	}

	/**
	 * Synchronized so two concurrent additions cannot both copy the same old array and lose an id;
	 * the new id is appended last and also handed to the NAS, which must already exist.
	 */
	public final synchronized void addLongVendorSpecificTags (int vendorid) {
		int [] temp = longVendorSpecificTags;
		longVendorSpecificTags = new int [temp.length + 1];
		System.arraycopy(temp, 0, longVendorSpecificTags, 0, temp.length);
		longVendorSpecificTags[temp.length] = vendorid;
		nas.addLongVendorSpecificTags(vendorid);
	}

	/**
	 * Linear scan, so order and duplicates in the array don't affect the answer.
	 */
	public final boolean hasLongVendorSpecificTags (int vendor) {
		for (int i = 0; i < longVendorSpecificTags.length; i++) {
			if (longVendorSpecificTags[i] == vendor) {
				return true;
			}
		}
		return false;
	}

	public final String toString () {
		StringBuffer buf = new StringBuffer();

		buf.append("Proxy Realm: ").append(targetName)
			.append(", Secret: ****")
			.append(", Address ").append(targetAddr.getHostAddress())
			.append(", AuthPort ").append(authPort)
			.append(", AcctPort ").append(acctPort)
			.append(", DisconnectReq ").append(dmAllowed)
			.append(", CoAReq ").append(coaAllowed);

		// Synonyms appear in sorted order, and an empty name is printed as Default Realm.
		if (synonyms != null && synonyms.length > 0) {
			buf.append(", Synonyms: ");
			for (int i = 0; i < synonyms.length; i++) {
				if (synonyms[i].length() == 0) {
					buf.append("Default Realm, ");
				} else {
					buf.append(synonyms[i]).append(", ");
				}
			}
			// Removes the ", " left after the last synonym.
			buf.setLength(buf.length() - 2);
		}

		return buf.toString();
	}
}
