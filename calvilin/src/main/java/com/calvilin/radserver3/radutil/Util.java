/*
 * Static byte, hex and UTF-8 helpers used throughout the server.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.misc.StackTrace;
import com.calvilin.misc.StringUtil;

import java.nio.charset.StandardCharsets;

public final class Util {

	private Util() {
	}

	/**
	 * True when both arrays hold the same bytes; a null array equals nothing.
	 */
	public static boolean cmp(byte[] a, byte[] b) {
		return a != null && b != null && a.length == b.length && cmp(a, 0, b, 0, a.length);
	}

	/**
	 * True when len bytes of a from aOffset equal len bytes of b from bOffset; a range that runs
	 * past either array is unequal.
	 */
	public static boolean cmp(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
		if (a == null || b == null || aOffset < 0 || bOffset < 0 || len < 0
				|| aOffset + len > a.length || bOffset + len > b.length)
			return false;
		for (int i = 0; i < len; i++)
			if (a[aOffset + i] != b[bOffset + i])
				return false;
		return true;
	}

	public static String dumpStack(Throwable t) {
		return new StackTrace().getStackTrace(t);
	}

	/**
	 * Upper-case hex, two digits a byte.
	 */
	public static String toHexString(byte[] data) {
		return StringUtil.toHexString(data);
	}

	public static byte[] toUTF8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String toUTF8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public static byte[] toUTF8(char[] c) {
		return toUTF8(new String(c));
	}
}
