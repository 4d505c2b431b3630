/*
 * Per-conversation EAP state kept on the AuthInfo between rounds: the identifier the next
 * response must carry, the round reached and the User-Name of the first round.
 */
package com.calvilin.radserver3.eap;

public class EAPState {
	public int identifier;
	public int state;
	public byte[] name;
}
