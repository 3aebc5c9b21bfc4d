/*
 * Callback that runs work given a map of environment variables.
 */
package com.cyderex.project.build;

import java.util.Map;

public interface ILocalRunnable {
	void run(Map<String, String> env);
}
