/*
 * Static string helpers, each passing its arguments straight to the commons-lang StringUtils
 * method of the same name and returning its result unchanged; the private constructor blocks
 * instances.
 */
package com.cyderex.commons.base;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers, handed on to commons-lang.
 */
public final class Strings2 {

	private Strings2() {
	}

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static String defaultIfEmpty(String s, String defaultValue) {
		return StringUtils.defaultIfEmpty(s, defaultValue);
	}

	public static String substringAfterLast(String s, String separator) {
		return StringUtils.substringAfterLast(s, separator);
	}

	public static String substringBeforeLast(String s, String separator) {
		return StringUtils.substringBeforeLast(s, separator);
	}
}
