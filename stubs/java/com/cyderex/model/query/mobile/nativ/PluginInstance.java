package com.cyderex.model.query.mobile.nativ;

import java.io.File;

/**
 * Stand-in for the CydeRex model library (not served): a native Cordova plug-in found in a
 * components plug-in.
 */
public final class PluginInstance {

	private final String pluginId;
	private final File directory;

	public PluginInstance(String pluginId, File directory) {
		this.pluginId = pluginId;
		this.directory = directory;
	}

	public String getPluginId() {
		return pluginId;
	}

	public File getDirectory() {
		return directory;
	}
}
