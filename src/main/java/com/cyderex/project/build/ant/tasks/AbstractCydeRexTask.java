/*
 * Shared base for the CydeRex Ant tasks. Ant calls the setters with attribute values, and each
 * string setter passes its value through the strict normalizeValue, so a literal starting with
 * "${" (a property Ant left unexpanded) stops the build with BuildException. Subclasses read the
 * stored strings back as File objects during execute.
 */
package com.cyderex.project.build.ant.tasks;

import com.cyderex.commons.base.Strings2;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Base for the CydeRex Ant tasks: holds the shared directory attributes and rejects unexpanded
 * "${...}" property references.
 */
abstract class AbstractCydeRexTask extends Task {

	private String cyderexDir;
	private String projectDir;
	private String outputDir;
	/**
	 * Stays false unless the attribute is given, so by default the flag passed to the builders is
	 * off.
	 */
	private boolean failOnError;

	public void setCyderexDir(String cyderexDir) {
		this.cyderexDir = normalizeValue("cyderexDir", cyderexDir);
	}

	public void setProjectDir(String projectDir) {
		this.projectDir = normalizeValue("projectDir", projectDir);
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = normalizeValue("outputDir", outputDir);
	}

	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}

	protected File getCydeRexDir() {
		// No default here: if the attribute was never set, new File(null) throws
		// NullPointerException.
		return new File(cyderexDir);
	}

	protected File getProjectDir() {
		return new File(projectDir);
	}

	/**
	 * When outputDir is blank the default is cyderexDir/CydeRex/build/output/<project folder
	 * name>, e.g. /opt/wr with project /src/Shop gives /opt/wr/CydeRex/build/output/Shop.
	 */
	protected File getOutputDir() {
		if(Strings2.isBlank(outputDir)) {
			return new File(cyderexDir, "/CydeRex/build/output/" + getProjectDir().getName());
		} else {
			return new File(outputDir);
		}
	}
	
	protected boolean isFailOnError() {
		return failOnError;
	}
	
	/**
	 * Lenient variant: an unexpanded reference is treated as if the attribute were absent and
	 * returns null instead of failing.
	 */
	protected String normalizeValue(String value) {
		if (value != null && value.startsWith("${")) {
			return null;
		}
		return value;
	}

	/**
	 * Strict variant used by the setters; the attribute name is only used in the error message.
	 */
	protected String normalizeValue(String name, String value) {
		if (value != null && value.startsWith("${")) {
			throw new BuildException("Invalid value '" + value + "' for attribute '" + name + "'");
		}
		return value;
	}
}
