/*
 * A HashMap keyed by int, so session tables can be read and written without boxing at the call.
 */
package com.calvilin.radserver3.radutil;

import java.util.HashMap;

public class IntMap extends HashMap {

	public Object get(int key) {
		return super.get(Integer.valueOf(key));
	}

	public Object put(int key, Object value) {
		return super.put(Integer.valueOf(key), value);
	}

	public Object remove(int key) {
		return super.remove(Integer.valueOf(key));
	}
}
