package com.cyderex.project.build;

import com.cyderex.commons.base.Strings2;

/**
 * Enumeration of the available build modes.
 *
 *
 */
public enum BuildMode {
	DEBUG,
	RELEASE;
	
	/**
	 * A blank or null mode means DEBUG; any other text is matched case-insensitively, and an
	 * unknown name throws IllegalArgumentException from valueOf.
	 */
	public static BuildMode get(String mode) {
		if (Strings2.isBlank(mode)) {
			return DEBUG;
		}
		return valueOf(mode.toUpperCase());
	}
}
