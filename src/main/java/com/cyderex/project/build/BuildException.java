package com.cyderex.project.build;

/**
 * Checked failure of a build step; the message says what could not be done.
 */
public class BuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so the underlying failure stays in the stack trace.
	 */
	public BuildException(String message, Throwable cause) {
		super(message, cause);
	}
}
