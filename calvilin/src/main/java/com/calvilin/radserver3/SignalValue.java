/*
 * A mutable holder for one boolean flag and an optional reason message, passed to code that sets
 * or reads the flag in place of returning it.
 */
package com.calvilin.radserver3;

/** This class wraps a value of type boolean, so that it can be passed by reference. */
public final class SignalValue {
	
/** Signal Value */
	public boolean bvalue;
	
	/**
	 * Stays null until setMessage is called; nothing ties it to changes of bvalue.
	 */
	private String message;
	
/**
 Create a new signal value, set to a true value.
*/
	public SignalValue() { bvalue = true; }

	/**
	Create a new signal value.
	@param b the value.
	*/
	public SignalValue(boolean b) { 
		bvalue = b;
	}
	
	/** Set the boolean value.
	@param b the value. */
	public final void setValue(boolean b) { bvalue = b; }
	
	/** Get the boolean value.
	@return the signal value. */
	public final boolean getValue() { return bvalue; }
	
	/** Set the opional message associated with the signal.
	To tell the signal-observer the reason for the change.
	@param s the message. */
	public final void setMessage(String s) {
		message = s;
	}
	
	/** Get the opional message associated with the signal.
	To tell the signal-observer the reason for the change.
	@return the message. */
	public final String getMessage() {
		return message;
	}
}
