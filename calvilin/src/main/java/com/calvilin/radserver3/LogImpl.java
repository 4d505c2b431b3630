/*
 * A log the caller supplies through a LogImplFactory: RADIUSServer opens it once and sets its
 * flags; the receivers and sessions write lines to it from many threads.
 */
package com.calvilin.radserver3;

import java.io.IOException;

/**
 * A server or debug log. Implementations must allow write() from several threads at once.
 */
public abstract class LogImpl {

	/** Bit 0 set: the receivers copy their start messages to this log. */
	public int state;

	/** The debug log is written only while this is true. */
	public boolean enabled;

	/** For the server log: RADIUSServer.SL_SUCCESS and / or SL_FAILURE. */
	public int level;

	public boolean isOpen;

	public abstract void open() throws IOException;

	public abstract void close();

	public abstract void write(String line);
}
